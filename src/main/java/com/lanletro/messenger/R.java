package com.lanletro.messenger;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int black = 2131099682;
        public static int msg_accent = 2131100355;
        public static int msg_background = 2131100356;
        public static int msg_surface = 2131100357;
        public static int msg_text = 2131100358;
        public static int white = 2131100440;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_auth_email = 2131230878;
        public static int ic_auth_flash = 2131230879;
        public static int ic_auth_vk = 2131230880;
        public static int ic_auth_yandex = 2131230881;
        public static int ic_bookmark = 2131230882;
        public static int ic_launcher_background = 2131230891;
        public static int ic_launcher_foreground = 2131230892;
        public static int ic_notification = 2131230900;
        public static int ic_stat_messenger = 2131230902;
        public static int ic_vk = 2131230903;
        public static int lanletro_logo = 2131230978;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_round = 2131623939;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131820572;
        public static int cancel = 2131820590;
        public static int channel_messages = 2131820591;
        public static int channel_messages_desc = 2131820592;
        public static int channel_service = 2131820593;
        public static int channel_service_desc = 2131820594;
        public static int channel_sync = 2131820595;
        public static int channel_sync_desc = 2131820596;
        public static int check_updates = 2131820600;
        public static int delete = 2131820626;
        public static int gcm_defaultSenderId = 2131820641;
        public static int google_api_key = 2131820645;
        public static int google_app_id = 2131820646;
        public static int google_crash_reporting_api_key = 2131820647;
        public static int google_storage_bucket = 2131820648;
        public static int install = 2131820653;
        public static int login = 2131820655;
        public static int logout = 2131820656;
        public static int message_hint = 2131820752;
        public static int name = 2131820815;
        public static int new_chat = 2131820817;
        public static int new_group = 2131820818;
        public static int notifications = 2131820820;
        public static int offline = 2131820821;
        public static int online = 2131820822;
        public static int phone = 2131820828;
        public static int profile = 2131820829;
        public static int project_id = 2131820830;
        public static int record_voice = 2131820833;
        public static int reply = 2131820834;
        public static int save = 2131820835;
        public static int search_hint = 2131820836;
        public static int send = 2131820842;
        public static int service_text = 2131820843;
        public static int service_title = 2131820844;
        public static int settings = 2131820845;
        public static int share_location = 2131820846;
        public static int tab_all = 2131820855;
        public static int tab_direct = 2131820856;
        public static int tab_groups = 2131820857;
        public static int theme = 2131820859;
        public static int theme_auto = 2131820860;
        public static int theme_day = 2131820861;
        public static int theme_night = 2131820862;
        public static int typing = 2131820865;
        public static int update_available = 2131820866;

    }
    public static final class style {
        private style() {}
        public static int Theme_PlusMessenger = 2131886713;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 2132017152;
        public static int shortcuts = 2132017153;
    }
}
