package com.ralvanix.virtualprinter;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int button_bw = 2130968576;
    }

    public static final class id {
        private id() {}
        public static int actionList = 2131034145;
        public static int backToHomeButton = 2131034152;
        public static int diagnosticDetailsText = 2131034155;
        public static int diagnosticsButton = 2131034156;
        public static int diagnosticsPanel = 2131034157;
        public static int homePanel = 2131034162;
        public static int inboxPathText = 2131034165;
        public static int lastFileText = 2131034168;
        public static int openLatestButton = 2131034175;
        public static int pairingCodeFirstText = 2131034176;
        public static int pairingCodeRow = 2131034177;
        public static int pairingCodeSecondText = 2131034178;
        public static int pairingHintText = 2131034179;
        public static int pairingLabelText = 2131034180;
        public static int permissionBanner = 2131034181;
        public static int reconnectButton = 2131034182;
        public static int refreshPairingButton = 2131034183;
        public static int statusText = 2131034186;
        public static int systemStatusText = 2131034187;
        public static int timeText = 2131034204;
        public static int titleText = 2131034206;
        public static int toggleButton = 2131034207;
        public static int toggleButtonText = 2131034208;
        public static int weakStatusText = 2131034210;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131165184;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131361792;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131492864;
    }
}
