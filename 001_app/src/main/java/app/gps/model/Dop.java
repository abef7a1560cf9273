/*
 * Unpacks four unsigned byte fields from one int, top byte first, and prints them. The no-arg
 * constructor decodes zero, so all four start at 0.
 */
package app.gps.model;

public class Dop {

    private int hdop;
    private int vdop;
    private int sdop;
    private int sat;

    public Dop() {
        this(0);
    }

    public Dop(int packed) {
        this.decode(packed);
    }

    public void decode(int packed) {
        // 0x0A141E07 gives hdop 10, vdop 20, sdop 30 and sat 7.
        this.hdop = ((packed >> 24) & 0xFF);
        this.vdop = ((packed >> 16) & 0xFF);
        this.sdop = ((packed >> 8) & 0xFF);
        this.sat  = ((packed >> 0) & 0xFF);
    }

    @Override
    public String toString() {
        return "HDOP: " + hdop + " VDOP: " + vdop + " SDOP: " + sdop + " SAT: " + sat;
    }

}
