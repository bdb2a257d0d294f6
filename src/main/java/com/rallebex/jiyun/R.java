package com.rallebex.jiyun;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int bg = 2131099681;
        public static int divider = 2131099694;
        public static int gold = 2131099707;
        public static int primary = 2131099725;
        public static int surface = 2131099740;
        public static int surface_2 = 2131099741;
        public static int text_primary = 2131099748;
        public static int text_secondary = 2131099749;
        public static int text_tertiary = 2131099750;
        public static int transparent = 2131099753;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_badge = 2131230799;
        public static int bg_button_primary = 2131230800;
        public static int bg_chip = 2131230801;
        public static int bg_chip_primary_soft = 2131230802;
        public static int bg_chip_selected = 2131230803;
        public static int bg_circle_translucent = 2131230804;
        public static int bg_ep_chip = 2131230805;
        public static int bg_ep_chip_current = 2131230806;
        public static int bg_round_surface = 2131230807;
        public static int bg_search = 2131230808;
        public static int bg_tag = 2131230809;
        public static int ic_app_icon = 2131230899;
        public static int ic_arrow_right = 2131230900;
        public static int ic_back = 2131230901;
        public static int ic_close = 2131230902;
        public static int ic_episodes = 2131230903;
        public static int ic_fav_filled = 2131230904;
        public static int ic_fav_outline = 2131230905;
        public static int ic_history = 2131230906;
        public static int ic_home = 2131230907;
        public static int ic_person = 2131230908;
        public static int ic_play = 2131230909;
        public static int ic_search = 2131230910;
    }

    public static final class id {
        private id() {}

        public static int btn_track = 2131361886;
        public static int card_freight = 2131361891;
        public static int card_orders = 2131361892;
        public static int card_parcels = 2131361893;
        public static int card_ship = 2131361894;
        public static int et_track = 2131361944;
        public static int iv_nav_home = 2131362030;
        public static int iv_nav_mine = 2131362031;
        public static int nav_home = 2131362051;
        public static int nav_mine = 2131362052;
        public static int notice_bar = 2131362060;
        public static int page_home = 2131362070;
        public static int page_mine = 2131362071;
        public static int row_about = 2131362091;
        public static int row_coupon = 2131362092;
        public static int row_privacy = 2131362093;
        public static int row_service = 2131362094;
        public static int row_shipreq = 2131362095;
        public static int row_watch_ad = 2131362096;
        public static int tv_nav_home = 2131362192;
        public static int tv_nav_mine = 2131362193;
        public static int tv_notice_title = 2131362194;
        public static int tv_orders_sub = 2131362195;
        public static int tv_parcels_count = 2131362196;
        public static int tv_sub = 2131362197;
        public static int tv_wallet_balance = 2131362198;
        public static int tv_wallet_sub = 2131362199;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131558428;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131820572;
        public static int freight_calc = 2131820627;
        public static int freight_calc_desc = 2131820628;
        public static int home_track_btn = 2131820629;
        public static int home_track_hint = 2131820630;
        public static int home_track_title = 2131820631;
        public static int mine_about = 2131820643;
        public static int mine_balance_label = 2131820644;
        public static int mine_balance_sub = 2131820645;
        public static int mine_coupon = 2131820646;
        public static int mine_privacy = 2131820647;
        public static int mine_service = 2131820648;
        public static int mine_shipreq = 2131820649;
        public static int mine_watch_ad = 2131820650;
        public static int my_orders = 2131820651;
        public static int my_orders_action = 2131820652;
        public static int my_orders_bound = 2131820653;
        public static int my_orders_desc = 2131820654;
        public static int my_parcels = 2131820655;
        public static int my_parcels_desc = 2131820656;
        public static int nav_home = 2131820657;
        public static int nav_mine = 2131820658;
        public static int notice_action = 2131820659;
        public static int notice_label = 2131820660;
        public static int parcels_empty = 2131820661;
        public static int parcels_refresh = 2131820662;
        public static int parcels_remove = 2131820663;
        public static int parcels_sub = 2131820664;
        public static int parcels_title = 2131820665;
        public static int ship_online = 2131820667;
        public static int ship_online_action = 2131820668;
        public static int ship_online_desc = 2131820669;
        public static int tool_subtitle = 2131820671;
        public static int tool_track_desc = 2131820672;
    }

    public static final class style {
        private style() {}

        public static int Theme_Rallebex = 2131886400;
        public static int Theme_Rallebex_Dialog = 2131886401;
        public static int Theme_Rallebex_Player = 2131886402;
    }
}
