/*
 * Builds an "M0" request from a key and the caller's cipher string, and reads a 16-byte cryptogram
 * out of a successful reply. The body uses the same layout as the "M2" request: mode "00", key
 * type "2", message type "0", the key prefixed with "U", a four-digit hex length and then the
 * cipher text. pack() stores the framed bytes in requestData. unpack() keeps the raw reply in
 * responseData and decodes it only after super.unpack has run.
 */
package com.telrivex.hsm.client.messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Encrypt extends HsmMsg {

	protected String encryptionMode;
	protected String desKeyType;
	protected String messageType;
	protected String desKeyUnderLmk;
	protected String cipher;

	protected String cryptogram;

	public Encrypt(String desKeyUnderLmk, String cipher) {


		// Uses "SSSS" as the request header when the caller gives none.
		super("M0", new byte[]{'S','S','S','S'});
		this.encryptionMode = "00";
		this.desKeyType = "2";
		this.messageType = "0";

		this.desKeyUnderLmk = desKeyUnderLmk;
		this.cipher = cipher;

	}

	public Encrypt(String desKeyUnderLmk, String cipher, byte[] requestHeader) {


		super("M0", requestHeader);
		this.encryptionMode = "00";
		this.desKeyType = "2";
		this.messageType = "0";

		this.desKeyUnderLmk = desKeyUnderLmk;
		this.cipher = cipher;
	}
	@Override
	public byte[] pack() throws IOException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		baos.write(commandCode.getBytes());
		baos.write(encryptionMode.getBytes());
		baos.write(desKeyType.getBytes());
		baos.write(messageType.getBytes());
		baos.write(("U" + desKeyUnderLmk).getBytes());
		
		// Integer.toHexString gives lowercase digits, and "%4s" only pads: 48 characters give
		// "0030", while a length above 0xFFFF would give five digits and change the field width.
		String hexStr = Integer.toHexString(cipher.length());
        baos.write((String.format("%4s", hexStr).replace(' ', '0')).getBytes());

		baos.write(cipher.getBytes());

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
		
        // On any other code the cryptogram field keeps whatever it held before, which is null on a
        // new object.
        if ("00".equalsIgnoreCase(errorCode)){
            byte[] cryptogramBytes = new byte[16];
            // Copies 16 bytes starting at messageHeaderLen+6 and turns them into text with the
            // platform default charset.
            System.arraycopy(data, messageHeaderLen+6, cryptogramBytes, 0, 16);
            cryptogram = new String(cryptogramBytes);
        }

	}
	public String getEncryptionMode() {
		return encryptionMode;
	}
	public String getDesKeyType() {
		return desKeyType;
	}
	public String getMessageType() {
		return messageType;
	}
	public String getDesKeyUnderLmk() {
		return desKeyUnderLmk;
	}
	public String getCipher() {
		return cipher;
	}
	public String getCryptogram() {
		return cryptogram;
	}
	@Override
    public String toString() {
        return super.toString() + "\nEncryption Mode: " + encryptionMode + 
        "\nDES Key Type: " + desKeyType + "\nMessage Type: " + messageType + 
        "\nDES Key Under Lmk: " + desKeyUnderLmk + "\nCipher: " + cipher +
        "\nCryptogram: " + cryptogram;
    }


}
