/*
 * Lets the user pick tags from a check list and returns the picked IDs to the fragment that opened
 * the dialog. The starting IDs arrive as JSON in the arguments and are decoded in onCreate.
 * reloadListHolder turns the active tags into adapter rows marked with those IDs. After the first
 * load, the checks are read back from the adapter's own tags on every reload, so renaming,
 * deleting or recolouring a tag keeps the user's checks. OK encodes the checked IDs as JSON and
 * calls the target's onActivityResult directly, and callers decode that result with getTagIDs. A
 * colour edit sends the tag through ColorDialogFragment, and mCurrentTag holds the tag until that
 * dialog's result comes back.
 */
package valnovex.personalaccounting.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.tags.TagDbHelper;
import valnovex.personalaccounting.gson.AppGson;
import valnovex.personalaccounting.model.Tag;
import valnovex.personalaccounting.others.taglist.TagCheckListAdapter;
import valnovex.personalaccounting.utils.BaseDialogFragment;
import valnovex.personalaccounting.utils.ListUtils;
import valnovex.personalaccounting.utils.MessageUtils;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * Dialog with a check list of the active tags, at most EXTRA_MAX_COUNT of them checked (0: no
 * limit). On OK the checked tag IDs go to the target fragment as a JSON array under EXTRA_TAGS, or
 * as null when nothing is checked. A row's menu renames, deletes and colours its tag as the tag
 * list does.
 */
public class SelectTagDialogCheckListFragment extends BaseDialogFragment {
    /**
     * Shared by the arguments (the starting checks) and the result Intent (the final checks), in
     * the same JSON form.
     */
    public static final String EXTRA_TAGS = "SelectTagDialogCheckListFragment.EXTRA_TAGS";
    public static final String EXTRA_MAX_COUNT = "SelectTagDialogCheckListFragment.EXTRA_MAX_COUNT";

    // request codes for the color dialog, as in the tag list
    private static final int MESSAGE_CHOOSE_COLOR_FOREGROUND = 600;
    private static final int MESSAGE_CHOOSE_COLOR_BACKGROUND = 601;

    private RecyclerView tags_recycler_view;
    private TagCheckListAdapter mAdapter;

    /**
     * The tag IDs checked when the dialog opened; later the checks live on the adapter's tags.
     */
    private List<Long> mTagIDs;
    /**
     * Read from the arguments in onCreate (0 when the key is missing) and only passed on to the
     * adapter's constructor.
     */
    private int mMaxCount;
    /**
     * The tag whose colour dialog is open.
     */
    private Tag mCurrentTag;

    /**
     * Opens the dialog over the target fragment with the tags checked so far.
     */
    public static void show(Fragment target, int requestCode, List<Long> tagIDs, int maxCount) {
        Bundle args = new Bundle();
        // An empty or null list is stored as a null string, so onCreate leaves mTagIDs null; [3,
        // 7] is stored as "[3,7]".
        args.putString(EXTRA_TAGS, ListUtils.isEmpty(tagIDs) ? null : AppGson.get().getGson().toJson(tagIDs));
        args.putInt(EXTRA_MAX_COUNT, maxCount);
        SelectTagDialogCheckListFragment dialog = new SelectTagDialogCheckListFragment();
        dialog.setArguments(args);
        // The OK handler hands this requestCode back to the target's onActivityResult.
        dialog.setTargetFragment(target, requestCode);
        dialog.show(target.getParentFragmentManager(), "Tags");
    }

    /**
     * The checked tag IDs of the dialog's result; null when none is checked.
     */
    public static ArrayList<Long> getTagIDs(Intent data) {
        // A null Intent, for example when the result came without data, gives null without reading
        // any extra.
        String tagsJson = Utils.isNull(data) ? null : data.getStringExtra(EXTRA_TAGS);
        // A missing or blank extra gives null, the same as the OK handler writes when nothing is
        // checked; the TypeToken makes Gson build Long elements rather than its default Double for
        // untyped numbers.
        return StringUtils.isNullOrBlank(tagsJson) ? null
                : AppGson.get().getGson().fromJson(tagsJson, new TypeToken<ArrayList<Long>>(){}.getType());
    }

