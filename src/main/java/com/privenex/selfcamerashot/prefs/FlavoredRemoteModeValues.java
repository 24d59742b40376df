/*
 * Text values for the remote trigger setting; WHISTLE is the default remote mode.
 */
package com.privenex.selfcamerashot.prefs;

public interface FlavoredRemoteModeValues {
    String DISABLED = "disabled";
    String WHISTLE = "whistle";
    String CLAPPING = "clapping";
}
