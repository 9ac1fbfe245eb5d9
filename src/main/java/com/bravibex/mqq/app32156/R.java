package com.bravibex.mqq.app32156;

public final class R {
    public static final class attr {
    }

    public static final class drawable {
        public static final int backbtn = 2130837504;
        public static final int daohang = 2130837505;
        public static final int dialog_bg = 2130837506;
        public static final int ic_launcher = 2130837507;
        public static final int icon = 2130837508;
        public static final int load = 2130837509;
        public static final int norbtn = 2130837510;
        public static final int siwb = 2130837511;
        public static final int ttwb = 2130837512;
    }

    public static final class id {
        public static final int bakbtn = 2131099649;
        public static final int mainline = 2131099648;
        public static final int sharebtn = 2131099651;
        public static final int shareicon = 2131099653;
        public static final int sharetxt = 2131099652;
        public static final int textView1 = 2131099654;
        public static final int viewtitle = 2131099650;
    }

    public static final class layout {
        public static final int main = 2130903040;
        public static final int share = 2130903041;
    }

    public static final class string {
        public static final int app_name = 2131034112;
    }

    public static final class xml {
        public static final int config = 2130968576;
    }
}
