package com.prilano.sport;

public final class R {
    public static final class styleable{
        public static final int CoverView_selector=0x00000000;
        public static final int CoverGridView_android_horizontalSpacing=0x00000000;
        public static final int CoverGridView_android_verticalSpacing=0x00000001;
        public static final int CoverTextView_font=0x00000000;
        public static final int CoverTextView_defaultColor=0x00000001;
        public static final int CoverTextView_darkColor=0x00000003;
        public static final int AppTheme_progressBarStyle=0x00000000;
        public static final int[] AppTheme = {
            2130771968
        };
        public static final int[] CoverGridView = {
            android.R.attr.horizontalSpacing, android.R.attr.verticalSpacing
        };
        public static final int[] CoverTextView = {
            2130771970, 2130771971, 2130771972, 2130771973
        };
        public static final int[] CoverView = {
            2130771969
        };
        public static final int CoverTextView_highlightColor=0x00000002;
        public static final int[] ProgressBar = {
            2130771974, 2130771975, 2130771976, 2130771977, 2130771978, 2130771979, 2130771980, 2130771981, 2130771982, 2130771983, 2130771984, 2130771985, 2130771986, 2130771987, 2130771988
        };
        public static final int ProgressBar_interpolator=0x0000000d;
        public static final int ProgressBar_secondaryProgress=0x00000002;
        public static final int ProgressBar_progress=0x00000001;
        public static final int ProgressBar_minWidth=0x00000009;
        public static final int ProgressBar_minHeight=0x0000000b;
        public static final int ProgressBar_indeterminateBehavior=0x00000008;
        public static final int ProgressBar_indeterminateOnly=0x00000004;
        public static final int ProgressBar_indeterminate=0x00000003;
        public static final int ProgressBar_indeterminateDuration=0x00000007;
        public static final int ProgressBar_indeterminateDrawable=0x00000005;
        public static final int ProgressBar_progressDrawable=0x00000006;
        public static final int ProgressBar_maxWidth=0x0000000a;
        public static final int ProgressBar_max=0x00000000;
        public static final int ProgressBar_maxHeight=0x0000000c;
        public static final int ProgressBar_mirrorForRtl=0x0000000e;
    }
}
