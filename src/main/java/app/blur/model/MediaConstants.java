package app.blur.model;

public class MediaConstants {


    /**
     * These are plain static ints, not final, so they are not compile-time constants and cannot be
     * used as switch case labels.
     */
    public static int CODE_1 = 1;
    public static int CODE_2 = 2;
    public static int CODE_3 = 3;

    public static int CODE_4 = 4;

    public static int CODE_9 = 9;
    public static int CODE_10 = 10;
    public static int CODE_11 = 11;
    public static int CODE_12 = 12;
    public static int CODE_13 = 13;
    public static int CODE_14 = 14;


    public static int CODE_16=16;
    public static int CODE_18 = 18;
    public static int CODE_19 = 19;
    public static int CODE_20 = 20;
    public static int CODE_21 = 21;
    public static int CODE_22 = 22;

    public static int CODE_25 = 25;
    public static int CODE_27 = 27;

}
