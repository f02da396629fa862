package valnovex.personalaccounting.model;

import android.util.SparseArray;

import valnovex.personalaccounting.utils.Utils;

/**
 * The accounts read for the screens, by id. It is emptied whenever an account is written, so
 * nothing stale is shown.
 */
public class AccountCache {

    private static AccountCache sAccountCache;

    private final SparseArray<Account> mAccounts = new SparseArray<>();

    private AccountCache() {
    }

    public static AccountCache get() {
        if (Utils.isNull(sAccountCache)) {
            sAccountCache = new AccountCache();
        }
        return sAccountCache;
    }

    public void clear() {
        mAccounts.clear();
    }

}
