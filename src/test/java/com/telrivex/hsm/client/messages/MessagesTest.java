/*
 * Checks that each HSM message class packs a request byte for byte as frame builds it, and unpacks
 * a framed reply into its getters. Each expected request is written as a header followed by its
 * fields in wire order, so every test also records that command's layout. Messages built without a
 * header argument are expected to send SSSS. A caller's header is expected to replace it, and an
 * error reply is expected to set only the error code and leave the results null.
 */
package com.telrivex.hsm.client.messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MessagesTest {

    /**
     * The header expected from every message built without a header argument.
     */
    private static final byte[] SSSS = "SSSS".getBytes();
    /**
     * Thirty-two hex characters; requests send it after a scheme letter such as U or X.
     */
    private static final String KEY = "0123456789ABCDEF0123456789ABCDEF";
    private static final String OTHER_KEY = "FEDCBA9876543210FEDCBA9876543210";
    private static final String CHECK = "1A2B3C4D5E6F7A8B";

    // Two-byte big-endian length of header and body, then the header, then the body; a String part
    // goes as its ASCII bytes and a byte[] part as it is.
    private static byte[] frame(byte[] header, Object... parts) throws IOException {
        // The body is built first because the length prefix needs its size before anything is
        // written.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Object part : parts) {
            body.write(part instanceof String ? ((String) part).getBytes(StandardCharsets.US_ASCII) : (byte[]) part);
        }
        // The prefix counts the header and body but not its own two bytes; for the GenerateZPK
        // request that is 4 + 39 = 43.
        int len = header.length + body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write(int) keeps only the low eight bits, so these two calls give
        // the high byte and then the low byte.
        out.write(len >> 8);
        out.write(len);
        out.write(header);
        body.writeTo(out);
        return out.toByteArray();
    }

    @Test
    public void encrypt() throws IOException {
        Encrypt msg = new Encrypt(KEY, "0011223344556677");
        // The data length goes as four hex digits: 16 characters give 0010.
        assertArrayEquals(frame(SSSS, "M0", "00", "2", "0", "U" + KEY, "0010", "0011223344556677"), msg.pack());

        // Reply body: response code, two-character error code, then the cryptogram.
        msg.unpack(frame(SSSS, "M1", "00", "A1B2C3D4E5F60718"));
        assertEquals("SSSS", msg.getResponseHeader());
        assertEquals("M1", msg.getResponseCode());
        assertEquals("A1B2C3D4E5F60718", msg.getCryptogram());
    }

    @Test
    public void decrypt() throws IOException {
        // 26 characters: the length field is lower-case hex
        String cryptogram = "A1B2C3D4E5F60718A1B2C3D4E5";
        Decrypt msg = new Decrypt(KEY, cryptogram);
        // 26 characters is 0x1a, and the expected length field keeps the lower-case form.
        assertArrayEquals(frame(SSSS, "M2", "00", "2", "0", "U" + KEY, "001a", cryptogram), msg.pack());

        msg.unpack(frame(SSSS, "M3", "00", "0011223344556677"));
        assertEquals("0011223344556677", msg.getCipher());
    }

    @Test
    public void generateZpk() throws IOException {
        GenerateZPK msg = new GenerateZPK(KEY);
        byte[] request = msg.pack();
        assertArrayEquals(frame(SSSS, "IA", "X" + KEY, ";", "U", "U", "0"), request);
        // The first two bytes are the length prefix, 43 = 0x00 0x2B.
        assertEquals(0x00, request[0]);
        assertEquals(0x2B, request[1]);

        // Reply order: scheme and key under the ZMK, scheme and key under the LMK, then the check
        // digit.
        msg.unpack(frame(SSSS, "IB", "00", "X", OTHER_KEY, "U", KEY, CHECK));
        assertEquals("X", msg.getKeySchemeUnderZmk());
        assertEquals(OTHER_KEY, msg.getKeyUnderZmk());
        assertEquals("U", msg.getKeySchemeUnderLmk());
        assertEquals(KEY, msg.getKeyUnderLmk());
        assertEquals(CHECK, msg.getCheckDigit());
    }

    @Test
    public void generateDek() throws IOException {
        GenerateDEK msg = new GenerateDEK(KEY);
        msg.setDesKeyType("1");
        msg.setSrcZmkKeyScheme("X");
        // The two values set above appear in the request after the semicolon, ahead of the LMK
        // scheme and key.
        assertArrayEquals(frame(SSSS, "A0", ";", "1", "X", "U", KEY), msg.pack());

        msg.unpack(frame(SSSS, "A1", "00", "U", KEY, "X", OTHER_KEY, CHECK));
        assertEquals("U", msg.getDestLmkKeyScheme());
        assertEquals(KEY, msg.getKeyUnderLmk());
        assertEquals("X", msg.getDestZmkKeyScheme());
        assertEquals(OTHER_KEY, msg.getKeyUnderZmk());
        assertEquals(CHECK, msg.getCheckDigit());
    }

    @Test
    public void generateRsa() throws IOException {
        GenerateRSA msg = new GenerateRSA("1024", "010001");
        // The exponent hex 010001 is sent as three raw bytes, and 0017 is its bit length, since
        // 65537 needs 17 bits.
        assertArrayEquals(frame(SSSS, "SA", "0", "1024", "02", "0017", new byte[]{1, 0, 1}), msg.pack());

        // a 1024-bit key's DER public key is 140 bytes: 30 81 89, 02 81 81 00 and the modulus, 02 03 010001
        byte[] modulus = new byte[128];
        // Only the first modulus byte is non-zero, so the expected hex is C1 followed by 127 zero
        // bytes.
        modulus[0] = (byte) 0xC1;
        msg.unpack(frame(SSSS, "SB", "00", new byte[]{0x30, (byte) 0x81, (byte) 0x89, 2, (byte) 0x81, (byte) 0x81, 0},
                modulus, new byte[]{2, 3, 1, 0, 1}, "0004", new byte[]{1, (byte) 0xA2, 0, 0x7F}));
        // The public key comes back as the hex of all 140 DER bytes, from the 30 81 89 header
        // through the exponent.
        assertEquals("30818902818100C1" + "00".repeat(127) + "0203010001", msg.getPubEncoded());
        assertEquals("0004", msg.getPrivKeyLen());
        // The private key length field is kept as text, and the four raw bytes it counts come back
        // as hex.
        assertEquals("01A2007F", msg.getPrivEncoded());
    }

    @Test
    public void exportToRsaKey() throws IOException {
        ExportToRsaKey msg = new ExportToRsaKey(KEY, "30820a0B", "001");
        // The mixed-case hex public key is sent as its four raw bytes, preceded by its byte count
        // 0004.
        assertArrayEquals(frame(SSSS, "GK", "01", "02", "001", "1", "U" + KEY, ";", "0004",
                new byte[]{0x30, (byte) 0x82, 0x0A, 0x0B}, ";", "X", "T"), msg.pack());

        msg.unpack(frame(SSSS, "GL", "00", "0004", "X", "0123ABCD"));
        assertEquals("0004", msg.getKeyLength());
        assertEquals("X", msg.getKeyScheme());
        assertEquals("0123ABCD", msg.getKeyUnderPublicKey());
    }

    @Test
    public void importKey() throws IOException {
        ImportKey msg = new ImportKey("A1B2", "0c0D0E", "002");
        // Both hex arguments are sent as raw bytes, each preceded by a four-digit byte count: two
        // bytes, then three.
        assertArrayEquals(frame(SSSS, "GI", "01", "02", "002", "0002", new byte[]{(byte) 0xA1, (byte) 0xB2}, ";",
                "00", "0003", new byte[]{0x0C, 0x0D, 0x0E}, ";", "X", "T"), msg.pack());

        msg.unpack(frame(SSSS, "GJ", "00", "U", KEY, CHECK));
        assertEquals("U", msg.getKeyScheme());
        assertEquals(KEY, msg.getKeyUnderLmk());
        assertEquals(CHECK, msg.getCheckDigit());
    }

    @Test
    public void errorReplyLeavesResultsNull() throws IOException {
        Encrypt encrypt = new Encrypt(KEY, "0011223344556677");
        Decrypt decrypt = new Decrypt(KEY, "A1B2C3D4E5F60718");
        GenerateZPK zpk = new GenerateZPK(KEY);
        GenerateDEK dek = new GenerateDEK(KEY);
        GenerateRSA rsa = new GenerateRSA("1024", "010001");
        ExportToRsaKey export = new ExportToRsaKey(KEY, "3082", "001");
        ImportKey importKey = new ImportKey("A1B2", "0C0D", "002");
        // A reply with an unknown response code and error 15 is fed to every message type.
        byte[] reply = frame(SSSS, "ZZ", "15");
        for (HsmMsg msg : new HsmMsg[]{encrypt, decrypt, zpk, dek, rsa, export, importKey}) {
            msg.unpack(reply);
            assertEquals("15", msg.getErrorCode());
        }
        assertNull(encrypt.getCryptogram());
        assertNull(decrypt.getCipher());
        assertNull(zpk.getKeyUnderZmk());
        assertNull(zpk.getKeyUnderLmk());
        assertNull(zpk.getCheckDigit());
        assertNull(dek.getKeyUnderLmk());
        assertNull(dek.getKeyUnderZmk());
        assertNull(dek.getCheckDigit());
        assertNull(rsa.getPubEncoded());
        assertNull(rsa.getPrivEncoded());
        assertNull(export.getKeyLength());
        assertNull(export.getKeyUnderPublicKey());
        assertNull(importKey.getKeyUnderLmk());
        assertNull(importKey.getCheckDigit());
        // an unpacked-only message, with no request packed, still prints
        assertTrue(encrypt.toString().contains("Request Data: null\n"));
    }

    @Test
    public void callersHeaderIsSent() throws IOException {
        byte[] header = "HDR001".getBytes();
        HsmMsg[] messages = {
                new Encrypt(KEY, "0011223344556677", header),
                new Decrypt(KEY, "A1B2C3D4E5F60718", header),
                new GenerateZPK(KEY, header),
                new GenerateDEK(KEY, header),
                new GenerateRSA("1024", "010001", header),
                new ExportToRsaKey(KEY, "3082", "001", header),
                new ImportKey("A1B2", "0C0D", "002", header)};
        for (HsmMsg msg : messages) {
            byte[] request = msg.pack();
            // The prefix must equal the bytes that follow it, whatever the header's length.
            assertEquals(request.length - 2, ((request[0] & 0xFF) << 8) | (request[1] & 0xFF));
            // The caller's six-byte header sits right after the two-byte prefix.
            assertEquals("HDR001", new String(request, 2, 6, StandardCharsets.US_ASCII));
        }
    }

    @Test
    public void exponentLengthIsItsBitLength() throws IOException {
        // The exponent 03 needs two bits, so the length field is 0002, and one raw byte follows.
        assertArrayEquals(frame(SSSS, "SA", "0", "2048", "02", "0002", new byte[]{3}),
                new GenerateRSA("2048", "03").pack());
    }
}
