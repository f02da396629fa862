/*
 * Holds one account's columns as nullable fields with plain getters and setters; the three image
 * getters serve the ImageEmojiSupporting interface. Identity rests on the id alone: equals and
 * hashCode ignore name, currency and every flag. Two Account objects with the same id therefore
 * match in lists and hash collections even when their other fields differ.
 */
package valnovex.personalaccounting.model;

import java.util.List;

import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.utils.Utils;

/**
 * A row of the Accounts table.
 */
public class Account implements ImageEmojiSupporting {

    /**
     * Stands for all accounts together (start screen, widgets); no Accounts row has this id.
     */
    public static final Integer ALL_ACCOUNTS_ID = -1;

    /**
     * Leaves the id null, as for an account not yet stored; such an object equals only itself.
     */
    public Account() {
        this(null);
    }

    public Account(Integer id) {
        mID = id;
    }

    /**
     * The only field equals and hashCode read, so changing it with setID while the account sits in
     * a HashSet or is a HashMap key leaves it in the wrong bucket.
     */
    private Integer mID;
    private String mName;
    private String mCurrID;
    private String mImageResourceId;
    private Integer mImageType;
    private String mImageEmojiText;
    /**
     * Kept as Integer rather than boolean, so each flag stays null until set; compare them with
     * equals, since == on Integer objects compares references.
     */
    private Integer mDeleted;
    private Integer mFictive;
    private Integer mHidden;
    /**
     * A new account is a regular one; groups set ACCOUNT_TYPE_GROUP.
     */
    private Integer mGroupAccountType = DbSchema.ACCOUNT_TYPE_REGULAR;
    /**
     * The member account ids of a group; null for a regular account.
     */
    private List<Integer> mGroupAccountIDs;

    public Integer getID() {
        return mID;
    }
    public void setID(Integer id) {
        mID = id;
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

    public Integer getDeleted() {
        return mDeleted;
    }
    public void setDeleted(Integer deleted) {
        mDeleted = deleted;
    }
    public Integer getFictive() {
        return mFictive;
    }
    public void setFictive(Integer fictive) {
        mFictive = fictive;
    }
    public Integer getHidden() {
        return mHidden;
    }
    public void setHidden(Integer hidden) {
        mHidden = hidden;
    }
    public Integer getGroupAccountType() {
        return mGroupAccountType;
    }
    public void setGroupAccountType(Integer groupAccountType) {
        mGroupAccountType = groupAccountType;
    }
    /**
     * Returns the stored list itself, so a caller that edits it edits this account's members.
     */
    public List<Integer> getGroupAccountIDs() {
        return mGroupAccountIDs;
    }
    /**
     * Keeps the caller's list without copying, so later edits to that list show up here.
     */
    public void setGroupAccountIDs(List<Integer> groupAccountIDs) {
        mGroupAccountIDs = groupAccountIDs;
    }

    /**
     * Accounts are the same when their ids are (the all-accounts entry included).
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Account))
            return false;
        // A null id never matches: new Account() against another new Account() gives false,
        // Account(5) against Account(5) gives true, and two Account(ALL_ACCOUNTS_ID) objects also
        // match.
        return !Utils.isNull(mID) && mID.equals(((Account) o).mID);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which stays consistent with equals because a null-id account is
        // equal only to itself.
        return Utils.isNull(mID) ? 0 : mID.hashCode();
    }
}
