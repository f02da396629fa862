/*
 * Tests the receipt features against the tax service's local replacement, which starts before each
 * test. A receipt is reached in three ways: through the find screen's fiscal fields, prefilled
 * from Settings or typed in; through a scanner app's QR string; or by storing one directly with
 * insertReceipt. The login comes from Settings, either set by logIn or saved by the settings
 * dialog after the service's check. Service answers arrive asynchronously, so waitFor polls while
 * idling the looper. Each started activity is built from its recorded intent, and its result is
 * passed back with receiveResult.
 */
package valnovex.personalaccounting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import valnovex.personalaccounting.AppTestBase;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.articles.ArticleDbHelper;
import valnovex.personalaccounting.database.transactions.TransactionDbHelper;
import valnovex.personalaccounting.fns.FNSServiceReplacement;
import valnovex.personalaccounting.fragment.InputValueFragment;
import valnovex.personalaccounting.fragment.SelectQRScannerAppDialogFragment;
import valnovex.personalaccounting.model.Transaction;
import valnovex.personalaccounting.model.VoucherItem;

/**
 * The receipts against the tax service's local replacement (stubs/, its receipts file): finding a
 * receipt from the transaction input by its fiscal data or a scanner app, the login check in
 * Settings, and the receipt screen's categories, split and undo.
 */
public class VoucherActivityTest extends AppTestBase {

    /**
     * The receipt's QR string. After a find, the saved transaction's barcode data is compared with
     * it, and the scanner test returns it as the scan result.
     */
    private static final String QR = "t=20240510T143200&s=383.30&fn=9960440300123456&i=12345&fp=3456789012&n=1";

    @Before
    public void startService() throws Exception {
        // Starts the replacement service before each test. The settings test calls it again after
        // clearing the service address, and its next login check reaches the service once more.
        FNSServiceReplacement.start(0, context());
    }

