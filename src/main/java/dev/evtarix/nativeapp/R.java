package dev.evtarix.nativeapp;

public final class R {
    private R() {}

    public static final class drawable {
        public static int basalt_moss = 0x7f070065;
        public static int ic_notification = 0x7f070097;
        public static int evtarix_eye = 0x7f0700c2;
        public static int evtarix_wordmark = 0x7f0700c3;
        private drawable() {}
    }

    public static final class font {
        public static int inter_300 = 0x7f080000;
        public static int inter_400 = 0x7f080001;
        public static int inter_500 = 0x7f080002;
        private font() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int rustore_console_app_id = 0x7f0f00e2;
        public static int rustore_pay_scheme = 0x7f0f00e3;
        private string() {}
    }

    public static final class style {
        public static int Theme_Evtarix = 0x7f100250;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        public static int export_paths = 0x7f120002;
        public static int network_security_config = 0x7f120003;
        public static int photo_paths = 0x7f120004;
        private xml() {}
    }
}
