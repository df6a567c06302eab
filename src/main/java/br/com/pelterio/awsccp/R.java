package br.com.pelterio.awsccp;

public final class R {
    private R() {}

    public static final class color {
        public static int icone_fundo = 0x7f020000;
        private color() {}
    }

    public static final class drawable {
        public static int ic_chamada = 0x7f040000;
        public static int ic_launcher_foreground = 0x7f040001;
        public static int ic_titulo = 0x7f040002;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090000;
        private string() {}
    }

    public static final class xml {
        public static int regras_extracao = 0x7f0c0000;
        private xml() {}
    }
}
