package valnovex.personalaccounting.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import valnovex.personalaccounting.R;

/**
 * Base of the app's screens: runs work once an activity is attached and closes the screen with a result.
 */
public class BaseFragment extends Fragment {

    public static final String EXTRA_NEED_RESTART = "NeedRestart";

    private final PendingActivityListener mPendingActivityListener = new PendingActivityListener();

    private Toolbar mToolbar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mPendingActivityListener.onAttach(context);
    }

    /**
     * Runs the listener now if an activity is attached, else as soon as one is.
     */
    public void getAvailableActivity(ActivityEnabledListener listener) {
        mPendingActivityListener.run(getActivity(), listener);
    }

    /**
     * Makes the screen's own toolbar its top bar: no title, a back arrow that acts as Back. The
     * window's action bar, if the theme gives one, is hidden.
     */
    public void resetTitleAndAddBackButton(View rootView, int toolbarResId) {
        Toolbar toolbar = rootView.findViewById(toolbarResId);
        if (Utils.isNull(toolbar))
            return;
        mToolbar = toolbar;
        toolbar.setTitle(StringUtils.EMPTY_STRING);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        activity.onBackPressed();
                    }
                });
            }
        });
        if (getActivity() instanceof AppCompatActivity && !Utils.isNull(((AppCompatActivity) getActivity()).getSupportActionBar()))
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
    }

    /**
     * Back pressed on the host: true lets the activity go back, false keeps the screen.
     */
    public boolean onBackPressed() {
        return true;
    }

    /**
     * The screen has an options menu.
     */
    public void setHasOptionsMenu() {
        setHasOptionsMenu(true);
    }

    public void updateUI() {
    }

    /**
     * Fills the screen's menu. It is called once the view is created, for a screen that called
     * setHasOptionsMenu() and resetTitleAndAddBackButton: the menu is that toolbar's, and its
     * items go to onOptionsItemSelected.
     */
    public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!hasOptionsMenu() || Utils.isNullVarArgs(mToolbar, getActivity()))
            return;
        onCreateMenu(mToolbar.getMenu(), getActivity().getMenuInflater());
        mToolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
    }

    /**
     * Sets OK as the host's result without closing it, so its caller refreshes.
     */
    public void setActivityResultOK() {
        if (!Utils.isNull(getActivity()))
            getActivity().setResult(Activity.RESULT_OK);
    }

    public void setActivityResultOKAndClose() {
        setActivityResultOKAndClose(new Intent());
    }

    public void setActivityResultOKAndClose(Intent data) {
        Activity activity = getActivity();
        if (Utils.isNull(activity))
            return;
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    /**
     * Closes with OK and asks the caller to restart, so that language or theme changes apply.
     */
    public void setActivityResultOKAndCloseNeedRestart() {
        setActivityResultOKAndClose(new Intent().putExtra(EXTRA_NEED_RESTART, true));
    }

}
