package valnovex.personalaccounting.billing;

import java.util.HashSet;
import java.util.Set;

/**
 * STAND-IN for the app store's billing service, which cannot be had here. It answers unpaid:
 * nothing can be bought through it, so no product is ever owned.
 */
public class BillingStandIn {

    public static final String PRODUCT_PRO_VERSION = "pro_version";

    /** Products the store reports as owned; the store never reports any here. */
    static final Set<String> sOwnedProducts = new HashSet<>();

    public interface OnPurchaseCallback {
        void onPurchased(String productId);

        void onFailed(String message);
    }

    public static boolean isPurchased(String productId) {
        return sOwnedProducts.contains(productId);
    }

    /**
     * A purchase always fails: billing is unavailable.
     */
    public static void launchPurchase(String productId, OnPurchaseCallback callback) {
        callback.onFailed("Billing is not available");
    }

}
