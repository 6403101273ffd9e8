/*
 * Frames a "GI" request carrying two hex-encoded key blobs and parses the reply into a key scheme,
 * a key under the LMK and a check value. The constructors fix the option fields ("01", "02", flag
 * "00", schemes "X" and "T") and take the DES key type and both hex strings from the caller. pack
 * converts each hex string to binary and prefixes it with a four-digit decimal byte count. It
 * separates the sections with ";" and wraps the body with a length prefix and the request header.
 * unpack defers to HsmMsg.unpack for errorCode and reads the result fields only when it is "00".
 */
package com.telrivex.hsm.client.messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

public class ImportKey extends HsmMsg {

    protected String encryptionAlgoRSA;
    protected String padModeOAEP;
    protected String desKeyType;
    protected String keyUnderHSMPublicKey;
    protected String privateKeyUnderHSMLMK;
    protected String delimiter = ";";
    protected String privateKeyFlag;
    protected String zmkKeyScheme;
    protected String lmkKeyScheme;
    protected String keyScheme;
    protected String keyUnderLmk;
    protected String checkDigit;

    public ImportKey(String keyUnderHSMPublicKey, String privateKeyUnderHSMLMK, String desKeyType) {
        super("GI", new byte[]{'S', 'S', 'S', 'S'});
        this.encryptionAlgoRSA = "01";
        this.padModeOAEP = "02";
        // Written exactly as given, so its length shifts every later field in the request body.
        this.desKeyType = desKeyType;
        this.privateKeyFlag = "00";
        this.zmkKeyScheme = "X";
        this.lmkKeyScheme = "T";

        this.keyUnderHSMPublicKey = keyUnderHSMPublicKey;
        this.privateKeyUnderHSMLMK = privateKeyUnderHSMLMK;
    }

    public ImportKey(String keyUnderHSMPublicKey, String privateKeyUnderHSMLMK, String desKeyType, byte[] requestHeader) {
        super("GI", requestHeader);
        this.encryptionAlgoRSA = "01";
        this.padModeOAEP = "02";
        this.desKeyType = desKeyType;
        this.privateKeyFlag = "00";
        this.zmkKeyScheme = "X";
        this.lmkKeyScheme = "T";

        this.keyUnderHSMPublicKey = keyUnderHSMPublicKey;
        this.privateKeyUnderHSMLMK = privateKeyUnderHSMLMK;
    }

    @Override
    public byte[] pack() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(commandCode.getBytes());

        baos.write(this.encryptionAlgoRSA.getBytes());
        baos.write(this.padModeOAEP.getBytes());
        baos.write(this.desKeyType.getBytes());
        // Pads counts to at least four digits, so 256 becomes "0256"; a count above 9999 prints
        // all its digits and widens the field.
        DecimalFormat format = new DecimalFormat("0000");
        // Example: a 512-character hex string gives 512 / 2 = 256 and the count "0256" ahead of
        // the converted blob.
        baos.write(format.format(keyUnderHSMPublicKey.length()/2).getBytes()); // key blob length in bytes, hence the 2 denominator
        baos.write(hexBinaryConverter.fromHex2ByteArray(this.keyUnderHSMPublicKey.getBytes()));
        baos.write(this.delimiter.getBytes());
        // Flag "00" sits between the first delimiter and the four-digit count of the second blob.
        baos.write(this.privateKeyFlag.getBytes());
        baos.write(format.format(privateKeyUnderHSMLMK.length()/2).getBytes()); // key blob length in bytes, hence the 2 denominator
        baos.write(hexBinaryConverter.fromHex2ByteArray(this.privateKeyUnderHSMLMK.getBytes()));

        // The closing section is ";" followed by the ZMK scheme "X" and the LMK scheme "T", the
        // last bytes of the body.
        baos.write(this.delimiter.getBytes());
        baos.write(this.zmkKeyScheme.getBytes());
        baos.write(this.lmkKeyScheme.getBytes());

        byte[] request_data = baos.toByteArray();

        // *****add length data*****
        ByteArrayOutputStream raw_data = new ByteArrayOutputStream();
        // The prefix also counts the request header. The sum must fit in a short.
        byte[] len = hexBinaryConverter.fromShort2Hex2((short)(request_data.length + requestHeader.length));
        raw_data.write(len);
        raw_data.write(requestHeader);
        raw_data.write(request_data);

        // Kept so toString can print the frame; calling pack again replaces it.
        this.requestData = raw_data.toByteArray();
        return this.requestData;
    }

    @Override
    public void unpack(byte[] data) {
        this.responseData = data;
        super.unpack(data);

        // Any other error code, compared ignoring case, leaves keyScheme, keyUnderLmk and
        // checkDigit null, as toString then shows.
        if (("00").equalsIgnoreCase(errorCode)) { // non-error response

            byte[] keySchemeBytes = new byte[1]; // key scheme data 1 byte
            // With messageHeaderLen 4 the scheme is byte 10, the key under the LMK bytes 11 to 42
            // and the check digit 43 to 58. A success reply therefore needs at least 59 bytes, or
            // System.arraycopy throws IndexOutOfBoundsException.
            System.arraycopy(data, messageHeaderLen + 6, keySchemeBytes, 0, 1);
            this.keyScheme = new String(keySchemeBytes);

            byte[] keyUnderLmkBytes = new byte[32]; // key under lmk data 32 bytes
            System.arraycopy(data, messageHeaderLen + 7, keyUnderLmkBytes, 0, 32);
            this.keyUnderLmk = new String(keyUnderLmkBytes);

            byte[] checkDigitBytes = new byte[16]; // check digit data 16 bytes
            System.arraycopy(data, messageHeaderLen + 39, checkDigitBytes, 0, 16);
            this.checkDigit = new String(checkDigitBytes);
        }
    }

    @Override
    public String toString() {
        return super.toString()+"\nEncryption Algo (RSA?): "+this.encryptionAlgoRSA+
                "\nPad Mode OAEP: "+this.padModeOAEP+
                "\nDes Key Type (ZPK/ZMK?): "+this.desKeyType+
                "\nKey Under HSM Public Key Certificate: "+this.keyUnderHSMPublicKey+
                "\nPrivate Key Under HSM LMK: "+this.privateKeyUnderHSMLMK+
                "\nDelimiter: "+this.delimiter+
                "\nPrivate Key Flag: "+this.privateKeyFlag+
                "\nZmk Key Scheme: "+this.zmkKeyScheme+
                "\nLmk Key Scheme: "+this.lmkKeyScheme+
                "\nKey Scheme: "+this.keyScheme+
                "\nKey Under LMK: "+this.keyUnderLmk+
                "\nCheck Digit: "+this.checkDigit;
    }

    public String getEncryptionAlgoRSA() { return encryptionAlgoRSA; }
    public String getPadModeOAEP() { return padModeOAEP; }
    public String getDesKeyType() { return desKeyType; }
    public String getKeyUnderHSMPublicKey() { return keyUnderHSMPublicKey; }
    public String getPrivateKeyUnderHSMLMK() { return privateKeyUnderHSMLMK; }
    public String getDelimiter() { return delimiter; }
    public String getPrivateKeyFlag() { return privateKeyFlag; }
    public String getZmkKeyScheme() { return zmkKeyScheme; }
    public String getLmkKeyScheme() { return lmkKeyScheme; }
    public String getKeyScheme() { return keyScheme; }
    public String getKeyUnderLmk() { return keyUnderLmk; }
    public String getCheckDigit() { return checkDigit; }
}
