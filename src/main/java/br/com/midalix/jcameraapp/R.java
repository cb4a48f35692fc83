package br.com.midalix.jcameraapp;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131035072;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165331;
        public static int ic_launcher_foreground = 2131165332;

        private drawable() {
        }
    }

    public static final class id {
        public static int bAnterior = 2131230813;
        public static int bProximo = 2131230814;
        public static int button3 = 2131230827;
        public static int ePlaca = 2131230897;
        public static int iFoto = 2131230951;
        public static int main = 2131230980;
        public static int tMsg = 2131231182;
        public static int textView = 2131231206;
        public static int textView2 = 2131231207;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_JCameraApp = 2131755096;
        public static int Theme_JCameraApp = 2131755694;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {
        }
    }
}
