package com.mediatek.bonjourExplorer;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int add=0x7f020000;
        public static final int alert=0x7f020001;
        public static final int apk=0x7f020002;
        public static final int audio=0x7f020003;
        public static final int detail=0x7f020004;
        public static final int edit=0x7f020005;
        public static final int file=0x7f020006;
        public static final int folder=0x7f020007;
        public static final int icon=0x7f020008;
        public static final int image=0x7f020009;
        public static final int info=0x7f02000a;
        public static final int path=0x7f02000b;
        public static final int query=0x7f02000c;
        public static final int set=0x7f02000d;
        public static final int video=0x7f02000e;
        public static final int white=0x7f02000f;
        public static final int black=0x7f020010;
        public static final int blue=0x7f020011;
    }
    public static final class layout {
        public static final int list_item=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class id {
        public static final int mview1=0x7f050000;
        public static final int mview2=0x7f050001;
    }
    public static final class string {
        public static final int dialog_connect_text=0x7f040000;
        public static final int dialog_connect_title=0x7f040001;
        public static final int dialog_browse_text=0x7f040002;
        public static final int dialog_download_text=0x7f040003;
        public static final int dialog_browse_title=0x7f040004;
        public static final int dialog_download_title=0x7f040005;
        public static final int menu_title=0x7f040006;
        public static final int menu_download=0x7f040007;
        public static final int app_name=0x7f040008;
        public static final int dialog_cannot_connect=0x7f040009;
        public static final int file_sharing=0x7f04000a;
        public static final int file_sharing_success=0x7f04000b;
        public static final int file_sharing_failure=0x7f04000c;
        public static final int stop_file_sharing=0x7f04000d;
        public static final int start_file_sharing=0x7f04000e;
        public static final int home_directory=0x7f04000f;
        public static final int wait=0x7f040010;
        public static final int start_service=0x7f040011;
        public static final int stop_service=0x7f040012;
        public static final int no_sdcard=0x7f040013;
        public static final int type=0x7f040014;
        public static final int name=0x7f040015;
        public static final int ok=0x7f040016;
        public static final int network_error=0x7f040017;
    }
}
