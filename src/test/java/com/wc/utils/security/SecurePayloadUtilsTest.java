/*
 * Checks four-byte integer framing: values are stored big-endian and read back signed. Reads and
 * writes reject an offset with fewer than four bytes left.
 */
package com.wc.utils.security;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SecurePayloadUtilsTest {
    private final SecurePayloadUtils utils = new SecurePayloadUtils(SecurePayloadUtils.NO_PRIVATE_KEY);

    @Test
    void integerFraming() {
        byte[] buffer = new byte[5];
        utils.writeInteger(buffer, 1, 300);
        // 300 is 0x0000012C, written most significant byte first starting at offset 1.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x2C}, buffer);
        assertEquals(300, utils.readInteger(buffer, 1));
        assertTrue(utils.readInteger(new byte[]{(byte) 0x80, 0, 0, 0}, 0) < 0);
        assertThrows(IllegalArgumentException.class, () -> utils.writeInteger(buffer, 2, 1));
        assertThrows(IllegalArgumentException.class, () -> utils.readInteger(buffer, 2));
        assertThrows(IllegalArgumentException.class, () -> utils.appendMagic(buffer, 1));
    }
}
