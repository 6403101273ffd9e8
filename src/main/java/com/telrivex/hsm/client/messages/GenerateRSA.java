/*
 * Builds an "SA" request for an RSA key pair and decodes a successful reply into two hex strings,
 * one for the public key and one for the private key. pack() writes "SA", key type "0", the
 * caller's keyLength, encoding "02", the exponent's bit length as four digits and then the
 * exponent text produced by fromHex2Binary. unpack() first measures the public key from its own
 * DER length octets. It then reads a four-digit private key length and that many bytes. The
 * private key offset depends on the measured public key size, so the two steps must run in that
 * order.
 */
package com.telrivex.hsm.client.messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

public class GenerateRSA extends HsmMsg {

    /**
     * Set by the field initializer; no constructor or setter changes it, so every request carries
     * "0".
     */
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
        // keyLength is written exactly as the caller passes it, with no padding or check.
        baos.write(keyLength.getBytes());
        baos.write(publicKeyEncoding.getBytes());
        // The exponent length field is the bit length of publicExponent: "010001" gives "0017".
        String expLen = String.valueOf(new BigInteger(publicExponent, 16).bitLength());
        baos.write((String.format("%4s", expLen).replace(' ', '0')).getBytes());
        // The string returned by fromHex2Binary is sent as its characters in the platform default
        // charset, not as the raw exponent bytes.
        baos.write((hexBinaryConverter.fromHex2Binary(publicExponent.getBytes())).getBytes());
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
            // The public key is a DER SEQUENCE at +6, and its size comes from its own length
            // octets: 270 bytes for a 2048-bit key with exponent 010001, 140 for a 1024-bit one.
            int lenOctets = (data[messageHeaderLen+7] & 0x80) == 0 ? 0 : data[messageHeaderLen+7] & 0x7F;
            // Short-form case: bytes 30 20 give lenOctets 0 and a length of 0x20 = 32, so the key
            // is 34 bytes. Long-form case: 30 82 01 0A gives lenOctets 2, a length of 0x010A =
            // 266, and 266 + 2 + 2 = 270 bytes.
            int pubEncodedLen = lenOctets == 0 ? data[messageHeaderLen+7] : 0;
            for (int i = 0; i < lenOctets; i++) {
                pubEncodedLen = (pubEncodedLen << 8) | (data[messageHeaderLen+8+i] & 0xFF);
            }
            // The added bytes count the SEQUENCE tag, the first length byte and any extra length
            // octets.
            pubEncodedLen += 2 + lenOctets;
            
            byte[] pubEncodedBytes = new byte[pubEncodedLen];
            System.arraycopy(data, messageHeaderLen+6, pubEncodedBytes, 0, pubEncodedLen);
            this.pubEncoded = hexBinaryConverter.fromBinary2Hex(pubEncodedBytes, pubEncodedLen);

            byte[] privKeyLengthBytes = new byte[4];
            // The private key length is four decimal digits right after the public key. The key
            // bytes follow it, so "0600" copies 600 bytes. A non-numeric field throws
            // NumberFormatException.
            System.arraycopy(data, messageHeaderLen+6+pubEncodedLen, privKeyLengthBytes, 0, 4);

            this.privKeyLen = new String(privKeyLengthBytes);
            

            int privEncodedLen = Integer.parseInt(this.privKeyLen);

            byte[] privEncodedBytes = new byte[privEncodedLen];
            
            // The private key starts four bytes after the length field, at
            // messageHeaderLen+10+pubEncodedLen, because the four digit characters come before it.
            System.arraycopy(data, messageHeaderLen+10+pubEncodedLen, privEncodedBytes, 0, privEncodedLen);
            // Both results are stored as hex text, while privKeyLen keeps the four digits exactly
            // as they appeared in the reply.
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
