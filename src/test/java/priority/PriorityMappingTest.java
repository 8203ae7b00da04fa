/*
 * Checks that PriorityMapping turns every Priority into an int and back unchanged, maps HIGHEST to
 * 2, and rejects the unknown value 3 and a null priority.
 */
package priority;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.android.datatransport.Priority;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PriorityMappingTest {
    @Test
    public void mapsBothWays() {
        assertEquals(2, PriorityMapping.toValue(Priority.HIGHEST));
        for (Priority priority : Priority.values()) {
            assertEquals(priority, PriorityMapping.fromValue(PriorityMapping.toValue(priority)));
        }
    }

    @Test
    public void unknownPrioritiesAreRejected() {
        assertThrows(IllegalArgumentException.class, () -> PriorityMapping.fromValue(3));
        // The two directions fail with different exception types: IllegalArgumentException for a
        // bad int, and IllegalStateException for null.
        assertThrows(IllegalStateException.class, () -> PriorityMapping.toValue(null));
    }
}
