package dev.localtype.modelkit;

public final class R {

    public static final class array {
        public static int modelkit_callers = 0x7f010000;
        public static int modelkit_known_certs = 0x7f010001;
        public static int modelkit_priority_callers = 0x7f010002;

        private array() {
        }
    }

    private R() {
    }
}
