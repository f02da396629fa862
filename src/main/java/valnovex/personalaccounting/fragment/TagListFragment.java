/*
 * Screen for managing tags: a RecyclerView lists active tags from TagDbHelper in the sort mode
 * saved under map_tags_sort_mode, and each row offers rename, delete and text or background color
 * actions through a popup menu. Edits run in dialog callbacks that write to TagDbHelper on the UI
 * thread, then reload the list and call setActivityResultOK. Color changes take a longer path: the
 * row records its tag in mCurrentTag and opens ColorDialogFragment with this fragment as target,
 * and the answer comes back through onActivityResult to processColorResult. The add button reuses
 * the rename dialog with a null tag, which creates a new tag instead.
 */
package valnovex.personalaccounting.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.List;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.database.tags.TagDbHelper;
import valnovex.personalaccounting.model.Tag;
import valnovex.personalaccounting.others.ListSortHelper;
import valnovex.personalaccounting.others.MenuHelperUI;
import valnovex.personalaccounting.others.TagHelperUI;
import valnovex.personalaccounting.utils.ActivityEnabledListener;
import valnovex.personalaccounting.utils.BaseFragment;
import valnovex.personalaccounting.utils.MessageUtils;

import static valnovex.personalaccounting.Settings.ListSortModes.fromInteger;
import static valnovex.personalaccounting.database.DbSchema.ACTIVE;
import static valnovex.personalaccounting.database.DbSchema.DELETED;
import static valnovex.personalaccounting.utils.DisplayMetricsUtils.convertDpToPixel;
import static valnovex.personalaccounting.utils.StringUtils.EMPTY_STRING;
import static valnovex.personalaccounting.utils.Utils.coalesce;
import static valnovex.personalaccounting.utils.Utils.isNull;

public class TagListFragment extends BaseFragment {

    // request codes for the color dialog
    private static final int MESSAGE_CHOOSE_COLOR_FOREGROUND = 600;
    /**
     * The code tells processColorResult whether the picked color goes to the background or to the
     * text.
     */
    private static final int MESSAGE_CHOOSE_COLOR_BACKGROUND = 601;

    private RecyclerView list_view;
    private TextView default_color_text_view;
    /**
     * Tag whose color is being edited; set from the row menu just before the color dialog opens
     * and read when its result arrives, because the result carries only the request code and the
     * intent.
     */
    private Tag mCurrentTag;
    private ImageButton add_button;
    private ImageButton sort_mode_button;
    private TagListAdapter mListAdapter;
    /**
     * The fragment itself, kept so code inside TagListHolder can name it as the color dialog's
     * target; results for that target arrive in this class's onActivityResult.
     */
    private final TagListFragment mThisForCallback;