    /**
     * Polls for up to 30 seconds, sleeping 10 ms and running queued main-looper work between
     * checks, so that service answers posted back to the screen can land. On timeout, the
     * assertion message is the latest dialog's text, which shows what the app reported instead.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(dialogMessage(), done.getAsBoolean());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Returns an empty string when no dialog has been shown or the dialog has no standard message
     * view, so the callers' startsWith and contains checks simply stay false.
     */
    private static String dialogMessage() {
        Dialog latest = ShadowDialog.getLatestDialog();
        TextView message = latest == null ? null : latest.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /**
     * A null id opens a new expense, and an id opens that stored transaction for editing. The date
     * is left null, and article 14 is preset.
     */
    private Activity expenseInput(Long transactionId) {
        return Robolectric.buildActivity(InputValueActivity.class, InputValueActivity.newIntent(InputValueFragment.InputType.OUTCOME,
                1, null, 14, null, null, transactionId, InputValueFragment.InputModes.CALCULATOR, context())).setup().get();
    }

    private static View root(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    private static void type(View view, int id, String text) {
        ((EditText) view.findViewById(id)).setText(text);
    }

    /** The receipt button on the input screen; the screen it starts is answered by the given one. */
    private static Activity openFromVoucherButton(Activity input) throws Exception {
        // Builds whichever activity the button started, using the class name in the recorded
        // intent, and builds it from that same intent.
        input.findViewById(R.id.voucher_button).performClick();
        idle();
        Intent request = shadowOf(input).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(request.getComponent().getClassName()).asSubclass(Activity.class), request).setup().get();
    }

    /** The login as Settings saves it once its check passed. */
    private void logIn() {
        // Stores the values the settings dialog saves after a successful check, without going
        // through that check.
        Settings.get(context()).setFNSPhone("+79001234567");
        Settings.get(context()).setFNSPassword("receipt-pass");
    }

    /** The find screen, its fields as last entered (receipt 12345 with the given sign), after a tap on find. */
    private static Activity find(Intent request, String fp) {
        // The find screen reads these Settings values as its last-entered fields; 38330 is 383.30
        // in hundredths. request may be null when only the find screen is tested. The find tap is
        // not idled, so callers wait for its outcome.
        Settings settings = Settings.get(RuntimeEnvironment.getApplication());
        Calendar time = Calendar.getInstance();
        time.set(2024, Calendar.MAY, 10, 14, 32);
        settings.setFindVoucherDate(time.getTime());
        settings.setFindVoucherAmount(38330L);
        settings.setFindVoucherFN("9960440300123456");
        settings.setFindVoucherFD("12345");
        settings.setFindVoucherFP(fp);
        Activity find = Robolectric.buildActivity(VoucherFindActivity.class, request).setup().get();
        find.findViewById(R.id.find_button).performClick();
        return find;
    }

    /** A new expense filled from receipt 12345 by the find screen and saved. */
    private Transaction findAndSave() throws Exception {
        // Follows the first test's flow, but with the find screen's fields prefilled. The newest
        // saved transaction is the one with the highest id, or null if none is stored.
        Activity input = expenseInput(null);
        input.findViewById(R.id.voucher_button).performClick();
        idle();
        Intent request = shadowOf(input).getNextStartedActivity();
        Activity find = find(request, "3456789012");
        waitFor(find::isFinishing);
        shadowOf(input).receiveResult(request, shadowOf(find).getResultCode(), shadowOf(find).getResultIntent());
        waitFor(() -> "383.30".equals(text(root(input), R.id.amount_edit_text)));
        input.findViewById(R.id.ok_frame).performClick();
        idle();
        Transaction saved = null;
        for (Transaction transaction : TransactionDbHelper.get(context()).getActiveTransactions())
            saved = saved == null || transaction.getID() > saved.getID() ? transaction : saved;
        return saved;
    }

    /** A long tap on the receipt line's category, then the named one in the category dialog. */
    private static void pickLineCategory(FragmentActivity receipt, int line, String name) {
        // A long tap on the line's category icon opens the category dialog, tagged "Article". The
        // tall layout creates every article row, so that clickText can find the name; clickText
        // returns true when it clicked.
        TransactionListActivityTest.rows(receipt.findViewById(R.id.voucher_items_recycler_view)).get(line)
                .findViewById(R.id.list_item_article_image_view).performLongClick();
        idle();
        RecyclerView articles = ((DialogFragment) receipt.getSupportFragmentManager().findFragmentByTag("Article")).requireView()
                .findViewById(R.id.articles_recycler_view);
        layOut(articles, 40000);
        assertTrue(InputValueActivityTest.clickText(articles, name));
        idle();
    }

    /**
     * Lists each line as "articleID/subArticleID", separated by spaces, with "null/null" for a
     * line that has no category.
     */
    private static String categories(Transaction transaction) {
        StringBuilder result = new StringBuilder();
        for (VoucherItem item : transaction.getVoucherItems())
            result.append(result.length() == 0 ? "" : " ").append(item.getArticleID()).append('/').append(item.getSubArticleID());
        return result.toString();
    }

    @Test
    public void findScreenFillsTheExpenseFromTheReceiptAndItsScreenListsTheLines() throws Exception {
        logIn();
        Activity input = expenseInput(null);
        assertEquals(View.VISIBLE, input.findViewById(R.id.voucher_button).getVisibility());
        input.findViewById(R.id.voucher_button).performClick();
        idle();
        Intent request = shadowOf(input).getNextStartedActivity();
        Activity find = Robolectric.buildActivity(VoucherFindActivity.class, request).setup().get();

        // Date and time are set through the pickers and the fiscal fields are typed, all matching
        // receipt 12345.
        find.findViewById(R.id.date_frame_view).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(2024, Calendar.MAY, 10);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        find.findViewById(R.id.time_text_view).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(14, 32);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        type(root(find), R.id.amount_edit_text, "383.30");
        type(root(find), R.id.fn_edit_text, "9960440300123456");
        type(root(find), R.id.fd_edit_text, "12345");
        type(root(find), R.id.fp_edit_text, "3456789012");
        find.findViewById(R.id.find_frame_view).performClick();
        // The find screen finishes only after the service has returned the receipt.
        waitFor(find::isFinishing);

        shadowOf(input).receiveResult(request, shadowOf(find).getResultCode(), shadowOf(find).getResultIntent());
        // The amount field fills once the result is processed, and the date shown becomes the
        // receipt's day in the medium date format.
        waitFor(() -> "383.30".equals(text(root(input), R.id.amount_edit_text)));
        Calendar issued = Calendar.getInstance();
        issued.set(2024, Calendar.MAY, 10);
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(issued.getTime()), text(root(input), R.id.date_text_view));
        input.findViewById(R.id.ok_frame).performClick();
        idle();
        assertTrue(input.isFinishing());

        Transaction saved = TransactionDbHelper.get(context()).getActiveTransactions().get(0);
        // The stored barcode data is QR with its amount written as 383.3.
        assertEquals(QR.replace("383.30", "383.3"), saved.getQRBarcodeData());
        // For a transaction that has a receipt, the button opens the receipt screen rather than
        // the find screen.
        Activity receipt = openFromVoucherButton(expenseInput(saved.getID()));
        assertTrue(receipt instanceof VoucherContentListActivity);
        List<View> rows = TransactionListActivityTest.rows(receipt.findViewById(R.id.voucher_items_recycler_view));
        assertEquals(3, rows.size());
        // The first line shows name, price, quantity and sum: 89.90 × 2 = 179.80.
        assertEquals("Milk 3.2% 1 l|89.90|2|179.80", text(rows.get(0), R.id.list_item_name_text_view) + "|" + text(rows.get(0), R.id.list_item_price_text_view)
                + "|" + text(rows.get(0), R.id.list_item_quantity_text_view) + "|" + text(rows.get(0), R.id.list_item_amount_text_view));
        assertEquals("Dish soap", text(rows.get(2), R.id.list_item_name_text_view));
        assertEquals("383.30", text(root(receipt), R.id.voucher_total_sum_text_view));
        assertEquals("Corner Grocery", text(root(receipt), R.id.voucher_shop_text_view));

        // one real tap on a line's name, confirmed as single, opens one edit dialog
        int shown = ShadowDialog.getShownDialogs().size();
        View name = rows.get(0).findViewById(R.id.list_item_name_text_view);
        // Down and up are dispatched as a real touch, then the looper is idled past the double-tap
        // timeout so that the single-tap confirmation fires; exactly one more dialog must be
        // shown.
        long down = SystemClock.uptimeMillis();
        name.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        name.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void noLoginOrAWrongSignShowsTheServicesMessageAndAScannerAppsQRStringLoadsTheReceipt() throws Exception {
        // Without a login, the service's message appears in a dialog, and the find screen stays
        // open.
        Activity find = find(null, "3456789012");
        waitFor(() -> dialogMessage().startsWith("Receipts are given to a logged-in user only"));
        assertFalse(find.isFinishing());
        ShadowDialog.getLatestDialog().dismiss();

        logIn();
        Settings settings = Settings.get(context());
        find = find(null, "1111111111");
        waitFor(() -> dialogMessage().contains("fiscal sign"));
        // A sign that does not match gives the service's message naming the sign, the document and
        // the fiscal number, and the screen again stays open.
        assertEquals("The fiscal sign 1111111111 does not belong to document 12345 of fiscal number 9960440300123456.", dialogMessage());
        assertFalse(find.isFinishing());

        // With multi-app choice off and a default scanner saved, the button goes to that scanner
        // once it is installed.
        settings.setMultiQRScannerApps(false);
        settings.setQRScannerDefaultApp("org.example.scanner");
        Activity input = expenseInput(null);
        input.findViewById(R.id.voucher_button).performClick();
        idle();
        // the saved scanner is not installed yet: the find screen instead
        assertEquals(VoucherFindActivity.class.getName(), shadowOf(input).getNextStartedActivity().getComponent().getClassName());
        // Installs the scanner: the component plus a SCAN_ACTION filter with CATEGORY_DEFAULT, so
        // that implicit resolution finds it.
        ComponentName scanner = new ComponentName("org.example.scanner", "org.example.scanner.ScanActivity");
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(scanner);
        IntentFilter scanFilter = new IntentFilter(SelectQRScannerAppDialogFragment.SCAN_ACTION);
        scanFilter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(scanner, scanFilter);
        input.findViewById(R.id.voucher_button).performClick();
        idle();
        Intent scan = shadowOf(input).getNextStartedActivity();
        assertEquals("org.example.scanner", scan.getPackage());
        // The scanner's answer carries the QR string in the SCAN_RESULT extra, from which the
        // input loads the receipt and fills in 383.30.
        shadowOf(input).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", QR));
        waitFor(() -> "383.30".equals(text(root(input), R.id.amount_edit_text)));
    }

    @Test
    public void settingsLoginSavesAGoodPhoneAndShowsTheServicesMessageForABadOne() throws Exception {
        // Opens the service login dialog from the settings screen's "map_fns" entry.
        FragmentActivity settings = SettingsActivityTest.settings();
        SettingsActivityTest.click(settings, "map_fns");
        View dialog = ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("FNSSettings")).requireView();
        type(dialog, R.id.fns_phone_text, "+79001234567");
        type(dialog, R.id.fns_password_text, "wrong");
        // An empty service address stops the check with the not-set message.
        Settings.get(context()).setFNSServiceAddress("");
        dialog.findViewById(R.id.finish_register_frame).performClick();
        waitFor(() -> dialogMessage().startsWith(context().getString(R.string.fns_address_not_set)));
        ShadowDialog.getLatestDialog().dismiss();

        FNSServiceReplacement.start(0, context());
        dialog.findViewById(R.id.finish_register_frame).performClick();
        waitFor(() -> dialogMessage().startsWith("Wrong phone number or password."));
        ShadowDialog.getLatestDialog().dismiss();
        // A refused login saves nothing, so the phone stays null.
        assertNull(Settings.get(context()).getFNSPhone());

        type(dialog, R.id.fns_password_text, "receipt-pass");
        dialog.findViewById(R.id.finish_register_frame).performClick();
        // The phone is saved only after the service accepts the login, and the preference title
        // then shows it.
        waitFor(() -> "+79001234567".equals(Settings.get(context()).getFNSPhone()));
        assertEquals(context().getString(R.string.setting_fns_title_configured, "+79001234567"),
                SettingsActivityTest.pref(settings, "map_fns").getTitle().toString());
        // the receipt request carries the saved login
        Activity find = find(null, "3456789012");
        // The find screen finishing is the proof; without a login, it stays open with the
        // service's message, as in the previous test.
        waitFor(find::isFinishing);
    }

