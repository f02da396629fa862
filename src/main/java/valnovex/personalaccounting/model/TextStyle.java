/*
 * Describes one formatting span: a start and an end position with a format type and a float size,
 * compared and hashed on all four values. The fields carry Gson's @Expose, so a Gson instance
 * built to honour that annotation writes and reads them, and the class is also Serializable.
 */
package valnovex.personalaccounting.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Objects;

import valnovex.personalaccounting.utils.Utils;

public class TextStyle implements Serializable {

    public enum FormatTypes {
        BOLD,
        ITALIC,
        UNDERLINE,
        STRIKE_THROUGH,
        RELATIVE_SIZE,
    }

    public TextStyle() {
    }

    public TextStyle(Integer startPosition, Integer endPosition, FormatTypes type) {
        mStartPosition = startPosition;
        mEndPosition = endPosition;
        mType = type;
    }


    /**
     * Uses the same four fields as hashCode, so equal styles hash alike; anything that isn't a
     * TextStyle, null included, is unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if( !(obj instanceof TextStyle) )
            return false;
        TextStyle otherTextStyle = (TextStyle) obj;
        return Utils.isEquals(this.getType(), otherTextStyle.getType())
                && Utils.isEquals(this.getStartPosition(), otherTextStyle.getStartPosition())
                && Utils.isEquals(this.getEndPosition(), otherTextStyle.getEndPosition())
                && this.getSize()==otherTextStyle.getSize();
    }

    @Override
    public int hashCode() {
        return Objects.hash(mType, mStartPosition, mEndPosition, size);
    }

    
    
    public Integer getEndPosition() {
        return mEndPosition;
    }
    public float getSize() {
        return size;
    }
    public Integer getStartPosition() {
        return mStartPosition;
    }
    public FormatTypes getType() {
        return mType;
    }
    public void setEndPosition(Integer endPosition) {
        mEndPosition = endPosition;
    }
    public void setSize(float size) {
        this.size = size;
    }
    public void setStartPosition(Integer startPosition) {
        mStartPosition = startPosition;
    }
    public void setType(FormatTypes type) {
        mType = type;
    }

    @Expose
    private Integer mStartPosition;
    @Expose
    private Integer mEndPosition;
    @Expose
    private FormatTypes mType;
    /**
     * A plain float that defaults to 0, unlike the position and type fields, which can be null.
     */
    @Expose
    private float size;
}
