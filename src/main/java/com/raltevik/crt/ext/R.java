package com.raltevik.crt.ext;

public final class R {
	public static final class string {
		public static final int downloader_fail_head = 0x7f070025;
		public static final int downloader_fail_msg = 0x7f070026;
		public static final int downloader_progress = 0x7f070027;
		public static final int downloader_progress_small = 0x7f070028;
		public static final int downloader_request_head = 0x7f070022;
		public static final int downloader_request_msg = 0x7f070023;
		public static final int downloader_request_remove = 0x7f070024;
		
		public static final int runner_ask_inet_head = 0x7f07001B;
		public static final int runner_ask_inet_msg = 0x7f07001C;
		public static final int runner_connecting = 0x7f07001D;
		public static final int runner_fail_head = 0x7f07001E;
		public static final int runner_fail_msg = 0x7f07001F;
		public static final int runner_cancel_head = 0x7f070020;
		public static final int runner_cancel_msg = 0x7f070021;
	}
}
