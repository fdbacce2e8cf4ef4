package at.solmelin.mft.libmft;

public final class R {

    private R() {
        // Prevents instantiation.
    }

    // ----- R subclasses -----------------------------------------------------------------------

    public static final class xml {

        // ----- constants ----------------------------------------------------------------------

        public static final int device_filter = 2131755009;

        private xml() {
            // Prevents instantiation.
        }
    }
}
