package com.obmero.nativevideo.video.gles;

import android.graphics.SurfaceTexture;

/**
 * The legacy camera's target: a SurfaceTexture over a TextureRender's texture, with a wait for
 * each new camera frame. It must be made, and used, with a GL context current.
 */
public class SurfaceTextureManager implements SurfaceTexture.OnFrameAvailableListener {

    private static final long FRAME_WAIT_MS = 100;

    private final TextureRender mTextureRender;
    private final SurfaceTexture mSurfaceTexture;
    private final Object mFrameLock = new Object();
    private boolean mFrameAvailable = false;

    public SurfaceTextureManager() {
        mTextureRender = new TextureRender();
        mSurfaceTexture = new SurfaceTexture(mTextureRender.getTextureId());
        mSurfaceTexture.setOnFrameAvailableListener(this);
    }

    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    /**
     * Waits up to FRAME_WAIT_MS for a camera frame and latches it into the texture. Returns false
     * when none came.
     */
    public boolean fetchNewFrame() {
        synchronized (mFrameLock) {
            if (!mFrameAvailable) {
                try {
                    mFrameLock.wait(FRAME_WAIT_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (!mFrameAvailable) {
                return false;
            }
            mFrameAvailable = false;
        }
        mSurfaceTexture.updateTexImage();
        return true;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (mFrameLock) {
            mFrameAvailable = true;
            mFrameLock.notifyAll();
        }
    }

    public void drawFrame(int rotationDegrees, boolean mirror, boolean flipVertical) {
        mTextureRender.drawFrame(mSurfaceTexture, rotationDegrees, mirror, flipVertical);
    }

    public void drawNullFrame() {
        mTextureRender.drawNullFrame();
    }

    /**
     * The picture mirrored and bottom-up.
     */
    public void drawPreviewForAdobeAir() {
        mTextureRender.drawFrame(mSurfaceTexture, 0, true, true);
    }

    public void release() {
        mSurfaceTexture.setOnFrameAvailableListener(null);
        mSurfaceTexture.release();
    }
}
