package ar.com.lanvino.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int app_icon = 2130968576;
        public static int opening_brand = 2130968617;
        public static int seller_alert_logo = 2130968618;
        public static int startup_empty = 2130968619;
    }

    public static final class string {
        private string() {}
        public static int gcm_defaultSenderId = 2131296283;
        public static int google_api_key = 2131296284;
        public static int google_app_id = 2131296285;
        public static int google_crash_reporting_api_key = 2131296286;
        public static int google_storage_bucket = 2131296287;
        public static int project_id = 2131296288;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131361792;
        public static int AppThemeBase = 2131361793;
    }

    public static final class xml {
        private xml() {}
        public static int upload_paths = 2131492864;
    }
}
