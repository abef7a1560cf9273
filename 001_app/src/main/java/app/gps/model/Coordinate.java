package app.gps.model;

public class Coordinate {

    private int degrees;
    private int minutes;
    private float seconds;
    private int negative;

    public Coordinate() {
        this(0);
    }

    public Coordinate(int packed) {
        this.decode(packed);
    }

    public float toDecimal() {
        // The sign comes only from negative, so abs drops the sign already on degrees; 50° 30' 0"
        // gives 50.5.
        float result = (this.seconds + (this.minutes*60) + (Math.abs(this.degrees)*3600)) / 3600;
        return result * (this.negative == 0 ? 1 : -1);
    }

    // Packed layout: sign bit, whole minutes (15 bits), minute fraction in 1/10000 (16 bits)
    public void decode(int packed) {
        // Total whole minutes; 3000 gives 50 degrees 0 minutes.
        int totalMinutes = (packed >> 16) & 0x7FFF;
        int minuteFraction = (packed >> 0) & 0xFFFF;
        this.negative = (packed >> 31) & 0x1;
        this.degrees = (totalMinutes / 60)*(this.negative != 0 ? -1 : 1);
        this.minutes = (totalMinutes % 60);
        // 5000/10000 of a minute becomes 30.0 seconds.
        this.seconds = (float) (minuteFraction * 60) / 10000;
    }

    @Override
    public String toString() {
        // Below one degree the degrees read 0, so the sign is written on its own.
        return (this.negative != 0 && this.degrees == 0 ? "-" : "") + this.degrees + "° " + this.minutes + "' " + this.seconds + "\"";
    }

}
