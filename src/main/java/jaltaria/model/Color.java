package jaltaria.model;

/**
 * Colors are packed into a short: bits 3 and up hold the primary level,
 * bit 2 marks a partial color and bits 0-1 hold its secondary level.
 */
public class Color {

    /**
     * Zero means no primary level and no partial flag.
     */
    public static final short NONE          = 0;

    /**
     * Partial codes are level << 3 | 4 | secondary level. For example, NONE_RED = 0 | 4 | 3 = 7.
     */
    public static final short NONE_NONE     = 4;
    public static final short NONE_GREEN    = 5;
    public static final short NONE_ORANGE   = 6;
    public static final short NONE_RED      = 7;

    /**
     * Solid codes carry only the primary level: GREEN is 1 << 3 = 8, ORANGE is 16 and RED is 24.
     */
    public static final short GREEN         = 8;

    public static final short GREEN_NONE    = 12;
    public static final short GREEN_GREEN   = 13;
    public static final short GREEN_ORANGE  = 14;
    public static final short GREEN_RED     = 15;

    public static final short ORANGE        = 16;

    public static final short ORANGE_NONE   = 20;
    public static final short ORANGE_GREEN  = 21;
    public static final short ORANGE_ORANGE = 22;
    public static final short ORANGE_RED    = 23;

    public static final short RED           = 24;

    public static final short RED_NONE      = 28;
    public static final short RED_GREEN     = 29;
    public static final short RED_ORANGE   = 30;
    public static final short RED_RED       = 31;

    /**
     * Check if the color is partial.<br/>
     * A partial color will return true in {@code color & 4 != 0}.
     *
     * @param color The color to check.
     * @return True if the color is partial.
     */
    public static boolean partial(final short color) {
        return (color & 4) != 0;
    }

    public static short primary(final short color) {
        // Clears the low three bits, so ORANGE_RED (23) gives ORANGE (16).
        return (short) ((color >> 3) << 3);
    }

    public static short secondary(final short color) {
        if ((color & 4) == 0) {
            // For a solid color, the primary level moves into the secondary bits with the partial
            // flag set, so RED (24) gives 4 | 3 = 7.
            return (short) (4 | (color >> 3));
        } else {
            // For a partial color, the result takes the higher of both levels, so GREEN_RED (15)
            // gives 4 | 3 = 7.
            return (short) (4 | maxLevel((short) (color >> 3), (short) (color & 3)));
        }
    }

    public static short solid(final short color) {
        // Any partial color collapses to NONE.
        return (color & 4) == 0 ? color : NONE;
    }

    public static short combine(final short color) {
        if ((color & 4) == 0) {
            return color;
        } else {
            // Folds both levels into one solid color, so ORANGE_GREEN (21) gives level max(2, 1) =
            // 2, which is 16.
            return (short) (maxLevel((short) (color >> 3), (short) (color & 3)) << 3);
        }
    }

    public static short flatten(final short parent, final short current) {
        // Same as merge, which gives the same result for either argument order.
        return merge(parent, current);
    }

    public static short merge(final short a, final short b) {
        final short p, ab;

        // The primary level is the higher of the two. Levels above 3 fall to 0 in maxLevel.
        p = (short) (maxLevel((short) (a >> 3), (short) (b >> 3)) << 3);

        // The partial flag survives if either side has it. For example, merge(GREEN_RED 15, ORANGE
        // 16) = 16 | 4 | 3 = 23.
        if ((a & 4) != 0 && (b & 4) != 0) {
            ab = (short) (4 | maxLevel((short) (a & 3), (short) (b & 3)));
        } else if ((a & 4) != 0) {
            ab = (short) (4 | (a & 3));
        } else if ((b & 4) != 0) {
            ab = (short) (4 | (b & 3));
        } else {
            ab = 0;
        }

        return (short) (p | ab);
    }

