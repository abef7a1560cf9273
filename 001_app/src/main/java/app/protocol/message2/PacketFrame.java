/*
 * Splits a raw frame into a type byte, taken from index 2, and a payload slice whose bounds depend
 * on that type.
 */
package app.protocol.message2;

import java.util.Arrays;

public class PacketFrame {

    private byte type;
    private byte[] payload;

    public PacketFrame(byte[] rawData) {
        this.parse(rawData);
    }


    private void setType(byte type) {
        this.type = type;
    }

    public void parse(byte[] rawData) {
        this.setType(rawData[2]);
        switch (this.getType()) {
            case -109:
            case -108:
                // A 16-byte frame yields the 11 bytes at indices 3 to 13.
                if (rawData.length == 16) {
                    payload = Arrays.copyOfRange(rawData, 3, 14);
                    break;
                }
                // other lengths are cut like a -110 frame
            case -110:
                // Drops three leading and two trailing bytes, so a 5-byte frame gives an empty
                // payload and shorter ones throw.
                payload = Arrays.copyOfRange(rawData, 3, rawData.length - 2);
                break;
            default:
                // Unknown types leave payload as it was, which is null after construction.
                return;
        }
    }

    public byte[] getPayload() {
        return payload;
    }

    public byte getType(){
        return this.type;
    }
}
