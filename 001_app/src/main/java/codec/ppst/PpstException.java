/*
 * Reports a rejected PPST frame, keeping its ErrorCode category in code beside the message text.
 */
package codec.ppst;

public class PpstException extends Exception {

    public enum ErrorCode {
        HEADER_UNMATCH,
        DATA_NOT_FOUND,
        MESSAGE_FORMAT,
        CHECKSUM_ERROR
    }

    ErrorCode code;
    public PpstException(ErrorCode code, String message)
    {
        super(message);
        this.code = code;
    }

}
