/*
 * Converts datatransport Priority constants to integer codes and back, using two static tables
 * filled once when the class loads. Unmapped inputs in either direction throw instead of falling
 * back to a default.
 */
package priority;

import android.util.SparseArray;

import java.util.HashMap;

import com.google.android.datatransport.Priority;

public abstract class PriorityMapping {
    private static HashMap<Priority, Integer> values = new HashMap<>();
    private static SparseArray<Priority> priorities = new SparseArray<>();

    // Two-way mapping between priorities and their integer values
    static {
        values.put(Priority.DEFAULT, 0);
        values.put(Priority.VERY_LOW, 1);
        values.put(Priority.HIGHEST, 2);

        // Builds the reverse table from the forward one, so both hold the same three pairs. A
        // duplicate code would make the later priority replace the earlier one.
        for (Priority key : values.keySet())
            priorities.append(values.get(key), key);
    }

    public static int toValue(Priority priority) {
        Integer value = values.get(priority);
        // Only DEFAULT, VERY_LOW and HIGHEST are mapped, so any other constant, or null, throws
        // here; for example, toValue(HIGHEST) returns 2.
        if (value == null)
            throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
        return value;
    }

    public static Priority fromValue(int value) {
        Priority priority = priorities.get(value);
        // fromValue(1) gives VERY_LOW, and any code outside 0 to 2 throws.
        if (priority == null)
            throw new IllegalArgumentException("Unknown Priority for value " + value);
        return priority;
    }
}
