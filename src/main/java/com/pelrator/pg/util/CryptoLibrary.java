/*
 * Converts between raw bytes and Base64 text using the standard 64-character alphabet that the
 * static block builds. encrypt turns each three-byte group into four characters, starts a new CRLF
 * line once 76 characters are reached, and pads a short final group with '='. decrypt runs a
 * four-state machine over the text, skips any character outside the alphabet, and trims the bytes
 * that padding stood for. Both methods read the valueToChar and charToValue tables, which the
 * static initializer fills before either method can run.
 */
package com.pelrator.pg.util;

/**
 *
 * <h1> Description </h1> Added For Encoding and Decoding using Base64
 * technique.
 *
 *
 */
public class CryptoLibrary {

    /**
     *
     * @param s Base64 text to be decoded
     *
     * @return byte[] decoded bytes, or null when the input is null
     *
     *
     */
    public static byte[] decrypt(String s) {
        if (s == null) {
            return null;
        }
        int sLen = s.length();
        // The buffer allows three bytes for every four input characters, counting padding and
        // skipped characters too; for example, "QQ==" gives 4/4*3 = 3 bytes, which are later cut
        // down to what was really decoded.
        byte[] dBuf = new byte[sLen / 4 * 3];
        int state = 0;
        int ch = 0;
        int pads = 0;
        int d = 0;
        int outIndex = 0;
        for (int i = 0; i <= sLen - 1; i++) {
            // Characters above 0xFF would index past the 256-entry table, so they are skipped as
            // IGNORE; the CRLF breaks that encrypt writes are skipped the same way.
            ch = (s.charAt(i) > 0xFF) ? IGNORE : charToValue[s.charAt(i)];
            switch (ch) {
                // PAD falls through into default so that a zero is still shifted into the group,
                // and default then falls through to the IGNORE break.
                case PAD:
                    // padding decodes as zero bits and is trimmed from the result
                    ch = 0;
                    pads++;
                default:
                    // state counts the characters already in the current group; after the fourth,
                    // d holds v0<<18 | v1<<12 | v2<<6 | v3, and those 24 bits are written out as
                    // three bytes, lowest first.
                    switch (state) {
                        case 0:
                            d = ch;
                            state = 1;
                            break;
                        case 1:
                            d <<= 6;
                            d |= ch;
                            state = 2;
                            break;
                        case 2:
                            d <<= 6;
                            d |= ch;
                            state = 3;
                            break;
                        case 3:
                            d <<= 6;
                            d |= ch;
                            dBuf[outIndex + 2] = (byte) d;
                            d >>>= 8;
                            dBuf[outIndex + 1] = (byte) d;
                            d >>>= 8;
                            dBuf[outIndex] = (byte) d;
                            outIndex += 3;
                            state = 0;
                            break;
                    }
                case IGNORE:
                    break;
            }
        }
        // Each '=' stands for one byte that was not in the input, so "QQ==" yields outIndex 3 - 2
        // = 1 and the array is copied down to one byte.
        outIndex -= pads;
        if (dBuf.length != outIndex) {
            byte[] ba = new byte[outIndex];
            System.arraycopy(dBuf, 0, ba, 0, outIndex);
            dBuf = ba;
        }
        return (dBuf);
    }

    /**
     *
     * @param baBuf bytes to be encoded
     *
     * @return String Base64 text, broken into lines of at most 76 characters
     *
     *
     */

