package valnovex.personalaccounting.database.articles;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import valnovex.personalaccounting.Settings.ListSortModes;
import valnovex.personalaccounting.database.DbSchema;

import valnovex.personalaccounting.database.DbSchema.ArticlesTable;
import valnovex.personalaccounting.database.DbSchema.ArticlesTable.Cols;
import valnovex.personalaccounting.database.DbSchema.TransactionsTable;
import valnovex.personalaccounting.database.DbSchemaHelper;
import valnovex.personalaccounting.gson.AppGson;
import valnovex.personalaccounting.model.Article;
import valnovex.personalaccounting.model.ArticleSub;
import valnovex.personalaccounting.utils.Utils;

/**
 * Reads and writes the Articles table; the sub-articles travel inside their article as JSON.
 * Without a connection (database being copied) reads return null and writes do nothing.
 */
public class ArticleDbHelper {

    private static ArticleDbHelper sArticleDbHelper;

    private final Context mContext;

    private ArticleDbHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Forgets the helper, so that the next get starts afresh on a replaced database.
     */
    public static void clear() {
        sArticleDbHelper = null;
    }

    public static ArticleDbHelper get(Context context) {
        if (Utils.isNull(sArticleDbHelper)) {
            sArticleDbHelper = new ArticleDbHelper(context);
        }
        return sArticleDbHelper;
    }

    private SQLiteDatabase getDatabase() {
        return DbSchemaHelper.get(mContext).getOperationDatabase();
    }

