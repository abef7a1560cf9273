/*
 * Wraps a UTC Calendar and converts it to and from one 32-bit packed value. setPacked splits the
 * bits and passes them through setFields, getPacked rebuilds the bits from the calendar, and
 * toString formats it as day/month/year time.
 */
package app.gps.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class GpsDateTime {

    private Calendar calendar;

    public GpsDateTime() {
        this(0);
    }

    public GpsDateTime(int packed) {
        // Fixing UTC keeps the fields read back by getPacked equal to those that were set.
        this.calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        this.setPacked(packed);
    }

    // Packed layout: year-2000 (6 bits), month (4), day (5), hour (5), minute (6), second (6)
    public int getPacked() {
        int packed = 0;
        // Six bits hold years 2000 to 2063.
        packed += (this.calendar.get(Calendar.YEAR) - 2000) << 26;
        // Calendar months are 0-based, so +1 here matches the -1 in setPacked.
        packed += (this.calendar.get(Calendar.MONTH) + 1) << 22;
        packed += this.calendar.get(Calendar.DAY_OF_MONTH) << 17;
        packed += this.calendar.get(Calendar.HOUR_OF_DAY) << 12;
        packed += this.calendar.get(Calendar.MINUTE) << 6;
        packed += this.calendar.get(Calendar.SECOND);
        return packed;
    }

    public void setPacked(int packed) {
        // A packed 0 gives month -1 and day 0, which the lenient default Calendar rolls back into
        // 1999.
        this.setFields(
                2000 + ((packed >> 26) & 0x3F),
                ((packed >> 22) & 0x0F) - 1,
                (packed >> 17) & 0x1F,
                (packed >> 12) & 0x1F,
                (packed >> 6) & 0x3F,
                (packed >> 0) & 0x3F
        );
    }

    public final void setFields(int year, int month, int dayOfMonth, int hourOfDay, int minute, int second) {
        // Milliseconds keep whatever getInstance captured. Only these six fields change.
        this.calendar.set(year, month, dayOfMonth, hourOfDay, minute, second);
    }

    @Override
    public String toString() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(this.calendar.getTime());
    }

}