    @Test
    public void aCategoryTaughtOnTheReceiptScreenIsSuggestedOnTheNextFind() throws Exception {
        logIn();
        Transaction first = findAndSave();
        // The first find suggests article 14 with sub-articles 2 and 1 for the first two lines,
        // and no category for the third.
        assertEquals("14/2 14/1 null/null", categories(first));

        FragmentActivity receipt = (FragmentActivity) openFromVoucherButton(expenseInput(first.getID()));
        // Teaching a category on the first line changes the next find's suggestion for that line
        // only, giving "14/9 14/1 null/null".
        pickLineCategory(receipt, 0, context().getString(R.string.article_sub_groceries));

        assertEquals("14/9 14/1 null/null", categories(findAndSave()));
    }

    /**
     * Price and sum are equal, with a quantity of 1.
     */
    private static VoucherItem item(String name, long amount) {
        VoucherItem item = new VoucherItem();
        item.setName(name);
        item.setPrice(amount);
        item.setQuantity(1f);
        item.setAmount(amount);
        return item;
    }

    /** A stored expense with a receipt of the given total and lines. */
    private Transaction insertReceipt(long total, VoucherItem... items) {
        Transaction parent = new Transaction();
        parent.setDirection(DbSchema.OUTCOME);
        parent.setAccountID(1);
        parent.setArticleID(14);
        parent.setCurrID("USD");
        parent.setPostingDate(Calendar.getInstance().getTime());
        parent.setAmount(total);
        parent.setAmountOriginal(total);
        parent.setQRBarcodeData(QR);
        parent.setVoucherNumber(12345L);
        parent.setVoucherTotalSum(total);
        // The lines are added to the transaction before the insert so that they are stored with
        // it; the QR and receipt number 12345 match the service's receipt.
        parent.getVoucherItems().addAll(List.of(items));
        TransactionDbHelper.get(context()).insert(parent);
        return parent;
    }

