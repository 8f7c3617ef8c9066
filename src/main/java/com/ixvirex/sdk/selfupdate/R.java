package com.ixvirex.sdk.selfupdate;

public final class R {
    public static final class layout {
        public static final int droi_update_dialog = 0x7f04001b;
    }

    public static final class id {
        public static final int droi_update_content = 0x7f0e0084;
        public static final int droi_update_content_title = 0x7f0e0083;
        public static final int droi_update_dialog = 0x7f0e007f;
        public static final int droi_update_hint = 0x7f0e0082;
        public static final int droi_update_id_cancel = 0x7f0e0087;
        public static final int droi_update_id_check = 0x7f0e0085;
        public static final int droi_update_id_ok = 0x7f0e0086;
        public static final int droi_update_install = 0x7f0e007e;
        public static final int droi_update_progress_dialog = 0x7f0e0079;
        public static final int droi_update_progress_textview = 0x7f0e007d;
        public static final int droi_update_progress_titlebar = 0x7f0e007a;
        public static final int droi_update_progressb_title = 0x7f0e007b;
        public static final int droi_update_progressbar = 0x7f0e007c;
        public static final int droi_update_title = 0x7f0e0081;
        public static final int droi_update_titlebar = 0x7f0e0080;
    }

    public static final class drawable {
        public static final int droi_update_btn_check_off_focused_holo_light = 0x7f0200f4;
        public static final int droi_update_btn_check_off_holo_light = 0x7f0200f5;
        public static final int droi_update_btn_check_off_pressed_holo_light = 0x7f0200f6;
        public static final int droi_update_btn_check_on_focused_holo_light = 0x7f0200f7;
        public static final int droi_update_btn_check_on_holo_light = 0x7f0200f8;
        public static final int droi_update_btn_check_on_pressed_holo_light = 0x7f0200f9;
        public static final int droi_update_dialog_bg_normal = 0x7f0200fa;
        public static final int droi_update_dialog_btn_check_selector = 0x7f0200fb;
        public static final int droi_update_dialog_btn_install_normal = 0x7f0200fc;
        public static final int droi_update_dialog_btn_install_pressed = 0x7f0200fd;
        public static final int droi_update_dialog_btn_install_selector = 0x7f0200fe;
        public static final int droi_update_dialog_btn_left_normal = 0x7f0200ff;
        public static final int droi_update_dialog_btn_left_pressed = 0x7f020100;
        public static final int droi_update_dialog_btn_left_selector = 0x7f020101;
        public static final int droi_update_dialog_btn_right_normal = 0x7f020102;
        public static final int droi_update_dialog_btn_right_pressed = 0x7f020103;
        public static final int droi_update_dialog_btn_right_selector = 0x7f020104;
        public static final int droi_update_dialog_title_bar_bg_skyblue = 0x7f020105;
    }

    public static final class string {
        public static final int app_name = 0x7f080019;
        public static final int droi_dialog_downloading = 0x7f080064;
        public static final int droi_dialog_installapk = 0x7f080065;
        public static final int droi_download_failed = 0x7f080066;
        public static final int droi_download_failed_redownload = 0x7f080067;
        public static final int droi_downloaded = 0x7f080068;
        public static final int droi_downloading = 0x7f080069;
        public static final int droi_force_update = 0x7f08006a;
        public static final int droi_ignore = 0x7f08006b;
        public static final int droi_insatll = 0x7f08006c;
        public static final int droi_new_size = 0x7f08006d;
        public static final int droi_new_version = 0x7f08006e;
        public static final int droi_not_now = 0x7f08006f;
        public static final int droi_patch_failed = 0x7f080070;
        public static final int droi_patch_failed_redownload = 0x7f080071;
        public static final int droi_patch_size = 0x7f080072;
        public static final int droi_patching = 0x7f080073;
        public static final int droi_redownload = 0x7f080074;
        public static final int droi_toast_isupdating = 0x7f080075;
        public static final int droi_update_content = 0x7f080076;
        public static final int droi_update_now = 0x7f080077;
        public static final int droi_update_title = 0x7f080078;
    }
}
