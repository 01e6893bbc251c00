/*
 * Sets up EGL for drawing into an encoder's input. The constructor initialises the default
 * display, asks for one RGBA8888 GLES2 config marked recordable, and creates a GLES2 context on
 * it, throwing at the first failure. createSurface wraps a Surface or SurfaceTexture in an EGL
 * window surface and records it, so release can destroy each recorded surface before the context
 * and display. GlSurface objects use the outer display and context, so calls on them need this
 * object not yet released.
 */
package com.obmero.nativevideo.video.gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import java.util.ArrayList;
import java.util.List;

/**
 * An EGL14 display and a GLES2 context whose config can render into a MediaCodec input surface.
 * Surfaces made from it are released with it.
 */
public class GlContext {

    // The encoder's input surface needs a recordable config.
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay mEglDisplay;
    private EGLContext mEglContext;
    private EGLConfig mEglConfig;
    /**
     * Holds every surface made by createSurface. GlSurface has no release of its own, so these are
     * destroyed only in release.
     */
    private final List<EGLSurface> mSurfaces = new ArrayList<>();

    public GlContext() {
        mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (mEglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("Unable to get EGL14 display");
        }
        int[] version = new int[2];
        // The major and minor versions are written into one array at offsets 0 and 1, and they are
        // not checked afterwards.
        if (!EGL14.eglInitialize(mEglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("Unable to initialize EGL14");
        }

        int[] configAttributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Asks for at most one matching config. A failed call or no match throws; there is no
        // fallback to a config that is not recordable.
        if (!EGL14.eglChooseConfig(mEglDisplay, configAttributes, 0, configs, 0, configs.length, numConfigs, 0)
                || configs[0] == null) {
            throw new RuntimeException("Unable to find a recordable GLES2 EGL config");
        }
        mEglConfig = configs[0];

        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // EGL_NO_CONTEXT here means the new context shares objects with no other context.
        mEglContext = EGL14.eglCreateContext(mEglDisplay, mEglConfig, EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        // The EGL error is checked before the null test, so a failure is reported with its EGL
        // code.
        checkEglError("eglCreateContext");
        if (mEglContext == null) {
            throw new RuntimeException("Unable to create a GLES2 context");
        }
    }

    /**
     * Takes a Surface or a SurfaceTexture to draw into.
     */
    public GlSurface createSurface(Object surface) {
        int[] surfaceAttributes = {EGL14.EGL_NONE};
        // The attribute list is empty apart from its terminator, so the surface gets the default
        // window attributes.
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(mEglDisplay, mEglConfig, surface, surfaceAttributes, 0);
        checkEglError("eglCreateWindowSurface");
        if (eglSurface == null) {
            throw new RuntimeException("Unable to create a window surface");
        }
        // The surface is recorded only after creation succeeds, so release never destroys a handle
        // that was not created.
        mSurfaces.add(eglSurface);
        return new GlSurface(eglSurface);
    }

    public void release() {
        // A second call returns here, because the first call set the display to null at its end.
        if (mEglDisplay == null) {
            return;
        }
        // Unbinds the context and surfaces from this thread first. EGL only defers destroying a
        // surface or context while it is still current.
        EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        for (EGLSurface surface : mSurfaces) {
            EGL14.eglDestroySurface(mEglDisplay, surface);
        }
        mSurfaces.clear();
        EGL14.eglDestroyContext(mEglDisplay, mEglContext);
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(mEglDisplay);
        mEglDisplay = null;
        mEglContext = null;
        mEglConfig = null;
    }

    private static void checkEglError(String operation) {
        int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) {
            // Formats the code in hex; for example, 12291 becomes 0x3003.
            throw new RuntimeException(operation + ": EGL error 0x" + Integer.toHexString(error));
        }
    }

    public class GlSurface {
        private final EGLSurface mEglSurface;

        GlSurface(EGLSurface eglSurface) {
            mEglSurface = eglSurface;
        }

        public void makeCurrent() {
            // Binds this surface for both drawing and reading, together with the shared context.
            // It must run on the drawing thread before any GL draw calls.
            if (!EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
                throw new RuntimeException("eglMakeCurrent failed");
            }
        }

        public boolean swapBuffers() {
            // Returns false on failure instead of throwing, so the caller decides what a failed
            // swap means.
            return EGL14.eglSwapBuffers(mEglDisplay, mEglSurface);
        }

        public void setPresentationTime(long nanos) {
            // Sets the timestamp that the next swapBuffers passes to the surface's consumer, so it
            // must be called before that swap.
            EGLExt.eglPresentationTimeANDROID(mEglDisplay, mEglSurface, nanos);
        }
    }
}
