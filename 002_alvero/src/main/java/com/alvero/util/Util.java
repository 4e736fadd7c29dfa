/*
 * Small static helpers: three-way comparisons for numbers and nullable strings, null-aware
 * equality, a sleep that swallows interruption, and stack-trace formatting into a String.
 * getStackTrace appends the top exception's frames, then printStackTraceAsCause walks the cause
 * chain, passing each level's trace to the next one so that shared trailing frames collapse into
 * "... n more".
 */
package com.alvero.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Util {
    public static int compare(long v1, long v2) {
        // Comparing instead of subtracting avoids overflow, since v1 - v2 can wrap for values far
        // apart.
        return (v1 < v2) ? -1 : ((v1 > v2) ? +1 : 0);
    }

    public static int compare(int v1, int v2) {
        return (v1 < v2) ? -1 : ((v1 > v2) ? +1 : 0);
    }

    public static int compare(double v1, double v2) {
        // Double.compare orders NaN above every other value and -0.0 below 0.0, unlike the < and >
        // operators.
        return Double.compare(v1, v2);
    }

    public static int compareIgnoreCase(@Nullable String s1, @Nullable String s2) {
        if (s1 == null) {
            // A null string sorts before any non-null one, and two nulls are equal.
            return s2 == null ? 0 : -1;
        } else {
            if (s2 == null) {
                return 1;
            } else {
                return s1.compareToIgnoreCase(s2);
            }
        }
    }

    public static int minInt(long v1, int v2) {
        // The minimum is at most v2, so the cast does not overflow for any v1 of at least
        // Integer.MIN_VALUE; minInt(5000000000L, 7) returns 7.
        return (int) Math.min(v1, v2);
    }

    public static boolean equalsNullable(@Nullable Object a, @Nullable Object b) {
        if (a == null || b == null) {
            // With either side null, this is true only when both are null.
            return a == b;
        }
        return a.equals(b);
    }

    public static void sleep(long millis) {
        try {
            // An interruption ends the sleep early, and the method then returns normally.
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    // Formats the stack trace the way Throwable.printStackTrace does, including causes
    public static String getStackTrace(@NotNull Throwable e) {
        StringBuilder result = new StringBuilder();
        printStackTrace(result, e);
        return result.toString();
    }

    private static void printStackTrace(@NotNull StringBuilder result, @NotNull Throwable e) {
        result.append(e.toString());
        result.append('\n');
        StackTraceElement[] trace = e.getStackTrace();
        // The top-level exception prints every frame; only causes get frames trimmed.
        printStackTraceElementArray(result, trace, 0);
        Throwable cause = e.getCause();
        if (cause != null) {
            printStackTraceAsCause(result, cause, trace);
        }
    }

    public static void printStackTraceElementArray(@NotNull StringBuilder result, @NotNull StackTraceElement[] trace, int elementsToSkip) {
        for (int i = elementsToSkip; i < trace.length; i++) {
            result.append("\tat ");
            result.append(trace[i].toString());
            result.append('\n');
        }
    }

    private static void printStackTraceAsCause(@NotNull StringBuilder result, @NotNull Throwable e, @NotNull StackTraceElement[] causedTrace) {
        // Compute number of frames in common between this and caused
        StackTraceElement[] trace = e.getStackTrace();
        int m = trace.length - 1;
        int n = causedTrace.length - 1;
        // Matches frames from the end of both traces; for a 5-frame cause under an 8-frame trace
        // whose last 3 frames match, m stops at 1, so frames 0 and 1 are printed followed by "...
        // 3 more".
        while (m >= 0 && n >= 0 && trace[m].equals(causedTrace[n])) {
            m--;
            n--;
        }
        int framesInCommon = trace.length - 1 - m;

        result.append("Caused by: ");
        result.append(e.toString());
        result.append('\n');
        for (int i = 0; i <= m; i++) {
            result.append("\tat ");
            result.append(trace[i].toString());
            result.append('\n');
        }
        if (framesInCommon != 0) {
            result.append("\t... ");
            result.append(String.valueOf(framesInCommon));
            result.append(" more");
            result.append('\n');
        }

        // Recurse if we have a cause
        Throwable ourCause = e.getCause();
        if (ourCause != null) {
            // The cause's own trace becomes the reference for the next level, so each link is
            // trimmed against the exception it caused.
            printStackTraceAsCause(result, ourCause, trace);
        }
    }
}
