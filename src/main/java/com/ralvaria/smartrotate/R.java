package com.ralvaria.smartrotate;

public final class R {

    public static final class array {
        public static final int settings_rotate_landscape_names = 2131165185;
        public static final int settings_rotate_portrait_names = 2131165184;
        public static final int settings_rotate_values = 2131165186;
    }

    public static final class attr {
    }

    public static final class dimen {
        public static final int padding_large = 2131034114;
        public static final int padding_medium = 2131034113;
        public static final int padding_small = 2131034112;
    }

    public static final class drawable {
        public static final int ccw = 2130837504;
        public static final int cw = 2130837505;
        public static final int dialog = 2130837506;
        public static final int down = 2130837507;
        public static final int horizontal = 2130837508;
        public static final int horizontal_big = 2130837509;
        public static final int horizontal_inv = 2130837510;
        public static final int horizontal_rotate = 2130837511;
        public static final int ic_launcher = 2130837512;
        public static final int ic_launcher_small = 2130837513;
        public static final int lock = 2130837514;
        public static final int rotate = 2130837515;
        public static final int rotate_big = 2130837516;
        public static final int rotation_selected_border = 2130837517;
        public static final int rotation_unselected_border = 2130837518;
        public static final int settings = 2130837519;
        public static final int smart_rotate = 2130837520;
        public static final int up = 2130837521;
        public static final int vertical = 2130837522;
        public static final int vertical_big = 2130837523;
        public static final int vertical_inv = 2130837524;
        public static final int vertical_rotate = 2130837525;
        public static final int window_border = 2130837526;
    }

    public static final class id {
        public static final int button1 = 2131361797;
        public static final int button2 = 2131361799;
        public static final int buttonBuy = 2131361793;
        public static final int buttonCancel = 2131361794;
        public static final int buttonDefault = 2131361800;
        public static final int buttonLandscape = 2131361798;
        public static final int buttonLockLandscape = 2131361809;
        public static final int buttonLockLandscapeInv = 2131361811;
        public static final int buttonLockPortrait = 2131361806;
        public static final int buttonLockPortraitInv = 2131361808;
        public static final int buttonPortrait = 2131361796;
        public static final int buttonSettings = 2131361814;
        public static final int buttonSmartLandscape = 2131361810;
        public static final int buttonSmartPortrait = 2131361807;
        public static final int buttonSmartRotate = 2131361795;
        public static final int buttonStockRotate = 2131361805;
        public static final int buttonStopService = 2131361801;
        public static final int checkBoxAppDefault = 2131361813;
        public static final int checkBoxDebug = 2131361802;
        public static final int icon = 2131361815;
        public static final int icon2 = 2131361817;
        public static final int imageView1 = 2131361819;
        public static final int label = 2131361816;
        public static final int layoutOptions = 2131361812;
        public static final int listViewActions = 2131361803;
        public static final int menu_settings = 2131361820;
        public static final int rootLayout = 2131361804;
        public static final int textView1 = 2131361818;
        public static final int textViewMessage = 2131361792;
    }

    public static final class layout {
        public static final int activity_action = 2130903040;
        public static final int activity_buydialog = 2130903041;
        public static final int activity_main = 2130903042;
        public static final int activity_shortcut = 2130903043;
        public static final int activity_switch = 2130903044;
        public static final int add_launch_row = 2130903045;
        public static final int config_widget = 2130903046;
        public static final int edit_apps_layout = 2130903047;
        public static final int notification_controls = 2130903048;
    }

    public static final class menu {
        public static final int activity_action = 2131296256;
        public static final int activity_main = 2131296257;
        public static final int activity_shortcut = 2131296258;
    }

    public static final class string {
        public static final int acquiring_log_progress_dialog_message = 2131099703;
        public static final int action_default = 2131099687;
        public static final int action_landscape = 2131099682;
        public static final int action_landscape_forced = 2131099683;
        public static final int action_landscape_reverse = 2131099684;
        public static final int action_popup = 2131099674;
        public static final int action_portrait = 2131099677;
        public static final int action_portrait_forced = 2131099679;
        public static final int action_portrait_reverse = 2131099680;
        public static final int action_rotate_ccw = 2131099686;
        public static final int action_rotate_cw = 2131099685;
        public static final int action_smart_landscape = 2131099681;
        public static final int action_smart_portrait = 2131099678;
        public static final int action_smart_rotate = 2131099675;
        public static final int action_smart_rotate_forced = 2131099676;
        public static final int app_name = 2131099648;
        public static final int application_default = 2131099672;
        public static final int camera_alert_msg = 2131099713;
        public static final int chooser_title = 2131099704;
        public static final int contact_developer = 2131099688;
        public static final int contact_developer_summary = 2131099689;
        public static final int contact_developer_uri = 2131099690;
        public static final int debug_settings = 2131099669;
        public static final int default_setting = 2131099667;
        public static final int default_setting_summary = 2131099668;
        public static final int default_settings = 2131099666;
        public static final int device_info_fmt = 2131099707;
        public static final int disable_home_force_rotate = 2131099700;
        public static final int disable_home_force_rotate_summary = 2131099701;
        public static final int disable_notification = 2131099662;
        public static final int disable_notification_summary = 2131099663;
        public static final int disable_service = 2131099664;
        public static final int disable_service_summary = 2131099665;
        public static final int donate_notify = 2131099698;
        public static final int donate_one_app = 2131099696;
        public static final int donate_smart_screen = 2131099697;
        public static final int donate_uri = 2131099695;
        public static final int edit_apps_delete_hint = 2131099714;
        public static final int failed_to_get_log_message = 2131099705;
        public static final int force_rotate = 2131099673;
        public static final int general_settings = 2131099653;
        public static final int hello_world = 2131099691;
        public static final int landscape_inv_rotation = 2131099722;
        public static final int landscape_rotation = 2131099720;
        public static final int landscape_settings = 2131099712;
        public static final int landscape_smart = 2131099721;
        public static final int main_dialog_text = 2131099706;
        public static final int menu_settings = 2131099649;
        public static final int message_subject = 2131099702;
        public static final int override_preferred_rotation = 2131099656;
        public static final int override_preferred_rotation_summary = 2131099657;
        public static final int per_app_settings = 2131099660;
        public static final int per_app_settings_summary = 2131099661;
        public static final int portrait_inv_rotation = 2131099719;
        public static final int portrait_rotation = 2131099717;
        public static final int portrait_settings = 2131099711;
        public static final int portrait_smart = 2131099718;
        public static final int purchase = 2131099651;
        public static final int purchase_summary = 2131099652;
        public static final int rotate_settings = 2131099710;
        public static final int rotation_locked = 2131099723;
        public static final int select_action = 2131099693;
        public static final int send_log = 2131099708;
        public static final int send_log_summary = 2131099709;
        public static final int show_toasts = 2131099670;
        public static final int show_toasts_summary = 2131099671;
        public static final int smart_rotation = 2131099716;
        public static final int smart_screen_on = 2131099654;
        public static final int smart_screen_on_summary = 2131099655;
        public static final int stock_rotation = 2131099715;
        public static final int title_activity_action = 2131099694;
        public static final int title_activity_buydialog = 2131099699;
        public static final int title_activity_main = 2131099650;
        public static final int title_activity_shortcut = 2131099692;
        public static final int use_camera = 2131099658;
        public static final int use_camera_summary = 2131099659;
    }

    public static final class style {
        public static final int AppTheme = 2131230720;
        public static final int SwitchTransparent = 2131230721;
    }

    public static final class xml {
        public static final int config_appwidget_info = 2130968576;
        public static final int preferences_layout = 2130968577;
    }
}
