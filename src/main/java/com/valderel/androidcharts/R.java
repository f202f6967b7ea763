package com.valderel.androidcharts;

public final class R {

    public static final class drawable {
        public static final int ic_launcher = 2130837685;
        public static final int popup_blue = 2130837750;
        public static final int popup_fc = 2130837751;
        public static final int popup_fc2 = 2130837752;
        public static final int popup_fc21 = 2130837753;
        public static final int popup_fc3 = 2130837754;
        public static final int popup_green = 2130837755;
        public static final int popup_red = 2130837756;
    }

    public static final class string {
        public static final int app_name = 2131165218;
    }
}
