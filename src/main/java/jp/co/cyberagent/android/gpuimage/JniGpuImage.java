/*
 * Forwards every call to a native method through one shared instance, passing native handles as
 * ByteBuffers. Bitmaps go in as the JniBitmap's native handler, and pixels come back as a new
 * ByteBuffer handle wrapped in a JniBitmap.
 */
package jp.co.cyberagent.android.gpuimage;

import com.privenex.jnibitmap.JniBitmap;

import java.nio.ByteBuffer;

public class JniGpuImage {

    /**
     *  Warning: this class should improve detection of failure because it allocates
     *  native memory buffers and doesn't make validity test
     */


    private static JniGpuImage sInstance = null;

    /**
     * Returns the one shared instance, creating it on the first call.
     */
    public static JniGpuImage i(){
        if(sInstance == null){
            sInstance = new JniGpuImage();
        }
        return sInstance;
    }



    public ByteBuffer createSurfaceAndMakeCurrent(int width, int height){
        return jniCreateSurfaceAndMakeCurrent(width, height);
    }
    public void destroySurface(ByteBuffer handler){
        jniDestroySurface(handler);
    }

    public void glTextImage2D(JniBitmap bitmap, int width, int height){
        // Only the bitmap's native handler reaches native code, so a null bitmap throws
        // NullPointerException here.
        jniGlTextImage2D(bitmap.getNativeHandler(), width, height);
    }
    public void glTextSubImage2D(JniBitmap bitmap, int width, int height){
        jniGlTexSubImage2D(bitmap.getNativeHandler(), width, height);
    }
    public JniBitmap convertPixelBufferToJniBitmap(int width, int height){
        // Width and height select the pixel area, and the returned handle alone builds the new
        // JniBitmap.
        ByteBuffer handler = jniConvertGlPixelsToBitmap(width, height);
        return new JniBitmap(handler);
    }

    private native void jniGlTexSubImage2D(ByteBuffer bitmap, int width, int height);
    private native void jniGlTextImage2D(ByteBuffer bitmap, int width, int height);
    private native ByteBuffer jniConvertGlPixelsToBitmap(int width, int height);

    private native ByteBuffer jniCreateSurfaceAndMakeCurrent(int width, int height);
    private native void jniDestroySurface(ByteBuffer handler);

}