    public static String encrypt(final byte[] baBuf) {
        final int maxLineLength = 76;
        final int bitsPerChar = 6;
        final int bitsPerByte = 8;
        final int byteMask = 255;
        final int lineSeparatorLength = 2;
        final char eq = '=';

        // Four characters are needed per started group of three bytes: 5 bytes give (5+2)/3*4 = 8
        // characters, and 60 bytes give 80 characters plus (79/76)*2 = 2 for one CRLF.
        final int fullBytes = (baBuf.length + 2) / 3 * 4;
        final int newlineBytes = ((fullBytes - 1) / maxLineLength) * lineSeparatorLength;

        final StringBuffer stringBuffer = new StringBuffer(fullBytes + newlineBytes);
        int lineCount = 0;
        final int remainder = baBuf.length % 3;
        final int endOfFullBuffer = baBuf.length - remainder;

        // Encode the complete three-byte groups
        for (int j = 0; j < endOfFullBuffer; j += 3) {
            // With four characters per group, the twentieth group would reach 80 > 76, so the
            // break is written before it and each full line holds 76 characters.
            if ((lineCount += 4) > maxLineLength) {
                // the group written next already stands on the new line
                lineCount = 4;
                stringBuffer.append("\r\n");
            }
            // The three bytes are masked to 0..255 and packed big-endian into 24 bits, then split
            // into 6-bit indices and appended highest first.
            int c = ((baBuf[j + 0] & byteMask) << bitsPerByte | (baBuf[j + 1] & byteMask)) << bitsPerByte
                    | (baBuf[j + 2] & byteMask);

            final int lowest = c & 63;
            final int lower = (c >>>= bitsPerChar) & 63;
            final int higher = (c >>>= bitsPerChar) & 63;
            final int highest = (c >>>= bitsPerChar) & 63;
            stringBuffer.append(CryptoLibrary.valueToChar[highest]);
            stringBuffer.append(CryptoLibrary.valueToChar[higher]);
            stringBuffer.append(CryptoLibrary.valueToChar[lower]);
            stringBuffer.append(CryptoLibrary.valueToChar[lowest]);
        }

        switch (remainder) {
            case 0:
                break;
            case 1:
                lineCount += 4;
                if (lineCount > maxLineLength) {
                    lineCount = 0;
                    stringBuffer.append("\r\n");
                }

                // The last byte is padded with two zero bytes and encoded recursively. That inner
                // call has no remainder and writes only four characters, so it adds no break, and
                // only its first two characters carry real bits.
                stringBuffer.append(encrypt(new byte[] { baBuf[endOfFullBuffer], 0, 0 }).substring(0, 2));
                stringBuffer.append(eq);
                stringBuffer.append(eq);
                break;
            case 2:
                lineCount += 4;
                if (lineCount > maxLineLength) {
                    lineCount = 0;
                    stringBuffer.append("\r\n");
                }

                stringBuffer.append(encrypt(new byte[] { baBuf[endOfFullBuffer], baBuf[(endOfFullBuffer + 1)], 0 }).substring(0, 3));
                stringBuffer.append(eq);
                break;
        }
        return stringBuffer.toString();
    }

    static final char[] valueToChar = new char[64];
    static final int[] charToValue;
    static final int IGNORE = -1;
    static final int PAD = -2;
    static {
        int i=0;
        
        for (i = 0; i <= 25; i++) valueToChar[i] = (char)('A' + i);
        for (i = 0; i <= 25; i++) valueToChar[26 + i] = (char)('a' + i);
        for (i = 0; i <= 9; i++) valueToChar[52 + i] = (char)('0' + i);
        valueToChar[62] = '+';
        valueToChar[63] = '/';
        // '=' is marked PAD, and every character outside the alphabet stays IGNORE.
        charToValue = new int[256];
        for (i = 0; i < 256; i++) charToValue[i] = IGNORE;
        for (i = 0; i < 64; i++) charToValue[valueToChar[i]] = i;
        charToValue['='] = PAD;
    } //static end
    
    /**
     * Encodes one pipe-separated string and decodes one fixed text, trimming before printing;
     * getBytes and new String use the platform default charset.
     */
    public static void main(String[] args)
    {
        String strReqParam1 = "T2658|test1|U";
        byte[] dataByte = strReqParam1.getBytes();
        String dataToSend = CryptoLibrary.encrypt(dataByte);
        System.out.println("ENCRYPTED------------>>"+dataToSend);
        dataToSend = "Q2FyZCBhbHJlYWR5IGRlYWN0aXZhdGVkLg==";
        byte[] byteQS = CryptoLibrary.decrypt(dataToSend);
        String strReqParam =  new String(byteQS);
        strReqParam = strReqParam.trim(); 
        System.out.println("DECRYPTED------------>>"+strReqParam);
    }
}
