package com.dalnorel.tablet;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;

        private mipmap() {}
    }

    public static final class xml {
        public static int update_paths = 0x7f130000;

        private xml() {}
    }
}
