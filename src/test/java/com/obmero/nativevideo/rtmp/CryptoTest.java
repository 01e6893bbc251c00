/*
 * Checks Crypto.hmacSHA256 against two published HMAC-SHA-256 vectors. One uses a key shorter than
 * the 64-byte block; the other uses a 131-byte key, which must be hashed first.
 */
package com.obmero.nativevideo.rtmp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class CryptoTest {
    /**
     * Signum 1 makes BigInteger read the digest as unsigned, and %064x pads to 64 hex digits, so a
     * 32-byte digest that starts with zero bytes still prints in full.
     */
    private static String hex(byte[] bytes) {
        return String.format("%064x", new BigInteger(1, bytes));
    }

    @Test
    public void hmacSha256MatchesRfc4231() throws Exception {
        Crypto crypto = new Crypto();
        // Test case 2: a short key.
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                hex(crypto.hmacSHA256("Jefe".getBytes(StandardCharsets.US_ASCII),
                        "what do ya want for nothing?".getBytes(StandardCharsets.US_ASCII))));
        // Test case 6: a key longer than the block.
        byte[] key = new byte[131];
        Arrays.fill(key, (byte) 0xaa);
        assertEquals("60e431591ee0b67f0d8a26aacbf5b77f8e0bc6213728c5140546040f0ee37f54",
                hex(crypto.hmacSHA256(key, "Test Using Larger Than Block-Size Key - Hash Key First".getBytes(StandardCharsets.US_ASCII))));
    }
}
