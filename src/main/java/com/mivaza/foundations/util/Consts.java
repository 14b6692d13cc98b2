package com.mivaza.foundations.util;

/**
 * Constants are shared by any class that references or implements this interface.
 */
public interface Consts {

    /**
     * Shared date format pattern
     */
    String LMS_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.S";
}
