package valnovex.personalaccounting.utils;

import android.content.Intent;

/**
 * Receives a dialog's result the way a target fragment's onActivityResult would.
 */
public interface ActivityResultFinished {
    void onCompletedActivityResult(int requestCode, int resultCode, Intent data);
}
