/*
 * Checks that CryptoLibrary.encrypt yields standard Base64 text and that decrypt reverses it.
 * Short input must match the basic encoder, while long input must match the MIME encoder's
 * CRLF-broken lines. Decrypt must accept that line-broken form and give null for null.
 */
package com.pelrator.pg.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;

import org.junit.jupiter.api.Test;

public class CryptoLibraryTest {

    @Test
    public void encryptAndDecryptRoundTripOverThePaddingCases() {
        // The lengths 0, 1, 2, 3 and 13 cover every remainder mod 3. For example, "T" ends in two
        // '=' pads, "T2" in one and "T26" in none.
        for (String text : new String[] { "", "T", "T2", "T26", "T2658|test1|U" }) {
            String encoded = CryptoLibrary.encrypt(text.getBytes());
            assertEquals(Base64.getEncoder().encodeToString(text.getBytes()), encoded);
            assertEquals(text, new String(CryptoLibrary.decrypt(encoded)));
        }
    }

    @Test
    public void longInputIsBrokenIntoLinesOfAtMost76Characters() {
        // 200 bytes encode to 268 characters, which the MIME encoder splits into lines of 76, 76,
        // 76 and 40. The byte cast wraps, so negative byte values are covered too.
        byte[] data = new byte[200];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        String encoded = CryptoLibrary.encrypt(data);
        for (String line : encoded.split("\r\n")) {
            assertTrue(line.length() <= 76, line);
        }
        assertEquals(Base64.getMimeEncoder().encodeToString(data), encoded);
        assertArrayEquals(data, CryptoLibrary.decrypt(encoded));
    }

    @Test
    public void decryptOfNullIsNull() {
        assertNull(CryptoLibrary.decrypt(null));
    }
}
