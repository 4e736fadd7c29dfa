/*
 * Records values as a forest keyed by parent value and looks them up by a path of 1-based indices
 * parsed from a string. Every added value also goes into a flat list in insertion order, which get
 * falls back on for a single index.
 */
package com.alvero.core;

import com.alvero.util.Asserts;

import java.util.ArrayList;
import java.util.HashMap;

public final class ValueTree {
    /**
     * Maps a parent to its children in insertion order; keys use the values' equals and hashCode,
     * so equal parents share one list.
     */
    private final HashMap children = new HashMap();

    private final ArrayList roots = new ArrayList();

    private final ArrayList allValues = new ArrayList();


    public void add(Object parent, Object value) {
        allValues.add(value);

        if (parent == null) {
            roots.add(value);
            return;
        }

        ArrayList childrenList = (ArrayList) children.get(parent);
        if (childrenList == null) {
            childrenList = new ArrayList();
            children.put(parent, childrenList);
        }
        childrenList.add(value);
    }


    private Object getByIndex(int index) {
        return allValues.get(index - 1);
    }


    private Object resolve(int[] indices) {
        if (indices == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        if (indices.length <= 0) {
            Asserts.fail();
        }

        // Indices are 1-based: the first picks a root, and each later one picks a child of the
        // value reached so far.
        Object value = roots.get(indices[0] - 1);

        for (int i = 1; i < indices.length; i++) {
            ArrayList childrenList = (ArrayList) children.get(value);
            value = childrenList.get(indices[i] - 1);
        }

        return value;
    }


    public Object get(String index) {
        final int[] i = IndexParser.parse(index);

        Object value = null;
        // Any failure while resolving, such as an index out of range or a value with no children,
        // leaves value null.
        try {
            value = resolve(i);
        } catch (Exception e) {
        }

        if (i.length > 1) {
            return value;
        }

        // a single index other than 1 falls back to the flat list of all values
        return (i[0] != 1) ? ((value == null) ? getByIndex(i[0]) : value) : value;
    }

}
