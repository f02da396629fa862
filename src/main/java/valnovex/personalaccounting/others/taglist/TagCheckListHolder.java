/*
 * Drives one row of the tag check list: a checkbox mirroring Tag.isSelected, the tag's styled
 * frame and text, and an optional menu button for editing. The constructor wires the views once;
 * bind, called each time the row is reused for a position, swaps in the current Tag and adapter,
 * syncs the checkbox without firing the listener, restyles the row and re-arms the menu button.
 * User checks go through mOnCheckedChangeListener, which asks the adapter for the selection count
 * and limit and either writes the new state into the Tag or reverts the checkbox and vibrates.
 */
package valnovex.personalaccounting.others.taglist;

import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.core.view.MenuCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.model.Tag;
import valnovex.personalaccounting.others.TagHelperUI;
import valnovex.personalaccounting.utils.Utils;
import valnovex.personalaccounting.utils.VibroUtils;

public class TagCheckListHolder extends RecyclerView.ViewHolder{

    private CheckBox list_item_checkBox;
    private Tag mTag;
    private Context mContext;
    private TextView list_item_text_view;
    private ViewGroup list_item_frame_view;
    private ViewGroup buttons_frame;
    private TextView default_color_text_view;
    private TagCheckListAdapter mListAdapter;
    private ImageButton list_item_menu_button;
    private TagCheckListAdapter.onTagEditCallback mEditCallback;

    public TagCheckListHolder(View itemView, Context context, TagCheckListAdapter.onTagEditCallback editCallback) {
        super(itemView);

        mContext = context;
        mEditCallback = editCallback;

        default_color_text_view = itemView.findViewById(R.id.default_color_text_view);

        list_item_checkBox = itemView.findViewById(R.id.list_item_checkBox);
        list_item_checkBox.setOnCheckedChangeListener(mOnCheckedChangeListener);

        list_item_frame_view = itemView.findViewById(R.id.list_item_frame_view);
        // Tapping anywhere on the frame toggles the checkbox, which then runs the same limit check
        // as a direct tap.
        list_item_frame_view.setOnClickListener(view -> {
            list_item_checkBox.setChecked(!list_item_checkBox.isChecked());
        });
        list_item_text_view = itemView.findViewById(R.id.list_item_text_view);
        buttons_frame = itemView.findViewById(R.id.buttons_frame);
        // Without an edit callback the button area is hidden, so the edit menu cannot be opened.
        buttons_frame.setVisibility(Utils.isNull(editCallback) ? View.GONE : View.VISIBLE);
        list_item_menu_button = itemView.findViewById(R.id.list_item_menu_button);
    }

    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // A check is refused when it would push the count past a non-zero limit. Since this
            // tag is not yet marked selected, the adapter's count excludes it: with a limit of 2
            // and two tags already selected, 2 + 1 = 3 > 2, so the check is undone. Unchecking, or
            // a limit of 0, always passes through to the Tag.
            if (   (isChecked) &&
                  ((mListAdapter.getSelectedItemsCount() + 1) > mListAdapter.getMaxSelectedCount()) &&
                  (!Objects.equals(mListAdapter.getMaxSelectedCount(), 0)) ) {
                setCheckedSilent(false);
                VibroUtils.vibroShort(mContext);
            } else {
                mTag.setSelected(isChecked);
            }
        }
    };
    /**
     * Detaches the listener around setChecked so programmatic changes neither write to mTag nor
     * hit the limit check, then reattaches it.
     */
    private void setCheckedSilent(boolean checked) {
        list_item_checkBox.setOnCheckedChangeListener(null);
        list_item_checkBox.setChecked(checked);
        list_item_checkBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
    }
    private void updateContextMenu() {
        if (Utils.isNull(list_item_menu_button))
            return;

        // The listener is replaced on every bind and reads mTag when clicked, so it acts on
        // whichever tag the row currently shows.
        list_item_menu_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuBuilder menuBuilder = new MenuBuilder(mContext);
                MenuInflater inflater = new MenuInflater(mContext);
                MenuCompat.setGroupDividerEnabled(menuBuilder, true);
                inflater.inflate(R.menu.menu_ref_list_tag, menuBuilder);
                for(MenuItem menuItem : menuBuilder.getVisibleItems()) {
                    switch (menuItem.getItemId()) {
                        case R.id.menu_background_color_item: menuItem.setVisible(true); break;
                        case R.id.menu_edit_item:             menuItem.setVisible(true); break;
                        case R.id.menu_delete_item:           menuItem.setVisible(true); break;
                        default: break;
                    }
                }
                MenuPopupHelper menuHelper = new MenuPopupHelper(mContext, menuBuilder, v);
                menuHelper.setForceShowIcon(true);
                menuBuilder.setCallback(new MenuBuilder.Callback() {
                    @Override
                    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                        // Each handled item forwards the current tag to the matching callback
                        // method; items without a case do nothing.
                        switch (item.getItemId()) {
                            case R.id.menu_background_color_item: if (!Utils.isNull(mEditCallback)) mEditCallback.onEditColor(mTag); break;
                            case R.id.menu_text_color_item:       if (!Utils.isNull(mEditCallback)) mEditCallback.onEditTextColor(mTag); break;
                            case R.id.menu_edit_item:             if (!Utils.isNull(mEditCallback)) mEditCallback.onEdit(mTag); break;
                            case R.id.menu_delete_item:           if (!Utils.isNull(mEditCallback)) mEditCallback.onRemove(mTag); break;
                            default: break;
                        }
                        return false;
                    }

                    @Override
                    public void onMenuModeChange(MenuBuilder menu) {
                    }
                });
                menuHelper.show();
            }
        });
    }

    public void bind(Tag tag, TagCheckListAdapter listAdapter) {
        mTag = tag;
        mListAdapter = listAdapter;
        // The fields are set before syncing the checkbox, and syncing is silent because an already
        // selected tag would otherwise be counted twice: with a limit of 2 and this tag among the
        // two selected, the listener would see 2 + 1 > 2 and uncheck it.
        setCheckedSilent(tag.isSelected());
        TagHelperUI.updateTagUI(mTag, list_item_frame_view, list_item_text_view, default_color_text_view.getCurrentTextColor(), mContext);
        updateContextMenu();
    }
}
