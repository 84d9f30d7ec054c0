package com.jalvivex.framework;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 2130837660;
    }

    public static final class string {
        public static final int app_name = 2131492881;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131558401;
        public static final int AppTheme = 2131558409;
    }
}
