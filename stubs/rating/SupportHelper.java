// Stand-in for the premium/ads SDK's support-check policy (not served by any registry).
package rating;

public class SupportHelper {
    public enum SupportCheckPolicy { VALIDATE_INTENT }
}
