/*
 * Immutable row and column pair whose equality compares both fields.
 */
package com.alvero.flags;

public final class Point {
    public static final int LIMIT = 10;

    public static final int BUFFER_SIZE = 4096;


    public final int row;
    public final int column;

    public Point(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof Point)) {
            return false;
        }

        final Point p = (Point)o;

        return (row == p.row) && (column == p.column);
    }

    /**
     * Every point hashes to 0, so equal points always share a hash code.
     */
    public int hashCode() {
        return 0;
    }
}
