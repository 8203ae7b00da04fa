/*
 * Checks that ThrowableSuppressor.addSuppressed records the second throwable as the only
 * suppressed exception of the first.
 */
package compat;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThrowableSuppressorTest {
    @Test
    public void addsTheSuppressedExceptionToTheCause() {
        Throwable cause = new IllegalStateException("cause");
        Throwable suppressed = new RuntimeException("suppressed");
        new ThrowableSuppressor().addSuppressed(cause, suppressed);
        // The one-element array means a single call added exactly one suppressed throwable.
        assertArrayEquals(new Throwable[] {suppressed}, cause.getSuppressed());
    }
}
