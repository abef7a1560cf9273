/*
 * Decodes one 20-byte big-endian record into a time, two coordinates, speed, direction, altitude
 * and a Dop, and prints it. The nested objects are created once with zero values, and decode
 * overwrites them in place through their own decode or setPacked methods.
 */
package app.gps.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GpsFix {

    private Coordinate latitude = new Coordinate();
    private Coordinate longitude = new Coordinate();
    private GpsDateTime time = new GpsDateTime();
    private byte speed = 0;
    private byte direction = 0;
    private short altitude = 0;
    private Dop dop = new Dop();

    public GpsFix() {

    }

    public Coordinate getLatitude() {
        return latitude;
    }

    public Coordinate getLongitude() {
        return longitude;
    }

    public void setDirection(byte direction) {
        this.direction = direction;
    }

    public void setSpeed(byte speed) {
        this.speed = speed;
    }

    public void setAltitude(short altitude) {
        this.altitude = altitude;
    }

    public void decode(byte[] buffer) {
        try {
            // Read order fixes the layout: 4 bytes time, 4 latitude, 4 longitude, 1 speed, 1
            // direction, 2 altitude, 4 Dop.
            ByteBuffer byteBuffer = ByteBuffer.wrap(buffer).order(ByteOrder.BIG_ENDIAN);
            this.getTime().setPacked(byteBuffer.getInt());
            this.getLatitude().decode(byteBuffer.getInt());
            this.getLongitude().decode(byteBuffer.getInt());
            // Speed and direction are signed bytes, so raw values above 127 print as negative.
            this.setSpeed(byteBuffer.get());
            this.setDirection(byteBuffer.get());
            this.setAltitude(byteBuffer.getShort());
            this.getDop().decode(byteBuffer.getInt());
        } catch (Exception e) {

        }
    }

    public GpsDateTime getTime() {
        return time;
    }

    public Dop getDop() {
        return dop;
    }

    @Override
    public String toString() {
        return "Date: " + this.getTime().toString() +
                " LAT: " + this.latitude.toDecimal() +
                " LNG: " + this.longitude.toDecimal() +
                " SPD: " + this.speed +
                " DIR: " + this.direction +
                " ALT: " + this.altitude +
                " GPC: {" + this.dop + "}";
    }

}
