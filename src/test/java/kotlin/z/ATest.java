/*
 * Expects a.a to give a long's sign as -1, 0 or 1, and a.b to round floats to the nearest int, 2.5
 * to 3, rejecting NaN with IllegalArgumentException.
 */
package kotlin.z;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ATest {
    @Test
    public void signOfLong() {
        assertEquals(-1, a.a(-5L));
        assertEquals(0, a.a(0L));
        assertEquals(1, a.a(Long.MAX_VALUE));
    }

    @Test
    public void floatRoundsToNearestIntAndRejectsNaN() {
        assertEquals(3, a.b(2.5f));
        assertEquals(-3, a.b(-2.6f));
        assertEquals(1, a.b(1.4f));
        assertThrows(IllegalArgumentException.class, () -> a.b(Float.NaN));
    }
}
