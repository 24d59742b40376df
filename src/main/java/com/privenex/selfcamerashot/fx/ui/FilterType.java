package com.privenex.selfcamerashot.fx.ui;

/** One type per filter; pro filters need the upgrade. */
public enum FilterType {
    NORMAL(false), BRIGHTNESS(false), CONTRAST(false), SATURATION(false), GRAYSCALE(false),
    SEPIA(true), HUE(true), INVERT(true);

    private final boolean mPro;

    FilterType(boolean pro) {
        mPro = pro;
    }

    public boolean isPro() {
        return mPro;
    }
}
