package com.spotify.jni;

/**
 * Stand-in for JniHelpers' NativeObject, which no registry serves: the base of the classes whose
 * native half lives in the media engine. Only the member this project uses is declared.
 */
public abstract class NativeObject {
    public abstract void destroy();
}
