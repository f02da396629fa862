/*
 * Supplies a RecyclerView with one checkable row per Tag, inflating list_item_tag_check_list and
 * giving each TagCheckListHolder the shared edit callback. Binding passes the adapter itself to
 * the holder, which calls back into getSelectedItemsCount and getMaxSelectedCount to decide
 * whether a new check may stand. Selection state lives on the Tag objects in mTags, so counting
 * walks that list rather than any per-row state.
 */
package valnovex.personalaccounting.others.taglist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.model.Tag;
import valnovex.personalaccounting.utils.Utils;

public class TagCheckListAdapter extends RecyclerView.Adapter<TagCheckListHolder> {

    private List<Tag> mTags;
    /**
     * Upper bound on how many tags may be selected at once; the holder treats 0 as no limit.
     */
    private Integer mMaxSelectedCount;
    Context mContext;
    private onTagEditCallback mEditCallback;

    public TagCheckListAdapter(List<Tag> tags, int maxSelectedCount, Context context, onTagEditCallback editCallback) {
        mTags = tags;
        mMaxSelectedCount = maxSelectedCount;
        mContext = context;
        mEditCallback = editCallback;
    }

    public interface onTagEditCallback {
        void onEdit(Tag tag);
        void onRemove(Tag tag);
        void onEditColor(Tag tag);
        void onEditTextColor(Tag tag);
    }

    @Override
    public TagCheckListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.list_item_tag_check_list, parent, false);
        return new TagCheckListHolder(view, mContext, mEditCallback);
    }

    @Override
    public void onBindViewHolder(TagCheckListHolder holder, int position) {
        Tag tag = mTags.get(position);
        holder.bind(tag, this);
    }

    @Override
    public int getItemCount() {
        if (Utils.isNull(mTags))
            return 0;

        return mTags.size();
    }

    public void setTags(List<Tag> tags) {
        mTags = tags;
    }

    public Integer getMaxSelectedCount() {
        return mMaxSelectedCount;
    }

    /**
     * Counts by scanning every tag's selected flag, so the result reflects the shared list at call
     * time; a null list yields 0.
     */
    public int getSelectedItemsCount() {
        if (Utils.isNull(mTags))
            return 0;

        int count = 0;
        for(Tag tag : mTags) {
            if (tag.isSelected())
                count++;
        }
        return count;
    }

    public List<Tag> getTags() {
        return mTags;
    }
}
