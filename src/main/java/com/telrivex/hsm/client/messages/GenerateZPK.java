/*
 * Frames an "IA" request carrying a ZMK and reads a fixed-layout reply into two keys, their
 * schemes and a check value. pack writes the command code, the ZMK prefixed with "X", a ";"
 * delimiter and three one-character options. It then wraps this body with a length prefix and the
 * request header, and keeps the frame in requestData. unpack relies on HsmMsg.unpack to fill
 * errorCode first, and slices the result fields only when that code is "00"; otherwise they stay
 * null. Both constructors set the same defaults and differ only in the header passed up.
 */
package com.telrivex.hsm.client.messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GenerateZPK extends HsmMsg {

    /**
     * Written after an "X" marker; its length sets the body length and is not checked here.
     */
    protected String zmk;
    protected String desKeyType;
    protected String delimiter = ";";
    protected String zmkKeyScheme;
    protected String lmkKeyScheme;
    protected String keySchemeUnderZmk;
    protected String keyUnderZmk;
    protected String keySchemeUnderLmk;
    protected String keyUnderLmk;
    protected String checkDigit;

    public GenerateZPK(String zmk) {
        super("IA", new byte[]{'S', 'S', 'S', 'S'});
        this.zmk = zmk;
        this.desKeyType = "0";
        this.zmkKeyScheme = "U";
        this.lmkKeyScheme = "U";
    }

    /**
     * pack writes the supplied header as-is, but unpack still reads a response header of
     * messageHeaderLen (4) bytes, so response offsets assume that width whatever header was sent.
     */
    public GenerateZPK(String zmk, byte[] requestHeader) {
        super("IA", requestHeader);
        this.zmk = zmk;
        this.desKeyType = "0";
        this.zmkKeyScheme = "U";
        this.lmkKeyScheme = "U";
    }

    @Override
    public byte[] pack() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(commandCode.getBytes());
        // getBytes here and in the writes below uses the platform default charset.
        baos.write(("X" + this.zmk).getBytes());
        baos.write(delimiter.getBytes());
        // Three one-character fields follow the delimiter in this order: ZMK scheme, LMK scheme,
        // then DES key type; the constructor defaults give "UU0".
        baos.write(this.zmkKeyScheme.getBytes());
        baos.write(this.lmkKeyScheme.getBytes());
        baos.write(this.desKeyType.getBytes());

        byte[] request_data = baos.toByteArray();

        // *****add length data*****
        ByteArrayOutputStream raw_data = new ByteArrayOutputStream();
        // The prefix also counts the request header. With a 32-character ZMK the body is 2 + 33 + 1
        // + 3 = 39 bytes, and with the default 4-byte header the prefix encodes 43.
        byte[] len = hexBinaryConverter.fromShort2Hex2((short)(request_data.length + requestHeader.length));
        raw_data.write(len);
        raw_data.write(requestHeader);
        raw_data.write(request_data);

        // Stored so toString can show the frame in hex; each call to pack rebuilds and replaces
        // it.
        this.requestData = raw_data.toByteArray();
        return this.requestData;
    }

    @Override
    public void unpack(byte[] data) {
        this.responseData = data;
        // super.unpack must run first because it sets errorCode, which gates the parsing below.
        super.unpack(data);

        if (("00").equalsIgnoreCase(errorCode)) { // non-error response

            byte[] keySchemeUnderZmkBytes = new byte[1]; // key scheme under zmk data 1 byte
            // Offsets count from the frame start: 2 length bytes, 4 header bytes, 2 response code
            // bytes and 2 error code bytes. With messageHeaderLen 4 this field is byte 10, the key
            // under the ZMK runs 11 to 42, the LMK scheme is 43, the key under the LMK runs 44 to
            // 75 and the check digit 76 to 91.
            System.arraycopy(data, messageHeaderLen + 6, keySchemeUnderZmkBytes, 0, 1);
            this.keySchemeUnderZmk = new String(keySchemeUnderZmkBytes);

            byte[] keyUnderZmkBytes = new byte[32]; // key under zmk data 32 bytes
            System.arraycopy(data, messageHeaderLen + 7, keyUnderZmkBytes, 0, 32);
            this.keyUnderZmk = new String(keyUnderZmkBytes);

            byte[] keySchemeUnderLmkBytes = new byte[1]; // key scheme under lmk data 1 byte
            System.arraycopy(data, messageHeaderLen + 39, keySchemeUnderLmkBytes, 0, 1);
            this.keySchemeUnderLmk = new String(keySchemeUnderLmkBytes);

            byte[] keyUnderLmkBytes = new byte[32]; // key under lmk data 32 bytes
            System.arraycopy(data, messageHeaderLen + 40, keyUnderLmkBytes, 0, 32);
            this.keyUnderLmk = new String(keyUnderLmkBytes);

            byte[] checkDigitBytes = new byte[16]; // check digit data 16 bytes
            // A success reply shorter than 92 bytes makes System.arraycopy throw
            // IndexOutOfBoundsException, leaving the fields already read set and the later ones
            // unchanged.
            System.arraycopy(data, messageHeaderLen + 72, checkDigitBytes, 0, 16);
            this.checkDigit = new String(checkDigitBytes);
        }
    }

    @Override
    public String toString() {
        return super.toString()+"\nDES Key Type: "+this.desKeyType+
                "\nDelimiter: "+this.delimiter+
                "\nZMK Key Scheme: "+this.zmkKeyScheme+
                "\nLMK Key Scheme: "+this.lmkKeyScheme+
                "\nZMK Key: "+this.zmk+
                "\nKey Scheme Under ZMK: "+this.keySchemeUnderZmk+
                "\nKey Under ZMK: "+this.keyUnderZmk+
                "\nKey Scheme Under LMK: "+this.keySchemeUnderLmk+
                "\nKey Under LMK: "+this.keyUnderLmk+
                "\nCheck Digit: "+this.checkDigit;
    }

    public String getDesKeyType() { return desKeyType; }
    public String getDelimiter() { return delimiter; }
    public String getZmkKeyScheme() { return zmkKeyScheme; }
    public String getLmkKeyScheme() { return lmkKeyScheme; }
    public String getZmk() { return zmk; }
    public String getKeySchemeUnderZmk() { return keySchemeUnderZmk; }
    public String getKeyUnderZmk() { return keyUnderZmk; }
    public String getKeySchemeUnderLmk() { return keySchemeUnderLmk; }
    public String getKeyUnderLmk() { return keyUnderLmk; }
    public String getCheckDigit() { return checkDigit; }
}
