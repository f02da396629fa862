/*
 * Opens a secured screen holding one TransactionListFragment, and the extras in the launching
 * Intent choose which transactions it lists. Each static factory fills the same keys for one entry
 * point: account and article, one transaction, a filter list, a scheduled transaction, an SMS
 * parsing rule, or a budget. createFragment reads every key back and passes each value, null or
 * not, to TransactionListFragment.newInstance. The factories and createFragment share these keys
 * and the value types stored under them, so a change on one side needs the same change on the
 * other.
 */
package valnovex.personalaccounting.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;

import valnovex.personalaccounting.activity.secured.SecuredSingleFragmentActivity;
import valnovex.personalaccounting.fragment.TransactionListFragment;
import valnovex.personalaccounting.gson.AppGson;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.model.ArticleSubArticleFilter;
import valnovex.personalaccounting.model.PageItemContent;
import valnovex.personalaccounting.model.SchedulerTransaction;
import valnovex.personalaccounting.model.SmsMessageParsingRule;
import valnovex.personalaccounting.model.Transaction;
import valnovex.personalaccounting.utils.StringUtils;

public class TransactionListActivity extends SecuredSingleFragmentActivity {
	public static final String EXTRA_ACCOUNT_ID = "TransactionListActivity.EXTRA_ACCOUNT_ID";
	public static final String EXTRA_ARTICLE_ID = "TransactionListActivity.EXTRA_ARTICLE_ID";
	public static final String EXTRA_ARTICLE_IDS = "TransactionListActivity.EXTRA_ARTICLE_IDS";
	public static final String EXTRA_SUB_ARTICLE_ID = "TransactionListActivity.EXTRA_SUB_ARTICLE_ID";
	/**
	 * Only newIntentBudget writes this account ID list, so createFragment gets null for it from
	 * every other factory.
	 */
	public static final String EXTRA_ACCOUNT_IDS = "TransactionListActivity.EXTRA_ACCOUNT_IDS";
	public static final String EXTRA_PAGE_ITEM = "TransactionListActivity.EXTRA_PAGE_ITEM";
	public static final String EXTRA_DIRECTION = "TransactionListActivity.EXTRA_DIRECTION";
	public static final String EXTRA_SCHEDULER_ID = "TransactionListActivity.EXTRA_SCHEDULER_ID";
	public static final String EXTRA_PARSING_RULE_ID = "TransactionListActivity.EXTRA_PARSING_RULE_ID";
	public static final String EXTRA_TRANSACTION_ID = "TransactionListActivity.EXTRA_TRANSACTION_ID";
	public static final String EXTRA_TAGS = "TransactionListActivity.EXTRA_TAGS";

	/**
	 * Lists one account and article narrowed to a sub-article, a direction and tags. This is the
	 * only factory that writes the sub-article extra, so the other factories leave it null in
	 * createFragment.
	 */
	public static Intent newIntent(PageItemContent pageItem, Integer accountId, Integer articleId, Integer subArticleId, Integer direction, ArrayList<Long> tags, Context c) {
		Intent i = new Intent(c, TransactionListActivity.class);
		i.putExtra(EXTRA_PAGE_ITEM, pageItem);
		i.putExtra(EXTRA_ACCOUNT_ID, accountId);
		i.putExtra(EXTRA_ARTICLE_ID, articleId);
		i.putExtra(EXTRA_SUB_ARTICLE_ID, subArticleId);
		Gson gson = AppGson.get().getGson();
		Type type = new TypeToken<ArrayList<ArticleSubArticleFilter>>(){}.getType();
		// Gson writes a null list as the text null, which reads back as null, so createFragment
		// passes no article filter list for this launch.
		String json = gson.toJson(null, type);
		i.putExtra(EXTRA_ARTICLE_IDS, json);
		i.putExtra(EXTRA_DIRECTION, direction);
		// The Serializable cast picks one putExtra overload for the null literal, which would
		// otherwise be ambiguous. The key then exists but reads back null, just like a missing
		// key.
		i.putExtra(EXTRA_SCHEDULER_ID, (Serializable)null);
		i.putExtra(EXTRA_PARSING_RULE_ID, (Serializable)null);
		i.putExtra(EXTRA_TRANSACTION_ID, (Serializable)null);
		i.putExtra(EXTRA_TAGS, tags);
		return i;
	}

