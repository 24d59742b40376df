package com.privenex.selfcamerashot.remoteControl.sound;

/** Told about sounds the microphone heard: a whistle, a clap, or a microphone failure. */
public interface SoundControlListener {
    void onWhistleDetected();

    void onClappingDetected();

    void onException();
}
