/*
 * Formats a debug message with a timestamp and the calling class's name, then either prints it or
 * appends it to a log file under IdeConfig.dataDir. The two-argument overloads build a "[where]:
 * text" string and the Throwable overloads turn a stack trace into text, and all of them end in
 * log(String), which does the output.
 */
package com.alvero.core;

import com.alvero.IdeConfig;
import com.alvero.util.FileUtil;
import com.alvero.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Writes debug messages to "log/ide-plugin.log", or to standard output when {@code console} is set.
 */
public class Logger {
    /**
     * When true, log(String) prints to standard output and neither creates the log directory nor
     * touches the file.
     */
    public static boolean console;

    public static void log(final String where, final String s) {
        if (where == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        if (s == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }

        // For example where "init" and s "ok" give "[init]: ok", which log(String) then prefixes
        // with the date and the caller's class.
        log("[" + where + "]: " + s);
    }

    public static void log(final String where, final Throwable t) {
        if (where == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        if (t == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }

        log(where, Util.getStackTrace(t));
    }

    public static void log(final String s) {
        if (s == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        final String message = new Date() + " " + getCallerClassName() + ": " + s + '\n';
        if ( console ) {
            System.out.println(message);
            return;
        }
        
        final File logDir = new File(IdeConfig.dataDir, "log");
        FileUtil.mkdirsSafe(logDir);

        // A failed append is dropped, so an I/O error never reaches the caller.
        try {
            FileUtil.appendFileContentAsUtf8(new File(logDir, "ide-plugin.log"), message);
        } catch (IOException ignored) {
        }

    }

    public static void log(final Throwable t) {
        if (t == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        log(Util.getStackTrace(t));
    }

    private static String getCallerClassName() {
        StackTraceElement[] stackTrace = new Exception().getStackTrace();
        // Frame 0 is this method, so its class is Logger; the first frame from another class is
        // whoever called a log overload, and "" is returned if every frame is in Logger.
        String thisClassName = stackTrace[0].getClassName();

        for (StackTraceElement element : stackTrace) {
            String className = element.getClassName();
            if (!thisClassName.equals(className)) {
                return className;
            }
        }
        
        return "";
    }
}
