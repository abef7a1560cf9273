package app.device.sdk.protocol.message.command.download;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Cuts a firmware image into its frames, each [whole length: 2 bytes, big-endian] [type] [payload]
 * [CRC-16 of the bytes before: 2 bytes], as PacketFrame reads them.
 */
public class FirmwareParser {

    private static final byte STORE_SEGMENT = (byte) 0x92;

    private List<byte[]> frames = new ArrayList<byte[]>();
    private int next;

    public FirmwareParser(InputStream inputStream) {
        DataInputStream in = new DataInputStream(inputStream);
        try {
            int first;
            while ((first = in.read()) != -1) {
                int length = (first << 8) | in.readUnsignedByte();
                byte[] frame = new byte[length];
                frame[0] = (byte) first;
                frame[1] = (byte) length;
                in.readFully(frame, 2, length - 2);
                frames.add(frame);
            }
            in.close();
        } catch (IOException e) {
            System.out.println("error on reading the firmware image");
        }
    }

    /**
     * Number of store segment frames in the image.
     */
    public int getSegmentCount() {
        int count = 0;
        for (byte[] frame : frames) {
            if (frame[2] == STORE_SEGMENT) {
                count++;
            }
        }
        return count;
    }

    /**
     * @return the next whole frame, or null after the last
     */
    public byte[] nextSegment() {
        return next < frames.size() ? frames.get(next++) : null;
    }
}
