package com.ellevo.russiantutor;

public final class R {
    public static final class font {
        public static final int rubik_bold = 0x7f020000;
        public static final int rubik_regular = 0x7f020001;
    }

    public static final class raw {
        public static final int rubik_license = 0x7f030000;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f010000;
        public static final int icon_backpack = 0x7f010001;
        public static final int icon_cloud = 0x7f010002;
        public static final int icon_gift = 0x7f010003;
        public static final int icon_home = 0x7f010004;
        public static final int icon_lock = 0x7f010005;
        public static final int icon_map = 0x7f010006;
        public static final int icon_offline = 0x7f010007;
        public static final int icon_profile = 0x7f010008;
        public static final int icon_profile_girl = 0x7f010009;
        public static final int icon_report = 0x7f01000a;
        public static final int icon_review = 0x7f01000b;
        public static final int icon_settings = 0x7f01000c;
        public static final int icon_trophy = 0x7f01000d;
        public static final int mascot = 0x7f01000e;
        public static final int mascot_celebrating = 0x7f01000f;
        public static final int mascot_studying = 0x7f010010;
    }

    public static final class style {
        public static final int AppTheme = 0x7f040000;
    }
}