    public static TagListFragment newInstance() {
        Bundle args = new Bundle();

        TagListFragment fragment = new TagListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public TagListFragment() {
        mThisForCallback = this;
    }

    /**
     * Row view for one tag; the RecyclerView reuses holders, so mTag changes on every bind and the
     * click handlers read it at click time instead of capturing a tag when the holder is created.
     */
    private class TagListHolder extends RecyclerView.ViewHolder{

        private TextView list_item_text_view;
        private ViewGroup list_item_frame_view;
        private ImageButton list_item_menu_button;
        Tag mTag;
        TagListAdapter mListAdapter;

        public TagListHolder(@NonNull View itemView) {
            super(itemView);
            list_item_text_view = itemView.findViewById(R.id.list_item_text_view);
            list_item_frame_view = itemView.findViewById(R.id.list_item_frame_view);
            // Tapping the row opens the rename dialog for whichever tag is bound at that moment.
            list_item_frame_view.setOnClickListener( view -> inputAndUpdateTagTitle(mTag));
            list_item_menu_button = itemView.findViewById(R.id.list_item_menu_button);
            updateContextMenuCommon();
        }

        /**
         * Asks for confirmation, then soft-deletes: the tag is marked DELETED and updated rather
         * than removed, and reloadListHolder, which loads only active tags, drops it from the
         * list.
         */
        private void removeTag(Tag tag) {
            MessageUtils.showMessageBox(R.string.remove_tag_confirm_title,
                    getString(R.string.remove_tag_confirm_message, mTag.getName()),
                    R.string.remove_ok_title, android.R.string.cancel,
                    R.mipmap.ic_trash_gray, getContext(), new MessageUtils.onDialogFinished() {

                        @Override
                        public void onCancelPressed() {

                        }

                        @Override
                        public void onOKPressed(String value) {
                            getAvailableActivity(new ActivityEnabledListener() {
                                @Override
                                public void onActivityEnabled(FragmentActivity activity) {
                                    // The database write and list refresh are posted to the UI
                                    // thread, where views and the adapter must be changed.
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (isNull(tag)) return;

                                            tag.setDeleted(DELETED);
                                            TagDbHelper.get(getContext()).update(tag);
                                            reloadListHolder();
                                            setActivityResultOK();
                                        }
                                    });
                                }
                            });
                        }
                    });
        }

        /**
         * Opens the color picker with this fragment as target and the given request code, so the
         * chosen color reaches onActivityResult under that code.
         */
        private void showColorDialog(int requestCode) {
            ColorDialogFragment dialog = new ColorDialogFragment();
            Bundle args = new Bundle();
            args.putSerializable("ShowAdditionalControls", true);
            dialog.setArguments(args);
            dialog.setTargetFragment(mThisForCallback, requestCode);
            dialog.show(getParentFragmentManager(), "Color");
        }

        /**
         * Wires the row's menu button to a popup built from menu_ref_list_tag; each handler uses
         * mTag as it stands when the item is picked.
         */
        private void updateContextMenuCommon() {
            if (isNull(list_item_menu_button)) return;

            list_item_menu_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A detached fragment has no context to build the menu with, so the click is
                    // ignored.
                    if (isNull(getContext())) return;

                    MenuBuilder menuBuilder = new MenuBuilder(getContext());
                    MenuInflater inflater = new MenuInflater(getContext());
                    MenuCompat.setGroupDividerEnabled(menuBuilder, true);
                    inflater.inflate(R.menu.menu_ref_list_tag, menuBuilder);

                    // Makes the four tag actions visible; other items stay as inflated.
                    for (MenuItem menuItem : menuBuilder.getVisibleItems()) {
                        switch (menuItem.getItemId()) {
                            case R.id.menu_edit_item:
                            case R.id.menu_delete_item:
                            case R.id.menu_background_color_item:
                            case R.id.menu_text_color_item:
                                menuItem.setVisible(true);
                                break;
                        }
                    }

                    //noinspection RestrictedApi
                    MenuPopupHelper optionsMenu = new MenuPopupHelper(getContext(), menuBuilder, view);
                    optionsMenu.setForceShowIcon(true);
                    optionsMenu.show();

                    // The callback is attached after show(); it still handles taps because an item
                    // can only be picked once the popup is on screen.
                    menuBuilder.setCallback(new MenuBuilder.Callback() {
                        @Override
                        public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.menu_edit_item: {
                                    inputAndUpdateTagTitle(mTag);
                                } break;
                                case R.id.menu_delete_item: {
                                    removeTag(mTag);
                                } break;
                                case R.id.menu_background_color_item: {
                                    // Record the row's tag before the dialog opens;
                                    // processColorResult applies the result to it.
                                    mCurrentTag = mTag;
                                    showColorDialog(MESSAGE_CHOOSE_COLOR_BACKGROUND);
                                } break;
                                case R.id.menu_text_color_item: {
                                    mCurrentTag = mTag;
                                    showColorDialog(MESSAGE_CHOOSE_COLOR_FOREGROUND);
                                } break;
                            }
                            // Returning false reports the item as not consumed by this callback.
                            return false;
                        }

                        @Override
                        public void onMenuModeChange(MenuBuilder menu) {

                        }
                    });
                }
            });
        }

        /**
         * Stores the tag and adapter for the click handlers, then styles the row through
         * TagHelperUI, passing the current text color of default_color_text_view as the default
         * color. Does nothing when the fragment has no context.
         */
        public void bind(Tag tag, TagListAdapter listAdapter) {
            if (isNull(getContext())) return;

            mTag = tag;
            mListAdapter = listAdapter;
            TagHelperUI.updateTagUI(tag, list_item_frame_view, list_item_text_view,
                    default_color_text_view.getCurrentTextColor(), getContext());

        }
    }

    /**
     * Adapter over the list from the last reload; setTags only swaps the list, so the caller must
     * notify the adapter afterwards.
     */
    private class TagListAdapter extends RecyclerView.Adapter<TagListHolder> {

        private List<Tag> mTags;

        public TagListAdapter(List<Tag> tags) {
            mTags = tags;
        }

        @NonNull
        @Override
        public TagListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            View view = layoutInflater.inflate(R.layout.list_item_tag_edit, parent, false);
            return new TagListHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull TagListHolder holder, int position) {
            Tag tag = mTags.get(position);
            holder.bind(tag, this);
        }

        @Override
        public int getItemCount() {
            return mTags.size();
        }

        public void setTags(List<Tag> tags) {
            mTags = tags;
        }
    }

    /**
     * Shared add and rename flow: a null tag gives the add title and an empty field, otherwise the
     * dialog shows the tag's current name; input is capped at Tag.NAME_MAX_LENGTH characters.
     */
    private void inputAndUpdateTagTitle(final Tag tag) {
        if (isNull(getContext())) return;

        MessageUtils.showInputTextDialog(isNull(tag) ? R.string.add_tag_title : R.string.change_tag_title,
                isNull(tag) ? EMPTY_STRING : tag.getName(),
                Tag.NAME_MAX_LENGTH, getContext(),
                R.mipmap.ic_tag,
                new MessageUtils.onDialogFinished() {
                    @Override
                    public void onCancelPressed() {

                    }

                    @Override
                    public void onOKPressed(String value) {
                        getAvailableActivity(new ActivityEnabledListener() {
                            @Override
                            public void onActivityEnabled(FragmentActivity activity) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // No tag means create: the new tag is active, stamped with
                                        // the current time and inserted.
                                        if (isNull(tag)) {
                                            Tag newTag = new Tag(null);
                                            newTag.setName(value);
                                            newTag.setDeleted(ACTIVE);
                                            newTag.setTimeStamp(Calendar.getInstance().getTime());
                                            // A stored default background of 0 counts as unset and
                                            // setColor is skipped; any nonzero default, such as
                                            // one saved with SaveAsDefault in the color dialog, is
                                            // applied to the new tag.
                                            if (Settings.get(getContext()).getTagBackgroundColorDefault() != 0)
                                                newTag.setColor(Settings.get(getContext()).getTagBackgroundColorDefault());
                                            TagDbHelper.get(getContext()).insert(newTag);
                                        }
                                        else {
                                            // A rename also refreshes the timestamp before the row
                                            // is updated in place.
                                            tag.setName(value);
                                            tag.setTimeStamp(Calendar.getInstance().getTime());
                                            TagDbHelper.get(getContext()).update(tag);
                                        }
                                        reloadListHolder();
                                        setActivityResultOK();
                                    }
                                });
                            }
                        });
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tag_list, container, false);

        resetTitleAndAddBackButton(view, R.id.top_toolbar);

        // Each row bind reads this view's text color as its default, so it must be found before
        // rows are bound.
        default_color_text_view = view.findViewById(R.id.default_color_text_view);

        list_view = view.findViewById(R.id.list_view);
        list_view.setLayoutManager(new LinearLayoutManager(getContext()));
        list_view.setHasFixedSize(true);
        // First load; the adapter is created here because mListAdapter is still null.
        reloadListHolder();

        sort_mode_button = view.findViewById(R.id.sort_mode_button);
        sort_mode_button.setOnClickListener( clickedView -> showSortModesMenu() );
        // The loader, the sort menu and this button all use the same preference key, so the icon,
        // the stored mode and the list order stay in step.
        ListSortHelper.updateSortModeUI(sort_mode_button, "map_tags_sort_mode", getContext());

        add_button = view.findViewById(R.id.add_button);
        add_button.setOnClickListener( clickedView -> inputAndUpdateTagTitle(null) );

        return view;
    }

    /**
     * Shows the sort menu through MenuHelperUI; choosing an entry converts its menu id to a sort
     * mode with fromInteger, saves it, reloads the list and refreshes the button.
     */
    public void showSortModesMenu() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                MenuHelperUI.showSortModeMenu(convertDpToPixel(50), convertDpToPixel(36), activity, false, (clickedView, menuId, changed) -> {
                    Settings.get(getContext()).setSortMode("map_tags_sort_mode", fromInteger(menuId));
                    reloadListHolder();
                    ListSortHelper.updateSortModeUI(sort_mode_button, "map_tags_sort_mode", getContext());
                });
            }
        });
    }

    /**
     * Loads active tags in the saved sort order. The first call creates and attaches the adapter;
     * later calls hand it the new list and call notifyDataSetChanged so every row rebinds. A null
     * result leaves the current list on screen.
     */
    private void reloadListHolder() {
        List<Tag> tags = TagDbHelper.get(getContext()).getActiveTags(
                Settings.get(getContext()).getSortMode("map_tags_sort_mode"));
        if (isNull(tags)) return;

        if (isNull(mListAdapter)) {
            mListAdapter = new TagListAdapter(tags);
            list_view.setAdapter(mListAdapter);
        }
        else {
            mListAdapter.setTags(tags);
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads Color and SaveAsDefault from the dialog's extras; an intent with no extras or no Color
     * key is ignored.
     */
    private void processColorResult(int requestCode, Intent data) {
        if (isNull(data)) return;
        if (isNull(data.getExtras())) return;
        if (!data.getExtras().containsKey("Color")) return;

        Integer colorARGB = (Integer)data.getExtras().getSerializable("Color");
        Boolean setAsDefault = (Boolean)data.getExtras().getSerializable("SaveAsDefault");
        // With SaveAsDefault set, the color is stored as the default for its side even when no tag
        // is selected; new tags read getTagBackgroundColorDefault in inputAndUpdateTagTitle.
        if (!isNull(setAsDefault) && setAsDefault) {
            if (requestCode == MESSAGE_CHOOSE_COLOR_BACKGROUND) {
                Settings.get(getContext()).setTagBackgroundColorDefault(coalesce(colorARGB, 0));
            }
            else if (requestCode == MESSAGE_CHOOSE_COLOR_FOREGROUND) {
                Settings.get(getContext()).setTagTextColorDefault(coalesce(colorARGB, 0));
            }
        }
        // Without a selected tag nothing else changes and no result is reported.
        if (isNull(mCurrentTag)) return;

        setActivityResultOK();

        // Request 601 sets the tag's background color and 600 its text color; the tag is then
        // updated and the list reloaded so the row shows the new color.
        if (requestCode == MESSAGE_CHOOSE_COLOR_BACKGROUND) {
            mCurrentTag.setColor(colorARGB);
        }
        else if (requestCode == MESSAGE_CHOOSE_COLOR_FOREGROUND) {
            mCurrentTag.setTextColor(colorARGB);
        }
        TagDbHelper.get(getContext()).update(mCurrentTag);
        reloadListHolder();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result other than RESULT_OK, such as a cancelled dialog, is dropped here for every
        // request code, before the switch runs.
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            case MESSAGE_CHOOSE_COLOR_BACKGROUND:
            case MESSAGE_CHOOSE_COLOR_FOREGROUND: {
                processColorResult(requestCode, data);
            } break;
            // Other request codes go to the base class.
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
