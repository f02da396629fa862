/*
 * Lets the user add a new account or edit an existing one: its name, fictive flag, currency, and
 * either a library image or an emoji as its icon. onCreate loads the account for the id in the
 * arguments. onCreateView wires the controls and fills them through updateUI and
 * updateImageEmojiUI, and every edit collects in the shared mAccount. saveAccount checks the name
 * and currency, then inserts or updates mAccount in the database. Picking an image or entering an
 * emoji saves at once, while the OK button saves and closes; an OK result from the currency list
 * reloads the currency spinner.
 */
package valnovex.personalaccounting.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.flexbox.FlexboxLayout;

import java.util.List;

import valnovex.personalaccounting.imagelibrary.ImageLibraryUI;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.activity.CurrencyListActivity;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.database.localcurrencies.LocalCurrencyDbHelper;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.model.LocalCurrency;
import valnovex.personalaccounting.others.CurrencySelectSpinnerAdapter;
import valnovex.personalaccounting.utils.ActivityEnabledListener;
import valnovex.personalaccounting.utils.BaseFragment;
import valnovex.personalaccounting.utils.EmojiEditTextBase;
import valnovex.personalaccounting.utils.EmojiHelper;
import valnovex.personalaccounting.utils.ImageResourceUtils;
import valnovex.personalaccounting.utils.KeyboardUtils;
import valnovex.personalaccounting.utils.MessageUtils;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.TextViewHelperUIUtils;
import valnovex.personalaccounting.utils.UIUtils;
import valnovex.personalaccounting.utils.Utils;
import valnovex.personalaccounting.widget.WidgetHelper;

public class AccountChangeFragment extends BaseFragment {

    private ImageButton ok_button;
    private TextView title_text_view;
    private ImageView title_image_view;
    private ViewGroup account_name_frame;
    private TextView account_name_text;
    private Switch fictive_account_switch;
    private ImageView current_image_view;
    private ViewGroup image_scroll_frame;
    private ViewGroup emoji_frame;
    private FlexboxLayout account_icon_frame;
    private ImageButton account_name_button;
    private RadioButton image_radio_button;
    private RadioButton emoji_radio_button;
    private EmojiEditTextBase emoji_edit_text;
    private Spinner select_currency_spinner;
    private ImageButton currency_list_button;

    private static final String EXTRA_ACCOUNT_ID = "AccountChangeFragment.EXTRA_ACCOUNT_ID";
    /**
     * Account being edited. It is null only until the first updateImageEmojiUI call, which creates
     * an empty Account, so from then on a null ID (not a null object) marks an account that is not
     * yet inserted.
     */
    private Account mAccount;

    /**
     * Request code for the currency list; onActivityResult reloads the currencies only when it
     * sees this code together with RESULT_OK.
     */
    private static final int REQUEST_CURRENCIES = 8;

