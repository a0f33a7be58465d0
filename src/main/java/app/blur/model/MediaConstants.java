/*
 * Numeric status codes for media-processing failures and their retry cases. The numbers have gaps,
 * so compare codes by field rather than by range. The fields are public static but not final, so
 * any code can reassign them.
 */
package app.blur.model;

public class MediaConstants {


    public static int PROCESSING_STOPPED = 1;
    public static int INVALID_OUTPUT_FORMAT = 2;
    public static int PREFERRED_ENCODER_NOT_FOUND = 3;

    public static int ENCODER_NOT_FOUND = 4;

    public static int INVALID_OUTPUT_FORMAT_RETRY = 9;
    public static int ODD_DIMENSIONS = 10;
    public static int NO_SPACE_LEFT = 11;
    public static int INVALID_INPUT = 12;
    public static int FILE_NOT_FOUND = 13;
    public static int UNSUPPORTED_PICTURE_SIZE = 14;


    public static int TOO_MANY_BITS=16;
    public static int TOO_MANY_BITS_RETRY = 18;
    public static int BITRATE_TOO_LOW = 19;
    public static int ENCODER_SELECTION_FAILED = 20;
    public static int UNSUITABLE_OUTPUT_FORMAT = 21;
    public static int CODEC_NOT_SUPPORTED = 22;

    public static int FILE_NAME_TOO_LONG = 25;
    public static int OBJECT_DETECTION_FAILED = 27;

}
