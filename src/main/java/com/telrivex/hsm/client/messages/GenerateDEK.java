/*
 * Builds an "A0" request from a caller-supplied ZMK string and decodes a successful reply into two
 * 32-character keys, the scheme letter of each and a 16-character check value. pack() writes the
 * command, ";", key type "0", the two "U" scheme letters and zmkKey with no length field, then
 * frames the body with the length value and the header. unpack() reads the five reply fields at
 * fixed offsets after super.unpack has run, and only when errorCode is "00". Every field has a
 * setter, and pack() reads the fields at call time, so request fields changed after construction
 * take effect in the next pack().
 */
package com.telrivex.hsm.client.messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GenerateDEK extends HsmMsg {

    protected String desKeyType;
    protected String delimiter;
    protected String srcZmkKeyScheme;
    protected String srcLmkKeyScheme;
    protected String zmkKey;

    protected String destLmkKeyScheme;
    protected String keyUnderLmk;
    protected String destZmkKeyScheme;
    protected String keyUnderZmk;
    protected String checkDigit;

    public GenerateDEK(String zmkKey) {

        // Falls back to "SSSS" as the request header; the second constructor takes it from the
        // caller.
        super("A0", new byte[]{'S','S','S','S'});

        this.delimiter = ";";
        this.desKeyType = "0";
        this.srcZmkKeyScheme = "U";
        this.srcLmkKeyScheme = "U";
        this.zmkKey = zmkKey;

    }

    public GenerateDEK(String zmkKey, byte[] requestHeader) {

        super("A0", requestHeader);

        this.delimiter = ";";
        this.desKeyType = "0";
        this.srcZmkKeyScheme = "U";
        this.srcLmkKeyScheme = "U";
        this.zmkKey = zmkKey;

    }

    @Override
    public byte[] pack() throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write(commandCode.getBytes());
        baos.write(delimiter.getBytes());
        baos.write(desKeyType.getBytes());
        baos.write(srcZmkKeyScheme.getBytes());
        baos.write(srcLmkKeyScheme.getBytes());
        // zmkKey is written exactly as given, with no length check and no prefix added, unlike the
        // "U"-prefixed keys in the other requests.
        baos.write(zmkKey.getBytes());
        

        byte[] request_data = baos.toByteArray();

        ByteArrayOutputStream raw_data = new ByteArrayOutputStream();
        // The prefix also counts the request header, which sits between it and the body.
        byte[] len = hexBinaryConverter.fromShort2Hex2((short)(request_data.length+requestHeader.length));
        raw_data.write(len);
        raw_data.write(requestHeader);

        raw_data.write(request_data);
        requestData = raw_data.toByteArray();

        return requestData;
    }

    @Override
    public void unpack(byte[] data){

        responseData = data;
		
		super.unpack(data);

        if ("00".equalsIgnoreCase(errorCode)){
            
            // The reply layout from messageHeaderLen is: +6 LMK scheme (1), +7 key under LMK (32),
            // +39 ZMK scheme (1), +40 key under ZMK (32), +72 check value (16). A reply needs at
            // least messageHeaderLen+88 bytes, or one of the copies throws
            // IndexOutOfBoundsException.
            byte[] lmkKeySchemeBytes = new byte[1];
            System.arraycopy(data, messageHeaderLen+6, lmkKeySchemeBytes, 0, 1);
            this.destLmkKeyScheme = new String(lmkKeySchemeBytes);

            byte[] keyUnderLmkBytes = new byte[32];
            System.arraycopy(data, messageHeaderLen+7, keyUnderLmkBytes, 0, 32);
            // Each field is decoded with the platform default charset, and its width is fixed no
            // matter what scheme letter was read before it.
            this.keyUnderLmk = new String(keyUnderLmkBytes);

            byte[] zmkKeySchemeBytes = new byte[1];
            System.arraycopy(data, messageHeaderLen+39, zmkKeySchemeBytes, 0, 1);
            this.destZmkKeyScheme = new String(zmkKeySchemeBytes);

            byte[] keyUnderZmkBytes = new byte[32];
            System.arraycopy(data, messageHeaderLen+40, keyUnderZmkBytes, 0, 32);
            this.keyUnderZmk = new String(keyUnderZmkBytes);

            byte[] checkDigitBytes = new byte[16];
            System.arraycopy(data, messageHeaderLen+72, checkDigitBytes, 0, 16);
            this.checkDigit = new String(checkDigitBytes);
        }

    }

    @Override
    public String toString() {
        return super.toString() + "\nDES Key Type: " + desKeyType +
        "\nDelimiter: " + delimiter + "\nSrc ZMK Key Scheme: "
         + srcZmkKeyScheme + "\nSrc LMK Key Scheme: " + srcLmkKeyScheme +
         "\nLMK Key Scheme: " + destLmkKeyScheme + "\nDst Key Under LMK: " + 
         keyUnderLmk + "\nDst ZMK Key Scheme: " + destZmkKeyScheme +
        "\nKey Under ZMK: " + keyUnderZmk + "\nCheck Digit: "
         + checkDigit;
    }

    public String getDesKeyType() {
        return desKeyType;
    }

    /**
     * This setter and the other request-side setters (delimiter, scheme letters, zmkKey) change
     * only what the next pack() writes; they do not touch a frame already stored in requestData.
     */
    public void setDesKeyType(String desKeyType) {
        this.desKeyType = desKeyType;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public String getSrcZmkKeyScheme() {
        return srcZmkKeyScheme;
    }

    public void setSrcZmkKeyScheme(String srcZmkKeyScheme) {
        this.srcZmkKeyScheme = srcZmkKeyScheme;
    }

    public String getSrcLmkKeyScheme() {
        return srcLmkKeyScheme;
    }

    public void setSrcLmkKeyScheme(String srcLmkKeyScheme) {
        this.srcLmkKeyScheme = srcLmkKeyScheme;
    }

    

    public String getDestLmkKeyScheme() {
        return destLmkKeyScheme;
    }

    /**
     * The reply-side setters set values that the next unpack() replaces if its error code is "00";
     * after a failing reply, values set here remain.
     */
    public void setDestLmkKeyScheme(String destLmkKeyScheme) {
        this.destLmkKeyScheme = destLmkKeyScheme;
    }

    public String getDestZmkKeyScheme() {
        return destZmkKeyScheme;
    }

    public void setDestZmkKeyScheme(String destZmkKeyScheme) {
        this.destZmkKeyScheme = destZmkKeyScheme;
    }

    public String getZmkKey() {
        return zmkKey;
    }

    public void setZmkKey(String zmkKey) {
        this.zmkKey = zmkKey;
    }

    public String getKeyUnderZmk() {
        return keyUnderZmk;
    }

    public void setKeyUnderZmk(String keyUnderZmk) {
        this.keyUnderZmk = keyUnderZmk;
    }

    public String getKeyUnderLmk() {
        return keyUnderLmk;
    }

    public void setKeyUnderLmk(String keyUnderLmk) {
        this.keyUnderLmk = keyUnderLmk;
    }

    public String getCheckDigit() {
        return checkDigit;
    }

    public void setCheckDigit(String checkDigit) {
        this.checkDigit = checkDigit;
    }
    
}
