package ru.calmedor.recorder;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_calmedor = 2131034112;
        public static int ic_mic = 2131034119;
    }
}
