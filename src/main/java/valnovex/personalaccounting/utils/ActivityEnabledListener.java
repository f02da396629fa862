package valnovex.personalaccounting.utils;

import androidx.fragment.app.FragmentActivity;

/**
 * Called with the host activity once the fragment has one.
 */
public interface ActivityEnabledListener {
    void onActivityEnabled(FragmentActivity activity);
}
