/*
 * Four plain reason constants for a watch, with no data or behaviour attached.
 */
package watch;

public enum WatchReason {
    LISTEN,
    EXISTENCE_FILTER_MISMATCH,
    EXISTENCE_FILTER_MISMATCH_BLOOM,
    LIMBO_RESOLUTION,
}
