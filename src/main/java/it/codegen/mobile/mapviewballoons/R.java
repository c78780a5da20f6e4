package it.codegen.mobile.mapviewballoons;

public final class R {
    public static final class drawable {
        public static final int balloon_disclosure=0x7f020064;
        public static final int balloon_overlay_bg_selector=0x7f020065;
        public static final int balloon_overlay_close=0x7f020066;
        public static final int balloon_overlay_focused=0x7f020067;
        public static final int balloon_overlay_focused2=0x7f020068;
        public static final int balloon_overlay_unfocused=0x7f020069;
        public static final int balloon_overlay_unfocused2=0x7f02006a;
        public static final int no_image_icon=0x7f020110;
        public static final int right_ar=0x7f02011c;
    }
    public static final class id {
        public static final int balloon_close=0x7f060022;
        public static final int balloon_disclosure=0x7f060117;
        public static final int balloon_inner_layout=0x7f060021;
        public static final int balloon_item_snippet=0x7f060116;
        public static final int balloon_item_title=0x7f060115;
        public static final int balloon_main_layout=0x7f060114;
        public static final int baloon_item_image=0x7f060118;
    }
    public static final class layout {
        public static final int balloon_overlay_c=0x7f03003d;
    }
}