	/**
	 * Sets the same extras as the sub-article overload except the sub-article ID, which
	 * createFragment then reads as null.
	 */
	public static Intent newIntent(PageItemContent pageItem, Integer accountId, Integer articleId,
								   Integer direction, ArrayList<Long> tags, Context c) {
		Intent i = new Intent(c, TransactionListActivity.class);
		i.putExtra(EXTRA_PAGE_ITEM, pageItem);
		i.putExtra(EXTRA_ACCOUNT_ID, accountId);
		i.putExtra(EXTRA_ARTICLE_ID, articleId);
		Gson gson = AppGson.get().getGson();
		Type type = new TypeToken<ArrayList<ArticleSubArticleFilter>>(){}.getType();
		String json = gson.toJson(null, type);
		i.putExtra(EXTRA_ARTICLE_IDS, json);
		i.putExtra(EXTRA_DIRECTION, direction);
		i.putExtra(EXTRA_SCHEDULER_ID, (Serializable)null);
		i.putExtra(EXTRA_PARSING_RULE_ID, (Serializable)null);
		i.putExtra(EXTRA_TRANSACTION_ID, (Serializable)null);
		i.putExtra(EXTRA_TAGS, tags);
		return i;
	}

	/**
	 * Scopes the list to one transaction: the article and tag extras are cleared and the
	 * transaction's ID is stored. transaction must not be null, and createFragment reads its ID
	 * back as a Long.
	 */
	public static Intent newIntent(PageItemContent pageItem, Integer accountId, Integer direction, Transaction transaction, Context c) {
		Intent i = new Intent(c, TransactionListActivity.class);
		i.putExtra(EXTRA_PAGE_ITEM, pageItem);
		i.putExtra(EXTRA_ACCOUNT_ID, accountId);
		i.putExtra(EXTRA_ARTICLE_ID, (Serializable)null);
		i.putExtra(EXTRA_ARTICLE_IDS, (Serializable)null);
		i.putExtra(EXTRA_DIRECTION, direction);
		i.putExtra(EXTRA_SCHEDULER_ID, (Serializable)null);
		i.putExtra(EXTRA_PARSING_RULE_ID, (Serializable)null);
		i.putExtra(EXTRA_TRANSACTION_ID, transaction.getID());
		i.putExtra(EXTRA_TAGS, (Serializable)null);
		return i;
	}

	/**
	 * Lists transactions that match a list of article and sub-article filters. This factory writes
	 * no account ID, so createFragment passes null for it. The filters travel as JSON text and
	 * createFragment parses them back with the same TypeToken.
	 */
	public static Intent newIntent(PageItemContent pageItem, ArrayList<ArticleSubArticleFilter> filters, Integer direction, Context c) {
		Intent i = new Intent(c, TransactionListActivity.class);
		i.putExtra(EXTRA_PAGE_ITEM, pageItem);
		i.putExtra(EXTRA_ARTICLE_ID, (Serializable)null);
		Gson gson = AppGson.get().getGson();
		Type type = new TypeToken<ArrayList<ArticleSubArticleFilter>>(){}.getType();
		String json = gson.toJson(filters, type);
		i.putExtra(EXTRA_ARTICLE_IDS, json);
		i.putExtra(EXTRA_DIRECTION, direction);
		i.putExtra(EXTRA_SCHEDULER_ID, (Serializable)null);
		i.putExtra(EXTRA_PARSING_RULE_ID, (Serializable)null);
		i.putExtra(EXTRA_TRANSACTION_ID, (Serializable)null);
		i.putExtra(EXTRA_TAGS, (Serializable)null);
		return i;
	}

	/**
	 * Shows transactions tied to one scheduled transaction. Only the scheduler ID is set, and
	 * createFragment reads it back as an Integer. Every other extra, the page item included, reads
	 * as null.
	 */
	public static Intent newIntent(SchedulerTransaction schedulerTransaction, Context c) {
		Intent i = new Intent(c, TransactionListActivity.class);
		i.putExtra(EXTRA_PAGE_ITEM, (Serializable)null);
		i.putExtra(EXTRA_ACCOUNT_ID, (Serializable)null);
		i.putExtra(EXTRA_ARTICLE_ID, (Serializable)null);
		i.putExtra(EXTRA_ARTICLE_IDS, (Serializable)null);
		i.putExtra(EXTRA_DIRECTION, (Serializable)null);
		i.putExtra(EXTRA_SCHEDULER_ID, schedulerTransaction.getID());
		i.putExtra(EXTRA_PARSING_RULE_ID, (Serializable)null);
		i.putExtra(EXTRA_TRANSACTION_ID, (Serializable)null);
		i.putExtra(EXTRA_TAGS, (Serializable)null);
		return i;
	}

