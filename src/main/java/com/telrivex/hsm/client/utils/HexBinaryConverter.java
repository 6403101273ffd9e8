package com.telrivex.hsm.client.utils;

import java.nio.charset.StandardCharsets;

/**
 * Converts between binary data and its hex text for the HSM messages: the length prefix, raw key
 * blobs and the hex dumps in toString.
 */
public class HexBinaryConverter {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case hex characters a byte; a null array gives null, so a message that has not
     * been packed or unpacked yet can still be printed.
     */
    public String fromBinary2Hex(byte[] data) {
        return data == null ? null : fromBinary2Hex(data, data.length);
    }

    // The same for the first len bytes of data.
    public String fromBinary2Hex(byte[] data, int len) {
        StringBuilder hex = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++) {
            hex.append(HEX_DIGITS[(data[i] >> 4) & 0x0F]).append(HEX_DIGITS[data[i] & 0x0F]);
        }
        return hex.toString();
    }

    // The two-byte big-endian binary length prefix of a request: 43 gives 0x00 0x2B.
    public byte[] fromShort2Hex2(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    // The bytes that the hex text stands for, upper or lower case.
    public byte[] fromHex2ByteArray(byte[] hexText) {
        byte[] data = new byte[hexText.length / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(new String(hexText, i * 2, 2, StandardCharsets.US_ASCII), 16);
        }
        return data;
    }

    // The same bytes held in a String, one char a byte.
    public String fromHex2Binary(byte[] hexText) {
        return new String(fromHex2ByteArray(hexText), StandardCharsets.ISO_8859_1);
    }
}
