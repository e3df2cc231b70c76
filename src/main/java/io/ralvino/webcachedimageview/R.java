package io.ralvino.webcachedimageview;

public final class R {
    public static final class attr {
        public static final int cache_mode = 2130772122;
        public static final int memoryPercentToUse = 2130772123;
    }
    public static final class id {
        public static final int disk = 2131492914;
        public static final int memory = 2131492915;
        public static final int no_cache = 2131492916;
    }
    public static final class styleable {
        public static final int[] WebCachedImageView = {2130772122, 2130772123};
        public static final int WebCachedImageView_cache_mode = 0;
        public static final int WebCachedImageView_memoryPercentToUse = 1;
    }
}
