package com.renlanix.sdk;

public final class R {
	public static final class attr {
		public static final int adUnitId = 0x7f010012;
	}
	public static final class drawable {
		public static final int ad_close = 0x7f020000;
		public static final int ad_close_pressed = 0x7f020001;
		public static final int ad_close_states = 0x7f020002;
	}
	public static final class styleable {
		public static final int[] Banner = { 0x7f010012 };
		public static final int Banner_adUnitId = 0;
	};
	public static final class layout {
		public static final int interstitial = 0x7f03000d;
	}
	public static final class anim {
		public static final int fade_in = 0x7f040000;
		public static final int fade_out = 0x7f040001;
		public static final int slide_in_left = 0x7f040002;
		public static final int slide_in_right = 0x7f040003;
		public static final int slide_out_left = 0x7f040004;
		public static final int slide_out_right = 0x7f040005;
	}
	public static final class id {
		public static final int ad_close_img = 0x7f06001a;
		public static final int ad_container = 0x7f060019;
		public static final int assetContainer = 0x7f060018;
	}
	public static final class raw {
		public static final int http = 0x7f050000;
	}
}
