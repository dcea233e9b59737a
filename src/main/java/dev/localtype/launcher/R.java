package dev.localtype.launcher;

/** Aapt constant table. */
public final class R {

    public static final class array {
        public static int modelkit_callers = 0x7f010000;
        public static int modelkit_known_certs = 0x7f010001;
        public static int modelkit_priority_callers = 0x7f010002;

        private array() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f050006;
        public static int ic_launcher_foreground = 0x7f050007;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int add_to_home = 0x7f0b0000;
        public static int app_name = 0x7f0b0002;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Home = 0x7f0c0007;
        public static int Theme_Home_Sheet = 0x7f0c0008;

        private style() {
        }
    }

    public static final class font {
        public static int cormorant_garamond_500 = 0x7f060000;
        public static int cormorant_garamond_500_italic = 0x7f060001;
        public static int ibm_plex_mono_500 = 0x7f060002;

        private font() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0e0000;

        private xml() {
        }
    }

    private R() {
    }
}
