package com.google.firebase.firestore;

/** Stand-in for Firestore's SetOptions: the stand-in's set always merges. */
public class SetOptions {

    public static SetOptions merge() {
        return new SetOptions();
    }
}