    public static AccountChangeFragment newInstance(Integer accountId) {
        Bundle args = new Bundle();
        // Stored as Serializable so that a null id can be passed; onCreate reads it with getInt,
        // which gives 0 for a null value or a missing key.
        args.putSerializable(EXTRA_ACCOUNT_ID, accountId);

        AccountChangeFragment fragment = new AccountChangeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(!Utils.isNull(getArguments())) {
            // 0 means no account, that is, add mode. For example, newInstance(null) yields 0 here
            // and leaves mAccount null.
            int accountId = getArguments().getInt(EXTRA_ACCOUNT_ID);
            mAccount = accountId == 0 ?
                    null : AccountDbHelper.get(getContext()).getAccountById(accountId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_account_change, container, false);

        resetTitleAndAddBackButton(v, R.id.top_toolbar);

        title_image_view = v.findViewById(R.id.title_image_view);
        title_text_view = v.findViewById(R.id.title_text_view);
        ok_button = v.findViewById(R.id.ok_button);
        // OK saves and forces the screen to close; if validation fails, nothing is saved and the
        // screen stays open.
        ok_button.setOnClickListener(clickedView -> saveAccount(true));
        account_name_frame = v.findViewById(R.id.account_name_frame);
        // Both the frame and its button open the same name dialog.
        account_name_frame.setOnClickListener(clickedView -> inputAccountName());
        account_name_button = v.findViewById(R.id.account_name_button);
        account_name_button.setOnClickListener(clickedView -> inputAccountName());
        account_name_text = v.findViewById(R.id.account_name_text);
        select_currency_spinner = v.findViewById(R.id.select_currency_spinner);
        select_currency_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        currency_list_button = v.findViewById(R.id.currency_list_button);
        currency_list_button.setOnClickListener(clickedView -> showCurrencyList());
        fictive_account_switch = v.findViewById(R.id.fictive_account_switch);
        current_image_view = v.findViewById(R.id.current_image_view);
        image_radio_button = v.findViewById(R.id.image_radio_button);
        UIUtils.setOnClickListener(image_radio_button, clickedView -> {
            checkAndCreateAccountObjIfNeeded();
            // Switching to a library image only changes mAccount in memory; it reaches the
            // database on the next saveAccount call.
            mAccount.setImageType(DbSchema.IMAGE_TYPE_REGULAR);
            // The emoji field may still hold focus and the keyboard, which are no longer needed
            // once the emoji frame is hidden.
            KeyboardUtils.hideKeyboard(requireView());
            updateImageEmojiUI(true);
        });
        emoji_radio_button = v.findViewById(R.id.emoji_radio_button);
        UIUtils.setOnClickListener(emoji_radio_button, clickedView -> {
            checkAndCreateAccountObjIfNeeded();
            mAccount.setImageType(DbSchema.IMAGE_TYPE_EMOJI);
            // A blank emoji gives nothing to draw, so a default emoji is filled in before the
            // refresh; passing true copies it into the edit field.
            if (StringUtils.isNullOrBlank(mAccount.getImageEmojiText())) {
                mAccount.setImageEmojiText(getString(R.string.emoji_default));
            }
            updateImageEmojiUI(true);
        });
        image_scroll_frame = v.findViewById(R.id.image_scroll_frame);
        emoji_frame = v.findViewById(R.id.emoji_frame);
        account_icon_frame = v.findViewById(R.id.account_icon_frame);
        emoji_edit_text = v.findViewById(R.id.emoji_edit_text);
        // Each entered emoji is stored on the account and persisted at once; passing false stops
        // updateImageEmojiUI from rewriting the text the user is typing.
        emoji_edit_text.init(enteredEmoji -> {
            saveAccountEmoji(emoji_edit_text.getText().toString());
            updateImageEmojiUI(false);
        });

        updateUI();
        // Called again with true so that the emoji edit field is filled from the loaded account;
        // updateUI's own call passes false.
        updateImageEmojiUI(true);
        updateFlexFrameUI(); // should be last called after updateUI here

        return v;
    }

    private void showCurrencyList() {
        // The currency list is started through the host activity with REQUEST_CURRENCIES, the code
        // that onActivityResult matches.
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activty) {
                activty.startActivityForResult(CurrencyListActivity.newIntent(getContext()), REQUEST_CURRENCIES);
            }
        });
    }

    @Override
    public void updateUI() {
        super.updateUI();

        title_text_view.setText(R.string.account_add);
        account_name_text.setText(StringUtils.EMPTY_STRING);
        fictive_account_switch.setChecked(false);

        image_radio_button.setChecked(true);
        emoji_radio_button.setChecked(false);

        if(!Utils.isNull(mAccount)) {
            title_text_view.setText(R.string.account_change);
            account_name_text.setText(mAccount.getName());
            // Any fictive value other than DbSchema.FICTIVE leaves the switch off.
            fictive_account_switch.setChecked(DbSchema.FICTIVE.equals(mAccount.getFictive()));

            // Any image type other than emoji selects the library-image radio button.
            image_radio_button.setChecked(!DbSchema.IMAGE_TYPE_EMOJI.equals(mAccount.getImageType()));
            emoji_radio_button.setChecked(DbSchema.IMAGE_TYPE_EMOJI.equals(mAccount.getImageType()));
        }

        loadCurrencies();

        // Placeholders only: updateImageEmojiUI at the end replaces them with the account's emoji
        // or image when one can be resolved.
        title_image_view.setImageResource(R.drawable.ic_add);
        current_image_view.setImageResource(R.mipmap.ic_question);

        updateImageEmojiUI(false);
    }

    private void loadCurrencies() {
        // The adapter is rebuilt on every call, so a change to the active currencies shows up
        // after returning from the currency list.
        List<LocalCurrency> lstCurrencies = LocalCurrencyDbHelper.get(getContext()).getActiveCurrencies();
        CurrencySelectSpinnerAdapter currencySelectSpinnerAdapter = new CurrencySelectSpinnerAdapter(getContext(), lstCurrencies);

        select_currency_spinner.setAdapter(currencySelectSpinnerAdapter);
        int iSelectedIdx = 0;
        // A new account, or one without a currency, keeps index 0, the first active currency.
        // Otherwise the position is looked up with a LocalCurrency built from the account's
        // currency id. Because the selection comes from mAccount, an unsaved spinner choice
        // reverts after a reload.
        if(!Utils.isNull(mAccount) && !Utils.isNull(mAccount.getCurrID())) {
            iSelectedIdx = currencySelectSpinnerAdapter.getPosition(new LocalCurrency(mAccount.getCurrID()));
        }
        select_currency_spinner.setSelection(iSelectedIdx);
    }

    private void inputAccountName() {
        // The dialog needs a context; a detached fragment ignores the tap.
        if(Utils.isNull(getContext())) {
            return;
        }
        MessageUtils.showInputTextDialog(R.string.input_account,
                account_name_text.getText().toString(), 20, getContext(),
                R.mipmap.ic_edit_gray, new MessageUtils.onDialogFinished() {

                    @Override
                    public void onCancelPressed() {
                    }

                    @Override
                    public void onOKPressed(final String value) {

                        // The typed name goes only to the text view and reaches mAccount and the
                        // database when saveAccount runs. The update is posted to the UI thread of
                        // whichever activity is available.
                        getAvailableActivity(new ActivityEnabledListener() {
                            @Override
                            public void onActivityEnabled(FragmentActivity activity) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        account_name_text.setText(value);
                                    }
                                });
                            }
                        });
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are dropped for every request code, including codes that the
        // superclass would handle.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_CURRENCIES) {
            loadCurrencies();
            setActivityResultOK();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void updateImageEmojiUI(boolean setEmojiEditText) {
        // May create an empty Account, which is why mAccount is non-null after the first call even
        // in add mode.
        checkAndCreateAccountObjIfNeeded();

        if(DbSchema.IMAGE_TYPE_EMOJI.equals(mAccount.getImageType())) {
            Bitmap bitmapEmoji = EmojiHelper.getEmojiBitmap(mAccount.getImageEmojiText(), EmojiHelper.EmojiSizeTypes.LARGE, getContext());
            // If the emoji cannot be drawn, both image views keep what they showed before.
            if(!Utils.isNull(bitmapEmoji)) {
                title_image_view.setImageBitmap(bitmapEmoji);
                current_image_view.setImageBitmap(bitmapEmoji);
            }
            if(setEmojiEditText) {
                emoji_edit_text.setTextSilent(mAccount.getImageEmojiText());
            }
        }
        else {
            // Guarded because the context can be gone when this runs; the images then stay
            // unchanged.
            if(!Utils.isNull(getContext()) && !Utils.isNull(getContext().getResources())) {
                // ic_input_text is passed as the fallback for a stored resource name that does not
                // resolve.
                int resID = ImageResourceUtils.getImageResourceId(mAccount.getImageResourceId(), getContext(), R.mipmap.ic_input_text);
                title_image_view.setImageResource(resID);
                current_image_view.setImageResource(resID);
            }
        }

        // Exactly one of the two pickers is shown: the image grid for any non-emoji type, and the
        // emoji field for emoji.
        UIUtils.setVisibility(image_scroll_frame, !DbSchema.IMAGE_TYPE_EMOJI.equals(mAccount.getImageType()));
        UIUtils.setVisibility(emoji_frame, DbSchema.IMAGE_TYPE_EMOJI.equals(mAccount.getImageType()));
    }

    private void updateFlexFrameUI() {
        ImageLibraryUI.fillImageLibraryFlexFrameUI(account_icon_frame, getLayoutInflater(), getContext(), view -> {
            // The library tags each image view with its resource name; a non-String tag yields
            // null, and that null is then stored as the image.
            String imageResourceName = view.getTag() instanceof String ? (String) view.getTag() : null;
            saveAccountImageResourceId(imageResourceName);
        });
    }

    private void saveAccountImageResourceId(final String imageResourceName) {
        checkAndCreateAccountObjIfNeeded();
        mAccount.setImageResourceId(imageResourceName);

        // Saved at once without closing. If the name or currency is invalid, the choice stays only
        // in mAccount and the invalid field blinks.
        saveAccount(false);
    }

    private void saveAccountEmoji(final String imageEmoji) {
        checkAndCreateAccountObjIfNeeded();
        mAccount.setImageEmojiText(imageEmoji);

        saveAccount(false);
    }

    private void checkAndCreateAccountObjIfNeeded() {
        if(Utils.isNull(mAccount)) {
            mAccount = new Account();
        }
    }

    protected boolean checkAccountName() {
        // Null or blank text fails, for example a name made only of spaces; the frame blinks red
        // as feedback.
        if(Utils.isNull(account_name_text.getText()) ||
                StringUtils.isNullOrBlank(account_name_text.getText().toString())) {

            TextViewHelperUIUtils.blinkRedColor(account_name_frame, getContext());
            return false;
        }
        return true;
    }

    protected boolean checkCurrencySelection() {
        // getSelectedItem returns null when the spinner has no items, for example when there are
        // no active currencies.
        LocalCurrency selectedCurrency = (LocalCurrency)select_currency_spinner.getSelectedItem();
        if(Utils.isNull(selectedCurrency)) {

            TextViewHelperUIUtils.blinkRedColor(select_currency_spinner, getContext());
            return false;
        }
        return true;
    }

    private void saveAccount(final boolean bForceCloseActivity) {
        // Runs only once an activity is available, because validation, database access and the
        // result calls all depend on it.
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                // The && short-circuits, so with an empty name the currency check and its blink
                // are skipped.
                if(checkAccountName() && checkCurrencySelection()) {
                    checkAndCreateAccountObjIfNeeded();

                    mAccount.setID(mAccount.getID());
                    mAccount.setName(account_name_text.getText().toString());
                    mAccount.setFictive(fictive_account_switch.isChecked() ? DbSchema.FICTIVE : DbSchema.REGULAR);
                    // Every save marks the account as active.
                    mAccount.setDeleted(DbSchema.ACTIVE);
                    LocalCurrency currency = (LocalCurrency)select_currency_spinner.getSelectedItem();
                    mAccount.setCurrID(currency.getID());
                    // A null ID means the account was never inserted; the long row id that insert
                    // returns is narrowed to int.
                    if (Utils.isNull(mAccount.getID())) {
                        int newId = (int) AccountDbHelper.get(getContext()).insert(mAccount);
                        if(!Utils.isNull(getArguments())) {
                            // Writing the new id back into the arguments makes a recreated
                            // fragment reload the saved account in onCreate instead of starting a
                            // new one. Setting it on mAccount turns later saves into updates.
                            getArguments().putSerializable(EXTRA_ACCOUNT_ID, newId);
                        }
                        mAccount.setID(newId);
                    } else {
                        AccountDbHelper.get(getContext()).update(mAccount);
                    }

                    // Refreshes the screen; for example, the title switches from add to change now
                    // that mAccount holds the saved account.
                    updateUI();
                    // Widgets are refreshed after every successful save, because the name,
                    // currency or icon they show may have changed.
                    WidgetHelper.forceUpdateAllWidgets(getContext());

                    // True only from the OK button; image and emoji saves keep the screen open.
                    if(bForceCloseActivity) {
                        setActivityResultOKAndClose();
                    } else {
                        setActivityResultOK();
                    }
                }
            }
        });
    }

}
