/*
 * Builds an "M2" request that carries the caller's cryptogram and a key prefixed with "U", and
 * reads a 16-byte result back into cipher. Both constructors fix mode "00", key type "2" and
 * message type "0". pack() writes the body fields in that order, then puts the length value and
 * the request header in front of it and keeps the whole frame in requestData. unpack(data) runs
 * super.unpack first and fills cipher only when errorCode is then "00", so getCipher() returns
 * null until such a reply has been unpacked.
 */
package com.telrivex.hsm.client.messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Decrypt extends HsmMsg {

	protected String decryptionMode;
	protected String desKeyType;
	protected String messageType;
	protected String desKeyUnderLmk;
	protected String cryptogram;
	
	protected String cipher;

	/**
	 * Sends the four bytes "SSSS" as the request header; the other constructor takes the header
	 * from the caller and sets the same fields.
	 */
	public Decrypt(String desKeyUnderLmk, String cryptogram) {
		
		super("M2", new byte[] {'S','S','S','S'});
		this.decryptionMode = "00";
		this.desKeyType = "2";
		this.messageType = "0";
	
		this.desKeyUnderLmk = desKeyUnderLmk;
		this.cryptogram = cryptogram;

	}
	public Decrypt(String desKeyUnderLmk, String cryptogram, byte[] requestHeader) {
		
		super("M2", requestHeader);
		this.decryptionMode = "00";
		this.desKeyType = "2";
		this.messageType = "0";
	
		this.desKeyUnderLmk = desKeyUnderLmk;
		this.cryptogram = cryptogram;
	}
	
	@Override
	public byte[] pack() throws IOException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		baos.write(commandCode.getBytes());
		baos.write(decryptionMode.getBytes());
		baos.write(desKeyType.getBytes());
		baos.write(messageType.getBytes());
		baos.write(("U" + desKeyUnderLmk).getBytes());
		
		// The cryptogram length goes out as lowercase hex, left-padded with zeros to four
		// characters: 32 characters give "20", which becomes "0020".
		String hexStr = Integer.toHexString(cryptogram.length());
        baos.write((String.format("%4s", hexStr).replace(' ', '0')).getBytes());

		baos.write(cryptogram.getBytes());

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
            byte[] cipherBytes = new byte[16];
            // The 16 result bytes start six bytes past messageHeaderLen, so a reply shorter than
            // messageHeaderLen+22 bytes makes arraycopy throw IndexOutOfBoundsException.
            System.arraycopy(data, messageHeaderLen+6, cipherBytes, 0, 16);
            cipher = new String(cipherBytes);
        }

	}

	public String getDecryptionMode() {
		return decryptionMode;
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

	public String getCryptogram() {
		return cryptogram;
	}

	public String getCipher() {
		return cipher;
	}

	@Override
	public String toString() {
		return super.toString() + "\nDecryption Mode: " + decryptionMode + 
		"\nDES Key Type: " + desKeyType + "\nMessage Type: " + messageType + 
		"\nDES Key Under Lmk: " + desKeyUnderLmk + "\nCryptogram: " + cryptogram +
		"\nCipher: " + cipher;
	}

	
}
