package com.privenex.selfcamerashot.host;

import com.privenex.jnibitmap.JniBitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jp.co.cyberagent.android.gpuimage.JniGpuImage;

/**
 * Stand-in for the device's GPU renderer behind JniGpuImage's native methods, on for every test
 * (robolectric.properties): an offscreen surface is a buffer in JniBitmap's layout (width, height, RGBA
 * rows), current on the thread that made it; a texture upload puts the bitmap's pixels on it and a read
 * hands them back as a new handle. It runs no shader (GLES20 does nothing here), so pixels come back as put.
 */
@Implements(JniGpuImage.class)
public class ShadowDeviceGpuRenderer {
    private static final ThreadLocal<ByteBuffer> sCurrent = new ThreadLocal<ByteBuffer>();

    @Implementation
    protected ByteBuffer jniCreateSurfaceAndMakeCurrent(int width, int height) {
        ByteBuffer surface = ByteBuffer.allocateDirect(8 + width * height * 4).order(ByteOrder.nativeOrder());
        surface.putInt(0, width).putInt(4, height);
        sCurrent.set(surface);
        return surface;
    }

    @Implementation
    protected void jniGlTextImage2D(ByteBuffer bitmap, int width, int height) {
        ByteBuffer pixels = bitmap.duplicate();
        pixels.limit(8 + width * height * 4).position(8);
        ByteBuffer surface = sCurrent.get().duplicate();
        surface.position(8);
        surface.put(pixels);
    }

    @Implementation
    protected void jniGlTexSubImage2D(ByteBuffer bitmap, int width, int height) {
        jniGlTextImage2D(bitmap, width, height);
    }

    @Implementation
    protected ByteBuffer jniConvertGlPixelsToBitmap(int width, int height) {
        return new JniBitmap(sCurrent.get()).clone().getNativeHandler();
    }

    @Implementation
    protected void jniDestroySurface(ByteBuffer handler) {
        if (sCurrent.get() == handler) sCurrent.remove();
    }
}
