/*
 * Creates a new account or edits an existing one, chosen by the account id passed in the
 * arguments. The account is loaded once in onCreate. onCreateView then wires the views, and
 * updateUI fills them from mAccount. mAccount is shared by every handler and stays null in add
 * mode until a save or an image choice creates it. saveAccount checks the inputs, then inserts or
 * updates the record, clears AccountCache and refreshes widgets. The OK button saves and closes
 * the screen. Picking an icon or typing an emoji saves at once and keeps the screen open.
 */
package valnovex.personalaccounting.fragment.accounts;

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

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.activity.CurrencyListActivity;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.database.localcurrencies.LocalCurrencyDbHelper;
import valnovex.personalaccounting.imagelibrary.ImageLibraryUI;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.model.AccountCache;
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

/**
 * Used for both - add and change account
 */
public class AccountChangeFragment extends BaseFragment {
    /**
     * Argument key for the Integer account id; a missing, null or 0 id means add mode.
     */
    private static final String EXTRA_ACCOUNT_ID = "AccountChangeFragment.EXTRA_ACCOUNT_ID";
    /**
     * Request code for the currency list screen, matched again in onActivityResult.
     */
    private static final int REQUEST_CODE_CURRENCY_LIST = 8;

    /**
     * Null in add mode until checkAndCreateAccountObjIfNeeded or a successful save creates it.
     */
    private Account mAccount;

    private ImageView title_image_view;
    private TextView title_text_view;
    private ImageButton ok_button;
    private ViewGroup account_name_frame;
    private TextView account_name_text;
    private ImageButton account_name_button;
    private Spinner select_currency_spinner;
    private ImageButton currency_list_button;
    private Switch fictive_account_switch;
    private ImageView current_image_view;
    private ViewGroup image_scroll_frame;
    private ViewGroup emoji_frame;
    private FlexboxLayout account_icon_frame;
    private EmojiEditTextBase emoji_edit_text;
    private RadioButton image_radio_button;
    private RadioButton emoji_radio_button;

    /**
     * Creates a blank, not-hidden account only when none exists. Its id stays null, so the next
     * saveAccount inserts it rather than updating.
     */
    private void checkAndCreateAccountObjIfNeeded() {
        if( Utils.isNull(mAccount) ) {
            mAccount = new Account();
            mAccount.setHidden(DbSchema.NOT_HIDDEN);
        }
    }

    private void inputAccountName() {
        if( Utils.isNull(getContext()) ) {
            return;
        }

        // The dialog is prefilled with the current label. On OK, only the label changes, and only
        // while an activity is available; nothing is stored until saveAccount runs. Cancel leaves
        // the label as it was.
        MessageUtils.showInputTextDialog(R.string.input_account, account_name_text.getText().toString(), 0, getContext(), R.mipmap.ic_edit_gray, new MessageUtils.onDialogFinished() {
            @Override
            public void onOKPressed(final String value) {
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

            @Override
            public void onCancelPressed() {
            }
        });
    }

    /**
     * Rebuilds the adapter from the currently active currencies on every call, so currencies added
     * in the currency list appear after returning from it.
     */
    private void loadCurrencies() {
        List<LocalCurrency> currencies = LocalCurrencyDbHelper.get(getContext()).getActiveCurrencies();
        CurrencySelectSpinnerAdapter adapter = new CurrencySelectSpinnerAdapter(getContext(), currencies);
        select_currency_spinner.setAdapter(adapter);
        int selection = 0;
        if( ! Utils.isNull(mAccount) && ! Utils.isNull(mAccount.getCurrID()) ) {
            // Add mode (no account or no currency yet) selects the first active currency; edit
            // mode looks up the account's currency by id.
            selection = adapter.getPosition(new LocalCurrency(mAccount.getCurrID()));
        }
        select_currency_spinner.setSelection(selection);
    }

    /**
     * Passing null for recordId opens the screen in add mode, because onCreate then reads the id
     * as 0.
     */
    public static AccountChangeFragment newInstance(Integer recordId) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_ACCOUNT_ID, recordId);

