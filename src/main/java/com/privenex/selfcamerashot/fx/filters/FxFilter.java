/*
 * Holds one colour filter whose type fixes, at construction, either one adjustable parameter or
 * none. getColorMatrix builds the matrix from the first parameter's current value on every call,
 * so both apply and draw reflect the latest adjustment. The CPU path needs no GL, while the GL
 * path needs init before draw and destroy after, all with the same GL context current.
 */
package com.privenex.selfcamerashot.fx.filters;

import android.opengl.GLES20;

import com.privenex.jnibitmap.JniBitmap;
import com.privenex.selfcamerashot.fx.ui.FilterType;
import com.privenex.taflib.helpers.LogHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A colour filter: its type gives a 4x5 colour matrix (rows R, G, B, A; four factors and an offset
 * in 0..1 units) built from its parameters. It is applied on the CPU to a JniBitmap (apply), or
 * drawn by GL on the current surface (init, draw, destroy, on the GL thread).
 */
public class FxFilter {
    public static String TAG = FxFilter.class.getSimpleName();

    /** Holds the parameters a user can adjust. */
    public static class Adjuster {
        private final List<FxFilterParam> mParams;

        Adjuster(List<FxFilterParam> params) {
            // Callers cannot add or remove parameters through getParams.
            mParams = Collections.unmodifiableList(params);
        }

        public List<FxFilterParam> getParams() {
            return mParams;
        }
    }

    // Luma weights (Rec. 709) used for grey, saturation and hue.
    static final float LR = 0.213f, LG = 0.715f, LB = 0.072f;

    private final FilterType mType;
    private final Adjuster mAdjuster;
    /**
     * 0 until init and again after destroy.
     */
    private int mProgram;

    public FxFilter(FilterType type) {
        mType = type;
        List<FxFilterParam> params = new ArrayList<>();
        switch (type) {
            // Types not listed here, such as GRAYSCALE and INVERT, get no parameter;
            // getColorMatrix calls param() only for the listed ones.
            case BRIGHTNESS: params.add(new FxFilterParam("brightness", -1f, 1f, 0.25f)); break;
            case CONTRAST: params.add(new FxFilterParam("contrast", 0f, 4f, 1.5f)); break;
            case SATURATION: params.add(new FxFilterParam("saturation", 0f, 2f, 1.6f)); break;
            case SEPIA: params.add(new FxFilterParam("intensity", 0f, 1f, 1f)); break;
            case HUE: params.add(new FxFilterParam("hue", 0f, 360f, 90f)); break;
            default:
        }
        mAdjuster = new Adjuster(params);
    }

    public FilterType getType() {
        return mType;
    }

    public Adjuster getAdjuster() {
        return mAdjuster;
    }

    public boolean isPro() {
        return mType.isPro();
    }

    private float param() {
        // Only the first parameter counts; it throws for types with none.
        return mAdjuster.getParams().get(0).getValue();
    }

    /** The colour matrix for the current parameter values. */
    public float[] getColorMatrix() {
        // Identity: row r takes m[r*5] to m[r*5+3] as factors of the R, G, B, A inputs and
        // m[r*5+4] as its offset.
        float[] m = {1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0};
        switch (mType) {
            case BRIGHTNESS:
                // The offset is in 0..1 units: 0.25 adds 63.75 to each 0..255 channel on the CPU.
                m[4] = m[9] = m[14] = param();
                break;
            case CONTRAST:
                float c = param();
                m[0] = m[6] = m[12] = c;
                // Scales around mid-grey, which stays put: at c = 1.5 a value of 0.75 becomes
                // 1.125 - 0.25 = 0.875, while 0.5 stays 0.5.
                m[4] = m[9] = m[14] = 0.5f * (1 - c);
                break;
            case GRAYSCALE:
                // Every colour row gets the same weighted sum, so R = G = B.
                setRgb(m, LR, LG, LB, LR, LG, LB, LR, LG, LB);
                break;
            case SATURATION:
                float s = param(), g = 1 - s;
                // s = 1 gives the identity and s = 0 gives the grayscale rows; values above 1 push
                // colours away from grey.
                setRgb(m, LR * g + s, LG * g, LB * g, LR * g, LG * g + s, LB * g, LR * g, LG * g, LB * g + s);
                break;
            case SEPIA:
                float a = param(), k = 1 - a;
                // a = 0 gives k = 1 and the identity, for example 0.393 + 0.607 = 1, while a = 1
                // gives the plain sepia coefficients.
                setRgb(m, 0.393f + 0.607f * k, 0.769f - 0.769f * k, 0.189f - 0.189f * k,
                        0.349f - 0.349f * k, 0.686f + 0.314f * k, 0.168f - 0.168f * k,
                        0.272f - 0.272f * k, 0.534f - 0.534f * k, 0.131f + 0.869f * k);
                break;
            case HUE:
                double rad = Math.toRadians(param());
                float cos = (float) Math.cos(rad), sin = (float) Math.sin(rad);
                // At 0 degrees cos = 1 and sin = 0, so the rows reduce to the identity.
                setRgb(m, LR + cos * (1 - LR) - sin * LR, LG - cos * LG - sin * LG, LB - cos * LB + sin * (1 - LB),
                        LR - cos * LR + sin * 0.143f, LG + cos * (1 - LG) + sin * 0.140f, LB - cos * LB - sin * 0.283f,
                        LR - cos * LR - sin * (1 - LR), LG - cos * LG + sin * LG, LB + cos * (1 - LB) + sin * LB);
                break;
            case INVERT:
                // Each colour becomes 1 minus itself, so 0.2 becomes 0.8; alpha is kept.
                m[0] = m[6] = m[12] = -1;
                m[4] = m[9] = m[14] = 1;
                break;
            default:
        }
        return m;
    }

