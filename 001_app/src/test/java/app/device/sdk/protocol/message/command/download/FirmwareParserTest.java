/*
 * Checks that FirmwareParser cuts an in-memory image into frames. Each frame's length comes from
 * its first two bytes, big-endian, and that length counts the header. Only frames whose third byte
 * is 0x92 are counted.
 */
package app.device.sdk.protocol.message.command.download;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class FirmwareParserTest {

    @Test
    public void cutsFramesAndCountsStoreSegments() {
        byte[] store = {0, 6, (byte) 0x92, 1, 2, 3};
        byte[] check = {0, 5, (byte) 0x93, 4, 5};
        byte[] last = {0, 7, (byte) 0x92, 6, 7, 8, 9};
        byte[] image = new byte[18];
        System.arraycopy(store, 0, image, 0, 6);
        System.arraycopy(check, 0, image, 6, 5);
        System.arraycopy(last, 0, image, 11, 7);
        FirmwareParser parser = new FirmwareParser(new ByteArrayInputStream(image));
        // Two of the three frames carry 0x92. The 0x93 frame is still returned by nextSegment but
        // is not counted.
        assertEquals(2, parser.getSegmentCount());
        assertArrayEquals(store, parser.nextSegment());
        assertArrayEquals(check, parser.nextSegment());
        assertArrayEquals(last, parser.nextSegment());
        assertNull(parser.nextSegment());
    }
}
