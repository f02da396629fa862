package valnovex.personalaccounting.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.billing.BillingStandIn;
import valnovex.personalaccounting.widget.WidgetHelper;

/**
 * What the pro version unlocks and its purchase from the app store. A bought pro version closes
 * the screen with OK and redraws the widgets (their buttons follow it); a failed purchase shows
 * the store's message.
 */
public class GetProVersionActivity extends AppCompatActivity {

    private TextView purchase_status_text_view;

    public static Intent newIntent(Context context) {
        return new Intent(context, GetProVersionActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_pro_version);
        setTitle(R.string.get_pro_title);

        purchase_status_text_view = findViewById(R.id.purchase_status_text_view);
        findViewById(R.id.buy_button).setOnClickListener(clickedView -> buyProVersion());
    }

    private void buyProVersion() {
        BillingStandIn.launchPurchase(BillingStandIn.PRODUCT_PRO_VERSION, new BillingStandIn.OnPurchaseCallback() {
            @Override
            public void onPurchased(String productId) {
                WidgetHelper.forceUpdateAllWidgets(GetProVersionActivity.this);
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void onFailed(String message) {
                purchase_status_text_view.setText(message);
                purchase_status_text_view.setVisibility(View.VISIBLE);
            }
        });
    }

}
