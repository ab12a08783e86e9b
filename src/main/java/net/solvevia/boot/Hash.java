package net.solvevia.boot;

/** Hex text of digests, as the update manifest writes them. */
final class Hash {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private Hash() {
    }

    /** Lowercase hex, two digits a byte. */
    static String hex(byte[] bytes) {
        char[] text = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            text[2 * i] = DIGITS[(bytes[i] >> 4) & 0xF];
            text[2 * i + 1] = DIGITS[bytes[i] & 0xF];
        }
        return new String(text);
    }
}
