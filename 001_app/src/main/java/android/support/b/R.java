package android.support.b;

public final class R {
    /**
     * Index constants point into the arrays below. For example,
     * CoordinatorLayout_Layout_layout_behavior = 3 selects 2130968839, which equals
     * attr.layout_behavior.
     */
    public static final class styleable {
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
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
         * Every array is in ascending order, as obtainStyledAttributes expects. Each entry with a
         * matching attr constant must keep that constant's value.
         */
        public static final int[] CoordinatorLayout = new int[]{2130968830, 2130969009};
        public static final int[] CoordinatorLayout_Layout = new int[]{16842931, 2130968837, 2130968838, 2130968839, 2130968883, 2130968892, 2130968893};
        /**
         * These arrays repeat those in android.support.a.R.styleable. The copies are separate constants,
         * so editing one does not change the other.
         */
        public static final int[] FontFamily = new int[]{2130968791, 2130968792, 2130968793, 2130968794, 2130968795, 2130968796};
        /**
         * Entries 3 to 5 equal attr.font, attr.fontStyle and attr.fontWeight. For example,
         * FontFamilyFont_fontStyle = 4 selects 2130968797.
         */
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 2130968789, 2130968797, 2130968798};
    }

    /**
     * These compile-time constants are inlined into the classes that use them, so changing a value
     * requires recompiling those classes.
     */
    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131820792;
        public static final int TextAppearance_Compat_Notification_Info = 2131820793;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131820795;
        public static final int TextAppearance_Compat_Notification_Time = 2131820798;
        public static final int TextAppearance_Compat_Notification_Title = 2131820800;
        public static final int Widget_Compat_NotificationActionContainer = 2131820934;
        public static final int Widget_Compat_NotificationActionText = 2131820935;
        public static final int Widget_Support_CoordinatorLayout = 2131820949;
    }

    /**
     * The arrays in styleable refer to these values. Changing one here means updating the matching array
     * entry while keeping that array in ascending order.
     */
    public static final class attr {
        public static final int coordinatorLayoutStyle = 2130968738;
        public static final int font = 2130968789;
        public static final int fontProviderAuthority = 2130968791;
        public static final int fontProviderCerts = 2130968792;
        public static final int fontProviderFetchStrategy = 2130968793;
        public static final int fontProviderFetchTimeout = 2130968794;
        public static final int fontProviderPackage = 2130968795;
        public static final int fontProviderQuery = 2130968796;
        public static final int fontStyle = 2130968797;
        public static final int fontWeight = 2130968798;
        public static final int keylines = 2130968830;
        public static final int layout_anchor = 2130968837;
        public static final int layout_anchorGravity = 2130968838;
        public static final int layout_behavior = 2130968839;
        public static final int layout_dodgeInsetEdges = 2130968883;
        public static final int layout_insetEdge = 2130968892;
        public static final int layout_keyline = 2130968893;
        public static final int statusBarBackground = 2130969009;
    }
}
