/*
 * Gives subclasses five tag-ID slots, in which a null or zero ID counts as an empty slot. setTags
 * fills the slots from a list by position, and tags2LongList reads them back without the empty
 * ones. isAllTagsFilled is true only when every slot holds a tag, while isTagFilled is true when
 * at least one does.
 */
package valnovex.personalaccounting.model;

import java.util.ArrayList;

import valnovex.personalaccounting.utils.Utils;

public class TagsSupportingBase {
    public static final int TAGS_COUNT = 5;

    public TagsSupportingBase() {
    }

    /**
     * Copies all five slots as they are, empty ones included, so this object ends with exactly the
     * source's tags; a null source leaves this object unchanged.
     */
    public void copyTags(TagsSupportingBase other){
        if( Utils.isNull(other) )
            return;
        this.setTag1ID(other.getTag1ID());
        this.setTag2ID(other.getTag2ID());
        this.setTag3ID(other.getTag3ID());
        this.setTag4ID(other.getTag4ID());
        this.setTag5ID(other.getTag5ID());
    }

    private Long mTag1ID;
    private Long mTag2ID;
    private Long mTag3ID;
    private Long mTag4ID;
    private Long mTag5ID;

    public Long getTag1ID() {return mTag1ID;}
    public Long getTag2ID() {return mTag2ID;}
    public Long getTag3ID() {return mTag3ID;}
    public Long getTag4ID() {return mTag4ID;}
    public Long getTag5ID() {return mTag5ID;}


    public boolean isAllTagsFilled(){
        return !( isTagEmpty(mTag1ID) || isTagEmpty(mTag2ID) || isTagEmpty(mTag3ID) || isTagEmpty(mTag4ID)
                || isTagEmpty(mTag5ID) );
    }

    /**
     * Zero counts the same as null, so an ID of 0 is never treated as a tag; the null check comes
     * first so the unboxing in value==0 never sees null.
     */
    public boolean isTagEmpty(Long value){
        return Utils.isNull(value) || value==0;
    }

    public boolean isTagFilled(){
        return !( isTagEmpty(mTag1ID) && isTagEmpty(mTag2ID) && isTagEmpty(mTag3ID) && isTagEmpty(mTag4ID)
                && isTagEmpty(mTag5ID) );
    }

    public void setTag1ID(Long tag1ID) {mTag1ID=tag1ID;}
    public void setTag2ID(Long tag2ID) {mTag2ID=tag2ID;}
    public void setTag3ID(Long tag3ID) {mTag3ID=tag3ID;}
    public void setTag4ID(Long tag4ID) {mTag4ID=tag4ID;}
    public void setTag5ID(Long tag5ID) {mTag5ID=tag5ID;}

    /**
     * Clears every slot first so that no old tag survives, then fills slots from list positions 0
     * to 4, ignoring any elements after the fifth. Example: [7, 0, 9] stores 7, 0 and 9 with slots
     * four and five null, and tags2LongList then returns [7, 9].
     */
    public void setTags(ArrayList<Long> tags){
        setTag1ID(null);
        setTag2ID(null);
        setTag3ID(null);
        setTag4ID(null);
        setTag5ID(null);
        if( Utils.isNull(tags) || tags.size()==0 )
            return;
        setTag1ID(tags.get(0));
        if( tags.size()>=2 )
            setTag2ID(tags.get(1));
        if( tags.size()>=3 )
            setTag3ID(tags.get(2));
        if( tags.size()>=4 )
            setTag4ID(tags.get(3));
        if( tags.size()>=5 )
            setTag5ID(tags.get(4));
    }

    public ArrayList<Long> tags2LongList(){
        ArrayList<Long> result = new ArrayList<>();
        if( !isTagEmpty(mTag1ID) )
            result.add(mTag1ID);
        if( !isTagEmpty(mTag2ID) )
            result.add(mTag2ID);
        if( !isTagEmpty(mTag3ID) )
            result.add(mTag3ID);
        if( !isTagEmpty(mTag4ID) )
            result.add(mTag4ID);
        if( !isTagEmpty(mTag5ID) )
            result.add(mTag5ID);
        return result;
    }
}
