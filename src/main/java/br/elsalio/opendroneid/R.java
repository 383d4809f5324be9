package br.elsalio.opendroneid;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f070090;

        private drawable() {}
    }

    public static final class id {
        public static int agentName = 0x7f080048;
        public static int apiKey = 0x7f080052;
        public static int apiUrl = 0x7f080053;
        public static int btnSave = 0x7f080068;
        public static int btnStart = 0x7f080069;
        public static int btnStop = 0x7f08006a;
        public static int logView = 0x7f0800fb;
        public static int statusView = 0x7f0801b2;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;

        private string() {}
    }

    public static final class style {
        public static int Theme_CUAS = 0x7f0f0221;

        private style() {}
    }
}
