package col.cole;

/**
 * Stand-in for the ad service, which is not part of this app: it loads no ads.
 */
public final class AdUtils {
    private AdUtils() { }

    public static void load() {
    }
}
