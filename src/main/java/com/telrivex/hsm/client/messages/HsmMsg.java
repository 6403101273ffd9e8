/*
 * Base for request/response messages: a subclass frames its request in pack and parses a reply in
 * unpack. Each subclass unpack calls this class's unpack first, so responseHeader, responseCode
 * and errorCode are filled before it reads its own fields. Offsets in every unpack are counted
 * from messageHeaderLen, and one static converter is shared by all instances.
 */
package com.telrivex.hsm.client.messages;

import com.telrivex.hsm.client.utils.HexBinaryConverter;

import java.io.IOException;

public abstract class HsmMsg {
    protected static final HexBinaryConverter hexBinaryConverter = new HexBinaryConverter();
    /**
     * Fixed at 4 and not tied to requestHeader's length; response offsets here and in subclasses
     * add to it.
     */
    protected int messageHeaderLen = 4;
    protected byte[] requestHeader;
    protected String commandCode;
    protected String responseHeader;
    protected String responseCode;
    protected String errorCode;
    /**
     * Holds the last frame built by a subclass pack, including the length prefix and header.
     */
    protected byte[] requestData;
    protected byte[] responseData;

    public HsmMsg(String commandCode, byte[] requestHeader) {
        this.commandCode = commandCode;
        this.requestHeader = requestHeader;
    }

    public abstract byte[] pack() throws IOException;

    public void unpack(byte[] data) {
        // Needs at least messageHeaderLen + 6 bytes (10 by default); shorter input makes
        // System.arraycopy throw IndexOutOfBoundsException.
        byte[] response_header_byte = new byte[messageHeaderLen]; // response header 4 bytes
        System.arraycopy(data, 2, response_header_byte, 0, messageHeaderLen); // data, 2 is from 2 bytes of the message length
        this.responseHeader = new String(response_header_byte);

        byte[] response_code_byte = new byte[2]; // response code 2 bytes
        System.arraycopy(data, messageHeaderLen + 2, response_code_byte, 0, 2);
        this.responseCode = new String(response_code_byte);

        byte[] error_code_byte = new byte[2]; // error code 2 bytes
        System.arraycopy(data, messageHeaderLen + 4, error_code_byte, 0, 2);
        this.errorCode = new String(error_code_byte);
    }

    public int getMessageHeaderLen() { return messageHeaderLen; }
    public byte[] getRequestHeader() { return requestHeader; }
    public String getCommandCode() { return commandCode; }
    public String getResponseHeader() { return responseHeader; }
    public String getResponseCode() { return responseCode; }
    public String getErrorCode() { return errorCode; }

    @Override
    public String toString() {
        return "Message Header Length: "+messageHeaderLen+"\nRequest Header: "+hexBinaryConverter.fromBinary2Hex(requestHeader)+
                "\nCommand Code: "+commandCode+"\nRequest Data: "+hexBinaryConverter.fromBinary2Hex(requestData)+
                "\nResponse Header: "+responseHeader+
                "\nResponse Code: "+responseCode+
                "\nError Code: "+errorCode+
                "\nResponse Data: "+hexBinaryConverter.fromBinary2Hex(responseData);
    }

}
