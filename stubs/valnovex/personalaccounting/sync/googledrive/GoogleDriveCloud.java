package valnovex.personalaccounting.sync.googledrive;

import android.content.Context;

/**
 * STAND-IN for the Google Drive cloud client, whose Google sign-in (play-services-auth) is not on
 * this build's class path. No Google account can be signed in, so there is never a last
 * signed-in account.
 */
public class GoogleDriveCloud {

    private static GoogleDriveCloud sGoogleDriveCloud;

    public static GoogleDriveCloud get(Context context) {
        if (sGoogleDriveCloud == null)
            sGoogleDriveCloud = new GoogleDriveCloud();
        return sGoogleDriveCloud;
    }

    /**
     * The signed-in account's name; always null here.
     */
    public String getLastSignedInAccountTitle() {
        return null;
    }

}
