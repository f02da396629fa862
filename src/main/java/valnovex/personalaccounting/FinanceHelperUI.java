package valnovex.personalaccounting;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.articles.ArticleDbHelper;
import valnovex.personalaccounting.database.transactions.TransactionDbHelper;
import valnovex.personalaccounting.model.Article;
import valnovex.personalaccounting.model.ArticleCache;
import valnovex.personalaccounting.model.ArticleSub;
import valnovex.personalaccounting.model.Transaction;
import valnovex.personalaccounting.utils.BackupUtils;
import valnovex.personalaccounting.utils.MessageUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * Finance-wide changes that ask the user first.
 */
public class FinanceHelperUI {

    /**
     * Pastes a cut sub-article into another article after the user confirms, with its
     * transactions. When there is nothing to paste (no sub-article cut, or it is gone) the user is
     * told so; pasting into its own article does nothing. The callback hears OK after the move,
     * cancel when the user declines.
     */
    public static void moveSubArticleToAnotherArticle(Integer subArticleId, Integer fromArticleId, Integer toArticleId,
                                                      final Context context, final MessageUtils.onDialogFinished callback) {
        if (Utils.isNull(context)) {
            return;
        }
        final Article fromArticle = ArticleDbHelper.get(context).getArticleById(fromArticleId);
        final Article toArticle = ArticleDbHelper.get(context).getArticleById(toArticleId);
        final ArticleSub articleSub = Utils.isNull(fromArticle) ? null : fromArticle.getSubArticleById(subArticleId);
        if (Utils.isNullVarArgs(toArticle, articleSub) || DbSchema.DELETED.equals(articleSub.getDeleted())) {
            MessageUtils.showMessageBox(R.string.move_sub_article_title, R.string.move_sub_article_nothing_message, context);
            return;
        }
        if (Utils.isEquals(fromArticle.getID(), toArticle.getID())) {
            return;
        }
        MessageUtils.showMessageBox(context.getString(R.string.move_sub_article_title),
                context.getString(R.string.move_sub_article_confirm_message, articleSub.getName(), fromArticle.getName(), toArticle.getName()),
                R.string.move_sub_article_ok_title, android.R.string.cancel, context, new MessageUtils.onDialogFinished() {
                    @Override
                    public void onOKPressed(String text) {
                        ArticleDbHelper.get(context).moveSubArticle(fromArticle, toArticle, articleSub);
                        ArticleCache.get().clear();
                        if (!Utils.isNull(callback)) {
                            callback.onOKPressed(null);
                        }
                    }

                    @Override
                    public void onCancelPressed() {
                        if (!Utils.isNull(callback)) {
                            callback.onCancelPressed();
                        }
                    }
                });
    }
    /**
     * Matches the transactions' attachments with the files in the attachments folder: a name
     * whose file is gone is dropped from its transaction.
     */
    public static void syncAttachmentsOnDisk(Context context) {
        List<Transaction> transactions = TransactionDbHelper.get(context).getActiveTransactions();
        File attachmentsDirectory = BackupUtils.getBackupDirectory(Settings.ATTACHMENTS_DIRECTORY_NAME, context);
        if (Utils.isNullVarArgs(transactions, attachmentsDirectory))
            return;
        for (Transaction transaction : transactions) {
            if (Utils.isNull(transaction.getAttachments()))
                continue;
            List<String> found = new ArrayList<>();
            for (String name : transaction.getAttachments()) {
                if (new File(attachmentsDirectory, name).exists())
                    found.add(name);
            }
            if (found.size() == transaction.getAttachments().size())
                continue;
            transaction.setAttachments(found.isEmpty() ? null : found);
            TransactionDbHelper.get(context).updateAttachments(transaction);
        }
    }
}