    /**
     * The adapter calls this for each row menu action; each path ends in updateTag, directly or
     * through the colour dialog's result.
     */
    private final TagCheckListAdapter.onTagEditCallback mEditCallback = new TagCheckListAdapter.onTagEditCallback() {
        @Override
        public void onEdit(Tag tag) {
            MessageUtils.showInputTextDialog(R.string.change_tag_title, tag.getName(), Tag.NAME_MAX_LENGTH, getContext(), R.mipmap.ic_tag,
                    new MessageUtils.onDialogFinished() {
                        @Override
                        public void onOKPressed(String text) {
                            // The new name is saved with the current time as its timestamp.
                            tag.setName(text);
                            tag.setTimeStamp(Calendar.getInstance().getTime());
                            updateTag(tag);
                        }

                        @Override
                        public void onCancelPressed() {
                        }
                    });
        }

        @Override
        public void onRemove(Tag tag) {
            // The tag is only marked deleted after the user confirms; cancel leaves it untouched.
            MessageUtils.showMessageBox(R.string.remove_tag_confirm_title, getString(R.string.remove_tag_confirm_message, tag.getName()),
                    R.string.remove_ok_title, android.R.string.cancel, R.mipmap.ic_trash_gray, getContext(),
                    new MessageUtils.onDialogFinished() {
                        @Override
                        public void onOKPressed(String text) {
                            // soft delete, as the tag list does: the row is kept as DELETED
                            tag.setDeleted(DbSchema.DELETED);
                            updateTag(tag);
                        }

                        @Override
                        public void onCancelPressed() {
                        }
                    });
        }

        @Override
        public void onEditColor(Tag tag) {
            // The request code is the only way onActivityResult tells a background pick from a
            // text colour pick.
            showColorDialog(tag, MESSAGE_CHOOSE_COLOR_BACKGROUND);
        }

        @Override
        public void onEditTextColor(Tag tag) {
            showColorDialog(tag, MESSAGE_CHOOSE_COLOR_FOREGROUND);
        }
    };

    private void showColorDialog(Tag tag, int requestCode) {
        // The colour dialog returns only a colour, so the tag to apply it to is kept here until
        // onActivityResult.
        mCurrentTag = tag;
        ColorDialogFragment dialog = new ColorDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("ShowAdditionalControls", true);
        dialog.setArguments(args);
        // Targeting this dialog routes the colour result to this class's onActivityResult.
        dialog.setTargetFragment(this, requestCode);
        dialog.show(getParentFragmentManager(), "Color");
    }

    private void updateTag(Tag tag) {
        // Saving is followed by a reload, so the new name or colour shows and a deleted tag drops
        // out of the active list.
        TagDbHelper.get(getContext()).update(tag);
        reloadListHolder();
    }

