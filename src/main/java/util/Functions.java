/*
 * An untyped one-argument callback. The receiver casts the value, as with the write batch that
 * LoginFlow hands over.
 */
package util;

public class Functions {

    public interface Callback {
        void apply(Object value);
    }
}
