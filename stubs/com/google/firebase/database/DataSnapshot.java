// Stand-in for com.google.firebase.database.DataSnapshot: a small working replacement, not
// Google's code.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The value of a location as it was when the snapshot was taken; it never changes. */
public class DataSnapshot {
    private final String path;
    private final Object node;

    DataSnapshot(String path, Object node) {
        this.path = path;
        this.node = node;
    }

    public boolean exists() {
        return node != null;
    }

    /** Long, Double, String, Boolean, Map<String, Object>, List<Object> (keys 0, 1, ...) or null. */
    public Object getValue() {
        return Nodes.toJava(node);
    }

    /** String, Integer, Long, Double, Boolean, or a bean with a no-argument constructor. */
    public <T> T getValue(Class<T> type) {
        return Nodes.convert(node, type);
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(Nodes.join(this.path, path), Nodes.get(node, Nodes.split(path)));
    }

    public boolean hasChild(String path) {
        return Nodes.get(node, Nodes.split(path)) != null;
    }

    /** The children in order: by key, or in query order for a query's snapshot. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        for (Map.Entry<String, Object> e : Nodes.children(node).entrySet()) {
            out.add(new DataSnapshot(Nodes.join(path, e.getKey()), e.getValue()));
        }
        return out;
    }

    public long getChildrenCount() {
        return Nodes.children(node).size();
    }

    public String getKey() {
        return Nodes.lastKey(path);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + Nodes.toJava(node) + " }";
    }
}
