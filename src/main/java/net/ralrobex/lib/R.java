package net.ralrobex.lib;

public final class R {
	public static final class drawable {
		public static final int cfz_lib_ic_launcher = 0x7f02005b;
	}

	public static final class layout {
		public static final int cfz_lib_main = 0x7f030032;
		public static final int cfz_lib_progress_dialog = 0x7f030033;
		public static final int cfz_lib_screen_info = 0x7f030034;
	}

	public static final class string {
		public static final int app_name = 0x7f060083;
		public static final int density = 0x7f060053;
		public static final int hello = 0x7f0600f6;
		public static final int screensize = 0x7f060054;
	}

	public static final class id {
		public static final int density = 0x7f0d0133;
		public static final int screensize = 0x7f0d0134;
		public static final int cancel = 0x7f0d0132;
		public static final int progressBar = 0x7f0d0131;

		// list ids
		public static final int list = 0x7f0d0008;
		public static final int title = 0x7f0d006c;
		public static final int empty_container = 0x7f0d0005;
		public static final int list_container = 0x7f0d0009;
		public static final int list_intro = 0x7f0d000a;
		public static final int list_intro_indicator = 0x7f0d000b;
		public static final int list_title = 0x7f0d000c;
		public static final int list_title_divider = 0x7f0d000d;
	}
}
