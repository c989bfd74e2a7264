// Stand-in for com.google.firebase.database.Transaction: a small working replacement, not
// Google's code.
package com.google.firebase.database;

public class Transaction {

    public interface Handler {
        /** Runs once, at once, with the current value. */
        Result doTransaction(MutableData currentData);

        /** Comes on the main looper after the transaction. */
        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        final boolean success;
        final MutableData data;

        private Result(boolean success, MutableData data) {
            this.success = success;
            this.data = data;
        }
    }

    public static Result success(MutableData data) {
        return new Result(true, data);
    }

    public static Result abort() {
        return new Result(false, null);
    }
}
