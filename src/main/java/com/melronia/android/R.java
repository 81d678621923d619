package com.melronia.android;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int accent = 0x7f010000;
        public static int navy = 0x7f010001;
        public static int panel = 0x7f010002;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_melronia = 0x7f020000;
        public static int ic_melronia_monochrome = 0x7f020001;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_round = 0x7f030001;
    }

    public static final class string {
        private string() {
        }

        public static int about_body = 0x7f040000;
        public static int allow_camera = 0x7f040001;
        public static int app_info = 0x7f040002;
        public static int app_menu = 0x7f040003;
        public static int app_name = 0x7f040004;
        public static int blocked_link = 0x7f040005;
        public static int browser_unavailable = 0x7f040006;
        public static int camera_denied = 0x7f040007;
        public static int camera_why = 0x7f040008;
        public static int camera_why_title = 0x7f040009;
        public static int cancel = 0x7f04000a;
        public static int choose_video = 0x7f04000b;
        public static int continue_action = 0x7f04000c;
        public static int download_blob = 0x7f04000d;
        public static int download_browser = 0x7f04000e;
        public static int exit_action = 0x7f04000f;
        public static int exit_title = 0x7f040010;
        public static int export_busy = 0x7f040011;
        public static int export_cancelled = 0x7f040012;
        public static int export_failed = 0x7f040013;
        public static int export_preparing = 0x7f040014;
        public static int export_saved = 0x7f040015;
        public static int export_timeout = 0x7f040016;
        public static int file_picker_unavailable = 0x7f040017;
        public static int invalid_file = 0x7f040018;
        public static int leave_body = 0x7f040019;
        public static int leave_title = 0x7f04001a;
        public static int loading = 0x7f04001b;
        public static int offline_body = 0x7f04001c;
        public static int offline_title = 0x7f04001d;
        public static int ok = 0x7f04001e;
        public static int open_browser = 0x7f04001f;
        public static int process_gone = 0x7f040020;
        public static int refresh = 0x7f040021;
        public static int retry = 0x7f040022;
        public static int secure_error = 0x7f040023;
        public static int video_backup = 0x7f040024;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Melronia = 0x7f050000;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 0x7f060000;
        public static int data_extraction_rules = 0x7f060001;
    }
}
