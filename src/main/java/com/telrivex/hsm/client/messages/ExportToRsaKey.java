/*
 * Builds a "GK" request that sends a key held under the LMK together with an RSA public key, and
 * decodes a successful reply into a length, a scheme letter and the returned key text. The request
 * fields go out in this order: algorithm "01", pad mode "02", the caller's key type, flag "1", "U"
 * plus the key, ";", a four-digit byte count, the public key as raw bytes, ";", then "X" and "T".
 * pack() frames that body with the length value and the header. unpack() reads the three reply
 * fields at fixed positions after super.unpack has run, and only when errorCode is "00".
 */
package com.telrivex.hsm.client.messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

public class ExportToRsaKey extends HsmMsg {

    protected String encryptionAlgoRSA;
    protected String padModeOAEP;
    protected String desKeyType;
    protected String desKeyFlag;
    protected String keyUnderLMK;
    protected String delimiter;
    protected String publicKey;
    protected String zmkKeyScheme;
    protected String lmkKeyScheme;

    protected String keyLength;
    protected String keyScheme;
    protected String keyUnderPublicKey;

    /**
     * Only the key, the public key and the key type come from the caller; every other request
     * field is fixed here and has no setter. The second constructor differs only in taking the
     * header.
     */
    public ExportToRsaKey(String keyUnderLMK, String publicKey, String desKeyType) {

        super("GK", new byte[]{'S','S','S','S'});

        this.delimiter = ";";
        this.encryptionAlgoRSA = "01";
        this.padModeOAEP = "02";
        this.desKeyType = desKeyType;
        this.desKeyFlag = "1";
        this.zmkKeyScheme = "X";
        this.lmkKeyScheme = "T";
        this.keyUnderLMK = keyUnderLMK;
        this.publicKey = publicKey;

    }

    public ExportToRsaKey(String keyUnderLMK, String publicKey, String desKeyType, byte[] requestHeader) {

        super("GK", requestHeader);

        this.delimiter = ";";
        this.encryptionAlgoRSA = "01";
        this.padModeOAEP = "02";
        this.desKeyType = desKeyType;
        this.desKeyFlag = "1";
        this.zmkKeyScheme = "X";
        this.lmkKeyScheme = "T";
        this.keyUnderLMK = keyUnderLMK;
        this.publicKey = publicKey;

    }


    @Override
    public byte[] pack() throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write(commandCode.getBytes());
        baos.write(encryptionAlgoRSA.getBytes());
        baos.write(padModeOAEP.getBytes());
        baos.write(desKeyType.getBytes());
        baos.write(desKeyFlag.getBytes());
        baos.write(("U" + keyUnderLMK).getBytes());
        // This ";" closes the key field, so the byte count that follows is read as a separate
        // field.
        baos.write(delimiter.getBytes());

        DecimalFormat format = new DecimalFormat("0000");
        // The count is in bytes, not hex characters: a 540-character hex key gives "0270". Integer
        // division rounds an odd length down, so 541 also gives "0270".
        baos.write(format.format(publicKey.length()/2).getBytes());
        // The public key goes out as the bytes converted from its hex text, while the key under
        // LMK is written as its own text.
        baos.write(hexBinaryConverter.fromHex2ByteArray(publicKey.getBytes()));
        baos.write(delimiter.getBytes());
        // After the second ";" come the two single-letter schemes, "X" first and then "T".
        baos.write(zmkKeyScheme.getBytes());
        baos.write(lmkKeyScheme.getBytes());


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

            byte[] keyLengthBytes = new byte[4];
            // The first four reply characters after messageHeaderLen+6 are parsed as a decimal
            // count and then doubled. For example, "0016" gives 32 bytes copied from
            // messageHeaderLen+11. Non-digit characters make parseInt throw NumberFormatException.
            System.arraycopy(data, messageHeaderLen+6, keyLengthBytes, 0, 4);

            this.keyLength = new String(keyLengthBytes);

            int keyLenInt = Integer.parseInt(this.keyLength)*2;
            
            byte[] keySchemeBytes = new byte[1];
            // The one-character scheme sits at +10, between the length field and the key text.
            System.arraycopy(data, messageHeaderLen+10, keySchemeBytes, 0, 1);
            this.keyScheme = new String(keySchemeBytes);

            byte[] keyUnderPublicKeyBytes = new byte[keyLenInt];
            System.arraycopy(data, messageHeaderLen+11, keyUnderPublicKeyBytes, 0, keyLenInt);
            // The key is kept as text decoded with the platform default charset. A reply shorter
            // than messageHeaderLen+11+keyLenInt bytes makes arraycopy throw
            // IndexOutOfBoundsException.
            this.keyUnderPublicKey = new String(keyUnderPublicKeyBytes);
        }

    }



    @Override
    public String toString() {
        return super.toString() + "\nEncryption Algo (RSA?): " + encryptionAlgoRSA +
        "\nPad Mode OAEP: " + padModeOAEP + "\nDes Key Type (ZPK/ZMK?): " + desKeyType +
        "\nKey Under LMK: " + keyUnderLMK + "\nDelimiter: " + delimiter +
        "\nPublic Key: " + publicKey + "\nZmk Key Scheme: " + zmkKeyScheme + "\nLmk Key Scheme: " + 
        lmkKeyScheme + "\nKey Length: " + keyLength + "\nKey Scheme: " + keyScheme +
        "\nKey Under Public Key: " + keyUnderPublicKey;
    }

    public String getEncryptionAlgoRSA() {
        return encryptionAlgoRSA;
    }

    public String getPadModeOAEP() {
        return padModeOAEP;
    }

    public String getDesKeyType() {
        return desKeyType;
    }

    public String getKeyUnderLMK() {
        return keyUnderLMK;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public String getDesKeyFlag() {
        return desKeyFlag;
    }

    public String getZmkKeyScheme() {
        return zmkKeyScheme;
    }

    public String getLmkKeyScheme() {
        return lmkKeyScheme;
    }

    public String getKeyLength() {
        return keyLength;
    }

    public String getKeyScheme() {
        return keyScheme;
    }

    public String getKeyUnderPublicKey() {
        return keyUnderPublicKey;
    }

    
    
}
