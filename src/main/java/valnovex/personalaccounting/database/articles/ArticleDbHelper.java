package valnovex.personalaccounting.database.articles;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;

import valnovex.personalaccounting.database.DbSchema.ArticlesTable;
import valnovex.personalaccounting.database.DbSchema.ArticlesTable.Cols;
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
     * Writes the fields the model holds, the sub-articles as one JSON list, and stamps the row
     * with the current time so that cloud sync sees the change.
     */
    public void update(Article article) {
        SQLiteDatabase db = getDatabase();
        if (Utils.isNullVarArgs(db, article) || Utils.isNull(article.getID())) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(Cols.NAME, article.getName());
        values.put(Cols.IMAGE_RESOURCE_ID, article.getImageResourceId());
        values.put(Cols.IMAGE_TYPE, article.getImageType());
        values.put(Cols.IMAGE_EMOJI_TEXT, article.getImageEmojiText());
        values.put(Cols.SUB_ARTICLES, Utils.isNull(article.getSubArticles()) ? null :
                AppGson.get().getGson().toJson(article.getSubArticles(), new TypeToken<ArrayList<ArticleSub>>() {}.getType()));
        values.put(Cols.TIME_STAMP, Calendar.getInstance().getTimeInMillis());
        db.update(ArticlesTable.NAME, values, Cols.ID + " = ?", new String[]{article.getID().toString()});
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
}
