package valnovex.personalaccounting.fns;

import android.content.Context;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.articles.ArticleDbHelper;
import valnovex.personalaccounting.database.transactions.TransactionDbHelper;
import valnovex.personalaccounting.gson.AppGson;
import valnovex.personalaccounting.model.Article;
import valnovex.personalaccounting.model.ArticleSub;
import valnovex.personalaccounting.model.Transaction;
import valnovex.personalaccounting.model.VoucherItem;
import valnovex.personalaccounting.others.CurrencyHelper;
import valnovex.personalaccounting.utils.AsyncTaskBase;
import valnovex.personalaccounting.utils.MessageUtils;
import valnovex.personalaccounting.utils.SpinnerProgress;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.Utils;
import valnovex.personalaccounting.widget.WidgetHelper;

/**
 * The receipts of the tax service: loads a receipt by its QR string, suggests the categories of
 * its lines by the articles' receipt rules, and splits a transaction into one child per category.
 * The service is asked over HTTP with JSON at the address in Settings (getFNSServiceAddress):
 * POST /login {phone, password} and POST /receipt {t, s, fn, i, fp, n, phone, password} (the QR
 * string's fields and the saved login).
 * Money on the wire is in kopecks; an error is a status other than 200 with {message}.
 */
public class FNSHelper {

    public interface OnCompleted {
        void onTaskCompleted();
        void onTaskFailed(String errorDescription);
    }

    /** The service's receipt as it answers it. */
    static class Receipt {
        long number;
        String dateTime; // yyyy-MM-dd'T'HH:mm
        String seller;
        String inn;
        long totalSum;
        List<Item> items;
    }

    static class Item {
        String name;
        long price;
        float quantity;
        long sum;
    }

    /** An error's body. */
    static class Answer {
        String message;
    }

