package valnovex.personalaccounting.model;

/**
 * A row of the Accounts table.
 */
public class Account implements ImageEmojiSupporting {

    /**
     * Stands for all accounts together (start screen, widgets); no Accounts row has this id.
     */
    public static final Integer ALL_ACCOUNTS_ID = -1;

    public Account() {
        this(null);
    }

    public Account(Integer id) {
        mID = id;
    }

    private Integer mID;
    private String mName;
    private String mCurrID;
    private String mImageResourceId;
    private Integer mImageType;
    private String mImageEmojiText;

    public Integer getID() {
        return mID;
    }
    public String getName() {
        return mName;
    }
    public String getCurrID() {
        return mCurrID;
    }
    @Override
    public String getImageResourceId() {
        return mImageResourceId;
    }
    @Override
    public Integer getImageType() {
        return mImageType;
    }
    @Override
    public String getImageEmojiText() {
        return mImageEmojiText;
    }

    public void setName(String name) {
        mName = name;
    }
    public void setCurrID(String currID) {
        mCurrID = currID;
    }
    public void setImageResourceId(String imageResourceId) {
        mImageResourceId = imageResourceId;
    }
    public void setImageType(Integer imageType) {
        mImageType = imageType;
    }
    public void setImageEmojiText(String imageEmojiText) {
        mImageEmojiText = imageEmojiText;
    }
}
