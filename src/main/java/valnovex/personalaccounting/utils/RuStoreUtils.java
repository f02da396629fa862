package valnovex.personalaccounting.utils;

public class RuStoreUtils {

    /**
     * Whether this is the build for the RuStore app store; this build is the standard one.
     */
    public static boolean isRuStoreBuild() {
        return false;
    }

}
