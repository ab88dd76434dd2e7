/*
 * Static helpers that log failures at error level under one fixed tag and read fields out of
 * Firestore document data. reportIfFailed is the base check on a finished task, and checkSuccess
 * inverts its answer. mergeSet reports only write failures, which arrive later through a listener.
 */
package account;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.SetOptions;

import java.util.Map;

public class ErrorReporter {

    public static void report(String msg) {
        // String.valueOf turns a null message into the text "null", since Log.e does not accept a
        // null message.
        Log.e("ErrorReporter", String.valueOf(msg));
    }

    // True when the task failed.
    public static boolean reportIfFailed(Task<?> task, String prefix) {
        if (task.isSuccessful()) {
            return false;
        }
        Exception e = task.getException();
        // With no exception attached, only the prefix is logged.
        report(prefix + (e != null ? e.getMessage() : ""));
        return true;
    }

    // True when the task succeeded.
    public static boolean checkSuccess(Task<?> task, String msg) {
        // A message "Load" becomes the prefix "Load: ", so the log reads "Load: " followed by the
        // exception text.
        return !reportIfFailed(task, msg + ": ");
    }

    // The map is null for a missing document.
    public static Object getValue(Map<String, ?> map, String key) {
        return map != null ? map.get(key) : null;
    }

    public static long getLong(Map<String, ?> map, String key) {
        Object value = getValue(map, key);
        // A missing key, a null map or a value that is not a number gives 0. A Double 2.9 is
        // truncated to 2.
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    public static void mergeSet(DocumentReference docRef, Map<String, ?> map, String prefix) {
        // Merge keeps the fields that are not in the map. Success is silent, and the method
        // returns without waiting for the write.
        docRef.set(map, SetOptions.merge()).addOnFailureListener(e -> report(prefix + e.getMessage()));
    }
}
