package blueprint.capture.map;

/**
 * Small helpers of the map module.
 */
public final class MapUtils {

    private MapUtils() {
    }

    /**
     * True if every bit of flag is set in flags.
     */
    public static boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }
}
