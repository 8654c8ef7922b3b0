package com.peltaren.core;

/**
 * The PeltaRen network transfer object.
 */
public class HSPacket {
    /**
     * Each new packet starts with signature 0x55AA. Only setSignature changes it.
     */
    protected short signature = (short) 0x55AA;
    protected short command;
    /**
     * As a short, the sequence wraps from 32767 to -32768 when incremented.
     */
    protected short sequence;
    /**
     * len is held apart from data, and setData does not update it. As a short it holds at most
     * 32767, which covers PACKET_BUFFER_SIZE (8192).
     */
    protected short len;
    protected byte[] data;

    /**
     * Return the packet signature.
     * @return the signature
     */
    public short getSignature() {
        return signature;
    }

    /**
     * The packet command.
     * @return the command
     */
    public short getCommand() {
        return command;
    }

    /**
     * Packet sequence number.
     * @return the sequence number
     */
    public short getSequence() {
        return sequence;
    }

    /**
     * The data section size.
     * @return the data section size
     */
    public short getLen() {
        return len;
    }

    /**
     * The data section bytes array.
     * @return the data section/payload
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Set the packet signature.
     * @param signature signature
     */
    public void setSignature(short signature) {
        this.signature = signature;
    }

    /**
     * Set the packet command.
     * @param command command
     */
    public void setCommand(short command) {
        this.command = command;
    }

    /**
     * Set the packet sequence.
     * @param sequence sequence
     */
    public void setSequence(short sequence) {
        this.sequence = sequence;
    }

    /**
     * Set the packet data length.
     * @param len length
     */
    public void setLen(short len) {
        this.len = len;
    }

    /**
     * Set the packet data section.
     * @param data data section
     */
    public void setData(byte[] data) {
        // The array is stored and later returned as is, not copied.
        this.data = data;
    }
}