        AccountChangeFragment fragment = new AccountChangeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs only once an activity is available. A blank name or a missing currency makes the
     * offending field blink red and aborts the save, leaving mAccount unchanged.
     */
    private void saveAccount( final boolean bForceCloseActivity ) {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                if (!checkAccountName())
                    return;

                if (!checkCurrencySelection())
                    return;

                checkAndCreateAccountObjIfNeeded();
                mAccount.setID(mAccount.getID());
                mAccount.setName(account_name_text.getText().toString());
                mAccount.setFictive(fictive_account_switch.isChecked() ? DbSchema.FICTIVE : DbSchema.REGULAR);
                mAccount.setDeleted(DbSchema.ACTIVE);
                // checkCurrencySelection has just confirmed that a currency is selected, so this
                // cast yields a non-null currency.
                final LocalCurrency selectedLocalCurrency = (LocalCurrency) (select_currency_spinner.getSelectedItem());
                mAccount.setCurrID(selectedLocalCurrency.getID());

                // A null id means the account was never stored: for example, the first emoji typed
                // in add mode inserts it, and later saves update that same row.
                if (Utils.isNull(mAccount.getID())) {
                    int newID = (int) AccountDbHelper.get(getContext()).insert(mAccount);
                    // Writing the new id back into the arguments makes onCreate load the saved
                    // account if the fragment is recreated, instead of starting a blank add again.
                    if (!Utils.isNull(getArguments())) {
                        getArguments().putSerializable(EXTRA_ACCOUNT_ID, newID);
                    }
                    mAccount.setID(newID);
                } else {
                    AccountDbHelper.get(getContext()).update(mAccount);
                }
                // Switches the title to change mode and reloads the fields from the now-saved
                // account.
                updateUI();
                // Cleared so that other screens reread accounts and see this change.
                AccountCache.get().clear();
                WidgetHelper.forceUpdateAllWidgets(getContext());

                // Only the OK button passes true; icon and emoji saves pass false, so the caller
                // still receives an OK result while the screen stays open.
                if( bForceCloseActivity ) {
                    setActivityResultOKAndClose();
                }
                else {
                    setActivityResultOK();
                }
            }
        });
    }

    /**
     * If saveAccount rejects the name or currency, the emoji stays set on mAccount in memory and
     * is stored with the next successful save.
     */
    private void saveAccountEmoji( String emoji ) {
        checkAndCreateAccountObjIfNeeded();
        mAccount.setImageEmojiText(emoji);
        saveAccount(false);
    }

    /**
     * As with emoji, a failed check keeps the chosen icon only in memory until a later save
     * succeeds.
     */
    private void saveAccountImageResourceId(String imageResourceId) {
        checkAndCreateAccountObjIfNeeded();
        mAccount.setImageResourceId(imageResourceId);
        saveAccount(false);
    }

    private void showCurrencyList() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                Intent intent = CurrencyListActivity.newIntent(getContext());
                activity.startActivityForResult(intent, REQUEST_CODE_CURRENCY_LIST);
            }
        });
    }

    private void updateIconsFlexFrameUI() {
        ImageLibraryUI.fillImageLibraryFlexFrameUI(account_icon_frame, getLayoutInflater(), getContext(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each library view carries its image resource id as a String tag; any other tag
                // saves a null id.
                String imageResourceId = v.getTag() instanceof String ? (String) v.getTag() : null;
                saveAccountImageResourceId(imageResourceId);
            }
        });
    }

    /**
     * bUpdateEmojiText is false when called from the emoji field's own change callback, so the
     * text being typed is not rewritten.
     */
    private void updateImageEmojiUI( boolean bUpdateEmojiText ) {
        checkAndCreateAccountObjIfNeeded();

        if(DbSchema.IMAGE_TYPE_EMOJI.equals(mAccount.getImageType()) ) {
            // If no bitmap can be made, both image views keep whatever image they showed before.
            Bitmap bitmap = EmojiHelper.getEmojiBitmap(mAccount.getImageEmojiText(), EmojiHelper.EmojiSizeTypes.LARGE, getContext());
            if( !Utils.isNull(bitmap) ) {
                title_image_view.setImageBitmap(bitmap);
                current_image_view.setImageBitmap(bitmap);
            }
            if( bUpdateEmojiText ) {
                emoji_edit_text.setTextSilent(mAccount.getImageEmojiText());
            }
        }
        else if( !Utils.isNull(getContext()) && !Utils.isNull(getContext().getResources()) ) {
            // Uses ic_input_text when the stored resource id cannot be resolved.
            int imgId = ImageResourceUtils.getImageResourceId( mAccount.getImageResourceId(), getContext(), R.mipmap.ic_input_text);
            title_image_view.setImageResource(imgId);
            current_image_view.setImageResource(imgId);
        }
        // Exactly one of the two frames is shown: the icon library for regular images, the emoji
        // editor for emoji.
        UIUtils.setVisibility(image_scroll_frame, !DbSchema.IMAGE_TYPE_EMOJI.equals(mAccount.getImageType()));
        UIUtils.setVisibility(emoji_frame, DbSchema.IMAGE_TYPE_EMOJI.equals(mAccount.getImageType()));
    }

    protected boolean checkAccountName() {
        if( Utils.isNull(account_name_text.getText()) || StringUtils.isNullOrBlank(account_name_text.getText().toString())   ) {
            TextViewHelperUIUtils.blinkRedColor(account_name_frame, getContext());
            return false;
        }
        return true;
    }

    protected boolean checkCurrencySelection() {
        // The selection is null when there are no active currencies to choose from.
        LocalCurrency localCurrency = (LocalCurrency) select_currency_spinner.getSelectedItem();
        if( Utils.isNull(localCurrency) ) {
            TextViewHelperUIUtils.blinkRedColor(select_currency_spinner, getContext());
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results are dropped for every request code; super is not called for them.
        if(resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_CURRENCY_LIST:
                loadCurrencies();
                // Marks the result OK because the currency list may have changed even though the
                // account itself was not saved.
                setActivityResultOK();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /*****************************************************************************************************
     *
     * Overriding LiveCycle methods
     *
     *****************************************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if( !Utils.isNull(getArguments()) ) {
            // getInt returns 0 when the key is absent or its value is null, so add mode leaves
            // mAccount null.
            int accountId = getArguments().getInt(EXTRA_ACCOUNT_ID);
            mAccount = accountId == 0 ? null : AccountDbHelper.get(getContext()).getAccountById(accountId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_account_change, container, false);

        resetTitleAndAddBackButton(rootView, R.id.top_toolbar);

        title_image_view = rootView.findViewById(R.id.title_image_view);
        title_text_view = rootView.findViewById(R.id.title_text_view);

        ok_button = rootView.findViewById(R.id.ok_button);
        // Saves and closes the activity when the checks pass.
        ok_button.setOnClickListener(v -> saveAccount(true)) ;

        account_name_frame = rootView.findViewById(R.id.account_name_frame);
        account_name_frame.setOnClickListener(v -> inputAccountName()) ;

        account_name_button = rootView.findViewById(R.id.account_name_button);
        account_name_button.setOnClickListener(v -> inputAccountName()) ;
        account_name_text = rootView.findViewById(R.id.account_name_text);
        select_currency_spinner = rootView.findViewById(R.id.select_currency_spinner);
        select_currency_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        currency_list_button = rootView.findViewById(R.id.currency_list_button);
        currency_list_button.setOnClickListener(v -> showCurrencyList());

        fictive_account_switch = rootView.findViewById(R.id.fictive_account_switch);
        current_image_view = rootView.findViewById(R.id.current_image_view);

        image_radio_button = rootView.findViewById(R.id.image_radio_button);
        // Switches to a regular image without saving. The keyboard is hidden because the emoji
        // field may still hold focus.
        UIUtils.setOnClickListener(image_radio_button, view -> {
            checkAndCreateAccountObjIfNeeded();
            mAccount.setImageType(DbSchema.IMAGE_TYPE_REGULAR);
            KeyboardUtils.hideKeyboard(requireView());
            updateImageEmojiUI(true);
        });
        emoji_radio_button = rootView.findViewById(R.id.emoji_radio_button);
        UIUtils.setOnClickListener(emoji_radio_button, view -> {
            checkAndCreateAccountObjIfNeeded();
            mAccount.setImageType(DbSchema.IMAGE_TYPE_EMOJI);
            // Fills in a default emoji so the emoji image is not blank the first time this mode is
            // chosen.
            if(StringUtils.isNullOrBlank(mAccount.getImageEmojiText())) {
                mAccount.setImageEmojiText(getString(R.string.emoji_default));
            }
            updateImageEmojiUI(true);
        });
        image_scroll_frame = rootView.findViewById(R.id.image_scroll_frame);
        emoji_frame = rootView.findViewById(R.id.emoji_frame);

        account_icon_frame = rootView.findViewById(R.id.account_icon_frame);
        emoji_edit_text = rootView.findViewById(R.id.emoji_edit_text);
        // Every change to the emoji text saves immediately, which also inserts the account if the
        // name and currency checks pass.
        emoji_edit_text.init( text -> {
                saveAccountEmoji(emoji_edit_text.getText().toString());
                updateImageEmojiUI(false);
            }
        );

        // updateUI redraws the image without touching the emoji field, so the call after it fills
        // that field from the account.
        updateUI();
        updateImageEmojiUI(true);
        updateIconsFlexFrameUI();

        return rootView;
    }

    @Override
    public void updateUI() {
        super.updateUI();

        // Every field is first reset to add-mode defaults and then overwritten for an existing
        // account, so fields never keep values from an earlier state.
        title_text_view.setText(R.string.account_add);
        account_name_text.setText(StringUtils.EMPTY_STRING);
        fictive_account_switch.setChecked(false);

        image_radio_button.setChecked(true);
        emoji_radio_button.setChecked(false);

        if(!Utils.isNull(mAccount)) {
            title_text_view.setText(R.string.account_change);
            account_name_text.setText(mAccount.getName());
            fictive_account_switch.setChecked(DbSchema.FICTIVE.equals(mAccount.getFictive()));
            image_radio_button.setChecked(!DbSchema.IMAGE_TYPE_EMOJI.equals(mAccount.getImageType()));
            emoji_radio_button.setChecked(DbSchema.IMAGE_TYPE_EMOJI.equals(mAccount.getImageType()));
        }

        loadCurrencies();
        // Placeholder images are set first; updateImageEmojiUI then replaces them with the
        // account's emoji bitmap when one can be drawn, or otherwise with its resource image when
        // resources are available.
        title_image_view.setImageResource(R.drawable.ic_add);
        current_image_view.setImageResource(R.mipmap.ic_question);
        updateImageEmojiUI(false);
    }

}
