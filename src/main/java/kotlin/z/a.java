/*
 * Static helpers that pass long and float values straight to c's matching static methods.
 */
package kotlin.z;

public final class a extends c {
    public static int a(long value) {
        return c.a(value);
    }

    public static int b(float value) {
        return c.b(value);
    }
}
