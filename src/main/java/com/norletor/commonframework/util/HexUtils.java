package com.norletor.commonframework.util;

/**
 * Hex text for byte arrays, as used in logs.
 */
public final class HexUtils {

    private static final char[] HEX_LOWER = "0123456789abcdef".toCharArray();
    private static final char[] HEX_UPPER = "0123456789ABCDEF".toCharArray();

    private HexUtils() {
    }

    /**
     * Two hex digits per byte, high nibble first, no separators: {0x0a, 0xff} gives "0aff", or
     * "0AFF" with upperCase.
     */
    public static String byteArrayToHexString(byte[] bytes, boolean upperCase) {
        char[] digits = upperCase ? HEX_UPPER : HEX_LOWER;
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(digits[(b >> 4) & 0x0f]).append(digits[b & 0x0f]);
        }
        return sb.toString();
    }
}
