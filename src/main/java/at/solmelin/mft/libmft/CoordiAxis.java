/*
 * Selects which sensor component, optionally negated, feeds a screen axis, parsed leniently from
 * settings text.
 */
package at.solmelin.mft.libmft;

import java.util.Locale;

enum CoordiAxis {

    // ----- enums ------------------------------------------------------------------------------

    NONE,
    X,
    Y,
    Z,
    MINUS_X,
    MINUS_Y,
    MINUS_Z;

    // ----- methods ----------------------------------------------------------------------------

    public static CoordiAxis fromString(String axis) {
        return fromString(axis, NONE);
    }

    /**
     * Letters are tried in x, y, z order and any '-' negates: "-y" gives MINUS_Y, "xz" gives X;
     * null or no letter gives defaultAxis.
     */
    public static CoordiAxis fromString(String axis, CoordiAxis defaultAxis) {

        if (axis == null) return defaultAxis;
        
        boolean bMinus = axis.contains("-");
        
        if (axis.contains("x") || axis.contains("X"))
            return bMinus ? MINUS_X : X;
        
        if (axis.contains("y") || axis.contains("Y"))
            return bMinus ? MINUS_Y : Y;
        
        if (axis.contains("z") || axis.contains("Z"))
            return bMinus ? MINUS_Z : Z;

        return defaultAxis;
    }

    @Override
    public String toString() {
        // MINUS_Z prints as "-z", which fromString parses back to MINUS_Z.
        return super.toString().toLowerCase(Locale.US).replace("minus_", "-");
    }

}
