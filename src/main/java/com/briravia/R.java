package com.briravia;

public final class R {

    public static final class color {
        public static int ic_launcher_background = 2131034220;

        private color() {
        }
    }

    public static final class drawable {
        public static int assets_images_banner = 2131165303;
        public static int assets_images_logo = 2131165304;
        public static int node_modules_reactnativemoderndatepicker_src_assets_arrow = 2131165421;
        public static int node_modules_reactnativepaper_src_assets_backchevron = 2131165422;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131165423;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131165424;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131165425;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131165426;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131165427;
        public static int rn_edit_text_material = 2131165445;

        private drawable() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131296323;

        private integer() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int keep = 2131689472;
        public static int node_modules_reactnativevectoricons_materialdesignicons_fonts_materialdesignicons = 2131689473;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131755037;
        public static int react_native_dev_server_ip = 2131755228;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131820557;

        private style() {
        }
    }

    private R() {
    }
}
