package com.privenex.jnibitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.privenex.taflib.helpers.LogHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An RGBA picture in a direct buffer (the handle handed to the GPU renderer): two ints, width and
 * height, in native order, then width * height pixels of 4 bytes R, G, B, A, row by row from the top.
 * Made from an NV21 frame or a JPEG: scaled to the size asked, then turned clockwise and mirrored.
 */
public class JniBitmap implements Cloneable {
    public static String TAG = JniBitmap.class.getSimpleName();

    public enum Format {
        NV21, JPEG
    }

    static final int HEADER = 8;

    private ByteBuffer mHandler;
    private int mRotation;

    /** Wraps a handle laid out as described above. */
    public JniBitmap(ByteBuffer handler) {
        mHandler = handler.order(ByteOrder.nativeOrder());
    }

    /** An NV21 frame of srcWidth x srcHeight, scaled to dstWidth x dstHeight (0 keeps the size), then rotated and mirrored. */
    public JniBitmap(byte[] nv21, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int rotation, boolean mirror) {
        mRotation = rotation;
        transform(new Nv21Source(nv21, srcWidth, srcHeight), srcWidth, srcHeight, dstWidth, dstHeight, rotation, mirror);
    }

    /** Encoded picture data (JPEG) decoded, then scaled, rotated and mirrored as for NV21. */
    public JniBitmap(byte[] data, Format format, int dstWidth, int dstHeight, int rotation, boolean mirror) {
        if (format == Format.NV21) throw new IllegalArgumentException("NV21 needs its size");
        mRotation = rotation;
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bmp == null) throw new IllegalArgumentException("not a decodable picture");
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] argb = new int[w * h];
        bmp.getPixels(argb, 0, w, 0, 0, w, h);
        bmp.recycle();
        transform(new ArgbSource(argb, w), w, h, dstWidth, dstHeight, rotation, mirror);
    }

    interface Source {
        int argb(int x, int y);
    }

    static class ArgbSource implements Source {
        final int[] mPixels;
        final int mWidth;

        ArgbSource(int[] pixels, int width) {
            mPixels = pixels;
            mWidth = width;
        }

        public int argb(int x, int y) {
            return mPixels[y * mWidth + x];
        }
    }

    /** NV21: a full Y plane, then interleaved V and U for each 2x2 block; converted as full-range BT.601. */
    static class Nv21Source implements Source {
        final byte[] mData;
        final int mWidth, mFrameSize;

        Nv21Source(byte[] data, int width, int height) {
            mData = data;
            mWidth = width;
            mFrameSize = width * height;
        }

        public int argb(int x, int y) {
            int yv = mData[y * mWidth + x] & 0xff;
            int uv = mFrameSize + (y >> 1) * mWidth + (x & ~1);
            int v = (mData[uv] & 0xff) - 128;
            int u = (mData[uv + 1] & 0xff) - 128;
            int r = clamp(yv + ((91881 * v) >> 16));
            int g = clamp(yv - ((22554 * u + 46802 * v) >> 16));
            int b = clamp(yv + ((116130 * u) >> 16));
            return 0xff000000 | (r << 16) | (g << 8) | b;
        }

        static int clamp(int c) {
            return c < 0 ? 0 : (c > 255 ? 255 : c);
        }
    }

    /** One pass from the source to the handle: each output pixel is traced back through mirror, rotation and scale. */
    private void transform(Source src, int srcW, int srcH, int dstW, int dstH, int rotation, boolean mirror) {
        if (dstW <= 0 || dstH <= 0) {
            dstW = srcW;
            dstH = srcH;
        }
        int rot = ((rotation % 360) + 360) % 360 / 90 * 90;
        boolean quarter = rot == 90 || rot == 270;
        int outW = quarter ? dstH : dstW;
        int outH = quarter ? dstW : dstH;
        allocate(outW, outH);
        for (int oy = 0; oy < outH; oy++) {
            for (int ox = 0; ox < outW; ox++) {
                int rx = mirror ? outW - 1 - ox : ox;
                int sx, sy; // position in the scaled, unrotated picture
                if (rot == 90) {
                    sx = oy;
                    sy = dstH - 1 - rx;
                } else if (rot == 180) {
                    sx = dstW - 1 - rx;
                    sy = dstH - 1 - oy;
                } else if (rot == 270) {
                    sx = dstW - 1 - oy;
                    sy = rx;
                } else {
                    sx = rx;
                    sy = oy;
                }
                int c = src.argb((int) ((long) sx * srcW / dstW), (int) ((long) sy * srcH / dstH));
                mHandler.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) (c >>> 24));
            }
        }
        mHandler.rewind();
    }

    private void allocate(int width, int height) {
        mHandler = ByteBuffer.allocateDirect(HEADER + width * height * 4).order(ByteOrder.nativeOrder());
        mHandler.putInt(width).putInt(height);
    }

    public ByteBuffer getNativeHandler() {
        return mHandler;
    }

    public int getWidth() {
        return mHandler == null ? 0 : mHandler.getInt(0);
    }

    public int getHeight() {
        return mHandler == null ? 0 : mHandler.getInt(4);
    }

    /** The rotation the picture was made with (degrees clockwise, as given). */
    public int getRotation() {
        return mRotation;
    }

    /** The pixel at (x, y) as an ARGB colour int. */
    public int getPixel(int x, int y) {
        int i = HEADER + (y * getWidth() + x) * 4;
        return ((mHandler.get(i + 3) & 0xff) << 24) | ((mHandler.get(i) & 0xff) << 16)
                | ((mHandler.get(i + 1) & 0xff) << 8) | (mHandler.get(i + 2) & 0xff);
    }

    /** The pixels as a new ARGB_8888 Bitmap. */
    public Bitmap getBitmap() {
        int w = getWidth(), h = getHeight();
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                argb[y * w + x] = getPixel(x, y);
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    /** A copy with its own pixel buffer. */
    @Override
    public JniBitmap clone() {
        ByteBuffer copy = ByteBuffer.allocateDirect(mHandler.capacity());
        ByteBuffer src = mHandler.duplicate();
        src.rewind();
        copy.put(src).rewind();
        JniBitmap c = new JniBitmap(copy);
        c.mRotation = mRotation;
        return c;
    }

    /** Drops the pixels; the bitmap is empty afterwards. */
    public void freeBitmap() {
        if (mHandler == null) LogHelper.log(TAG, "freed twice");
        mHandler = null;
    }
}
