// Stand-in for com.google.firebase.database.MutableData: a small working replacement, not
// Google's code.
package com.google.firebase.database;

/** The value a transaction works on; child() views share it, so their writes land in it. */
public class MutableData {
    /** box[0]: the whole value of the transaction's location. */
    private final Object[] box;
    private final String[] segs;

    MutableData(Object[] box, String[] segs) {
        this.box = box;
        this.segs = segs;
    }

    Object node() {
        return Nodes.get(box[0], segs);
    }

    public <T> T getValue(Class<T> type) {
        return Nodes.convert(node(), type);
    }

    public void setValue(Object value) {
        box[0] = Nodes.set(box[0], segs, 0, Nodes.toNode(value));
    }

    public MutableData child(String path) {
        String[] more = Nodes.split(path);
        String[] all = new String[segs.length + more.length];
        System.arraycopy(segs, 0, all, 0, segs.length);
        System.arraycopy(more, 0, all, segs.length, more.length);
        return new MutableData(box, all);
    }

    public long getChildrenCount() {
        return Nodes.children(node()).size();
    }
}
