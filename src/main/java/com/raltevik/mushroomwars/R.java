package com.raltevik.mushroomwars;

public final class R {
    public static final class attr {
        public static final int adUnitId = 2130771986;
        public static final int confirm_logout = 2130771980;
        public static final int done_button_background = 2130771974;
        public static final int done_button_text = 2130771972;
        public static final int extra_fields = 2130771969;
        public static final int fetch_user_info = 2130771981;
        public static final int is_cropped = 2130771985;
        public static final int login_text = 2130771982;
        public static final int logout_text = 2130771983;
        public static final int multi_select = 2130771975;
        public static final int preset_size = 2130771984;
        public static final int radius_in_meters = 2130771976;
        public static final int results_limit = 2130771977;
        public static final int search_text = 2130771978;
        public static final int show_pictures = 2130771968;
        public static final int show_search_box = 2130771979;
        public static final int show_title_bar = 2130771970;
        public static final int title_bar_background = 2130771973;
        public static final int title_text = 2130771971;
    }

    public static final class color {
        public static final int com_facebook_blue = 2131230720;
        public static final int com_facebook_loginview_text_color = 2131230724;
        public static final int com_facebook_usersettingsfragment_connected_shadow_color = 2131230722;
        public static final int com_facebook_usersettingsfragment_connected_text_color = 2131230721;
        public static final int com_facebook_usersettingsfragment_not_connected_text_color = 2131230723;
    }

    public static final class dimen {
        public static final int com_facebook_loginview_height = 2131296263;
        public static final int com_facebook_loginview_padding_bottom = 2131296261;
        public static final int com_facebook_loginview_padding_left = 2131296258;
        public static final int com_facebook_loginview_padding_right = 2131296259;
        public static final int com_facebook_loginview_padding_top = 2131296260;
        public static final int com_facebook_loginview_text_size = 2131296264;
        public static final int com_facebook_loginview_width = 2131296262;
        public static final int com_facebook_profilepictureview_preset_size_large = 2131296267;
        public static final int com_facebook_profilepictureview_preset_size_normal = 2131296266;
        public static final int com_facebook_profilepictureview_preset_size_small = 2131296265;
        public static final int com_facebook_usersettingsfragment_profile_picture_height = 2131296257;
        public static final int com_facebook_usersettingsfragment_profile_picture_width = 2131296256;
    }

    public static final class drawable {
        public static final int ad_close = 2130837504;
        public static final int ad_close_pressed = 2130837505;
        public static final int ad_close_states = 2130837506;
        public static final int com_facebook_button_check = 2130837507;
        public static final int com_facebook_button_check_off = 2130837508;
        public static final int com_facebook_button_check_on = 2130837509;
        public static final int com_facebook_button_grey_focused = 2130837510;
        public static final int com_facebook_button_grey_normal = 2130837511;
        public static final int com_facebook_button_grey_pressed = 2130837512;
        public static final int com_facebook_close = 2130837513;
        public static final int com_facebook_icon = 2130837514;
        public static final int com_facebook_list_divider = 2130837515;
        public static final int com_facebook_list_section_header_background = 2130837516;
        public static final int com_facebook_loginbutton_blue = 2130837517;
        public static final int com_facebook_loginbutton_blue_focused = 2130837518;
        public static final int com_facebook_loginbutton_blue_normal = 2130837519;
        public static final int com_facebook_loginbutton_blue_pressed = 2130837520;
        public static final int com_facebook_loginbutton_silver = 2130837521;
        public static final int com_facebook_logo = 2130837522;
        public static final int com_facebook_picker_item_background = 2130837523;
        public static final int com_facebook_picker_list_focused = 2130837524;
        public static final int com_facebook_picker_list_longpressed = 2130837525;
        public static final int com_facebook_picker_list_pressed = 2130837526;
        public static final int com_facebook_picker_list_selector = 2130837527;
        public static final int com_facebook_picker_list_selector_background_transition = 2130837528;
        public static final int com_facebook_picker_list_selector_disabled = 2130837529;
        public static final int com_facebook_picker_top_button = 2130837530;
        public static final int com_facebook_place_default_icon = 2130837531;
        public static final int com_facebook_profile_default_icon = 2130837532;
        public static final int com_facebook_profile_picture_blank_portrait = 2130837533;
        public static final int com_facebook_profile_picture_blank_square = 2130837534;
        public static final int com_facebook_top_background = 2130837535;
        public static final int com_facebook_top_button = 2130837536;
        public static final int com_facebook_usersettingsfragment_background_gradient = 2130837537;
        public static final int icon = 2130837538;
    }

