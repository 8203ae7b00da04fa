package common;

/**
 * Maps a stored mode code (0-based) to its mode (1-based); an unknown code gives the first mode.
 * StatusInfo stores map(mode) - 1, so mapping a stored code again keeps it.
 */
final class ModeMapper {
    private static final int MODE_COUNT = 4;

    private ModeMapper() {
    }

    static int map(int code) {
        // For example, code 2 gives 3, while code 4 or -1 gives 1.
        return code >= 0 && code < MODE_COUNT ? code + 1 : 1;
    }
}
