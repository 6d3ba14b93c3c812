// Stands in for the host framework: host.os, else os.name, names the OS.
package com.zoho.toolkit.commons;

public final class OSUtil {

    public static boolean isWindows() {
        return System.getProperty("host.os", System.getProperty("os.name")).startsWith("Windows");
    }
}