    public static short overlay(final short a, final short b) {
        final short p, ab;

        // b's level replaces a's unless b's level is 0.
        p = (short) (overlayLevel((short) (a >> 3), (short) (b >> 3)) << 3);

        if ((a & 4) != 0 && (b & 4) != 0) {
            ab = (short) (4 | overlayLevel((short) (a & 3), (short) (b & 3)));
        } else if ((a & 4) != 0) {
            // a's secondary level is kept only when b has no primary level.
            if ((b >> 3) == 0) {
                ab = (short) (4 | (a & 3));
            } else {
                ab = 0;
            }
        } else if ((b & 4) != 0 && (b & 3) != 0) {
            // A partial b with secondary level 0 is dropped, as if b were solid.
            ab = (short) (4 | (b & 3));
        } else {
            ab = 0;
        }

        return (short) (p | ab);
    }

    /**
     * Returns the higher of two levels in 0-3. Any level outside 0-3 on either side gives 0.
     */
    private static short maxLevel(final short a, final short b) {
        switch (a) {
            case 0: {
                switch (b) {
                    case 0: return 0;
                    case 1: return 1;
                    case 2: return 2;
                    case 3: return 3;
                    default: return 0;
                }
            }

            case 1: {
                switch (b) {
                    case 0: return 1;
                    case 1: return 1;
                    case 2: return 2;
                    case 3: return 3;
                    default: return 0;
                }
            }

            case 2: {
                switch (b) {
                    case 0: return 2;
                    case 1: return 2;
                    case 2: return 2;
                    case 3: return 3;
                    default: return 0;
                }
            }

            case 3: {
                switch (b) {
                    case 0: return 3;
                    case 1: return 3;
                    case 2: return 3;
                    case 3: return 3;
                    default: return 0;
                }
            }

            default: return 0;
        }
    }

    /**
     * Returns b unless b is 0, in which case it returns a: (3, 1) gives 1 and (2, 0) gives 2.
     * Levels outside 0-3 give 0.
     */
    private static short overlayLevel(final short a, final short b) {
        switch (a) {
            case 0: {
                switch (b) {
                    case 0: return 0;
                    case 1: return 1;
                    case 2: return 2;
                    case 3: return 3;
                    default: return 0;
                }
            }

            case 1: {
                switch (b) {
                    case 0: return 1;
                    case 1: return 1;
                    case 2: return 2;
                    case 3: return 3;
                    default: return 0;
                }
            }

            case 2: {
                switch (b) {
                    case 0: return 2;
                    case 1: return 1;
                    case 2: return 2;
                    case 3: return 3;
                    default: return 0;
                }
            }

            case 3: {
                switch (b) {
                    case 0: return 3;
                    case 1: return 1;
                    case 2: return 2;
                    case 3: return 3;
                    default: return 0;
                }
            }

            default: return 0;
        }
    }

    /**
     * Returns the lowercase name of a defined code. Any other value, such as 1-3 or anything above
     * 31, returns null.
     */
    public static String color(final short color) {
        switch (color) {
            case NONE:          return "none";

            case NONE_NONE:     return "none_none";
            case NONE_GREEN:    return "none_green";
            case NONE_ORANGE:   return "none_orange";
            case NONE_RED:      return "none_red";

            case GREEN:         return "green";

            case GREEN_NONE:    return "green_none";
            case GREEN_GREEN:   return "green_green";
            case GREEN_ORANGE:  return "green_orange";
            case GREEN_RED:     return "green_red";

            case ORANGE:        return "orange";

            case ORANGE_NONE:   return "orange_none";
            case ORANGE_GREEN:  return "orange_green";
            case ORANGE_ORANGE: return "orange_orange";
            case ORANGE_RED:    return "orange_red";

            case RED:           return "red";

            case RED_NONE:      return "red_none";
            case RED_GREEN:     return "red_green";
            case RED_ORANGE:    return "red_orange";
            case RED_RED:       return "red_red";

            default:            return null;
        }
    }

}
