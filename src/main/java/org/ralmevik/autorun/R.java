package org.ralmevik.autorun;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int app_icon=0x7f050000;
        public static final int icon=0x7f050002;
        public static final int master_switch=0x7f050001;
        public static final int name=0x7f050003;
    }
    public static final class layout {
        public static final int action_bar=0x7f030000;
        public static final int app_list_item=0x7f030001;
    }
    public static final class string {
        public static final int add_app=0x7f040001;
        public static final int app_name=0x7f040000;
        public static final int launch_now=0x7f040002;
        public static final int remove=0x7f040003;
    }
}
