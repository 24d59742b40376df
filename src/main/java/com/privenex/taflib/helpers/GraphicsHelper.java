package com.privenex.taflib.helpers;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;

/** Bitmap decoration. */
public class GraphicsHelper {
    public static String TAG = GraphicsHelper.class.getSimpleName();

    /**
     * A new bitmap, larger by size on each side, holding the source over a blurred shadow of its
     * shape in the given color, moved by (dx, dy). The source is left as it is.
     */
    public static Bitmap addShadow(Bitmap src, int size, int dx, int dy, int color) {
        Bitmap out = Bitmap.createBitmap(src.getWidth() + 2 * size, src.getHeight() + 2 * size,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        if (size > 0) paint.setMaskFilter(new BlurMaskFilter(size, BlurMaskFilter.Blur.NORMAL));
        Bitmap alpha = src.extractAlpha();
        canvas.drawBitmap(alpha, size + dx, size + dy, paint);
        alpha.recycle();
        canvas.drawBitmap(src, size, size, null);
        return out;
    }
}
