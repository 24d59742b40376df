package com.privenex.selfcamerashot.remoteControl.eyeblink;

/** Told when an eye blink was seen. */
public interface EyeBlinkListener {
    void onEyeBlinkDetected();
}
