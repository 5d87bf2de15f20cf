package com.wellevik.visor;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_round = 0x7f020001;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int wellevik_brand = 0x7f010000;
        public static int ic_wellevik_background = 0x7f010001;
        public static int ic_wellevik_foreground = 0x7f010002;
        public static int ic_wellevik_monochrome = 0x7f010003;

        private drawable() {
        }
    }

    public static final class string {
        public static int add = 0x7f030000;
        public static int app_name = 0x7f030001;
        public static int back = 0x7f030002;
        public static int back_library = 0x7f030003;
        public static int back_project_views = 0x7f030004;
        public static int builtin = 0x7f030005;
        public static int builtin_removed = 0x7f030006;
        public static int cancel = 0x7f030007;
        public static int capture_failed = 0x7f030008;
        public static int capture_saved = 0x7f030009;
        public static int card_open = 0x7f03000a;
        public static int exit_fullscreen = 0x7f03000b;
        public static int fullscreen = 0x7f03000c;
        public static int help = 0x7f03000d;
        public static int help_format = 0x7f03000e;
        public static int help_format_body = 0x7f03000f;
        public static int help_import = 0x7f030010;
        public static int help_import_body = 0x7f030011;
        public static int help_locale = 0x7f030012;
        public static int help_locale_body = 0x7f030013;
        public static int help_offline = 0x7f030014;
        public static int help_offline_body = 0x7f030015;
        public static int help_view = 0x7f030016;
        public static int help_view_body = 0x7f030017;
        public static int import_failed = 0x7f030018;
        public static int import_none = 0x7f030019;
        public static int import_partial = 0x7f03001a;
        public static int import_success = 0x7f03001b;
        public static int imported = 0x7f03001c;
        public static int importing = 0x7f03001d;
        public static int item_failed = 0x7f03001e;
        public static int juia_desc = 0x7f03001f;
        public static int language = 0x7f030020;
        public static int library = 0x7f030021;
        public static int library_empty = 0x7f030022;
        public static int library_intro = 0x7f030023;
        public static int macanet_desc = 0x7f030024;
        public static int manual_failed = 0x7f030025;
        public static int original_juia = 0x7f030026;
        public static int original_peralada = 0x7f030027;
        public static int original_portlligat = 0x7f030028;
        public static int peralada_desc = 0x7f030029;
        public static int picker_failed = 0x7f03002a;
        public static int portlligat_assembly = 0x7f03002b;
        public static int portlligat_general = 0x7f03002c;
        public static int portlligat_order = 0x7f03002d;
        public static int project_macanet = 0x7f03002e;
        public static int project_view_count = 0x7f03002f;
        public static int project_views = 0x7f030030;
        public static int project_viladamat = 0x7f030031;
        public static int project_vilanant = 0x7f030032;
        public static int remove = 0x7f030033;
        public static int remove_builtin_message = 0x7f030034;
        public static int remove_failed = 0x7f030035;
        public static int remove_message = 0x7f030036;
        public static int remove_named = 0x7f030037;
        public static int removed = 0x7f030038;
        public static int removing = 0x7f030039;
        public static int viladamat_desc = 0x7f03003a;
        public static int vilanant_desc = 0x7f03003b;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f040000;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f050000;

        private xml() {
        }
    }
}
