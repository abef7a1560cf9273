package android.support.a;

public final class R {
    /**
     * Each index constant is a position in its array. For example,
     * FontFamilyFont_android_fontStyle = 2 selects 16844095. That is why the indices follow array
     * order, not name order.
     */
    public static final class styleable {
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        /**
         * Values are in ascending order, which obtainStyledAttributes expects. Reordering them
         * would invalidate the index constants above.
         */
        public static final int[] FontFamily = new int[]{2130968791, 2130968792, 2130968793, 2130968794, 2130968795, 2130968796};
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 2130968789, 2130968797, 2130968798};
    }

    /**
     * These are static final int constants, so javac inlines them into referencing classes.
     * Changing a value takes effect there only after those classes are recompiled.
     */
    public static final class id {
        public static final int action_container = 2131296272;
        public static final int action_divider = 2131296274;
        public static final int action_image = 2131296275;
        public static final int action_text = 2131296282;
        public static final int actions = 2131296283;
        public static final int async = 2131296299;
        public static final int blocking = 2131296306;
        public static final int chronometer = 2131296353;
        public static final int forever = 2131296405;
        public static final int icon = 2131296420;
        public static final int icon_group = 2131296421;
        public static final int info = 2131296431;
        public static final int italic = 2131296439;
        public static final int line1 = 2131296445;
        public static final int line3 = 2131296446;
        public static final int normal = 2131296503;
        public static final int notification_background = 2131296504;
        public static final int notification_main_column = 2131296505;
        public static final int notification_main_column_container = 2131296506;
        public static final int right_icon = 2131296534;
        public static final int right_side = 2131296535;
        public static final int tag_transition_group = 2131296593;
        public static final int text = 2131296596;
        public static final int text2 = 2131296598;
        public static final int time = 2131296610;
        public static final int title = 2131296611;
    }
}
