package com.lorvidex.vcom.util;

/**
 * This class encrypts messages prior to transmit and decrypts them upon receipt.
 */
public class CryptoManager {

    /**
     * Both methods are native; calling them before the native library is loaded throws
     * UnsatisfiedLinkError.
     */
    public native byte[] encrypt(byte[] input, byte[] key);
    public native byte[] decrypt(byte[] input, byte[] key);
}
