package valnovex.personalaccounting.model;

/**
 * A placed home-screen widget (its app widget id) and the account it shows.
 */
public class Widget {

    private final Long mID;
    private Integer mAccountID;
    private Account mAccount;

    public Widget(Long id) {
        mID = id;
    }

    public Long getID() {
        return mID;
    }

    public Integer getAccountID() {
        return mAccountID;
    }

    public void setAccountID(Integer accountID) {
        mAccountID = accountID;
    }

    public Account getAccount() {
        return mAccount;
    }

    public void setAccount(Account account) {
        mAccount = account;
    }
}
