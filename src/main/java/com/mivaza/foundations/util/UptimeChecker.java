/*
 * Formats the JVM's uptime as whole days plus hours:minutes:seconds, without zero padding.
 */
package com.mivaza.foundations.util;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

import org.joda.time.Duration;

public class UptimeChecker {

    public String execute() throws Exception {
        RuntimeMXBean mxBean = ManagementFactory.getRuntimeMXBean();
        Duration duration = new Duration(mxBean.getUptime());

        // Period hours can exceed 23, so % 24 drops the whole days already counted: 26 hours gives
        // "1 days, 2:0:0".
        return duration.getStandardDays() + " days, " + duration.toPeriod().getHours() % 24 + ":" +
                duration.toPeriod().getMinutes() + ":" +
                duration.toPeriod().getSeconds();
    }
}