    public Article getArticleById(Integer id) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, id)) {
            return null;
        }
        ArticleCursorWrapper cursor = new ArticleCursorWrapper(db.query(ArticlesTable.NAME, null,
                Cols.ID + " = ?", new String[]{id.toString()}, null, null, null));
        try {
            return cursor.moveToFirst() ? cursor.getArticle() : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The active user articles of a direction (the system transfer articles are left out) in the
     * given order. The amount orders go by the total of the article's active transactions; the
     * manual order, which articles do not keep, is by id.
     */
    public List<Article> getArticles(int direction, ListSortModes sortMode) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNull(db)) {
            return null;
        }
        List<Article> items = new ArrayList<>();
        ArticleCursorWrapper cursor = new ArticleCursorWrapper(db.rawQuery(
                "select a.* from " + ArticlesTable.NAME + " a where a." + Cols.DIRECTION + " = ?" +
                        " and (a." + Cols.DELETED + " is null or a." + Cols.DELETED + " = ?)" +
                        " and (a." + Cols.SYSTEM + " is null or a." + Cols.SYSTEM + " = ?)" +
                        " order by " + getOrderBy(sortMode),
                new String[]{String.valueOf(direction), DbSchema.ACTIVE.toString(), DbSchema.ARTICLE_USER.toString()}));
        try {
            while (cursor.moveToNext()) {
                items.add(cursor.getArticle());
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    private static String getOrderBy(ListSortModes sortMode) {
        final String amount = "(select coalesce(sum(t." + TransactionsTable.Cols.AMOUNT + "), 0) from " + TransactionsTable.NAME + " t" +
                " where t." + TransactionsTable.Cols.ARTICLE_ID + " = a." + Cols.ID +
                " and (t." + TransactionsTable.Cols.DELETED + " is null or t." + TransactionsTable.Cols.DELETED + " = " + DbSchema.ACTIVE + "))";
        if (Utils.isNull(sortMode)) {
            return "a." + Cols.ID;
        }
        switch (sortMode) {
            case SORT_TIMESTAMP:
                return "a." + Cols.TIME_STAMP + ", a." + Cols.ID;
            case SORT_TIMESTAMP_DESC:
                return "a." + Cols.TIME_STAMP + " desc, a." + Cols.ID + " desc";
            case SORT_TITLE:
                return "a." + Cols.NAME + " collate nocase, a." + Cols.ID;
            case SORT_TITLE_DESC:
                return "a." + Cols.NAME + " collate nocase desc, a." + Cols.ID;
            case SORT_AMOUNT:
                return amount + ", a." + Cols.ID;
            case SORT_AMOUNT_DESC:
                return amount + " desc, a." + Cols.ID;
            default:
                return "a." + Cols.ID;
        }
    }

    /**
     * Inserts an active user article of the model's direction, stamped with the current time, and
     * returns its new id; -1 when nothing was inserted.
     */
    public long insert(Article article) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, article)) {
            return -1;
        }
        ContentValues values = getContentValues(article);
        values.put(Cols.DIRECTION, article.getDirection());
        values.put(Cols.SYSTEM, DbSchema.ARTICLE_USER);
        values.put(Cols.DELETED, DbSchema.ACTIVE);
        return db.insert(ArticlesTable.NAME, null, values);
    }

    private static ContentValues getContentValues(Article article) {
        ContentValues values = new ContentValues();
        values.put(Cols.NAME, article.getName());
        values.put(Cols.IMAGE_RESOURCE_ID, article.getImageResourceId());
        values.put(Cols.IMAGE_TYPE, article.getImageType());
        values.put(Cols.IMAGE_EMOJI_TEXT, article.getImageEmojiText());
        values.put(Cols.SUB_ARTICLES, Utils.isNull(article.getSubArticles()) ? null :
                AppGson.get().getGson().toJson(article.getSubArticles(), new TypeToken<ArrayList<ArticleSub>>() {}.getType()));
        values.put(Cols.VOUCHER_PARSING_RULES, article.getVoucherParsingRules());
        values.put(Cols.TIME_STAMP, Calendar.getInstance().getTimeInMillis());
        return values;
    }

    /**
     * Writes the fields the model holds (the deleted flag when it is set), the sub-articles as one
     * JSON list, and stamps the row with the current time so that cloud sync sees the change.
     */
    public void update(Article article) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, article) || Utils.isNull(article.getID())) {
            return;
        }
        ContentValues values = getContentValues(article);
        if (!Utils.isNull(article.getDeleted())) {
            values.put(Cols.DELETED, article.getDeleted());
        }
        db.update(ArticlesTable.NAME, values, Cols.ID + " = ?", new String[]{article.getID().toString()});
    }

    /**
     * Moves the sub-article from one article to the other, where it gets the next free id, and
     * points the transactions of the old pair of ids at the new pair. Everything is written in one
     * database transaction.
     */
    public void moveSubArticle(Article fromArticle, Article toArticle, ArticleSub articleSub) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, fromArticle, toArticle, articleSub)) {
            return;
        }
        ArticleSub movedArticleSub = new ArticleSub(toArticle.getNextSubArticleId(), articleSub.getName(),
                articleSub.getImageResourceId(), articleSub.getDeleted(), articleSub.getVoucherParsingRules());
        movedArticleSub.setImageType(articleSub.getImageType());
        movedArticleSub.setImageEmojiText(articleSub.getImageEmojiText());
        fromArticle.removeSubArticle(articleSub);
        toArticle.addSubArticle(movedArticleSub);

        ContentValues values = new ContentValues();
        values.put(TransactionsTable.Cols.ARTICLE_ID, toArticle.getID());
        values.put(TransactionsTable.Cols.SUB_ARTICLE_ID, movedArticleSub.getID());
        values.put(TransactionsTable.Cols.TIME_STAMP, Calendar.getInstance().getTimeInMillis());
        db.beginTransaction();
        try {
            update(fromArticle);
            update(toArticle);
            db.update(TransactionsTable.NAME, values,
                    TransactionsTable.Cols.ARTICLE_ID + " = ? and " + TransactionsTable.Cols.SUB_ARTICLE_ID + " = ?",
                    new String[]{fromArticle.getID().toString(), articleSub.getID().toString()});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The newest time_stamp of the table in milliseconds, 0 when there is none or no connection.
     */
    public long getMaxTimeStamp() {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNull(db)) {
            return 0;
        }
        Cursor cursor = db.query(ArticlesTable.NAME, new String[]{"max(" + Cols.TIME_STAMP + ")"}, null, null, null, null, null);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }
    /**
     * The article not deleted with exactly this name, or null.
     */
    public Article getArticleByName(String name) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, name)) {
            return null;
        }
        ArticleCursorWrapper cursor = new ArticleCursorWrapper(db.query(ArticlesTable.NAME, null,
                Cols.NAME + " = ? and (" + Cols.DELETED + " is null or " + Cols.DELETED + " = ?)",
                new String[]{name, DbSchema.ACTIVE.toString()}, null, null, Cols.ID));
        try {
            return cursor.moveToFirst() ? cursor.getArticle() : null;
        } finally {
            cursor.close();
        }
    }
}
