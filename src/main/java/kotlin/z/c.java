package kotlin.z;

/**
 * kotlin.math's Long.sign and Float.roundToInt, which a forwards to.
 */
public class c {
    public static int a(long value) {
        return Long.signum(value);
    }

    public static int b(float value) {
        if (Float.isNaN(value)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        return Math.round(value);
    }
}
