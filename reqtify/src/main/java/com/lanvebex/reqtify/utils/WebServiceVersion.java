/*
 * Reports a fixed version string, returned by get and printed by main.
 */
package com.lanvebex.reqtify.utils;

public class WebServiceVersion {

    public static String get() {
        return "24136";
    }

    public static void main(String[] args) {
        System.out.println("Version: " + get());
    }
}
