package com.privenex.selfcamerashot.camera;

/**
 * An opened camera device; plugins cast it to their stack's wrapper (Camera1Wrapper, Camera2Wrapper).
 */
public interface ICameraWrapper {
}
