// Stand-in for the premium/ads SDK's rate dialog type (not served by any registry).
package review;

public class RateDialog {
    public enum DialogType { STARS }
}