	/**
	 * Covers all accounts through Account.ALL_ACCOUNTS_ID, limited to one SMS parsing rule whose
	 * ID createFragment reads back as a Long.
	 */
	public static Intent newIntent(SmsMessageParsingRule smsMessageParsingRule, Context c) {
		Intent i = new Intent(c, TransactionListActivity.class);
		i.putExtra(EXTRA_PAGE_ITEM, (Serializable)null);
		i.putExtra(EXTRA_ACCOUNT_ID, Account.ALL_ACCOUNTS_ID);
		i.putExtra(EXTRA_ARTICLE_ID, (Serializable)null);
		i.putExtra(EXTRA_ARTICLE_IDS, (Serializable)null);
		i.putExtra(EXTRA_DIRECTION, (Serializable)null);
		i.putExtra(EXTRA_SCHEDULER_ID, (Serializable)null);
		i.putExtra(EXTRA_PARSING_RULE_ID, smsMessageParsingRule.getID());
		i.putExtra(EXTRA_TRANSACTION_ID, (Serializable)null);
		i.putExtra(EXTRA_TAGS, (Serializable)null);
		return i;
	}

	/**
	 * Budget view: the single account extra means all accounts, and the actual account set goes in
	 * as an Integer list. createFragment reads that list with the matching
	 * getIntegerArrayListExtra.
	 */
	public static Intent newIntentBudget(PageItemContent pageItem, ArrayList<ArticleSubArticleFilter> filters, Integer direction, ArrayList<Integer> accountIds, ArrayList<Long> tags, Context c) {
		Intent i = new Intent(c, TransactionListActivity.class);
		i.putExtra(EXTRA_PAGE_ITEM, pageItem);
		i.putExtra(EXTRA_ACCOUNT_ID, Account.ALL_ACCOUNTS_ID);
		i.putExtra(EXTRA_ARTICLE_ID, (Serializable)null);
		Gson gson = AppGson.get().getGson();
		Type type = new TypeToken<ArrayList<ArticleSubArticleFilter>>(){}.getType();
		String json = gson.toJson(filters, type);
		i.putExtra(EXTRA_ARTICLE_IDS, json);
		i.putExtra(EXTRA_DIRECTION, direction);
		i.putIntegerArrayListExtra(EXTRA_ACCOUNT_IDS, accountIds);
		i.putExtra(EXTRA_SCHEDULER_ID, (Serializable)null);
		i.putExtra(EXTRA_PARSING_RULE_ID, (Serializable)null);
		i.putExtra(EXTRA_TRANSACTION_ID, (Serializable)null);
		i.putExtra(EXTRA_TAGS, tags);
		return i;
	}

	@Override
	protected Fragment createFragment() {
		// Each extra is read with the getter and cast that match how the factories stored it. A
		// key a factory left out or set to null yields null, so each newIntent variant gets a
		// fragment with only its own filters set.
		PageItemContent pageItem = (PageItemContent)getIntent().getSerializableExtra(EXTRA_PAGE_ITEM);
		Integer accountId = (Integer)getIntent().getSerializableExtra(EXTRA_ACCOUNT_ID);
		Integer articleId = (Integer)getIntent().getSerializableExtra(EXTRA_ARTICLE_ID);
		Integer subArticleId = (Integer)getIntent().getSerializableExtra(EXTRA_SUB_ARTICLE_ID);
		ArrayList<Integer> accountIds = getIntent().getIntegerArrayListExtra(EXTRA_ACCOUNT_IDS);

		// The filter JSON is parsed only when it is not blank. The single-transaction, scheduler
		// and SMS factories store null here, which gives a null filter list.
		String jsonArticles = getIntent().getStringExtra(EXTRA_ARTICLE_IDS);
		Integer schedulerId = (Integer)getIntent().getSerializableExtra(EXTRA_SCHEDULER_ID);
		Long smsMessageParsingRuleId = (Long)getIntent().getSerializableExtra(EXTRA_PARSING_RULE_ID);
		Long transactionId = (Long)getIntent().getSerializableExtra(EXTRA_TRANSACTION_ID);
		// Tags come back as the ArrayList the factories stored, through an unchecked cast to
		// ArrayList<Long>.
		return TransactionListFragment.newInstance(pageItem, accountId, articleId, subArticleId,
				!StringUtils.isNullOrBlank(jsonArticles) ? AppGson.get().getGson().fromJson(jsonArticles, new TypeToken<ArrayList<ArticleSubArticleFilter>>(){}.getType()) : null,
				(Integer)getIntent().getSerializableExtra(EXTRA_DIRECTION), accountIds, schedulerId, smsMessageParsingRuleId,transactionId,
				(ArrayList<Long>)getIntent().getSerializableExtra(EXTRA_TAGS));
	}
}