    private static void setRgb(float[] m, float... f) {
        // Fills only the 3x3 colour block: f[i] goes to row i / 3, column i % 3, so f[4] lands in
        // m[6]; alpha and offsets stay.
        for (int i = 0; i < 9; i++) m[i / 3 * 5 + i % 3] = f[i];
    }

    /** Filters the bitmap's pixels in place. */
    public void apply(JniBitmap bitmap) {
        float[] m = getColorMatrix();
        ByteBuffer px = bitmap.getNativeHandler();
        // Pixels start at byte 8, four bytes each, in the matrix's channel order.
        int end = 8 + bitmap.getWidth() * bitmap.getHeight() * 4;
        float[] in = new float[4];
        for (int i = 8; i < end; i += 4) {
            // Masking reads bytes as 0..255; the pixel is copied first so later rows use its
            // original values, not the ones just written.
            for (int j = 0; j < 4; j++) in[j] = px.get(i + j) & 0xff;
            for (int row = 0; row < 4; row++) {
                int o = row * 5;
                // The offset is scaled by 255 to match byte values: brightness 0.25 on 100 gives
                // 163.75, stored as 164.
                float v = m[o] * in[0] + m[o + 1] * in[1] + m[o + 2] * in[2] + m[o + 3] * in[3] + m[o + 4] * 255;
                px.put(i + row, (byte) Math.max(0, Math.min(255, Math.round(v))));
            }
        }
    }

    static final String VERTEX_SHADER =
            "attribute vec4 aPos; attribute vec2 aTex; varying vec2 vTex;\n"
            + "void main() { gl_Position = aPos; vTex = aTex; }";
    static final String FRAGMENT_SHADER =
            "precision mediump float; varying vec2 vTex; uniform sampler2D uTex; uniform mat4 uMatrix; uniform vec4 uOffset;\n"
            + "void main() { gl_FragColor = clamp(uMatrix * texture2D(uTex, vTex) + uOffset, 0.0, 1.0); }";
    // A full-surface quad; texture row 0 lands on surface row 0, as glReadPixels reads it back.
    static final float[] QUAD = {-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1};

    /** Builds the GL program; call with a GL surface current. */
    public void init() {
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(mProgram, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(mProgram);
    }

    private static int compile(int kind, String source) {
        int shader = GLES20.glCreateShader(kind);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        // The compile log is only written out; a failed shader is still attached and linked.
        LogHelper.log(TAG, "shader " + kind + ": " + GLES20.glGetShaderInfoLog(shader));
        return shader;
    }

    /** Draws the RGBA texture filtered over the whole width x height surface. */
    public void draw(int textureId, int width, int height) {
        float[] m = getColorMatrix();
        // GLSL matrices are column-major: column j holds the factors of input channel j.
        float[] mat = new float[16];
        float[] offset = new float[4];
        for (int row = 0; row < 4; row++) {
            // For example, m[1], the G input's share of the R output, goes to mat[4], column 1 row
            // 0.
            for (int col = 0; col < 4; col++) mat[col * 4 + row] = m[row * 5 + col];
            offset[row] = m[row * 5 + 4];
        }
        // A direct buffer in native order is what glVertexAttribPointer reads from client memory;
        // one is made per draw.
        FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(mProgram);
        int pos = GLES20.glGetAttribLocation(mProgram, "aPos");
        int tex = GLES20.glGetAttribLocation(mProgram, "aTex");
        quad.position(0);
        // Each vertex is x, y, s, t: a 16-byte stride, with positions from float 0 and texture
        // coordinates from float 2.
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, quad);
        quad.position(2);
        GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(pos);
        GLES20.glEnableVertexAttribArray(tex);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Sampler unit 0 matches the GL_TEXTURE0 made active above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uTex"), 0);
        // No transpose: mat is already column-major.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uMatrix"), 1, false, mat, 0);
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(mProgram, "uOffset"), 1, offset, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(pos);
        GLES20.glDisableVertexAttribArray(tex);
    }

    public void destroy() {
        // Nothing is deleted when init never ran.
        if (mProgram != 0) GLES20.glDeleteProgram(mProgram);
        mProgram = 0;
    }
}
