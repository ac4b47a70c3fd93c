package com.galvadex.cifrasoftauthenticator.security;

/**
 * RFC 4648 Base32 decoder (alphabet A-Z, 2-7), case-insensitive. Trailing '=' padding is ignored;
 * any other character outside the alphabet is rejected.
 */
public class Base32String {

    private Base32String() {
    }

    /**
     * Bits left over after the last whole byte are dropped. Input that yields no byte at all is
     * rejected too, since an empty key cannot sign.
     */
    public static byte[] decode(String encoded) throws DecodingException {
        if (encoded == null) {
            throw new DecodingException("null input");
        }
        int end = encoded.length();
        while (end > 0 && encoded.charAt(end - 1) == '=') {
            end--;
        }
        byte[] result = new byte[end * 5 / 8];
        if (result.length == 0) {
            throw new DecodingException("no data");
        }
        int buffer = 0;
        int bitsLeft = 0;
        int next = 0;
        for (int i = 0; i < end; i++) {
            buffer = (buffer << 5) | valueOf(encoded.charAt(i));
            bitsLeft += 5;
            if (bitsLeft >= 8) {
                bitsLeft -= 8;
                result[next++] = (byte) (buffer >> bitsLeft);
            }
        }
        return result;
    }

    private static int valueOf(char c) throws DecodingException {
        if (c >= 'A' && c <= 'Z') return c - 'A';
        if (c >= 'a' && c <= 'z') return c - 'a';
        if (c >= '2' && c <= '7') return c - '2' + 26;
        throw new DecodingException("Illegal character: " + c);
    }

    public static class DecodingException extends Exception {
        public DecodingException(String message) {
            super(message);
        }
    }
}
