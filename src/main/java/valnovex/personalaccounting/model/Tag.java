/*
 * Represents one tag with a name, colors, an image resource ID, a timestamp and a deleted marker,
 * plus a selected flag that getSelectedIntList reads to collect the IDs of the chosen tags. Two
 * tags compare equal by ID alone.
 */
package valnovex.personalaccounting.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import valnovex.personalaccounting.utils.Utils;

public class Tag {
    public static final int NAME_MAX_LENGTH = 50;

    public Tag() {
        this(null);
    }

    public Tag(Long id) {
        mID = id;
    }


    private Long mID; // Unique ID for each Tag
    private String mName; // User-friendly name of Tag
    private Integer mColor;
    private Integer mTextColor;
    private String mImageResourceId;
    private Date mTimeStamp;
    private Integer mDeleted;
    /**
     * Defaults to false; in this class only getSelectedIntList reads it.
     */
    private boolean mSelected;


    /**
     * Two tags are equal when their IDs are equal, whatever their names or colors; a tag with a
     * null ID equals nothing, not even itself.
     */
    @Override
    public boolean equals(Object o) {
        if( Utils.isNull(o) || Utils.isNull(getID()) )
            return false;
        Tag otherTag = (Tag)o;
        return this.getID().equals(otherTag.getID());
    }


    /**
     * Returns the IDs of the selected tags in list order, keeping duplicates and any null IDs; a
     * null list gives null, while an empty list or one with nothing selected gives an empty list.
     */
    public static ArrayList<Long> getSelectedIntList(List<Tag> list){
        if( Utils.isNull(list) )
            return null;
        ArrayList<Long> result = new ArrayList<Long>();
        for(Tag item : list){
            if( item.isSelected() )
                result.add(item.getID());
        }
        return result;
    }


    public Integer getColor() {
        return mColor;
    }
    public Integer getDeleted() {
        return mDeleted;
    }
    public Long getID() {
        return mID;
    }
    public String getImageResourceId() {
        return mImageResourceId;
    }
    public String getName() {
        return mName;
    }
    public Integer getTextColor() {
        return mTextColor;
    }
    public Date getTimeStamp() {
        return mTimeStamp;
    }
    public boolean isSelected() {
        return mSelected;
    }

    public void setColor(Integer color) {
        mColor = color;
    }
    public void setDeleted(Integer deleted) {
        mDeleted = deleted;
    }
    public void setID(Long ID) {
        mID = ID;
    }
    public void setImageResourceId(String imageId) {
        mImageResourceId = imageId;
    }
    public void setName(String name) {
        mName = name;
    }
    public void setSelected(boolean selected) {
        mSelected = selected;
    }
    public void setTextColor(Integer textColor) {
        mTextColor = textColor;
    }
    public void setTimeStamp(Date timeStamp) {
        mTimeStamp = timeStamp;
    }
}
