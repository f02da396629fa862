/*
 * Checks the screen listing distinct transaction comments together with the comment suggestions on
 * the expense input. Expenses on account 1 and article 23 are written through TransactionDbHelper.
 * The list is then filtered through the toolbar search, and one text is denied and allowed again.
 * Each time, a newly built input screen for the same account and article shows whether the text is
 * offered.
 */
package valnovex.personalaccounting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Paint;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import valnovex.personalaccounting.AppTestBase;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.transactions.TransactionDbHelper;
import valnovex.personalaccounting.fragment.InputValueFragment;
import valnovex.personalaccounting.model.Transaction;

/**
 * The comment texts offered as suggestions: listed, searched, denied and allowed again.
 */
public class AutoCompleteTextsListActivityTest extends AppTestBase {

    private void expense(String comment) {
        Transaction transaction = new Transaction();
        transaction.setDirection(DbSchema.OUTCOME);
        transaction.setAccountID(1);
        transaction.setArticleID(23);
        transaction.setPostingDate(new Date());
        transaction.setComment(comment);
        TransactionDbHelper.get(context()).insert(transaction);
    }

    /**
     * Lays the list out 4000 pixels high so every comment row is bound before it is read.
     */
    private static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.auto_complete_texts_recycler_view);
        layOut(list, 4000);
        return list;
    }

    private static List<String> texts(Activity activity) {
        RecyclerView list = list(activity);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.list_item_text_view)).getText().toString());
        return texts;
    }

    private static String count(Activity activity) {
        return ((TextView) activity.findViewById(R.id.lines_count_text_view)).getText().toString();
    }

    /** What the comment field of a new expense on the same article suggests. */
    private List<String> suggestions() {
        // Builds an outcome input for account 1 and article 23, matching the inserted expenses,
        // and reads the comment field's adapter items in order.
        Activity input = Robolectric.buildActivity(InputValueActivity.class, InputValueActivity.newIntent(InputValueFragment.InputType.OUTCOME,
                1, null, 23, null, null, null, InputValueFragment.InputModes.CALCULATOR, context())).setup().get();
        ListAdapter adapter = ((AutoCompleteTextView) input.findViewById(R.id.comment_edit_text)).getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            texts.add((String) adapter.getItem(i));
        return texts;
    }

    @Test
    public void commentsAreListedSearchedDeniedAndAllowed() throws Exception {
        expense("Taxi to the airport");
        expense("Lunch");
        expense("Lunch");
        expense("Airport parking");
        // Five expenses give three texts: "Lunch" is counted once and the blank comment is left
        // out. They are listed in alphabetical order.
        expense("  ");
        Activity activity = Robolectric.buildActivity(AutoCompleteTextsListActivity.class).setup().get();
        assertEquals(List.of("Airport parking", "Lunch", "Taxi to the airport"), texts(activity));
        assertEquals("3", count(activity));

        Toolbar toolbar = activity.findViewById(R.id.top_toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // "AIRPORT" matches both airport texts regardless of case. The filter finishes
        // asynchronously, so the loop polls up to 200 times, 10 ms apart, idling each time until
        // the count reads "2".
        search.setQuery("AIRPORT", false);
        for (int i = 0; i < 200 && !"2".equals(count(activity)); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(List.of("Airport parking", "Taxi to the airport"), texts(activity));
        assertEquals("2", count(activity));

        // "Lunch" was used twice, so it is suggested first.
        assertEquals("Lunch", suggestions().get(0)); // the most used first
        // In the filtered list, index 0 is "Airport parking", so index 1 is the taxi row.
        View taxi = list(activity).getChildAt(1);
        TextView taxiText = taxi.findViewById(R.id.list_item_text_view);
        // Denying selects the button, strikes through the text and removes it from the
        // suggestions, leaving 2 of the 3 texts.
        taxi.findViewById(R.id.list_item_denied_button).performClick();
        assertTrue(taxi.findViewById(R.id.list_item_denied_button).isSelected());
        assertTrue((taxiText.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertFalse(suggestions().contains("Taxi to the airport"));
        assertEquals(2, suggestions().size());

        // A second click undoes all three effects.
        taxi.findViewById(R.id.list_item_denied_button).performClick();
        assertFalse(taxi.findViewById(R.id.list_item_denied_button).isSelected());
        assertEquals(0, taxiText.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertTrue(suggestions().contains("Taxi to the airport"));
    }
}
