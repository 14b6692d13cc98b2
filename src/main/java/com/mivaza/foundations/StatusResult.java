package com.mivaza.foundations;

/**
 * Common enum for  simple ok/not ok result
  */
public enum StatusResult {
	/**
	 * Declaration order fixes ordinal values.
	 */
	OK,
	ERROR;
}
