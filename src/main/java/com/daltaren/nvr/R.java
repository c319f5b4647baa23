package com.daltaren.nvr;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c0001;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f03000b;
    }

    public static final class style {
        private style() {}
        public static int Theme_ZosiNVR = 0x7f0d002f;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0f0000;
        public static int network_security_config = 0x7f0f0001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f050058;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
    }

    public static final class font {
        private font() {}
        public static int inter_regular = 0x7f060002;
        public static int inter_medium  = 0x7f060001;
        public static int inter_semibold = 0x7f060003;
        public static int inter_bold    = 0x7f060000;
    }
}
