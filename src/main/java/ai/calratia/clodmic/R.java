package ai.calratia.clodmic;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class id {
        public static int btnToggle = 0x7f080066;
        public static int btnAccessibility = 0x7f080063;
        public static int btnBattery = 0x7f080064;
        public static int btnSave = 0x7f080065;
        public static int rgTarget = 0x7f080177;
        public static int rbClaude = 0x7f080172;
        public static int rbHttp = 0x7f080173;
        public static int rbBoth = 0x7f080171;
        public static int swWake = 0x7f0801bc;
        public static int swBoot = 0x7f0801bb;
        public static int txtStatus = 0x7f0801f0;
        public static int txtLastSent = 0x7f0801ef;
        public static int txtDispatch = 0x7f0801ee;
        public static int txtTranscript = 0x7f0801f1;
        public static int inEndpoint = 0x7f0800e4;
        public static int inToken = 0x7f0800e7;
        public static int inLanguage = 0x7f0800e5;
        public static int inWake = 0x7f0800e8;
        public static int inSilence = 0x7f0800e6;
        public static int barRms = 0x7f080057;
        public static int inClaudePkg = 0x7f0800e3;
        private id() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f0020;
        public static int tagline = 0x7f0f00c4;
        public static int start_listening = 0x7f0f00c0;
        public static int stop_listening = 0x7f0f00c3;
        public static int stop = 0x7f0f00c2;
        public static int save = 0x7f0f00b8;
        public static int saved = 0x7f0f00b9;
        public static int grant_accessibility = 0x7f0f003c;
        public static int auto_start_boot = 0x7f0f0022;
        public static int battery_exempt = 0x7f0f0023;
        public static int battery_on = 0x7f0f0025;
        public static int battery_off = 0x7f0f0024;
        public static int need_mic = 0x7f0f00af;
        public static int wake_enabled = 0x7f0f00c8;
        public static int target_http = 0x7f0f00c7;
        public static int target_claude = 0x7f0f00c6;
        public static int target_both = 0x7f0f00c5;
        public static int hint_endpoint = 0x7f0f003f;
        public static int hint_token = 0x7f0f0041;
        public static int hint_wake = 0x7f0f0042;
        public static int hint_silence = 0x7f0f0040;
        public static int hint_claude_pkg = 0x7f0f003e;
        public static int a11y_description = 0x7f0f0000;
        public static int a11y_label = 0x7f0f0001;
        public static int a11y_off = 0x7f0f0002;
        public static int a11y_on = 0x7f0f0003;
        public static int last_sent_fmt = 0x7f0f004a;
        public static int phase_listening = 0x7f0f00b6;
        public static int phase_capturing = 0x7f0f00b5;
        public static int phase_stopped = 0x7f0f00b7;
        public static int label_transcript = 0x7f0f0049;
        public static int label_language = 0x7f0f0046;
        public static int label_dispatch = 0x7f0f0045;
        public static int label_settings = 0x7f0f0047;
        public static int label_target = 0x7f0f0048;
        private string() {}
    }

    public static final class drawable {
        public static int ic_stat_mic = 0x7f070099;
        public static int ic_launcher_fg = 0x7f070090;
        private drawable() {}
    }

    public static final class color {
        public static int bg = 0x7f050021;
        public static int brand = 0x7f050022;
        public static int brand_container = 0x7f050023;
        public static int brand_dark = 0x7f050024;
        public static int card = 0x7f050031;
        public static int ink = 0x7f050067;
        public static int muted = 0x7f0502f6;
        public static int capture = 0x7f05002f;
        public static int capture_container = 0x7f050030;
        public static int ic_bg = 0x7f050066;
        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
        private mipmap() {}
    }

    public static final class xml {
        public static int clod_accessibility_config = 0x7f120000;
        private xml() {}
    }

    public static final class style {
        public static int Theme_ClodMic = 0x7f100221;
        private style() {}
    }
}
