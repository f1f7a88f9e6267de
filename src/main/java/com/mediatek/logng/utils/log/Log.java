/*
 * Writes each log message to standard output as one line.
 */
package com.mediatek.logng.utils.log;

public class Log {

    public static void log(String msg) {
        System.out.println(msg);
    }
}
