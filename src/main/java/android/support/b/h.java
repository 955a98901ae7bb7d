/*
 * Holds dimension resource ids as static int constants in nested class a, for use wherever a
 * dimension resource id is expected.
 */
package android.support.b;

public final class h {

    // Dimension resource ids
    public static final class a {
        /**
         * The two browser_actions ids are blank finals assigned in the static block below. Unlike
         * the inline-initialized ids, they are not compile-time constants, so they cannot serve as
         * switch case labels and are not copied into callers.
         */
        public static final int browser_actions_context_menu_max_width;
        public static final int browser_actions_context_menu_min_padding;
        /**
         * Ids set inline with a literal are compile-time constants, so callers keep the copied
         * value until they are recompiled; changing one here needs those callers rebuilt.
         */
        public static final int compat_button_inset_horizontal_material = 2131099734;
        public static final int compat_button_inset_vertical_material = 2131099735;
        public static final int compat_button_padding_horizontal_material = 2131099736;
        public static final int compat_button_padding_vertical_material = 2131099737;
        public static final int compat_control_corner_material = 2131099738;
        public static final int notification_action_icon_size = 2131099760;
        public static final int notification_action_text_size = 2131099761;
        public static final int notification_big_circle_margin = 2131099762;
        public static final int notification_content_margin_start = 2131099763;
        public static final int notification_large_icon_height = 2131099764;
        public static final int notification_large_icon_width = 2131099765;
        public static final int notification_main_column_padding_top = 2131099766;
        public static final int notification_media_narrow_margin = 2131099767;
        public static final int notification_right_icon_size = 2131099768;
        public static final int notification_right_side_padding_top = 2131099769;
        public static final int notification_small_icon_background_padding = 2131099770;
        public static final int notification_small_icon_size_as_large = 2131099771;
        public static final int notification_subtext_size = 2131099772;
        public static final int notification_top_pad = 2131099773;
        public static final int notification_top_pad_large_text = 2131099774;

        static {
            // Each blank final must be assigned exactly once here, or the class will not compile.
            browser_actions_context_menu_max_width = 2131099725;
            browser_actions_context_menu_min_padding = 2131099726;
        }
    }
}
