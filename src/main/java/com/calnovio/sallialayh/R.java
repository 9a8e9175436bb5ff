package com.calnovio.sallialayh;

public final class R {
    private R() {}

    public static final class color {
        public static int bg=0x7f020000;
        public static int card=0x7f020001;
        public static int gold=0x7f02000d;
        public static int ic_bg=0x7f02000e;
        public static int ink=0x7f02000f;
        public static int w_accent=0x7f020014;
        public static int w_bg_end=0x7f020015;
        public static int w_bg_start=0x7f020016;
        public static int w_border=0x7f020017;
        public static int w_cell_off=0x7f020018;
        public static int w_cell_on=0x7f020019;
        public static int w_cell_on_text=0x7f02001a;
        public static int w_inner=0x7f02001b;
        public static int w_pill=0x7f02001c;
        public static int w_sub=0x7f02001d;
        public static int w_text=0x7f02001e;
        private color() {}
    }

    public static final class drawable {
        public static int bg_pattern=0x7f040000;
        public static int bg_pattern_light=0x7f040001;
        public static int ic_bell=0x7f040017;
        public static int ic_fg=0x7f040018;
        public static int ic_stat=0x7f040019;
        public static int lantern=0x7f04001a;
        public static int logo=0x7f04001b;
        public static int pw_cell_off=0x7f040028;
        public static int pw_cell_on=0x7f040029;
        public static int w_line=0x7f04002a;
        public static int w_pill=0x7f04002b;
        public static int widget_bg=0x7f04002c;
        private drawable() {}
    }

    public static final class id {
        public static int cw_bg=0x7f05002c;
        public static int cw_count=0x7f05002d;
        public static int cw_hint=0x7f05002e;
        public static int cw_label=0x7f05002f;
        public static int cw_root=0x7f050030;
        public static int pw_bg=0x7f050041;
        public static int pw_big=0x7f050042;
        public static int pw_c_asr=0x7f050043;
        public static int pw_c_dhuhr=0x7f050044;
        public static int pw_c_fajr=0x7f050045;
        public static int pw_c_isha=0x7f050046;
        public static int pw_c_maghrib=0x7f050047;
        public static int pw_left=0x7f050048;
        public static int pw_n_asr=0x7f050049;
        public static int pw_n_dhuhr=0x7f05004a;
        public static int pw_n_fajr=0x7f05004b;
        public static int pw_n_isha=0x7f05004c;
        public static int pw_n_maghrib=0x7f05004d;
        public static int pw_place=0x7f05004e;
        public static int pw_root=0x7f05004f;
        public static int pw_row=0x7f050050;
        public static int pw_t_asr=0x7f050051;
        public static int pw_t_dhuhr=0x7f050052;
        public static int pw_t_fajr=0x7f050053;
        public static int pw_t_isha=0x7f050054;
        public static int pw_t_maghrib=0x7f050055;
        public static int pw_time=0x7f050056;
        public static int v_bg=0x7f050066;
        public static int v_ref=0x7f050067;
        public static int v_root=0x7f050068;
        public static int v_text=0x7f050069;
        public static int v_title=0x7f05006a;
        public static int w_bg=0x7f05006b;
        public static int w_note=0x7f05006c;
        public static int w_open=0x7f05006d;
        public static int w_open_icon=0x7f05006e;
        public static int w_open_label=0x7f05006f;
        public static int w_root=0x7f050070;
        public static int w_text=0x7f050071;
        public static int w_title=0x7f050072;
        public static int wd_bar=0x7f050073;
        public static int wd_bg=0x7f050074;
        public static int wd_line=0x7f050075;
        public static int wd_root=0x7f050076;
        public static int wd_s0=0x7f050077;
        public static int wd_s1=0x7f050078;
        public static int wd_s2=0x7f050079;
        public static int wd_s3=0x7f05007a;
        public static int wd_s4=0x7f05007b;
        public static int wd_s5=0x7f05007c;
        public static int wd_s6=0x7f05007d;
        public static int wd_s7=0x7f05007e;
        public static int wd_s8=0x7f05007f;
        public static int wd_s9=0x7f050080;
        public static int wd_sub=0x7f050081;
        public static int wd_title=0x7f050082;
        private id() {}
    }

    public static final class layout {
        public static int widget_counter=0x7f070007;
        public static int widget_dhikr=0x7f070008;
        public static int widget_prayer=0x7f070009;
        public static int widget_verse=0x7f07000a;
        public static int widget_wird=0x7f07000b;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher=0x7f080000;
        private mipmap() {}
    }

    public static final class raw {
        public static int adhan_abdullah_rais=0x7f090000;
        public static int adhan_ali_mulla=0x7f090001;
        public static int adhan_ali_mulla_fajr=0x7f090002;
        public static int adhan_aziz_rais=0x7f090003;
        public static int adhan_basrawi=0x7f090004;
        public static int adhan_khoj=0x7f090005;
        public static int adhan_malik_mulla=0x7f090006;
        public static int adhan_shahhat=0x7f090007;
        public static int adhan_zubaidi=0x7f090008;
        public static int p_asr=0x7f09000a;
        public static int p_dhuhr=0x7f09000b;
        public static int p_fajr=0x7f09000c;
        public static int p_isha=0x7f09000d;
        public static int p_jumaa=0x7f09000e;
        public static int p_maghrib=0x7f09000f;
        public static int salawat=0x7f090010;
        private raw() {}
    }

    public static final class string {
        public static int cw_desc=0x7f0a0012;
        public static int gcm_defaultSenderId=0x7f0a0014;
        public static int google_api_key=0x7f0a0015;
        public static int google_app_id=0x7f0a0016;
        public static int google_crash_reporting_api_key=0x7f0a0017;
        public static int google_storage_bucket=0x7f0a0018;
        public static int project_id=0x7f0a0019;
        public static int pw_desc=0x7f0a001a;
        public static int vw_desc=0x7f0a001c;
        public static int wd_desc=0x7f0a001d;
        public static int widget_desc=0x7f0a001e;
        private string() {}
    }

    public static final class style {
        public static int AppTheme=0x7f0b0000;
        private style() {}
    }

    public static final class xml {
        public static int counter_widget_info=0x7f0d0000;
        public static int dhikr_widget_info=0x7f0d0001;
        public static int prayer_widget_info=0x7f0d0002;
        public static int update_paths=0x7f0d0003;
        public static int verse_widget_info=0x7f0d0004;
        public static int wird_widget_info=0x7f0d0005;
        private xml() {}
    }
}
