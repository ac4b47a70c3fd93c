/*
 * Encrypts and decrypts a 32-bit block under a 64-bit key with a nonlinear feedback shift register
 * run for 528 rounds. Each round shifts one bit and builds the new bit from state taps, one key
 * bit and one bit of the 32-bit table KeeLoq_NLF. Decryption runs the rounds in reverse, with
 * every tap moved by one position.
 */
package com.galvadex.cifrasoftauthenticator.security;

/**
 * Perform KeeLoq symmetric block encryption and decryption
 */
public class KeeLoq {
    private static long KeeLoq_NLF = 0x3A5C742EL;

    private static long nlf_index(long operand, long p0, long p1, long p2, long p3, long p4) {
        // Packs five chosen state bits into an index from 0 to 31, with p0 as the lowest bit,
        // which picks one bit of KeeLoq_NLF.
        return bit(operand, p0) + 2 * bit(operand, p1) + 4 * bit(operand, p2) + 8 * bit(operand, p3) + 16 * bit(operand, p4);
    }

    private static long bit(long x, long n) {
        return (x >>> (n)) & 1;
    }

    public static int KeeLoq_Encrypt(
            final int src,
            final long userKey) {
        long x = src;
        // The int is sign-extended into the long, so this shift pair clears the upper 32 bits; for
        // example, -1 becomes 0xFFFFFFFF.
        x = (x << 32) >>> 32;
        long r;
        // Each round shifts right and puts the new bit at position 31, using key bits in order r
        // mod 64.
        for (r = 0; r < 528; r++)
            x = (bit(x, 0) ^ bit(x, 16) ^ bit(userKey, r & 63) ^ bit(KeeLoq_NLF, nlf_index(x, 1, 9, 20, 26, 31))) << 31 | x >>> 1;

        x = ((x << 32) >>> 32);
        return (int)x;
    }

    public static int KeeLoq_Decrypt(
            final int src,
            final long userKey) {
        long x = src;
        x = (x << 32) >>> 32;
        long r;
        // This loop shifts left instead and uses key bit (15 - r) mod 64, starting at bit 15,
        // where encryption's last round (527 mod 64) ended.
        for (r = 0; r < 528; r++)
            x = (x << 1 ^ bit(x, 31) ^ bit(x, 15) ^ bit(userKey, (15 - r) & 63)) ^
                    bit(KeeLoq_NLF, nlf_index(x, 0, 8, 19, 25, 30));
        // The left shifts push bits above position 31 during the loop, so only the low 32 bits are
        // kept.
        x = ((x << 32) >>> 32);
        return (int)x;
    }
}
