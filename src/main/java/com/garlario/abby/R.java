package com.garlario.abby;

public final class R {

    /**
     * Espacio de nombres helper — constructor privado para evitar instanciación accidental.
     */
    private R() {}

    public static final class color {

        private color() {}

        public static int black        = 0x7f060022;
        public static int purple_200   = 0x7f0602e6;
        public static int purple_500   = 0x7f0602e7;
        public static int purple_700   = 0x7f0602e8;
        public static int teal_200     = 0x7f0602f5;
        public static int teal_700     = 0x7f0602f6;
        public static int white        = 0x7f0602f9;
    }

    public static final class drawable {

        private drawable() {}

        public static int ic_launcher_background   = 0x7f0800a8;
        public static int ic_launcher_foreground   = 0x7f0800a9;
        public static int ic_notification          = 0x7f0800b1;
    }

    public static final class id {

        private id() {}

        public static int closeButton  = 0x7f09006b;
        public static int hintText     = 0x7f0900c5;
        public static int loadingView  = 0x7f0900e3;
        public static int overlayView  = 0x7f09013f;
        public static int previewView  = 0x7f090150;
        public static int progressBar  = 0x7f090151;
        public static int webview      = 0x7f0901d0;
    }

    public static final class layout {

        private layout() {}

        public static int activity_barcode_scanner  = 0x7f0c001c;
        public static int activity_main             = 0x7f0c001d;
        public static int layout                    = 0x7f0c0031;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher           = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round     = 0x7f0e0002;
    }

    public static final class string {

        private string() {}

        public static int app_name                       = 0x7f11001c;
        public static int default_notification_channel_id = 0x7f110046;
        public static int gcm_defaultSenderId            = 0x7f11005a;
        public static int google_api_key                 = 0x7f11005e;
        public static int google_app_id                  = 0x7f11005f;
        public static int google_crash_reporting_api_key = 0x7f110060;
        public static int google_storage_bucket          = 0x7f110061;
        public static int project_id                     = 0x7f1100d7;
    }

    public static final class style {

        private style() {}

        public static int Theme_Abby = 0x7f12020b;
    }

    public static final class xml {

        private xml() {}

        public static int backup_rules              = 0x7f140000;
        public static int data_extraction_rules     = 0x7f140001;
    }
}
