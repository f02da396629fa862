package valnovex.personalaccounting.model;

/**
 * The single row of the Settings table (id "Settings"), which holds the base currency.
 */
public class DbSettings {

    public DbSettings(String id) {
        mID = id;
    }

    private String mID;
    private String mBaseCurrID;

    public String getID() {
        return mID;
    }
    public String getBaseCurrID() {
        return mBaseCurrID;
    }

    public void setBaseCurrID(String baseCurrID) {
        mBaseCurrID = baseCurrID;
    }
}
