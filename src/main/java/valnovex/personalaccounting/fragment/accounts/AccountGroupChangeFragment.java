/*
 * Lets the user create or edit a group account: a named account whose members are the IDs of other
 * accounts, shown with either a library image or an emoji as its icon. newInstance stores the
 * account ID in the arguments, onCreate loads that account (an ID of 0 means a new group), and
 * onCreateView binds the views and then fills them through updateUI and the three update methods.
 * Every handler works on the shared mAccount, which checkAndCreateAccountObjIfNeeded creates on
 * first use. The OK button saves and closes; picking an icon or typing an emoji saves at once but
 * keeps the screen open. Members are picked in SelectAccountDialogCheckListFragment and come back
 * as a JSON list through onActivityResult.
 */
package valnovex.personalaccounting.fragment.accounts;

import static android.app.Activity.RESULT_OK;
import static valnovex.personalaccounting.database.DbSchema.DELETED;
import static valnovex.personalaccounting.database.DbSchema.IMAGE_TYPE_EMOJI;
import static valnovex.personalaccounting.database.DbSchema.IMAGE_TYPE_REGULAR;
import static valnovex.personalaccounting.utils.StringUtils.EMPTY_STRING;
import static valnovex.personalaccounting.utils.UIUtils.setVisibility;
import static valnovex.personalaccounting.utils.Utils.isNull;
import static valnovex.personalaccounting.utils.Utils.isNullVarArgs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.fragment.SelectAccountDialogCheckListFragment;
import valnovex.personalaccounting.gson.AppGson;
import valnovex.personalaccounting.imagelibrary.ImageLibraryUI;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.model.AccountCache;
import valnovex.personalaccounting.others.CurrencyHelper;
import valnovex.personalaccounting.utils.ActivityEnabledListener;
import valnovex.personalaccounting.utils.BaseFragment;
import valnovex.personalaccounting.utils.EmojiEditTextBase;
import valnovex.personalaccounting.utils.EmojiHelper;
import valnovex.personalaccounting.utils.ImageResourceUtils;
import valnovex.personalaccounting.utils.KeyboardUtils;
import valnovex.personalaccounting.utils.ListUtils;
import valnovex.personalaccounting.utils.MessageUtils;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.TextViewHelperUIUtils;
import valnovex.personalaccounting.utils.UIUtils;
import valnovex.personalaccounting.utils.Utils;
import valnovex.personalaccounting.widget.WidgetHelper;

public class AccountGroupChangeFragment extends BaseFragment {
    /**
     * Argument key for the Integer account ID. After a first insert the new ID is written back
     * under this key, so a recreated fragment reloads the saved row in onCreate instead of
     * starting a new group.
     */
    private final static String EXTRA_ACCOUNT_ID = "AccountGroupChangeFragment.EXTRA_ACCOUNT_ID";

    private ImageView title_image_view;
    private TextView title_text_view;

    private ImageButton ok_button;

    private ViewGroup account_name_frame;
    private ImageButton account_name_button;
    private TextView account_name_text;

    private ViewGroup group_accounts_all_frame;
    private ViewGroup group_no_accounts_frame;
    private FlexboxLayout group_accounts_frame;

    private RadioButton image_radio_button;
    private RadioButton emoji_radio_button;
    private ImageView current_image_view;

    private ViewGroup image_scroll_frame;
    private ViewGroup emoji_frame;
    private FlexboxLayout account_icon_frame;
    private EmojiEditTextBase emoji_edit_text;

    /**
     * Null only while a new group is untouched. Every handler that changes the group first calls
     * checkAndCreateAccountObjIfNeeded. The name is the exception: it lives in account_name_text
     * until saveAccount copies it in.
     */
    private @Nullable Account mAccount;

    /**
     * Creates a blank account of group type, so a new group can collect an icon and members before
     * it has a row in the database. Existing objects are left unchanged.
     */
    private void checkAndCreateAccountObjIfNeeded()
    {
        if (isNull(mAccount)) {
            mAccount = new Account();
            mAccount.setGroupAccountType(DbSchema.ACCOUNT_TYPE_GROUP);
        }
    }

    private void inputAccountName()
    {
        if (isNull(getContext()))
            return;

        // The dialog starts from the name now shown. On OK only the label is updated, on the UI
        // thread of a live activity; mAccount gets the name at the next save.
        MessageUtils.showInputTextDialog(R.string.input_account
            , account_name_text.getText().toString()
            , 20
            , getContext()
            , R.mipmap.ic_edit_gray
            , new MessageUtils.onDialogFinished() {
                @Override
                public void onOKPressed(final @NonNull String value) {
                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(@NonNull FragmentActivity activity) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    account_name_text.setText(value);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onCancelPressed() {
                    // do nothing
                }
            });
    }

    /**
     * Passing null stores a null value, and Bundle.getInt reads that back as 0, so onCreate treats
     * it as a new group.
     */
    public static AccountGroupChangeFragment newInstance(Integer accountID) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_ACCOUNT_ID, accountID);

