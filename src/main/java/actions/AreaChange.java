package actions;

/** An area's effect changed: blur, pixelate or colour, with the colour code for colour. */
public class AreaChange {
    public int areaId;
    public int previousBlurType;
    public int blurType;
    public String previousColorCode;
    public String colorCode;
}
