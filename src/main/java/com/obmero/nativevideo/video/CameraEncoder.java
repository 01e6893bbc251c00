/*
 * Contract for the camera capture and encode back ends. VideoDevice builds either the H.264 or the
 * motion-JPEG implementation, drives startCapture and stopCapture, and queries preview size, zoom,
 * torch and the last encoded frame through it.
 */
package com.obmero.nativevideo.video;

import java.nio.ByteBuffer;

public interface CameraEncoder
{
    void startCapture();
    void stopCapture();
    int getWidth();
    int getHeight();
    void setDisplayAllPreviewFrames(boolean displayAll);

    void updateDisplayOrientation();

    void updatePreviewSize(int width, int height);
    int getPreviewWidth();
    int getPreviewHeight();

    void setTorchState(boolean isTorchOn);
    boolean isTorchSupported();
    boolean isZoomSupported();
    double getMaxZoomFactor();
    void setZoomFactor(double factor);

    ByteBuffer getLastEncodedFrame();
    void releaseEncodedFrameBuffer();
}
