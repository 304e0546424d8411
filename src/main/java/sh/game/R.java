package sh.game;

public final class R {

    public static final class anim {
        public static int csgame_anim_translate_leftin = 2130771992;
        public static int csgame_anim_translate_leftout = 2130771993;

        private anim() {
        }
    }

    public static final class color {
        public static int colorAccent = 2131034153;
        public static int colorPrimary = 2131034154;
        public static int colorPrimaryDark = 2131034155;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_load_1 = 2131165263;
        public static int bg_loading_01 = 2131165264;
        public static int splash = 2131165285;
        public static int splash_1 = 2131165286;

        private drawable() {
        }
    }

    public static final class id {
        public static int iv_bar = 2131230814;
        public static int iv_splash = 2131230815;
        public static int splash = 2131230858;
        public static int txt_tip = 2131230889;
        public static int txt_version = 2131230890;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int black = 2131427357;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131558428;

        private string() {
        }
    }

    public static final class xml {
        public static int config = 2131755008;
        public static int file_paths = 2131755009;
        public static int network_security_config = 2131755010;

        private xml() {
        }
    }

    private R() {
    }
}
