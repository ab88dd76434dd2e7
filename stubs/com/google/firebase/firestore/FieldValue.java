package com.google.firebase.firestore;

/** Stand-in for Firestore's FieldValue: an increment of a stored number. */
public class FieldValue {

    private final long increment;

    private FieldValue(long increment) {
        this.increment = increment;
    }

    public static FieldValue increment(long n) {
        return new FieldValue(n);
    }

    Object applyTo(Object stored) {
        // A stored double is truncated to a long here, where Firestore keeps a double sum.
        return (stored instanceof Number ? ((Number) stored).longValue() : 0) + increment;
    }
}
