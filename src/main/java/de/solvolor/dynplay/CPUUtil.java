/*
 * Reads the operating system's overall CPU load through the JDK's com.sun.management bean and
 * reports it as a fraction from 0.0 to 1.0. The bean is looked up once at class load, and every
 * reading falls back to 0.0 when the bean or a reading is unavailable.
 */
package de.solvolor.dynplay;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

public final class CPUUtil {

    private static final OperatingSystemMXBean OS_BEAN;

    static {
        // Any failure of the lookup leaves the bean null, so later calls return 0.0 instead of
        // throwing.
        OperatingSystemMXBean bean = null;
        try {
            bean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
        } catch (Throwable ignored) {
        }
        OS_BEAN = bean;
    }

    private CPUUtil() {
    }

    public static double getSystemCpuLoad() {
        if (OS_BEAN != null) {
            double value = OS_BEAN.getSystemCpuLoad();
            // The bean reports a negative value when no reading is available, so only non-negative
            // readings are used.
            if (value >= 0.0) {
                return Math.min(1.0, value);
            }
        }
        return 0.0;
    }
}
