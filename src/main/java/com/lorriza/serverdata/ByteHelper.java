package com.lorriza.serverdata;

public class ByteHelper {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case hex digits a byte, without separators: {0x0A, (byte) 0xFF} gives "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            hex[i * 2] = HEX_DIGITS[(bytes[i] & 0xFF) >>> 4];
            hex[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(hex);
    }
}
