package valnovex.personalaccounting.utils;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import valnovex.personalaccounting.R;

/**
 * An activity that shows one fragment, hands Back and the results of what it started on to it.
 */
public abstract class SingleFragmentActivity extends AppCompatActivity {

    /** Request codes below this are the app's own; higher ones belong to the fragment result registry. */
    private static final int APP_REQUEST_CODE_LIMIT = 0x10000;

    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        FragmentManager fm = getSupportFragmentManager();
        if (Utils.isNull(fm.findFragmentById(R.id.fragment_container))) {
            fm.beginTransaction().add(R.id.fragment_container, createFragment()).commit();
        }
    }

    protected Fragment getFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getFragment();
        if (fragment instanceof BaseFragment && !((BaseFragment) fragment).onBackPressed())
            return;
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getFragment();
        if (!Utils.isNull(fragment) && requestCode < APP_REQUEST_CODE_LIMIT)
            fragment.onActivityResult(requestCode, resultCode, data);
    }

}