    public static final class id {
        public static final int ad_close_img = 2131099674;
        public static final int ad_container = 2131099673;
        public static final int assetContainer = 2131099672;
        public static final int com_facebook_login_activity_progress_bar = 2131099653;
        public static final int com_facebook_picker_activity_circle = 2131099652;
        public static final int com_facebook_picker_checkbox = 2131099655;
        public static final int com_facebook_picker_checkbox_stub = 2131099659;
        public static final int com_facebook_picker_divider = 2131099663;
        public static final int com_facebook_picker_done_button = 2131099662;
        public static final int com_facebook_picker_image = 2131099656;
        public static final int com_facebook_picker_list_section_header = 2131099660;
        public static final int com_facebook_picker_list_view = 2131099651;
        public static final int com_facebook_picker_profile_pic_stub = 2131099657;
        public static final int com_facebook_picker_row_activity_circle = 2131099654;
        public static final int com_facebook_picker_title = 2131099658;
        public static final int com_facebook_picker_title_bar = 2131099665;
        public static final int com_facebook_picker_title_bar_stub = 2131099664;
        public static final int com_facebook_picker_top_bar = 2131099661;
        public static final int com_facebook_placepickerfragment_search_box_stub = 2131099666;
        public static final int com_facebook_usersettingsfragment_login_button = 2131099671;
        public static final int com_facebook_usersettingsfragment_logo_image = 2131099669;
        public static final int com_facebook_usersettingsfragment_profile_name = 2131099670;
        public static final int large = 2131099650;
        public static final int normal = 2131099649;
        public static final int picker_subtitle = 2131099668;
        public static final int search_box = 2131099667;
        public static final int small = 2131099648;
    }

    public static final class layout {
        public static final int com_facebook_friendpickerfragment = 2130903040;
        public static final int com_facebook_login_activity_layout = 2130903041;
        public static final int com_facebook_picker_activity_circle_row = 2130903042;
        public static final int com_facebook_picker_checkbox = 2130903043;
        public static final int com_facebook_picker_image = 2130903044;
        public static final int com_facebook_picker_list_row = 2130903045;
        public static final int com_facebook_picker_list_section_header = 2130903046;
        public static final int com_facebook_picker_search_box = 2130903047;
        public static final int com_facebook_picker_title_bar = 2130903048;
        public static final int com_facebook_picker_title_bar_stub = 2130903049;
        public static final int com_facebook_placepickerfragment = 2130903050;
        public static final int com_facebook_placepickerfragment_list_row = 2130903051;
        public static final int com_facebook_usersettingsfragment = 2130903052;
        public static final int interstitial = 2130903053;
        public static final int main = 2130903054;
    }

    public static final class raw {
        public static final int http = 2131034112;
        public static final int mw_story1 = 2131034113;
    }

    public static final class string {
        public static final int app_name = 2131165210;
        public static final int com_facebook_choose_friends = 2131165199;
        public static final int com_facebook_dialogloginactivity_ok_button = 2131165184;
        public static final int com_facebook_internet_permission_error_message = 2131165203;
        public static final int com_facebook_internet_permission_error_title = 2131165202;
        public static final int com_facebook_loading = 2131165201;
        public static final int com_facebook_loginview_cancel_action = 2131165190;
        public static final int com_facebook_loginview_log_in_button = 2131165186;
        public static final int com_facebook_loginview_log_out_action = 2131165189;
        public static final int com_facebook_loginview_log_out_button = 2131165185;
        public static final int com_facebook_loginview_logged_in_as = 2131165187;
        public static final int com_facebook_loginview_logged_in_using_facebook = 2131165188;
        public static final int com_facebook_logo_content_description = 2131165191;
        public static final int com_facebook_nearby = 2131165200;
        public static final int com_facebook_picker_done_button_text = 2131165198;
        public static final int com_facebook_placepicker_subtitle_catetory_only_format = 2131165196;
        public static final int com_facebook_placepicker_subtitle_format = 2131165195;
        public static final int com_facebook_placepicker_subtitle_were_here_only_format = 2131165197;
        public static final int com_facebook_requesterror_password_changed = 2131165206;
        public static final int com_facebook_requesterror_permissions = 2131165208;
        public static final int com_facebook_requesterror_reconnect = 2131165207;
        public static final int com_facebook_requesterror_relogin = 2131165205;
        public static final int com_facebook_requesterror_web_login = 2131165204;
        public static final int com_facebook_usersettingsfragment_log_in_button = 2131165192;
        public static final int com_facebook_usersettingsfragment_logged_in = 2131165193;
        public static final int com_facebook_usersettingsfragment_not_logged_in = 2131165194;
        public static final int custom_ask_inet_button = 2131165258;
        public static final int custom_ask_inet_head = 2131165256;
        public static final int custom_ask_inet_msg = 2131165257;
        public static final int downloader_fail_head = 2131165221;
        public static final int downloader_fail_msg = 2131165222;
        public static final int downloader_progress = 2131165223;
        public static final int downloader_progress_small = 2131165224;
        public static final int downloader_request_head = 2131165218;
        public static final int downloader_request_msg = 2131165219;
        public static final int downloader_request_remove = 2131165220;
        public static final int gist = 2131165255;
        public static final int droidapp_DISABLED = 2131165254;
        public static final int hello = 2131165209;
        public static final int payment_authorization_failed = 2131165234;
        public static final int payment_authorization_retry = 2131165235;
        public static final int payment_authorizing = 2131165245;
        public static final int payment_confirm = 2131165230;
        public static final int payment_confirm_message = 2131165229;
        public static final int payment_confirmation = 2131165228;
        public static final int payment_instructions = 2131165231;
        public static final int payment_instructions_message = 2131165232;
        public static final int purchase_enter_reference_number = 2131165226;
        public static final int purchase_error = 2131165233;
        public static final int purchase_error_data_unavailable = 2131165246;
        public static final int purchase_error_failed_to_send_sms = 2131165247;
        public static final int purchase_error_internal_error = 2131165253;
        public static final int purchase_error_locale_unavailable = 2131165252;
        public static final int purchase_error_network_error = 2131165248;
        public static final int purchase_error_network_unavailable = 2131165249;
        public static final int purchase_error_purchase_data_not_found = 2131165250;
        public static final int purchase_error_server_error = 2131165251;
        public static final int purchase_failed_message = 2131165240;
        public static final int purchase_failed_restore_instructions = 2131165241;
        public static final int purchase_initializing = 2131165237;
        public static final int purchase_progress = 2131165227;
        public static final int purchase_reference_number_invalid = 2131165236;
        public static final int purchase_restoration = 2131165225;
        public static final int purchase_succsessful = 2131165238;
        public static final int purchase_succsessful_message = 2131165239;
        public static final int purchase_waiting_for_country_selection = 2131165242;
        public static final int purchase_waiting_for_payment_confirmation = 2131165244;
        public static final int purchase_waiting_for_payment_information = 2131165243;
        public static final int runner_ask_inet_head = 2131165211;
        public static final int runner_ask_inet_msg = 2131165212;
        public static final int runner_cancel_head = 2131165216;
        public static final int runner_cancel_msg = 2131165217;
        public static final int runner_connecting = 2131165213;
        public static final int runner_fail_head = 2131165214;
        public static final int runner_fail_msg = 2131165215;
    }

