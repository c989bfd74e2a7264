// Stand-in for com.google.firebase.database.Query: a small working replacement, not Google's code.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A location plus an optional order (by key or by a child's value), a start/end value and a
 * limit. Snapshots of a query list the matching children in query order.
 */
public class Query {
    /**
     * Each builder call returns an altered copy, so a query never changes once built; the database
     * calls view to cut a stored node down to its matching children.
     */
    final FirebaseDatabase db;
    /** The location, without leading or trailing slash; "" for the root. */
    final String path;
    private String orderChild;
    private boolean ordered;
    private Object start;
    private Object end;
    private int limit;
    private boolean fromLast;

    Query(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.orderChild = orderChild;
        q.ordered = ordered;
        q.start = start;
        q.end = end;
        q.limit = limit;
        q.fromLast = fromLast;
        return q;
    }

    public Query orderByKey() {
        Query q = copy();
        q.ordered = true;
        q.orderChild = null;
        return q;
    }

    /**
     * A second orderBy call here simply replaces the first, where Firebase throws
     * IllegalArgumentException when orderBy calls are combined.
     */
    public Query orderByChild(String child) {
        Query q = copy();
        q.ordered = true;
        q.orderChild = Nodes.join("", child);
        return q;
    }

    public Query startAt(String value) {
        Query q = copy();
        q.start = value;
        return q;
    }

    public Query endAt(String value) {
        Query q = copy();
        q.end = value;
        return q;
    }

    /**
     * A limit of zero or less is accepted and means no limit in view, while Firebase throws
     * IllegalArgumentException for a non-positive limit and when a limit is already set.
     */
    public Query limitToFirst(int limit) {
        Query q = copy();
        q.limit = limit;
        q.fromLast = false;
        return q;
    }

    public Query limitToLast(int limit) {
        Query q = copy();
        q.limit = limit;
        q.fromLast = true;
        return q;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.addValueListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.addValueListener(this, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.addChildListener(this, listener);
        return listener;
    }

    /** Removes the listener from this location, whatever query it was added with. */
    public void removeEventListener(ValueEventListener listener) {
        db.removeListener(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.removeListener(path, listener);
    }

    /** The part of node this query shows: its matching children in query order, or null. */
    Object view(Object node) {
        if (!ordered && start == null && end == null && limit == 0) return node;
        if (!(node instanceof Map)) return node;
        List<Map.Entry<String, Object>> list = new ArrayList<>(Nodes.children(node).entrySet());
        final String[] by = orderChild == null ? null : Nodes.split(orderChild);
        if (by != null) {
            Collections.sort(list, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    int c = Nodes.compareValues(Nodes.get(a.getValue(), by), Nodes.get(b.getValue(), by));
                    return c != 0 ? c : Nodes.KEY_ORDER.compare(a.getKey(), b.getKey());
                }
            });
        }
        List<Map.Entry<String, Object>> kept = new ArrayList<>();
        for (Map.Entry<String, Object> e : list) {
            if (start != null && compare(e, by, start) < 0) continue;
            if (end != null && compare(e, by, end) > 0) continue;
            kept.add(e);
        }
        if (limit > 0 && kept.size() > limit) {
            kept = fromLast ? kept.subList(kept.size() - limit, kept.size()) : kept.subList(0, limit);
        }
        if (kept.isEmpty()) return null;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : kept) out.put(e.getKey(), e.getValue());
        return out;
    }

    private static int compare(Map.Entry<String, Object> e, String[] by, Object bound) {
        if (by == null) return Nodes.KEY_ORDER.compare(e.getKey(), String.valueOf(bound));
        return Nodes.compareValues(Nodes.get(e.getValue(), by), bound);
    }
}