    /**
     * Loads the active tags in the tag list's sort order; the checks made so far stay (a deleted
     * tag's goes with it).
     */
    private void reloadListHolder() {
        // The first call comes from onCreateView, before any adapter exists, so the checks come
        // from the arguments; on later calls they come from the adapter. For example, if the
        // dialog opens with [3], the user checks 5 and then renames tag 3, the reload reads [3,
        // 5].
        List<Long> checkedIDs = Utils.isNull(mAdapter) ? mTagIDs : Tag.getSelectedIntList(mAdapter.getTags());
        List<Tag> tags = TagDbHelper.get(getContext()).getActiveTags(Settings.get(getContext()).getSortMode(Settings.KEY_MAP_TAGS_SORT_MODE));
        // With no tags on the first call, no adapter is created and the list stays empty.
        if (Utils.isNull(tags))
            return;
        // The freshly loaded tags carry no checks, so each one is set here; a null checkedIDs
        // leaves every tag unchecked.
        for (Tag tag : tags)
            tag.setSelected(!Utils.isNull(checkedIDs) && checkedIDs.contains(tag.getID()));

        // The adapter is created once and fed new lists afterwards, so later reloads keep the same
        // adapter.
        if (Utils.isNull(mAdapter)) {
            mAdapter = new TagCheckListAdapter(tags, mMaxCount, getContext(), mEditCallback);
            tags_recycler_view.setAdapter(mAdapter);
        } else {
            mAdapter.setTags(tags);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        mMaxCount = args.getInt(EXTRA_MAX_COUNT);
        String tagsJson = args.getString(EXTRA_TAGS);
        // A null or blank string leaves mTagIDs null, which reloadListHolder treats as nothing
        // checked.
        if (!StringUtils.isNullOrBlank(tagsJson))
            mTagIDs = AppGson.get().getGson().fromJson(tagsJson, new TypeToken<ArrayList<Long>>(){}.getType());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root_view = inflater.inflate(R.layout.fragment_tag_select_check_list, container, false);

        ImageButton close_button = root_view.findViewById(R.id.close_button);
        // Closing and cancelling both dismiss without sending a result to the target.
        close_button.setOnClickListener(view -> dismiss());

        ViewGroup cancel_frame = root_view.findViewById(R.id.cancel_frame);
        cancel_frame.setOnClickListener(view -> dismiss());

        ViewGroup ok_frame = root_view.findViewById(R.id.ok_frame_frame);
        ok_frame.setOnClickListener(view -> {
            // Without an adapter, because the tags never loaded, the result carries no IDs.
            List<Long> tagIDs = Utils.isNull(mAdapter) ? null : Tag.getSelectedIntList(mAdapter.getTags());
            // An empty selection is sent as a null extra, so getTagIDs returns null rather than an
            // empty list.
            Intent intent = new Intent().putExtra(EXTRA_TAGS, ListUtils.isEmpty(tagIDs) ? null : AppGson.get().getGson().toJson(tagIDs));
            // Without a target fragment the choice is dropped and the dialog just closes.
            if (!Utils.isNull(getTargetFragment()))
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            dismiss();
        });

        tags_recycler_view = root_view.findViewById(R.id.tags_recycler_view);
        tags_recycler_view.setLayoutManager(new LinearLayoutManager(getContext()));
        // Must come after the recycler view is found and given its layout manager, because the
        // first reload attaches the adapter to it.
        reloadListHolder();

        return root_view;
    }

    /**
     * The colour dialog's pick: the tag's background or text colour, and the default for new tags
     * when asked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, or a result without a "Color" extra, goes to the base class and leaves
        // the tag unchanged.
        if (resultCode != Activity.RESULT_OK || Utils.isNull(data) || !data.hasExtra("Color")) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // The colour may be null; the defaults below store 0 in that case, while the tag receives
        // the null as it is.
        Integer color = (Integer) data.getSerializableExtra("Color");
        // Any request code other than the background one is taken as a text colour pick.
        boolean background = requestCode == MESSAGE_CHOOSE_COLOR_BACKGROUND;
        // Saving the default happens before the tag check, so it works even when no tag is being
        // edited.
        if (Boolean.TRUE.equals(data.getSerializableExtra("SaveAsDefault"))) {
            if (background)
                Settings.get(getContext()).setTagBackgroundColorDefault(Utils.coalesce(color, 0));
            else
                Settings.get(getContext()).setTagTextColorDefault(Utils.coalesce(color, 0));
        }
        if (Utils.isNull(mCurrentTag))
            return;
        if (background)
            mCurrentTag.setColor(color);
        else
            mCurrentTag.setTextColor(color);
        updateTag(mCurrentTag);
    }
}
