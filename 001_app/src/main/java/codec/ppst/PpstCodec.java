/*
 * Builds and parses PPST text frames: '$', a type prefix, an escaped payload, '*' with two
 * uppercase hex checksum digits, then CR LF. encode writes the prefix, escapes the payload through
 * escapeInto, XORs everything after '$' with Checksum and appends the hex pair. decode reverses
 * this: it matches the header with findType, finds the first '*', trims the line end, checks the
 * checksum over the still-escaped bytes and only then calls unescape. Failures surface as
 * PpstException carrying an ErrorCode.
 */
package codec.ppst;

import codec.ppst.util.Checksum;
import codec.ppst.util.HexDigits;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class PpstCodec {



    /**
     * decode tests each prefix against the five bytes after '$' with startsWith, so the two-letter
     * NMEA prefix matches any header that begins with GP.
     */
    public enum MessageType {
        TEST("PPST0"), //Testmessage
        OPEN("PPSTo"), //Openmessage

        GSM_TO_DEV("PPSTm"),
        DEV_TO_GSM("PPSTn"),
        GPS_TO_DEV("PPSTg"),
        DEV_TO_GPS("PPSTh"),

        CAN("PPSTc"), //CAN/FMS Messages
        J1939("PPSTd"),
        FMS("PPSTe"),

        NMEA("GP");   //GPS-Messages

        MessageType(String prefix)
        {
            this.prefix = prefix;
        }

        public String getPrefix() {
            return prefix;
        }

        private final String prefix;
    }

    /**
     * The constructor and getData pass along the caller's array reference without copying, and
     * data may be null.
     */
    public static class Message {
        MessageType type;
        byte[] data = null;

        public Message(MessageType type, byte[] data) {
            this.type = type;
            this.data = data;
        }

        public MessageType getType() {
            return type;
        }

        public byte[] getData() {
            return data;
        }
    }

    /**
     * Returns the first constant in declaration order whose prefix begins the header, or null when
     * none does.
     */
    private static PpstCodec.MessageType findType(String header)
    {
        for (PpstCodec.MessageType t : PpstCodec.MessageType.values()) {
            if (header.startsWith(t.getPrefix()))
                return t;
        }
        return null;
    }

    public static Message decode(byte[] encoded) throws PpstException
    {
        if (encoded == null || encoded.length == 0)
            throw new PpstException(PpstException.ErrorCode.DATA_NOT_FOUND, "Data not found");

        // Check start character
        if (encoded[0] != '$')
            throw new PpstException(PpstException.ErrorCode.MESSAGE_FORMAT, "Missing start char");

        // Parse header
        String header = new String(Arrays.copyOfRange(encoded, 1, 6));
        // copyOfRange pads with zero bytes when the frame is shorter than six bytes, so such a
        // header matches no five-letter prefix.
        PpstCodec.MessageType type = findType(header);

        if (type == null)
            throw new PpstException(PpstException.ErrorCode.HEADER_UNMATCH, "Header not found");

        // Find data section
        int dataStart = 6;
        boolean foundCheckSum = false;
        int dataEnd;
        int lineEnd = encoded.length;

        //Find checksum and linefeed
        for (dataEnd = dataStart; dataEnd < encoded.length; dataEnd++)
        {
            if (encoded[dataEnd] == '*')
            {
                foundCheckSum = true;
                break;
            }
        }

        // Strips a trailing LF and then a CR, so CR LF, a lone LF and a lone CR are all removed.
        if( encoded[lineEnd-1] ==  0x0A)
            lineEnd -=1;

        if( encoded[lineEnd-1] ==  0x0D)
            lineEnd -=1;

        if( !foundCheckSum )
            dataEnd = lineEnd;

        // An empty range is rejected, which includes a frame that encode built from a null
        // payload.
        if(dataEnd <= dataStart)
            throw new PpstException(PpstException.ErrorCode.DATA_NOT_FOUND, "Empty data");

        if (foundCheckSum)
        {
            int checkStart = dataEnd +1;

            //Verify checksum
            if( lineEnd <= checkStart+1 )
                throw new PpstException(PpstException.ErrorCode.MESSAGE_FORMAT, "Missing checksum");

           //Read from encoded
            byte checksum = HexDigits.fromHexChar(encoded[checkStart]);
            checksum = (byte) (checksum <<4);
            checksum = (byte) (checksum | HexDigits.fromHexChar(encoded[checkStart+1]));

            // Sums indices 1 up to dataEnd, the header plus the escaped payload, as encode does;
            // for "$PPST0A*76", 0x50^0x50^0x53^0x54^0x30^0x41 = 0x76.
            if (!Checksum.verify(Arrays.copyOfRange(encoded, dataStart-5, dataEnd), checksum))
                throw new PpstException(PpstException.ErrorCode.CHECKSUM_ERROR, "Invalid checksum");

            return new Message(type, unescape(Arrays.copyOfRange(encoded, dataStart, dataEnd)));
        }
        else {
            return new Message(type, unescape(Arrays.copyOfRange(encoded, dataStart, dataEnd)));
        }
    }

    //Escapes reserved characters as '%' followed by the character XOR 0x40
    private static void escapeInto(byte[] data, ByteArrayOutputStream dst)
    {

        // A null payload writes nothing, so the frame carries empty data.
        if( data == null)
            return;

        for (int i = 0; i < data.length; i++) {
            byte c = data[i];
            // Example: '$' (0x24) becomes '%' then 'd' (0x64), and '@' (0x40) becomes '%' then a
            // zero byte.
            if (c == '$' || c == 0x0D || c == 0x0A || c == '*' || c == '%' || c == '@') {
                dst.write('%');
                c ^= 0x40;
            }

            dst.write(c);
        }
    }

    //Checks for the start character delimiter
    public static boolean isStartChar(byte c)
    {
        return c == '$';
    }

    //Checks for the line end character delimiter
    public static boolean isLineEnd(byte c)
    {
        return c == 0x0D || c == 0x0A;
    }

    public static byte[] encode(Message message)
    {
        //Encode is not possible
        if(message.type == null)
            return null;

        // Index 0 holds '$', which the checksum skips by copying from index 1.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write('$');

        //Write Prefix
        buffer.write(message.type.getPrefix().getBytes(), 0, message.type.getPrefix().length());

        //Write and escape data
        escapeInto(message.data, buffer);

        //Comput and Add Checksum XOR
        byte checksum = Checksum.xorChecksum(Arrays.copyOfRange(buffer.toByteArray(), 1, buffer.size()));


        buffer.write('*');
        // Masking before the shift keeps each nibble within 0 to 15 despite sign extension; 0x76
        // yields '7' then '6'.
        buffer.write(HexDigits.toHexChar((checksum & 0xF0) >> 4));
        buffer.write(HexDigits.toHexChar((checksum & 0x0F)));
        buffer.write(0x0D);  //CR
        buffer.write(0x0A); //LF

        return buffer.toByteArray();
    }


    // ESC-Sequence Decoder
    private static byte[] unescape(byte[] data) throws PpstException
    {
        ByteArrayOutputStream dst = new ByteArrayOutputStream();

        // Each '%' consumes the next byte and XORs it with 0x40, so '%j' gives '*'; a '%' as the
        // last byte is a format error.
        for (int i = 0; i < data.length; i++) {
            byte ch;
            if (data[i] == '%') {
                if (++i == data.length)
                    throw new PpstException(PpstException.ErrorCode.MESSAGE_FORMAT, "Incomplete escape");
                ch = (byte)(data[i] ^ 0x40);
            } else {
                ch = data[i];
            }

            dst.write(ch);
        }

        return dst.toByteArray();
    }
}
