package com.galvadex.cifrasoftauthenticator;

/**
 * RFC 4226 one-time code of a counter value, given a signer (HMAC) and the code length.
 */
public class PasscodeGenerator {

    public interface Signer {
        byte[] sign(byte[] data);
    }

    private final Signer signer;
    private final int codeLength;

    public PasscodeGenerator(Signer signer, int codeLength) {
        this.signer = signer;
        this.codeLength = codeLength;
    }

    /**
     * Signs the 8-byte big-endian counter, applies the dynamic truncation and keeps the last
     * codeLength digits, leading zeros included (e.g. "000123").
     */
    public String generateResponseCode(long counter) {
        byte[] value = new byte[8];
        for (int i = 7; i >= 0; i--) {
            value[i] = (byte) counter;
            counter >>>= 8;
        }
        byte[] hash = signer.sign(value);
        int offset = hash[hash.length - 1] & 0x0F;
        long truncated = ((hash[offset] & 0x7F) << 24)
                | ((hash[offset + 1] & 0xFF) << 16)
                | ((hash[offset + 2] & 0xFF) << 8)
                | (hash[offset + 3] & 0xFF);

        long modulus = 1;
        for (int i = 0; i < codeLength; i++) {
            modulus *= 10;
        }
        StringBuilder code = new StringBuilder(Long.toString(truncated % modulus));
        while (code.length() < codeLength) {
            code.insert(0, '0');
        }
        return code.toString();
    }
}
