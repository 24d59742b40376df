package com.privenex.selfcamerashot.prefs;

import com.privenex.selfcamerashot.media.SoundClips;

/** Stored values of the sound style setting (R.array.soundStylesValues) and their SoundClips styles. */
public class SoundStyleValues {
    public static String TAG = SoundStyleValues.class.getSimpleName();

    public static final String STYLE_1 = "style1";
    public static final String STYLE_2 = "style2";
    public static final String STYLE_3 = "style3";

    /** The stored value for a player style, as FxFilterCategoriesValues.wrap does for categories. */
    public static String wrap(SoundClips.SoundStyle style) {
        if (style == SoundClips.SoundStyle.CLASSIC) return STYLE_2;
        if (style == SoundClips.SoundStyle.MODERN) return STYLE_3;
        return STYLE_1;
    }

    /** The player style for a stored value; an unknown value gives the default style. */
    public static SoundClips.SoundStyle unwrap(String value) {
        if (STYLE_2.equals(value)) return SoundClips.SoundStyle.CLASSIC;
        if (STYLE_3.equals(value)) return SoundClips.SoundStyle.MODERN;
        return SoundClips.SoundStyle.DEFAULT;
    }
}
