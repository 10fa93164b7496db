/*
 * Base64 tables and block conversions, chosen by option bits. decodabet builds a 128-entry lookup
 * table, encode3to4 turns up to three bytes into four characters, and decode4to3 turns four
 * characters back into up to three bytes. Each block method derives the alphabet from its options,
 * so encoding and decoding must pass the same options.
 */
package com.apptimize;

/**
 * The Base64 codec behind Base64OutputStream. Options: 16 selects the URL-safe alphabet,
 * 32 the ordered one; otherwise the standard alphabet is used.
 */
class Base64Codec {
    static final int URL_SAFE = 16;
    static final int ORDERED = 32;
    private static final byte EQUALS_SIGN = (byte) '=';
    private static final byte WHITE_SPACE = -5;
    private static final byte EQUALS_SIGN_ENC = -1;
    private static final byte INVALID = -9;

    private static final String STANDARD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private static final String URL_SAFE_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    private static final String ORDERED_ALPHABET = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private static String alphabet(int options) {
        // URL_SAFE is tested first, so options with both bits set use the URL-safe alphabet.
        if ((options & URL_SAFE) != 0) {
            return URL_SAFE_ALPHABET;
        }
        return (options & ORDERED) != 0 ? ORDERED_ALPHABET : STANDARD;
    }

    /**
     * The decoding table: a byte's value in the alphabet, -5 for white space, -1 for '=', -9 otherwise.
     */
    static byte[] decodabet(int options) {
        byte[] table = new byte[128];
        java.util.Arrays.fill(table, INVALID);
        table[' '] = table['\t'] = table['\n'] = table['\r'] = WHITE_SPACE;
        table[EQUALS_SIGN] = EQUALS_SIGN_ENC;
        String letters = alphabet(options);
        for (int i = 0; i < letters.length(); i++) {
            table[letters.charAt(i)] = (byte) i;
        }
        return table;
    }

    /**
     * Encodes the first numSigBytes (1 to 3) bytes of threeBytes into b4, padded with '='.
     */
    static byte[] encode3to4(byte[] b4, byte[] threeBytes, int numSigBytes, int options) {
        String letters = alphabet(options);
        // Packs the bytes big-endian into 24 bits, counting missing bytes as zero. For "Ma" (0x4D,
        // 0x61, numSigBytes 2) this gives 0x4D6100.
        int inBuff = (numSigBytes > 0 ? (threeBytes[0] & 0xFF) << 16 : 0)
                | (numSigBytes > 1 ? (threeBytes[1] & 0xFF) << 8 : 0)
                | (numSigBytes > 2 ? (threeBytes[2] & 0xFF) : 0);
        for (int i = 0; i < 4; i++) {
            // Emits numSigBytes + 1 six-bit groups, starting from the top. 0x4D6100 gives 19, 22
            // and 4, which is "TWE", then one '='.
            b4[i] = i <= numSigBytes ? (byte) letters.charAt((inBuff >>> (18 - 6 * i)) & 0x3F) : EQUALS_SIGN;
        }
        return b4;
    }

    /**
     * Decodes four Base64 bytes of source into destination; returns the number of bytes written (1 to 3).
     */
    static int decode4to3(byte[] source, int srcOffset, byte[] destination, int destOffset, int options) {
        String letters = alphabet(options);
        // Padding sets the byte count: '=' in third place gives 1, '=' in fourth place gives 2,
        // and no padding gives 3. "TWE=" gives 2.
        int count = source[srcOffset + 2] == EQUALS_SIGN ? 1 : source[srcOffset + 3] == EQUALS_SIGN ? 2 : 3;
        int outBuff = 0;
        for (int i = 0; i <= count; i++) {
            outBuff |= (letters.indexOf(source[srcOffset + i] & 0x7F) & 0xFF) << (18 - 6 * i);
        }
        for (int i = 0; i < count; i++) {
            // Takes the bytes from the top 8 bits down, so "TWE=" rebuilds 0x4D6100 and writes
            // 0x4D, 0x61.
            destination[destOffset + i] = (byte) (outBuff >>> (16 - 8 * i));
        }
        return count;
    }
}
