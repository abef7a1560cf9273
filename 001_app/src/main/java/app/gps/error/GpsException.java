/*
 * Checked exception for GPS errors, with or without a message.
 */
package app.gps.error;

public class GpsException extends Exception {

    public GpsException() {
        super();
    }

    public GpsException(String message) {
        super(message);
    }

}
