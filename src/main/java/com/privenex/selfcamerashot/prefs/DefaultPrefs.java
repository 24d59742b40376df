package com.privenex.selfcamerashot.prefs;

/** Default values of the settings; the values themselves are in FlavoredDefaultPrefs. */
public interface DefaultPrefs extends FlavoredDefaultPrefs {
}