    /** Lines summing to more than the receipt, a new empty line, then a tap on the rest: the last line with a sum takes it. */
    @Test
    public void aTapOnANegativeRestAfterAddingALineTakesItFromTheLastLineWithASum() {
        // A total of 10000 and a 15000 line give a rest of -5000. The added line has no sum, so
        // Milk takes the rest and the rest view hides.
        Transaction parent = insertReceipt(10000, item("Milk", 15000));
        FragmentActivity receipt = Robolectric.buildActivity(VoucherContentListActivity.class,
                VoucherContentListActivity.newIntent(parent.getID(), context())).setup().get();
        receipt.findViewById(R.id.add_item_button).performClick();
        receipt.findViewById(R.id.voucher_rest_sum_text_view).performClick();
        idle();
        assertEquals(View.GONE, receipt.findViewById(R.id.voucher_rest_sum_text_view).getVisibility());
    }

    @Test
    public void receiptScreenSuggestsAndLearnsCategoriesSplitsIntoChildrenAndUndoesTheSplit() throws Exception {
        // Four lines whose sums add up to the total of 40000.
        Transaction parent = insertReceipt(40000, item("Milk", 10000), item("Rye bread", 5000), item("Dish soap", 15000),
                item("Cheese", 10000));

        Activity list = Robolectric.buildActivity(TransactionListActivity.class,
                TransactionListActivity.newIntent(null, 1, null, null, null, context())).setup().get();
        RecyclerView transactions = list.findViewById(R.id.transaction_recycler_view);
        // The receipt screen is opened from the list row's receipt button, so its result can go
        // back to the list.
        TransactionListActivityTest.rows(transactions).get(0).findViewById(R.id.list_item_voucher_button).performClick();
        Intent request = shadowOf(list).getNextStartedActivity();
        FragmentActivity receipt = Robolectric.buildActivity(VoucherContentListActivity.class, request).setup().get();

        receipt.findViewById(R.id.menu_button).performClick();
        pickPopupItem(context(), R.string.voucher_menu_suggest_articles);
        List<VoucherItem> items = TransactionDbHelper.get(context()).getTransactionById(parent.getID()).getVoucherItems();
        // Milk and Cheese are suggested 14/2, the bread 14/1, and the soap nothing.
        assertEquals("14/2 14/1 null/null 14/2", items.get(0).getArticleID() + "/" + items.get(0).getSubArticleID() + " "
                + items.get(1).getArticleID() + "/" + items.get(1).getSubArticleID() + " " + items.get(2).getArticleID() + "/"
                + items.get(2).getSubArticleID() + " " + items.get(3).getArticleID() + "/" + items.get(3).getSubArticleID());

        String household = context().getString(R.string.article_household);
        // Choosing household for the dish soap line stores the line's name, in lower case, as that
        // article's parsing rule.
        pickLineCategory(receipt, 2, household);
        assertEquals("dish soap", ArticleDbHelper.get(context()).getArticleByName(household).getVoucherParsingRules());

        // Split makes one child per category. Milk and Cheese share 14/2 and merge into 20000, the
        // bread gives 5000 and the soap 15000.
        receipt.findViewById(R.id.voucher_split_button).performClick();
        idle();
        assertTrue(receipt.isFinishing());
        shadowOf(list).receiveResult(request, shadowOf(receipt).getResultCode(), shadowOf(receipt).getResultIntent());
        idle();
        List<Transaction> rows = ((valnovex.personalaccounting.others.transactionlist.TransactionListAdapter) transactions.getAdapter()).getTransactions();
        assertEquals(4, rows.size());
        // The parent stays first, with amount 0 and its source amount of 40000 kept, and the
        // children point to it.
        assertEquals(parent.getID(), rows.get(0).getID());
        assertEquals(20000 + "," + 5000 + "," + 15000 + "," + 0, rows.get(1).getAmount() + "," + rows.get(2).getAmount() + ","
                + rows.get(3).getAmount() + "," + rows.get(0).getAmount());
        assertEquals(parent.getID(), rows.get(3).getParentTransactionID());
        assertEquals(40000, rows.get(0).getAmountSrc());

        // Reopening with the same intent shows the receipt again. Removing the children restores
        // the parent's 40000, marks it NO_CHILDS and leaves it as the only active transaction.
        FragmentActivity again = Robolectric.buildActivity(VoucherContentListActivity.class, request).setup().get();
        again.findViewById(R.id.menu_button).performClick();
        pickPopupItem(context(), R.string.voucher_menu_remove_childs);
        Transaction undone = TransactionDbHelper.get(context()).getTransactionById(parent.getID());
        assertEquals(40000, undone.getAmount());
        assertEquals(DbSchema.NO_CHILDS, undone.getHasChilds());
        assertEquals(1, TransactionDbHelper.get(context()).getActiveTransactions().size());
    }
}
