package com.dorrilia.safescreen;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int cyber_bg = 2131034160;
        public static int cyber_border = 2131034161;
        public static int cyber_card = 2131034162;
        public static int cyber_green = 2131034163;
        public static int cyber_green_dark = 2131034164;
        public static int cyber_green_dim = 2131034165;
        public static int cyber_text_btn = 2131034166;
        public static int red = 2131035050;
        public static int white = 2131035065;
    }

    public static final class drawable {
        private drawable() {}

        public static int cyber_card = 2131165314;
        public static int cyber_card_left_accent = 2131165315;
        public static int ic_launcher_background = 2131165333;
        public static int ic_launcher_foreground = 2131165334;
        public static int icon_box = 2131165344;
        public static int lock_ring_inner = 2131165345;
        public static int lock_ring_outer = 2131165346;
        public static int robot_eye = 2131165420;
        public static int robot_icon_bg = 2131165421;
        public static int section_divider = 2131165422;
        public static int terminal_box = 2131165423;
    }

    public static final class id {
        private id() {}

        public static int blockedContainer = 2131230819;
        public static int btn0 = 2131230826;
        public static int btn1 = 2131230827;
        public static int btn2 = 2131230828;
        public static int btn3 = 2131230829;
        public static int btn4 = 2131230830;
        public static int btn5 = 2131230831;
        public static int btn6 = 2131230832;
        public static int btn7 = 2131230833;
        public static int btn8 = 2131230834;
        public static int btn9 = 2131230835;
        public static int btnActivateAdmin = 2131230836;
        public static int btnAddManual = 2131230837;
        public static int btnBackspace = 2131230838;
        public static int btnBlockedApps = 2131230839;
        public static int btnClear = 2131230840;
        public static int btnConfirmRecover = 2131230841;
        public static int btnCustomBlock = 2131230842;
        public static int btnDisableTimer = 2131230843;
        public static int btnForgotPin = 2131230844;
        public static int btnGoHome = 2131230845;
        public static int btnPermissions = 2131230846;
        public static int btnRefreshApps = 2131230847;
        public static int btnSave = 2131230848;
        public static int btnSetPin = 2131230849;
        public static int btnStartTimer = 2131230850;
        public static int btnStopTimer = 2131230851;
        public static int btnTimer = 2131230852;
        public static int btnUserManual = 2131230853;
        public static int cbAdult = 2131230859;
        public static int cbFacebook = 2131230860;
        public static int cbImo = 2131230861;
        public static int cbInstagram = 2131230862;
        public static int cbSnapchat = 2131230863;
        public static int cbTikTok = 2131230864;
        public static int cbWhatsApp = 2131230865;
        public static int cbYoutube = 2131230866;
        public static int etManualPackage = 2131230945;
        public static int etSecretAnswer = 2131230946;
        public static int layoutKeypad = 2131231002;
        public static int layoutRecover = 2131231003;
        public static int listContainer = 2131231010;
        public static int main = 2131231014;
        public static int pickerDay = 2131231128;
        public static int pickerMinute = 2131231129;
        public static int pickerMonth = 2131231130;
        public static int pickerWeek = 2131231131;
        public static int pickerYear = 2131231132;
        public static int tvBlockMessage = 2131231265;
        public static int tvHelpLink = 2131231266;
        public static int tvPinDisplay = 2131231267;
        public static int tvPinError = 2131231268;
        public static int tvPinSubtitle = 2131231269;
        public static int tvPinTitle = 2131231270;
        public static int tvStatus = 2131231271;
        public static int tvTimerStatus = 2131231272;
        public static int tvUninstallError = 2131231273;
        public static int tvUninstallPinDisplay = 2131231274;
        public static int ubtn0 = 2131231275;
        public static int ubtn1 = 2131231276;
        public static int ubtn2 = 2131231277;
        public static int ubtn3 = 2131231278;
        public static int ubtn4 = 2131231279;
        public static int ubtn5 = 2131231280;
        public static int ubtn6 = 2131231281;
        public static int ubtn7 = 2131231282;
        public static int ubtn8 = 2131231283;
        public static int ubtn9 = 2131231284;
        public static int ubtnBackspace = 2131231285;
        public static int ubtnClear = 2131231286;
    }

    public static final class layout {
        private layout() {}

        public static int activity_block_screen = 2131427356;
        public static int activity_blocked_apps = 2131427357;
        public static int activity_custom_app_block = 2131427358;
        public static int activity_main = 2131427359;
        public static int activity_pin = 2131427360;
        public static int activity_timer = 2131427361;
        public static int activity_uninstall_block = 2131427362;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131755019;
        public static int Base_Theme_SafeScreen = 2131755128;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int device_admin = 2131886082;
    }
}
