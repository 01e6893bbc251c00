/*
 * Draws the camera's latest image. The constructor puts a four-corner quad in a direct buffer,
 * compiles and links the shader pair, looks up the attribute and uniform handles, and creates the
 * external texture that a SurfaceTexture fills. drawFrame sets the texture coordinates through the
 * SurfaceTexture's own transform and the positions through a rotate-after-scale matrix, then
 * clears to black and draws the strip. drawNullFrame only clears. The program, texture binding and
 * attribute pointers are set again on every draw, so other GL code on the same context may change
 * them in between.
 */
package com.obmero.nativevideo.video.gles;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the latest image of a camera SurfaceTexture, bound to an external OES texture, over the
 * whole viewport. It must be made, and used, with a GL context current.
 */
public class TextureRender {

    /**
     * Positions go through uMVPMatrix, which carries the rotation and flips. Texture coordinates
     * go through uSTMatrix, the SurfaceTexture's own crop and orientation transform.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n";

    /**
     * The samplerExternalOES type and its extension are required because camera images arrive in
     * an external OES texture, not a plain 2D one.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    // A viewport-filling triangle strip: x, y, then u, v for each corner.
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
             1f, -1f, 1f, 0f,
            -1f,  1f, 0f, 1f,
             1f,  1f, 1f, 1f,
    };
    /**
     * Four floats of four bytes each per corner, so consecutive x,y pairs are 16 bytes apart, and
     * so are consecutive u,v pairs.
     */
    private static final int QUAD_STRIDE_BYTES = 4 * 4;

    private final FloatBuffer mQuad;
    private final float[] mMvpMatrix = new float[16];
    private final float[] mStMatrix = new float[16];
    private final int mProgram;
    private final int mTextureId;
    private final int maPositionHandle;
    private final int maTextureHandle;
    private final int muMvpMatrixHandle;
    private final int muStMatrixHandle;

    public TextureRender() {
        // GL reads vertex data from a direct buffer in native byte order. Sixteen floats take 64
        // bytes.
        mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinds after put, which leaves the position at the end.
        mQuad.put(QUAD).position(0);

        mProgram = createProgram();
        maPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        maTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        muMvpMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        muStMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uSTMatrix");

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTextureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        // External OES textures allow only linear or nearest filtering without mipmaps, and only
        // clamp-to-edge wrapping.
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    public int getTextureId() {
        return mTextureId;
    }

    /**
     * Draws the image last latched by updateTexImage with the SurfaceTexture's own transform, then
     * mirrored (left-right) and flipped (bottom-up) as asked, then rotated clockwise.
     */
    public void drawFrame(SurfaceTexture surfaceTexture, int rotationDegrees, boolean mirror, boolean flipVertical) {
        surfaceTexture.getTransformMatrix(mStMatrix);
        // Android's Matrix treats a positive angle about z as counter-clockwise, so the negated
        // angle turns the picture clockwise; for example, 90 gives a clockwise quarter turn.
        Matrix.setRotateM(mMvpMatrix, 0, -rotationDegrees, 0f, 0f, 1f);
        // scaleM multiplies on the right, so each vertex is flipped first and rotated after. For
        // example, mirror true and flipVertical false gives scale(-1, 1, 1), which swaps left and
        // right before the turn.
        Matrix.scaleM(mMvpMatrix, 0, mirror ? -1f : 1f, flipVertical ? -1f : 1f, 1f);

        clear();
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);

        // x,y sits at offset 0 and u,v at offset 2 of the same interleaved buffer, both with the
        // 16-byte stride. Moving the position is how each attribute pointer gets its start.
        mQuad.position(0);
        GLES20.glVertexAttribPointer(maPositionHandle, 2, GLES20.GL_FLOAT, false, QUAD_STRIDE_BYTES, mQuad);
        GLES20.glEnableVertexAttribArray(maPositionHandle);
        mQuad.position(2);
        GLES20.glVertexAttribPointer(maTextureHandle, 2, GLES20.GL_FLOAT, false, QUAD_STRIDE_BYTES, mQuad);
        GLES20.glEnableVertexAttribArray(maTextureHandle);

        GLES20.glUniformMatrix4fv(muMvpMatrixHandle, 1, false, mMvpMatrix, 0);
        GLES20.glUniformMatrix4fv(muStMatrixHandle, 1, false, mStMatrix, 0);
        // Four vertices as a triangle strip form two triangles covering the viewport from -1 to 1
        // on both axes.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Leaves no external texture bound for other GL code on the context.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    /**
     * Draws an empty, black frame.
     */
    public void drawNullFrame() {
        clear();
    }

    private static void clear() {
        // Opaque black, with alpha 1.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    private static int createProgram() {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // A failed link throws with the driver's info log, so a shader problem surfaces at
        // construction and not at the first draw.
        if (linked[0] != GLES20.GL_TRUE) {
            throw new RuntimeException("Unable to link program: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A compile failure throws with the driver's info log, before the program is linked.
        if (compiled[0] != GLES20.GL_TRUE) {
            throw new RuntimeException("Unable to compile shader: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
