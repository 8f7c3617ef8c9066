/*
 * Holds the seven fields of a packet header, each set through its own setter, and renders them as
 * JSON text for the packet.
 */
package com.tallalix.updateself.helper.predefined;

/**
 * Protocol header of a packet; toString() gives the JSON text carried in the packet's "head".
 */
public class Header {
    private byte basicVer;
    private int length;
    private byte type;
    private short reserved;
    private long firstTransaction;
    private long secondTransaction;
    private int messageCode;

    public void setBasicVer(byte basicVer) {
        this.basicVer = basicVer;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public void setReserved(short reserved) {
        this.reserved = reserved;
    }

    public void setFirstTransaction(long firstTransaction) {
        this.firstTransaction = firstTransaction;
    }

    public void setSecondTransaction(long secondTransaction) {
        this.secondTransaction = secondTransaction;
    }

    public void setMessageCode(int messageCode) {
        this.messageCode = messageCode;
    }

    @Override
    public String toString() {
        // Built by concatenation; since every field is numeric, the values go in unquoted and the
        // text stays valid JSON. basicVer goes out under the key ver and messageCode under mcd.
        return "{\"ver\":" + basicVer + ",\"length\":" + length + ",\"type\":" + type
                + ",\"reserved\":" + reserved + ",\"firstTransaction\":" + firstTransaction
                + ",\"secondTransaction\":" + secondTransaction + ",\"mcd\":" + messageCode + "}";
    }
}
