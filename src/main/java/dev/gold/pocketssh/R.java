package dev.gold.pocketssh;

/**
 * Placeholder for the R class. In a normal Android/AGP build this file is generated
 * automatically from the resource XML files.
 */
public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int password = 0x7f08013c;
        public static int private_key = 0x7f080147;
        public static int key_row = 0x7f0800cf;
        public static int host = 0x7f0800bf;
        public static int port = 0x7f080143;
        public static int username = 0x7f0801c7;
        public static int passphrase = 0x7f08013b;
        public static int status = 0x7f08018b;
        public static int connect_btn = 0x7f08006c;
        public static int forget_hosts_btn = 0x7f0800af;
        public static int terminal_view = 0x7f08019e;
        public static int input = 0x7f0800c8;
        public static int send_btn = 0x7f08016e;
        public static int reconnect_btn = 0x7f08014c;
        public static int resume_btn = 0x7f08014f;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int activity_terminal = 0x7f0b001d;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001c;
        public static int btn_connect = 0x7f0e0024;
        public static int btn_forget_hosts = 0x7f0e0025;
        public static int btn_reconnect = 0x7f0e0026;
        public static int btn_resume = 0x7f0e0027;
        public static int btn_send = 0x7f0e0028;
        public static int hint_host = 0x7f0e003c;
        public static int hint_port = 0x7f0e0040;
        public static int hint_username = 0x7f0e0042;
        public static int hint_password = 0x7f0e003f;
        public static int hint_private_key = 0x7f0e0041;
        public static int hint_passphrase = 0x7f0e003e;
        public static int hint_message = 0x7f0e003d;
        public static int error_missing_fields = 0x7f0e0037;
        public static int status_connecting = 0x7f0e00b8;
        public static int status_failed = 0x7f0e00b9;
        public static int notif_session_title = 0x7f0e00aa;
        public static int notif_session_text = 0x7f0e00a9;
    }

    public static final class style {
        private style() {}
        public static int Theme_PocketSSH = 0x7f0f0274;
    }
}
