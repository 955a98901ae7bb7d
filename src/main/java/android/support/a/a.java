/*
 * Holds integer resource constants for lookup by other code. Nested class b maps font-family
 * attribute names to positions in two six-entry attribute-id arrays. Nested class a_2 holds view
 * ids. Callers read the constants directly; neither class defines methods or holds per-instance
 * state.
 */
package android.support.a;

public final class a {

    // Attribute indices and attribute arrays for font family resources
    public static final class b {
        /**
         * Each index constant is a position in the array named by its prefix. FontFamilyFont_*
         * constants index FontFamilyFont, and FontFamily_* constants index FontFamily. They are
         * blank finals assigned in the static block, so they are not compile-time constants and
         * are read at run time instead of being copied into callers.
         */
        public static final int FontFamilyFont_android_font;
        public static final int FontFamilyFont_android_fontStyle;
        public static final int FontFamilyFont_android_fontWeight;
        public static final int FontFamilyFont_font;
        public static final int FontFamilyFont_fontStyle;
        public static final int FontFamilyFont_fontWeight;
        public static final int FontFamily_fontProviderAuthority;
        public static final int FontFamily_fontProviderCerts;
        public static final int FontFamily_fontProviderFetchStrategy;
        public static final int FontFamily_fontProviderFetchTimeout;
        public static final int FontFamily_fontProviderPackage;
        public static final int FontFamily_fontProviderQuery;

        /**
         * Six attribute ids; for example, FontFamily_fontProviderQuery = 5 selects the last entry,
         * 2130903190.
         */
        public static final int[] FontFamily;

        /**
         * Six ids indexed by the FontFamilyFont_* constants; for example, FontFamilyFont_font = 3
         * selects 2130903183.
         */
        public static final int[] FontFamilyFont;

        static {
            FontFamilyFont_android_font = 0;
            // Here fontStyle is 2 and fontWeight is 1, the reverse of declaration order, so any
            // reordering of the FontFamilyFont array must change these indices with it.
            FontFamilyFont_android_fontStyle = 2;
            FontFamilyFont_android_fontWeight = 1;
            FontFamilyFont_font = 3;
            FontFamilyFont_fontStyle = 4;
            FontFamilyFont_fontWeight = 5;
            FontFamily_fontProviderAuthority = 0;
            FontFamily_fontProviderCerts = 1;
            FontFamily_fontProviderFetchStrategy = 2;
            FontFamily_fontProviderFetchTimeout = 3;
            FontFamily_fontProviderPackage = 4;
            FontFamily_fontProviderQuery = 5;
            // Both arrays have six entries, one for each index 0 to 5, so an index constant
            // outside that range would throw ArrayIndexOutOfBoundsException when used.
            FontFamily = new int[] {
                2130903185, 2130903186, 2130903187, 2130903188,
                2130903189, 2130903190
            };
            FontFamilyFont = new int[] {
                16844082, 16844083, 16844095, 2130903183,
                2130903191, 2130903192
            };
        }
    }

    // View ids
    public static final class a_2 {
        /**
         * Ids initialized inline with a literal are compile-time constants, so code that reads
         * them gets the value copied in when it is compiled.
         */
        public static final int action_container = 2131230739;
        public static final int action_divider = 2131230741;
        public static final int action_image = 2131230742;
        public static final int action_text = 2131230748;
        public static final int actions = 2131230749;
        public static final int async = 2131230759;
        public static final int blocking = 2131230771;
        public static final int chronometer = 2131230787;
        public static final int forever = 2131230823;
        public static final int icon = 2131230836;
        public static final int icon_group = 2131230837;
        public static final int info = 2131230853;
        public static final int italic = 2131230855;
        public static final int line1 = 2131230864;
        public static final int line3 = 2131230865;
        public static final int normal = 2131230882;
        public static final int notification_background = 2131230883;
        public static final int notification_main_column = 2131230884;
        public static final int notification_main_column_container = 2131230885;
        /**
         * Unlike the other ids here, tag_transition_group is a blank final set in the static
         * block, so it is not a compile-time constant and cannot be used as a switch case label.
         */
        public static final int tag_transition_group;
        public static final int right_icon = 2131230905;
        public static final int right_side = 2131230906;
        public static final int text = 2131230947;
        public static final int text2 = 2131230949;
        public static final int time = 2131230994;
        public static final int title = 2131230997;

        static {
            tag_transition_group = 2131230946;
        }
    }
}