    public static final class style {
        public static final int com_facebook_loginview_default_style = 2131361792;
        public static final int com_facebook_loginview_silver_style = 2131361793;
    }

    public static final class styleable {
        public static final int[] Banner;
        public static final int Banner_adUnitId = 0;
        public static final int[] com_facebook_friend_picker_fragment;
        public static final int com_facebook_friend_picker_fragment_multi_select = 0;
        public static final int[] com_facebook_login_view;
        public static final int com_facebook_login_view_confirm_logout = 0;
        public static final int com_facebook_login_view_fetch_user_info = 1;
        public static final int com_facebook_login_view_login_text = 2;
        public static final int com_facebook_login_view_logout_text = 3;
        public static final int com_facebook_picker_fragment_done_button_background = 6;
        public static final int com_facebook_picker_fragment_done_button_text = 4;
        public static final int com_facebook_picker_fragment_extra_fields = 1;
        public static final int com_facebook_picker_fragment_show_pictures = 0;
        public static final int com_facebook_picker_fragment_show_title_bar = 2;
        public static final int com_facebook_picker_fragment_title_bar_background = 5;
        public static final int com_facebook_picker_fragment_title_text = 3;
        public static final int[] com_facebook_picker_fragment;
        public static final int com_facebook_place_picker_fragment_radius_in_meters = 0;
        public static final int com_facebook_place_picker_fragment_results_limit = 1;
        public static final int com_facebook_place_picker_fragment_search_text = 2;
        public static final int com_facebook_place_picker_fragment_show_search_box = 3;
        public static final int[] com_facebook_place_picker_fragment;
        public static final int com_facebook_profile_picture_view_is_cropped = 1;
        public static final int com_facebook_profile_picture_view_preset_size = 0;
        public static final int[] com_facebook_profile_picture_view;

        static {
            int[] bannerAttrs = new int[1];
            bannerAttrs[0] = 2130771986;
            Banner = bannerAttrs;
            int[] friendPickerAttrs = new int[1];
            friendPickerAttrs[0] = 2130771975;
            com_facebook_friend_picker_fragment = friendPickerAttrs;
            int[] loginViewAttrs = new int[4];
            loginViewAttrs[0] = 2130771980;
            loginViewAttrs[1] = 2130771981;
            loginViewAttrs[2] = 2130771982;
            loginViewAttrs[3] = 2130771983;
            com_facebook_login_view = loginViewAttrs;
            int[] pickerAttrs = new int[7];
            pickerAttrs[0] = 2130771968;
            pickerAttrs[1] = 2130771969;
            pickerAttrs[2] = 2130771970;
            pickerAttrs[3] = 2130771971;
            pickerAttrs[4] = 2130771972;
            pickerAttrs[5] = 2130771973;
            pickerAttrs[6] = 2130771974;
            com_facebook_picker_fragment = pickerAttrs;
            int[] placePickerAttrs = new int[4];
            placePickerAttrs[0] = 2130771976;
            placePickerAttrs[1] = 2130771977;
            placePickerAttrs[2] = 2130771978;
            placePickerAttrs[3] = 2130771979;
            com_facebook_place_picker_fragment = placePickerAttrs;
            int[] profilePictureAttrs = new int[2];
            profilePictureAttrs[0] = 2130771984;
            profilePictureAttrs[1] = 2130771985;
            com_facebook_profile_picture_view = profilePictureAttrs;
        }
    }
}
