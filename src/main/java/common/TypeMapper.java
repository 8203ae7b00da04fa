package common;

/**
 * Maps a stored type code (0-based) to its type (1-based); an unknown code gives the first type.
 * StatusInfo stores map(type) - 1, so mapping a stored code again keeps it.
 */
final class TypeMapper {
    private static final int TYPE_COUNT = 3;

    private TypeMapper() {
    }

    static int map(int code) {
        // For example, code 1 gives 2, while code 3 or -1 gives 1.
        return code >= 0 && code < TYPE_COUNT ? code + 1 : 1;
    }
}
