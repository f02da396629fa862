package valnovex.personalaccounting.activity;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.personalaccounting.fragment.InputPasswordFragment;
import valnovex.personalaccounting.utils.SingleFragmentActivity;

/**
 * Sets a new PIN or checks the PIN; not secured itself, since it is the check.
 */
public class InputPasswordActivity extends SingleFragmentActivity {

    private static final String EXTRA_MODE = "Mode";

    public static Intent newIntent(InputPasswordFragment.Modes mode, Activity activity) {
        return new Intent(activity, InputPasswordActivity.class).putExtra(EXTRA_MODE, mode);
    }

    @Override
    protected Fragment createFragment() {
        return InputPasswordFragment.newInstance((InputPasswordFragment.Modes) getIntent().getSerializableExtra(EXTRA_MODE));
    }

}
