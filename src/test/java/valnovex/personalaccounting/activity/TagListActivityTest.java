/*
 * Drives the tag list screen through Robolectric and checks its rows against the tag table. The
 * first test reaches the screen from the start screen's menu, and the second builds it directly.
 * The static helpers read the laid-out RecyclerView, find a row by its shown name, answer the
 * latest text dialog and open a row's popup menu, so each test acts only through views and
 * dialogs. The colour test depends on the order in which the colour dialog's checkbox and tile are
 * tapped, and on the default being stored before the next tag is added.
 */
package valnovex.personalaccounting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import valnovex.personalaccounting.AppTestBase;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.tags.TagDbHelper;
import valnovex.personalaccounting.model.Tag;

/**
 * Tags: from the start screen's menu, add, rename, delete, sort, and the colours.
 */
public class TagListActivityTest extends AppTestBase {

    /**
     * RecyclerView only has child views for rows it has laid out, so every read goes through this
     * layout step first. The helpers then read children in on-screen order, which is the order the
     * sort assertions compare.
     */
    private static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.list_view);
        layOut(list, 4000);
        return list;
    }

    private static List<String> names(Activity activity) {
        RecyclerView list = list(activity);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.list_item_text_view)).getText().toString());
        return names;
    }

    /**
     * A name not in the list gives indexOf -1, and getChildAt then returns null, so the caller
     * fails on its next findViewById.
     */
    private static View row(Activity activity, String name) {
        return list(activity).getChildAt(names(activity).indexOf(name));
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Serves the add and the rename dialogs alike, since both are the latest AlertDialog with the
     * same input field. Idling afterwards lets the list refresh before it is read.
     */
    private static void input(String text) {
        ((EditText) latestDialog().findViewById(R.id.input_text)).setText(text);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void rowMenu(Activity activity, String name, int itemTitle) {
        row(activity, name).findViewById(R.id.list_item_menu_button).performClick();
        pickPopupItem(context(), itemTitle);
    }

    /**
     * Reads the table rather than the screen, so the colour checks test what was stored. It
     * returns null when no active tag has the name.
     */
    private static Tag tag(String name) {
        for (Tag tag : TagDbHelper.get(org.robolectric.RuntimeEnvironment.getApplication()).getActiveTags(null))
            if (name.equals(tag.getName()))
                return tag;
        return null;
    }

    /** Picks the palette's tile at the index in the open colour dialog. */
    private static void pickColor(FragmentActivity activity, int index, boolean saveAsDefault) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Color");
        // The checkbox has to be ticked before the tile, because the tile's click applies the
        // pick, and the test later expects the saved default on a new tag.
        if (saveAsDefault)
            dialog.requireView().findViewById(R.id.save_as_defaults_checkbox).performClick();
        ViewGroup palette = dialog.requireView().findViewById(R.id.content_frame);
        palette.getChildAt(index).findViewById(R.id.color_frame_view).performClick();
        idle();
    }

    @Test
    public void startScreenMenuOpensTagsThatAreAddedRenamedSortedAndDeleted() throws Exception {
        Settings.get(context()).setWelcomeFinished(true);
        Activity start = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        assertTrue(shadowOf(start).clickMenuItem(R.id.menu_start_screen_tags_item));
        Activity tags = startNext(start);
        assertTrue(tags instanceof TagListActivity);

        // The list shows tags by name, ascending, by default: "Work" is added before "Home" but
        // still lists second.
        tags.findViewById(R.id.add_button).performClick();
        input("Work");
        tags.findViewById(R.id.add_button).performClick();
        input("Home");
        assertEquals(List.of("Home", "Work"), names(tags));

        // A tap on a row's frame opens the same text dialog as the add button, this time renaming
        // the tag.
        row(tags, "Work").findViewById(R.id.list_item_frame_view).performClick();
        input("Job");
        assertEquals(List.of("Home", "Job"), names(tags));

        tags.findViewById(R.id.sort_mode_button).performClick();
        pickPopupItem(context(), R.string.sort_mode_title_desc);
        assertEquals(List.of("Job", "Home"), names(tags));

        // Delete asks for confirmation. The positive button confirms it, after which both the rows
        // and the active tags in the table drop to one.
        rowMenu(tags, "Home", R.string.tag_menu_delete);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("Job"), names(tags));
        assertEquals(1, TagDbHelper.get(context()).getActiveTags(null).size());
        // The screen reports RESULT_OK to its caller once its tags have changed.
        assertEquals(Activity.RESULT_OK, shadowOf(tags).getResultCode());
    }

    @Test
    public void backgroundAndTextColoursAreSavedAndTheDefaultGoesToNewTags() {
        Tag trip = new Tag();
        trip.setName("Trip");
        trip.setDeleted(DbSchema.ACTIVE);
        // Inserted straight into the table before the screen is built, so the screen lists it when
        // it is created.
        TagDbHelper.get(context()).insert(trip);
        FragmentActivity tags = Robolectric.buildActivity(TagListActivity.class).setup().get();
        int[] palette = context().getResources().getIntArray(R.array.dialog_colors);

        rowMenu(tags, "Trip", R.string.tag_menu_background_color);
        // The first tile is picked with save-as-default ticked and the last tile without it, so
        // the background default is saved but the text colour is not.
        pickColor(tags, 0, true);
        rowMenu(tags, "Trip", R.string.tag_menu_text_color);
        pickColor(tags, palette.length - 1, false);

        assertEquals(Integer.valueOf(palette[0]), tag("Trip").getColor());
        assertEquals(Integer.valueOf(palette[palette.length - 1]), tag("Trip").getTextColor());
        View row = row(tags, "Trip");
        // Both the stored values and the row's drawn background and text colour must match the
        // picked tiles.
        assertEquals(palette[0], ((ColorDrawable) row.findViewById(R.id.list_item_frame_view).getBackground()).getColor());
        assertEquals(palette[palette.length - 1], ((TextView) row.findViewById(R.id.list_item_text_view)).getCurrentTextColor());

        tags.findViewById(R.id.add_button).performClick();
        input("Visa");
        // Visa is added after the default was saved, so it takes the first palette colour without
        // any colour dialog.
        assertEquals(Integer.valueOf(palette[0]), tag("Visa").getColor());
    }
}
