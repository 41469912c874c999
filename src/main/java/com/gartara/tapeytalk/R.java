package com.gartara.tapeytalk;

public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_launcher = 2130771968;
        private drawable() {}
    }

    public static final class id {
        public static int custom_message = 2130837504;
        private id() {}
    }

    public static final class string {
        public static int app_name = 2130903040;
        public static int percentage = 2130903041;
        public static int prevent_accidental_exits = 2130903042;
        public static int voice_multiplier = 2130903043;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2130968576;
        private style() {}
    }
}
