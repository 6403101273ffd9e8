package com.telrivex.hsm.client.messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * Request/response pair for command "SA". unpack turns the binary public and private key blocks
 * into hex strings.
 */
public class GenerateRSA extends HsmMsg {

    protected String rsaKeyType = "0";
    protected String keyLength;
    protected String publicKeyEncoding;
    protected String publicExponent;
    protected String pubEncoded;
    protected String privKeyLen;
    protected String privEncoded;

    public GenerateRSA(String keyLength, String publicExponent) {

        super("SA", new byte[]{'S','S','S','S'});

        this.keyLength = keyLength;
        this.publicKeyEncoding = "02";
        this.publicExponent = publicExponent;

    }

    public GenerateRSA(String keyLength, String publicExponent, byte[] requestHeader) {

        super("SA", requestHeader);

        this.keyLength = keyLength;
        this.publicKeyEncoding = "02";
        this.publicExponent = publicExponent;

    }

    @Override
    public byte[] pack() throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write(commandCode.getBytes());
        baos.write(rsaKeyType.getBytes());
        baos.write(keyLength.getBytes());
        baos.write(publicKeyEncoding.getBytes());
        // The exponent length field is the bit length of publicExponent: "010001" gives "0017".
        String expLen = String.valueOf(new BigInteger(publicExponent, 16).bitLength());
        baos.write((String.format("%4s", expLen).replace(' ', '0')).getBytes());
        // publicExponent is given as hex text and converted with fromHex2Binary before writing.
        baos.write((hexBinaryConverter.fromHex2Binary(publicExponent.getBytes())).getBytes());
        byte[] request_data = baos.toByteArray();

        ByteArrayOutputStream raw_data = new ByteArrayOutputStream();
        // The +4 counts the four bytes of the default header, which sits between this prefix and
        // the body.
        byte[] len = hexBinaryConverter.fromShort2Hex2((short)(request_data.length+4));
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

        // On any error code other than "00", pubEncoded, privKeyLen and privEncoded stay null.
        if ("00".equalsIgnoreCase(errorCode)){
            int pubEncodedLen = Integer.parseInt(this.keyLength)/8;
            
            byte[] pubEncodedBytes = new byte[270];
            // The public key is a fixed 270-byte block at +6, so pubEncoded holds 540 hex
            // characters.
            System.arraycopy(data, messageHeaderLen+6, pubEncodedBytes, 0, 270);
            this.pubEncoded = hexBinaryConverter.fromBinary2Hex(pubEncodedBytes, 270);

            byte[] privKeyLengthBytes = new byte[4];
            // The private key length is four decimal digits at +276 (6 + 270). The key bytes
            // follow at +280 (276 + 4), so "0600" copies 600 bytes. A non-numeric field throws
            // NumberFormatException.
            System.arraycopy(data, messageHeaderLen+276, privKeyLengthBytes, 0, 4);

            this.privKeyLen = new String(privKeyLengthBytes);
            

            int privEncodedLen = Integer.parseInt(this.privKeyLen);

            byte[] privEncodedBytes = new byte[privEncodedLen];
            
            System.arraycopy(data, messageHeaderLen+280, privEncodedBytes, 0, privEncodedLen);
            this.privEncoded = hexBinaryConverter.fromBinary2Hex(privEncodedBytes, privEncodedLen);
           

        }

    }

    @Override
    public String toString() {
        return super.toString() + "\nRSA Key Type: " + rsaKeyType +
        "\nKey Length: " + keyLength + "\nPublic Key Encoding: " + publicKeyEncoding +
        "\nPublic Exponent: " + publicExponent + "\nPublic Encoded: " + pubEncoded + 
        "\nPrivate Key Length: " + privKeyLen + "\nPrivate Encoded: " + privEncoded;
    }

    public String getRsaKeyType() {
        return rsaKeyType;
    }

    public String getKeyLength() {
        return keyLength;
    }

    public String getPublicKeyEncoding() {
        return publicKeyEncoding;
    }

    public String getPublicExponent() {
        return publicExponent;
    }

    public String getPubEncoded() {
        return pubEncoded;
    }

    public String getPrivKeyLen() {
        return privKeyLen;
    }

    public String getPrivEncoded() {
        return privEncoded;
    }
    
}
