package top.zalviria.app;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {
        }
    }

    public static final class color {
        public static int app_primary = 2130837506;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_app_icon = 2130968576;
        public static int ic_launcher_background = 2130968583;
        public static int ic_launcher_foreground = 2130968584;
        public static int ic_splash_ygks = 2130968585;
        public static int splash_background = 2130968599;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131296257;
        public static int offline_message = 2131296265;
        public static int offline_title = 2131296266;
        public static int retry = 2131296267;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_YGKSGameTrade = 2131361797;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;

        private xml() {
        }
    }
}
