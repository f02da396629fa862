/*
 * Tests the path from the get-pro dialog to the purchase screen, shown over a plain host activity.
 * Its neutral button starts GetProVersionActivity, and pressing buy there shows the billing status
 * text while the screen stays open and the app stays unpaid.
 */
package valnovex.personalaccounting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import valnovex.personalaccounting.AppTestBase;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.others.GetProVersionHelper;
import valnovex.personalaccounting.utils.ProtectUtils;

/**
 * Get pro: the get-pro dialog leads to the screen, whose purchase fails while the store answers unpaid.
 */
public class GetProVersionActivityTest extends AppTestBase {

    @Test
    public void dialogOpensScreenAndUnpaidPurchaseShowsTheFailure() throws Exception {
        // A bare Activity is enough to host the dialog and to record the screen it starts.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        GetProVersionHelper.showDialog(host);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Activity screen = startNext(host);
        assertTrue(screen instanceof GetProVersionActivity);

        screen.findViewById(R.id.buy_button).performClick();
        TextView status = screen.findViewById(R.id.purchase_status_text_view);
        assertEquals(View.VISIBLE, status.getVisibility());
        // The test environment answers that billing is not available, and the screen shows this as
        // its status.
        assertEquals("Billing is not available", status.getText().toString());
        assertFalse(screen.isFinishing());
        // After the failed purchase the app still reports the unpaid version.
        assertFalse(ProtectUtils.isProLegalVersion(screen));
    }
}
