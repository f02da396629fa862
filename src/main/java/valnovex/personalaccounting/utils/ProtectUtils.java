package valnovex.personalaccounting.utils;

import android.content.Context;

import valnovex.personalaccounting.billing.BillingStandIn;

/**
 * The pro check: the pro version is what the store reports as bought.
 */
public class ProtectUtils {

    public static boolean isProVersion() {
        return BillingStandIn.isPurchased(BillingStandIn.PRODUCT_PRO_VERSION);
    }

    public static boolean isProLegalVersion(Context context) {
        return isProVersion();
    }

}