        AccountGroupChangeFragment fragment = new AccountGroupChangeFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Does nothing unless an activity is available. The two checks short-circuit, so if the name
     * is blank only the name frame blinks and the member check is skipped. On success the account
     * is marked active and given the base currency. It is then inserted or updated, the screen is
     * refreshed, the shared AccountCache is cleared and all widgets are redrawn. Only the OK
     * button passes true, which closes the activity; icon and emoji saves pass false.
     */
    private void saveAccount(final boolean bForceCloseActivity)
    {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(@NonNull FragmentActivity activity) {

                checkAndCreateAccountObjIfNeeded();

                if (checkAccountName() && checkGroupAccounts()) {
                    mAccount.setID(mAccount.getID());
                    mAccount.setName(account_name_text.getText().toString());
                    mAccount.setDeleted(DbSchema.ACTIVE);
                    mAccount.setCurrID(CurrencyHelper.getBaseCurrID(getContext()));

                    // With no ID yet the row is inserted, and the returned long is cast to int.
                    // That ID is kept on the object and in the arguments, so later saves update
                    // the same row instead of inserting a second group.
                    if (Utils.isNull(mAccount.getID())) {
                        int id = (int) AccountDbHelper.get(getContext()).insert(mAccount);

                        if (!Utils.isNull(getArguments())) {
                            getArguments().putSerializable(EXTRA_ACCOUNT_ID, id);
                        }

                        mAccount.setID(id);
                    } else {
                        AccountDbHelper.get(getContext()).update(mAccount);
                    }
                    // Refreshes the screen; once mAccount exists the title switches from the add
                    // text to the change text.
                    updateUI();
                    AccountCache.get().clear();

                    WidgetHelper.forceUpdateAllWidgets(getContext());

                    if (bForceCloseActivity)
                        setActivityResultOKAndClose();
                    else
                        setActivityResultOK();
                }
            }
        });
    }

    /**
     * Stores the emoji and tries a save without closing. If the name or member check fails, the
     * emoji stays only in memory until a later save succeeds.
     */
    private void saveAccountEmoji(final String text)
    {
        checkAndCreateAccountObjIfNeeded();
        mAccount.setImageEmojiText(text);

        saveAccount(false);
    }

    /**
     * The ID may be null when the clicked view's tag was not a String. As with emoji, it is kept
     * in memory even when validation blocks the save.
     */
    private void saveAccountImageResourceId(final String pImageResourceId)
    {
        checkAndCreateAccountObjIfNeeded();
        mAccount.setImageResourceId(pImageResourceId);

        saveAccount(false);
    }

    /**
     * Sends the current member IDs as a JSON ArrayList<Integer>. Request code 530 on the target
     * fragment is what routes the dialog's answer to the 530 case in onActivityResult.
     */
    private void showSelectAccountsDialog()
    {
        if (isNull(mAccount))
            return;

        SelectAccountDialogCheckListFragment dialog = new SelectAccountDialogCheckListFragment();

        Bundle args = new Bundle();
        args.putSerializable("SelectAccountDialogCheckListFragment.EXTRA_ACCOUNTS"
                , AppGson.get().getGson().toJson(mAccount.getGroupAccountIDs()
                        , new TypeToken<ArrayList<Integer>>() {}.getType()));

        dialog.setArguments(args);
        dialog.setTargetFragment(AccountGroupChangeFragment.this
                , 530);
        dialog.show(getParentFragmentManager(), "ACCOUNT");
    }

    /**
     * The "no accounts" frame is shown first, so every early return leaves that state. Frames are
     * swapped only after the loop, and only when a member was added.
     */
    private void updateAccountsFlexFrameUI()
    {
        UIUtils.setVisibility(group_no_accounts_frame, true);
        UIUtils.setVisibility(group_accounts_frame, false);

        if (isNullVarArgs(getContext(), mAccount, group_accounts_frame))
            return;

        // Cleared before rebuilding, so calling this again after each selection does not duplicate
        // chips.
        group_accounts_frame.removeAllViews();

        if (ListUtils.isEmpty(mAccount.getGroupAccountIDs()))
            return;

        // Each ID is read from the database. IDs with no row or with a deleted row are skipped.
        // For example, three IDs with one deleted give two chips.
        for (Integer accountID : mAccount.getGroupAccountIDs()) {
            Account account = AccountDbHelper.get(getContext()).getAccountById(accountID);

            if ((isNull(account))
                    || (DELETED.equals(account.getDeleted())) ) {

                continue;
            }

            View view = getLayoutInflater().inflate(R.layout.item_title_with_image, null);
            view.setTag(account);

            ImageView item_image_view = view.findViewById(R.id.item_image_view);
            TextView article_title_text_view = view.findViewById(R.id.article_title_text_view);
            TextView amount_text_view = view.findViewById(R.id.amount_text_view);

            // The question icon stays unless a bitmap can be built from the account's own image or
            // emoji.
            item_image_view.setImageResource(R.mipmap.ic_question);

            Bitmap bitmap = EmojiHelper.getBitmapByImageObject(account, getContext());
            if (!Utils.isNull(bitmap)) {
                item_image_view.setImageBitmap(bitmap);
            }

            article_title_text_view.setText(String.format("%s", account.getName()));

            setVisibility(amount_text_view, false);

            group_accounts_frame.addView(view);
        }
        group_accounts_frame.scrollTo(0, 0);

        // If every ID was skipped, no child was added and the no-accounts frame stays visible.
        UIUtils.setVisibility(group_no_accounts_frame, group_accounts_frame.getChildCount() == 0);
        UIUtils.setVisibility(group_accounts_frame, group_accounts_frame.getChildCount() > 0);
    }

    /**
     * Fills the icon grid from the image library. Each icon's tag carries its resource ID string,
     * and a click saves that ID at once.
     */
    private void updateIconsFlexFrameUI()
    {
        ImageLibraryUI.fillImageLibraryFlexFrameUI(
                account_icon_frame
            , getLayoutInflater()
            , getContext()
            , new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String imageResourceId = (view.getTag() instanceof String) ? (String) view.getTag() : null;
                    saveAccountImageResourceId(imageResourceId);
                }
            }
        );
    }

    /**
     * Reads the label rather than mAccount, because the name is held there until saved. A blank or
     * whitespace-only name blinks the name frame red and fails.
     */
    protected boolean checkAccountName() {
        if (isNull(account_name_text.getText())
                || (StringUtils.isNullOrBlank(account_name_text.getText().toString()))) {

            TextViewHelperUIUtils.blinkRedColor(account_name_frame, getContext());
            return false;
        }
        return true;
    }

    /**
     * Passes only when the in-memory ID list is non-empty; a null or empty list blinks the
     * no-accounts frame.
     */
    protected boolean checkGroupAccounts() {
        if ((isNull(mAccount))
                || (ListUtils.isEmpty(mAccount.getGroupAccountIDs()))) {

            TextViewHelperUIUtils.blinkRedColor(group_no_accounts_frame, getContext());
            return false;
        }
        return true;
    }

    /**
     * In emoji mode the large emoji bitmap goes into both the title and current previews; if no
     * bitmap is built, the old images stay. The emoji text listener passes false so the field is
     * not rewritten while the user types. In image mode the stored resource ID string is resolved
     * with ic_input_text as the fallback. Then only the frame for the chosen mode is shown.
     */
    private void updateImageEmojiUI(final boolean pEmojiControlUpdateAlso)
    {
        checkAndCreateAccountObjIfNeeded();

        if (IMAGE_TYPE_EMOJI.equals(mAccount.getImageType())) {

            Bitmap bitmap = EmojiHelper.getEmojiBitmap(mAccount.getImageEmojiText()
                , EmojiHelper.EmojiSizeTypes.LARGE, getContext());

            if (!isNull(bitmap)) {
                title_image_view.setImageBitmap(bitmap);
                current_image_view.setImageBitmap(bitmap);
            }

            if (pEmojiControlUpdateAlso)
                emoji_edit_text.setTextSilent(mAccount.getImageEmojiText());
        } else {
            if ((!isNull(getContext())) && (!isNull(getContext().getResources()))) {

                int nResourceId = ImageResourceUtils.getImageResourceId(mAccount.getImageResourceId(), getContext(), R.mipmap.ic_input_text);
                title_image_view.setImageResource(nResourceId);
                current_image_view.setImageResource(nResourceId);
            }
        }

        setVisibility(image_scroll_frame, ! IMAGE_TYPE_EMOJI.equals(mAccount.getImageType()));
        setVisibility(emoji_frame, IMAGE_TYPE_EMOJI.equals(mAccount.getImageType()));
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final @Nullable Intent data) {
        // A cancelled or failed dialog leaves the members unchanged.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            case 530: {
                if (Utils.isNull(data))
                    return;

                checkAndCreateAccountObjIfNeeded();

                // The list is cleared first, so a blank JSON string leaves the group with no
                // members rather than keeping the old ones. Only the chips are redrawn here; the
                // database changes only at the next successful save.
                if (data.getExtras().containsKey("SelectAccountDialogCheckListFragment.EXTRA_ACCOUNTS")) {
                    mAccount.setGroupAccountIDs(null);

                    String strAccounts = data.getExtras().getString("SelectAccountDialogCheckListFragment.EXTRA_ACCOUNTS");

                    if (!StringUtils.isNullOrBlank(strAccounts)) {
                        mAccount.setGroupAccountIDs(AppGson.get().getGson().fromJson(strAccounts, new TypeToken<ArrayList<Integer>>() {}.getType()));
                    }

                    updateAccountsFlexFrameUI();
                }

                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isNull(getArguments())) {
            // 0 means a new group and leaves mAccount null; any other ID loads that row.
            int accountID = getArguments().getInt(EXTRA_ACCOUNT_ID);

            mAccount = (accountID == 0) ? null
                : AccountDbHelper.get(getContext()).getAccountById(accountID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // All views are bound before updateUI and the update methods run, since they write to
        // these fields.
        View view = inflater.inflate(R.layout.fragment_account_group_change, container, false);

        resetTitleAndAddBackButton(view, R.id.top_toolbar);

        title_image_view = view.findViewById(R.id.title_image_view);
        title_text_view = view.findViewById(R.id.title_text_view);

        ok_button = view.findViewById(R.id.ok_button);
        ok_button.setOnClickListener(v -> saveAccount(true));

        account_name_frame = view.findViewById(R.id.account_name_frame);
        account_name_frame.setOnClickListener(v -> inputAccountName());

        account_name_button = view.findViewById(R.id.account_name_button);
        account_name_button.setOnClickListener(v -> inputAccountName());

        account_name_text = view.findViewById(R.id.account_name_text);

        group_accounts_all_frame  = view.findViewById(R.id.group_accounts_all_frame);
        group_no_accounts_frame = view.findViewById(R.id.group_no_accounts_frame);

        UIUtils.setOnClickListener(group_accounts_all_frame, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectAccountsDialog();
            }
        });

        group_accounts_frame = view.findViewById(R.id.group_accounts_frame);


        current_image_view = view.findViewById(R.id.current_image_view);

        image_radio_button = view.findViewById(R.id.image_radio_button);
        // Switching to image mode changes only the in-memory type and hides the keyboard the emoji
        // field may have opened. It is saved at the next save.
        UIUtils.setOnClickListener(image_radio_button, v -> {
            checkAndCreateAccountObjIfNeeded();
            mAccount.setImageType(IMAGE_TYPE_REGULAR);

            KeyboardUtils.hideKeyboard(requireView());

            updateImageEmojiUI(true);
        });

        emoji_radio_button = view.findViewById(R.id.emoji_radio_button);
        UIUtils.setOnClickListener(emoji_radio_button, v -> {
            checkAndCreateAccountObjIfNeeded();
            mAccount.setImageType(IMAGE_TYPE_EMOJI);
            // A default emoji is filled in when none exists yet, so the emoji preview is not empty
            // on first switch.
            if (StringUtils.isNullOrBlank(mAccount.getImageEmojiText()))
                mAccount.setImageEmojiText(getString(R.string.emoji_default));

            updateImageEmojiUI(true);
        });

        image_scroll_frame = view.findViewById(R.id.image_scroll_frame);

        emoji_frame = view.findViewById(R.id.emoji_frame);
        account_icon_frame = view.findViewById(R.id.account_icon_frame);
        emoji_edit_text = view.findViewById(R.id.emoji_edit_text);
        // Each change to the emoji text triggers a save attempt and a preview refresh. False is
        // passed so the field being typed in is not overwritten.
        emoji_edit_text.init(s -> {
            saveAccountEmoji(emoji_edit_text.getText().toString());
            updateImageEmojiUI(false);
        });

        // Called before the first updateImageEmojiUI, so for a new group mAccount is still null
        // here and the add title and defaults are shown.
        updateUI();

        updateImageEmojiUI(true);

        updateIconsFlexFrameUI();

        updateAccountsFlexFrameUI();

        return view;
    }


    @Override
    public void updateUI() {
        super.updateUI();

        title_text_view.setText(R.string.account_group_add);
        account_name_text.setText(EMPTY_STRING);
        image_radio_button.setChecked(true);
        emoji_radio_button.setChecked(false);

        if (!isNull(mAccount)) {
            title_text_view.setText(R.string.account_group_change);
            account_name_text.setText(mAccount.getName());
            image_radio_button.setChecked(! IMAGE_TYPE_EMOJI.equals(mAccount.getImageType()));
            emoji_radio_button.setChecked(IMAGE_TYPE_EMOJI.equals(mAccount.getImageType()));
        }

        // These placeholders are set before updateImageEmojiUI runs, so that call can replace them
        // with the account's real icon whenever it resolves one.
        title_image_view.setImageResource(R.drawable.ic_add);

        current_image_view.setImageResource(R.mipmap.ic_question);

        updateImageEmojiUI(false);
    }
}
