package mediaplayer.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f05004c;
        public static int purple_500 = 0x7f05004d;
        public static int purple_700 = 0x7f05004e;
        public static int teal_200 = 0x7f05005b;
        public static int teal_700 = 0x7f05005c;
        public static int white = 0x7f050061;

        private color() {
        }
    }

    public static final class drawable {
        public static int custom_button_background = 0x7f070058;
        public static int ic_custom_launcher = 0x7f07005f;
        public static int ic_launcher_background = 0x7f070060;
        public static int ic_launcher_foreground = 0x7f070061;
        public static int ic_launcher_foreground_custom = 0x7f070062;

        private drawable() {
        }
    }

    public static final class id {
        public static int audio_back = 0x7f08004f;
        public static int audio_icon = 0x7f080050;
        public static int audio_title = 0x7f080051;
        public static int btn_back = 0x7f080063;
        public static int btn_play_pause = 0x7f080064;
        public static int control_panel = 0x7f08007a;
        public static int image_back = 0x7f0800b4;
        public static int image_view = 0x7f0800b5;
        public static int seek_bar = 0x7f0800fe;
        public static int tv_current_time = 0x7f08013c;
        public static int tv_file_name = 0x7f08013d;
        public static int tv_separator = 0x7f08013e;
        public static int tv_total_time = 0x7f08013f;
        public static int video_view = 0x7f080146;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_audio_player = 0x7f0b001c;
        public static int activity_image_player = 0x7f0b001d;
        public static int activity_video_player = 0x7f0b001e;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Vedio = 0x7f0e010d;
        public static int Theme_Vedio_Fullscreen = 0x7f0e010e;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;
        public static int file_paths = 0x7f100002;

        private xml() {
        }
    }
}