    /**
     * Posts the request as JSON to the service and returns the answer's body; an error status
     * throws with the service's message.
     */
    static String post(Context context, String path, Map<String, String> request) throws IOException {
        String address = Settings.get(context).getFNSServiceAddress();
        if (StringUtils.isNullOrBlank(address))
            throw new IOException(context.getString(R.string.fns_address_not_set));
        HttpURLConnection connection = (HttpURLConnection) new URL(address.trim() + path).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(AppGson.get().getGson().toJson(request).getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            String body = read(code == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream());
            if (code != HttpURLConnection.HTTP_OK) {
                Answer answer = AppGson.get().getGson().fromJson(body, Answer.class);
                throw new IOException(Utils.isNull(answer) || StringUtils.isNullOrBlank(answer.message) ? "HTTP " + code : answer.message);
            }
            return body;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (Utils.isNull(in))
            return StringUtils.EMPTY_STRING;
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) > 0)
                out.write(buffer, 0, count);
            return out.toString("UTF-8");
        }
    }

    /**
     * Asks the service for the receipt of the QR string (t=..&s=..&fn=..&i=..&fp=..&n=..) under a
     * progress dialog. Found, it fills the transaction (the receipt's data and lines, with the
     * categories the rules suggest; with updateAmountAndDate also the amount and the posting date);
     * else the service's message is shown. The callback runs on the main thread.
     */
    public static void loadVoucherFromFNS(final String qrBarcodeData, final Transaction transaction, final boolean updateAmountAndDate,
                                          final FragmentActivity activity, final OnCompleted callback) {
        if (Utils.isNullVarArgs(qrBarcodeData, transaction, activity))
            return;
        final Context context = activity.getApplicationContext();
        final SpinnerProgress spinnerProgress = SpinnerProgress.newInstanceAndStart(R.string.voucher_load_progress_message, activity);
        new AsyncTaskBase<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    Map<String, String> request = new LinkedHashMap<>();
                    Uri query = Uri.parse("?" + qrBarcodeData.trim());
                    for (String name : query.getQueryParameterNames())
                        request.put(name, query.getQueryParameter(name));
                    // the user's login, saved in Settings once the login check passed
                    request.put("phone", Settings.get(context).getFNSPhone());
                    request.put("password", Settings.get(context).getFNSPassword());
                    return AppGson.get().getGson().fromJson(post(context, "/receipt", request), Receipt.class);
                } catch (Exception e) {
                    return Utils.coalesce(e.getMessage(), e.toString());
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                spinnerProgress.stop();
                if (result instanceof Receipt) {
                    fillTransaction((Receipt) result, qrBarcodeData, transaction, updateAmountAndDate, context);
                    if (!Utils.isNull(callback))
                        callback.onTaskCompleted();
                    return;
                }
                if (!activity.isFinishing() && !activity.isDestroyed())
                    MessageUtils.showMessageBox(activity.getString(R.string.voucher_load_error_title), (String) result,
                            R.mipmap.ic_error, false, activity);
                if (!Utils.isNull(callback))
                    callback.onTaskFailed((String) result);
            }
        }.executeAsync();
    }

    private static void fillTransaction(Receipt receipt, String qrBarcodeData, Transaction transaction, boolean updateAmountAndDate, Context context) {
        double multiplier = CurrencyHelper.getFractionDigitsAmountByAccountID(transaction.getAccountID(), context) / 100;
        transaction.setQRBarcodeData(qrBarcodeData);
        transaction.setVoucherNumber(receipt.number);
        transaction.setVoucherShop(receipt.seller);
        transaction.setVoucherINN(receipt.inn);
        transaction.setVoucherType(DbSchema.VOUCHER_TYPE_REGULAR);
        transaction.setVoucherTotalSum(Math.round(receipt.totalSum * multiplier));
        List<VoucherItem> voucherItems = new ArrayList<>();
        for (Item item : Utils.coalesce(receipt.items, new ArrayList<Item>())) {
            VoucherItem voucherItem = new VoucherItem();
            voucherItem.setName(item.name);
            voucherItem.setPrice(Math.round(item.price * multiplier));
            voucherItem.setQuantity(item.quantity);
            voucherItem.setAmount(Math.round(item.sum * multiplier));
            updateVoucherItemArticle(voucherItem, context);
            voucherItems.add(voucherItem);
        }
        transaction.setVoucherItems(voucherItems);
        transaction.setVoucherDate(receipt.dateTime.replace('T', ' '));
        if (!updateAmountAndDate)
            return;
        transaction.setAmountOriginal(transaction.getVoucherTotalSum());
        transaction.setAmount(transaction.getVoucherTotalSum());
        try {
            transaction.setPostingDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).parse(receipt.dateTime));
        } catch (ParseException e) {
            // a receipt time the app cannot read keeps the transaction's date
        }
    }

    /**
     * Books a line without a category on the sub-article, else the article, whose receipt rule
     * that its name holds is the longest (the first in list order of equal ones), so that a taught
     * name beats a default word.
     */
    public static void updateVoucherItemArticle(VoucherItem voucherItem, Context context) {
        if (Utils.isNull(voucherItem) || !Utils.isNull(voucherItem.getArticleID()) || StringUtils.isNullOrBlank(voucherItem.getName()))
            return;
        List<Article> articles = new ArrayList<>();
        for (Integer direction : new Integer[]{DbSchema.OUTCOME, DbSchema.INCOME})
            articles.addAll(Utils.coalesce(ArticleDbHelper.get(context).getArticles(direction, Settings.ListSortModes.SORT_MANUAL_DRAG_AND_DROP), new ArrayList<Article>()));
        int longest = 0;
        for (Article article : articles) {
            for (ArticleSub articleSub : Utils.coalesce(article.getSubArticles(), new ArrayList<ArticleSub>())) {
                int length = ArticleSub.getVoucherParsingRulesMatchLength(articleSub.getVoucherParsingRules(), voucherItem.getName());
                if (!DbSchema.DELETED.equals(articleSub.getDeleted()) && length > longest) {
                    longest = length;
                    voucherItem.setArticleID(article.getID());
                    voucherItem.setSubArticleID(articleSub.getID());
                }
            }
        }
        if (longest > 0)
            return;
        for (Article article : articles) {
            int length = ArticleSub.getVoucherParsingRulesMatchLength(article.getVoucherParsingRules(), voucherItem.getName());
            if (length > longest) {
                longest = length;
                voucherItem.setArticleID(article.getID());
            }
        }
    }

    /**
     * One child transaction per category of the lines (parent_transaction_id set). The parent keeps
     * its amount in the src columns, is left with what the children do not take, and gets the
     * has-children flag.
     */
    public static void splitVoucherTransaction(Transaction transaction, Context context) {
        if (!Transaction.isSplitVoucherFunctionAvailable(transaction) || Utils.isNull(transaction.getID()))
            return;
        Map<String, Transaction> children = new LinkedHashMap<>();
        for (VoucherItem voucherItem : transaction.getVoucherItems()) {
            if (Utils.isNull(voucherItem.getArticleID()))
                continue;
            String key = voucherItem.getArticleID() + "/" + voucherItem.getSubArticleID();
            Transaction child = children.get(key);
            if (Utils.isNull(child)) {
                child = new Transaction();
                child.setDirection(transaction.getDirection());
                child.setAccountID(transaction.getAccountID());
                child.setCurrID(transaction.getCurrID());
                child.setPostingDate(transaction.getPostingDate());
                child.setArticleID(voucherItem.getArticleID());
                child.setSubArticleID(voucherItem.getSubArticleID());
                child.setParentTransactionID(transaction.getID());
                children.put(key, child);
            }
            child.setAmountOriginal(child.getAmountOriginal() + Utils.coalesce(voucherItem.getAmount(), 0L));
        }
        transaction.setAmountSrc(transaction.getAmount());
        transaction.setAmountOriginalSrc(transaction.getAmountOriginal());
        for (Transaction child : children.values()) {
            // the base-currency amount at the parent's own rate
            child.setAmount(transaction.getAmountOriginalSrc() == 0 ? child.getAmountOriginal()
                    : Math.round(child.getAmountOriginal() * (double) transaction.getAmountSrc() / transaction.getAmountOriginalSrc()));
            TransactionDbHelper.get(context).insert(child);
            transaction.setAmount(transaction.getAmount() - child.getAmount());
            transaction.setAmountOriginal(transaction.getAmountOriginal() - child.getAmountOriginal());
        }
        transaction.setHasChilds(DbSchema.HAS_CHILDS);
        TransactionDbHelper.get(context).update(transaction);
        WidgetHelper.forceUpdateAllWidgets(context);
    }
}
