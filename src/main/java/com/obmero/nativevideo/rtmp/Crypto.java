/*
 * Gives native code an HMAC-SHA256 helper built on the standard Mac API.
 */
package com.obmero.nativevideo.rtmp;

import com.spotify.jni.NativeObject;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Crypto extends NativeObject {
    @Override
    public native void destroy();

    /**
     * A new Mac is created on each call, so calls share no state.
     */
    public byte[] hmacSHA256(byte[] key, byte[] data)
            throws InvalidKeyException, NoSuchAlgorithmException
    {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }
}
