package com.seltalix.dyerecipe;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f070060;
        public static int website_logo_icon = 0x7f07006f;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0d001b;
        public static int offline_message = 0x7f0d0028;

        private string() {
        }
    }

    public static final class id {
        public static int rootLayout = 0x7f080079;
        public static int webView = 0x7f0800ac;
        public static int progressBar = 0x7f080073;
        public static int offlineMessage = 0x7f080070;

        private id() {
        }
    }

    public static final class color {
        public static int app_background = 0x7f05001d;
        public static int brand_navy = 0x7f050024;
        public static int brand_blue = 0x7f050023;
        public static int text_primary = 0x7f050059;

        private color() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0e0005;

        private style() {
        }
    }
}
