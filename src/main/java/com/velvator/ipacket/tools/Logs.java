package com.velvator.ipacket.tools;

/**
 * Log lines of the tools, written in the manner of Utils.log.
 */
public class Logs {

    /**
     * Plain lines go to standard output. Error lines go to standard error.
     */
    public static final void info(String message) {
        System.out.println(message);
    }

    /**
     * Goes to standard error, apart from the plain lines.
     */
    public static final void error(String message) {
        System.err.println(message);
    }
}
