package com.raltevik.monetization;

public final class R {

    public static final class drawable {
        public static final int icon = 2130837538;
    }

    public static final class layout {
        public static final int main = 2130903054;
    }

    public static final class string {
        public static final int app_name = 2131165210;
        public static final int downloader_fail_head = 2131165221;
        public static final int downloader_fail_msg = 2131165222;
        public static final int downloader_progress = 2131165223;
        public static final int downloader_progress_small = 2131165224;
        public static final int downloader_request_head = 2131165218;
        public static final int downloader_request_msg = 2131165219;
        public static final int downloader_request_remove = 2131165220;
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
}
