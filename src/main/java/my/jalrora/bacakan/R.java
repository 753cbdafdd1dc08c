package my.jalrora.bacakan;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int green = 2130968626;
        public static int paper = 2130968643;
    }
    public static final class font {
        private font() {}
        public static int hafs = 2131165184;
        public static int manrope_bold = 2131165185;
        public static int manrope_extrabold = 2131165186;
        public static int manrope_medium = 2131165187;
        public static int manrope_regular = 2131165188;
        public static int manrope_semibold = 2131165189;
        public static int reemkufi_logo = 2131165190;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131558430;
    }
    public static final class style {
        private style() {}
        public static int Theme_Bacakan = 2131624212;
    }
}
