package ru.lanvarel.app;

public final class R {

    private R() {
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {
        }
    }

    public static final class id {
        public static int webView = 0x7f0801c9;
        public static int swipeRefresh = 0x7f08018b;
        public static int splashOverlay = 0x7f080175;
        public static int splashTitle = 0x7f080176;

        private id() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int notification_channel_name = 0x7f1000b4;
        public static int notification_channel_description = 0x7f1000b3;
        public static int notification_summary_count = 0x7f1000b7;
        public static int notification_summary_title = 0x7f1000b8;
        public static int notification_default_title = 0x7f1000b6;
        public static int notification_default_body = 0x7f1000b5;
        public static int notifications_permission_denied = 0x7f1000b9;
        public static int google_app_id = 0x7f100049;
        public static int gcm_defaultSenderId = 0x7f100047;
        public static int google_api_key = 0x7f100048;
        public static int google_storage_bucket = 0x7f10004b;
        public static int project_id = 0x7f1000bf;
        public static int google_crash_reporting_api_key = 0x7f10004a;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Lanvarel = 0x7f11022e;
        public static int Theme_Lanvarel_Splash = 0x7f11022f;

        private style() {
        }
    }

    public static final class color {
        public static int brand_black = 0x7f050022;
        public static int brand_white = 0x7f050023;
        public static int brand_accent = 0x7f050021;
        public static int splash_background = 0x7f05030b;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f0700a8;
        public static int ic_launcher_foreground = 0x7f0700a9;
        public static int ic_launcher_monochrome = 0x7f0700aa;
        public static int ic_splash_blank = 0x7f0700b4;
        public static int ic_notification = 0x7f0700b2;
        public static int ic_exact_brand = 0x7f0700a6;
        public static int ic_splash_logo = 0x7f0700b5;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f130001;
        public static int file_paths = 0x7f130000;

        private xml() {
        }
    }
}
