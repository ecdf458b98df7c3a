package com.dalberix.folio;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_folio = 0x7f040006;
    }
    public static final class style {
        private style() {}
        public static int Theme_Folio = 0x7f09000a;
    }
    public static final class xml {
        private xml() {}
        public static int update_paths = 0x7f0b0000;
    }
}
