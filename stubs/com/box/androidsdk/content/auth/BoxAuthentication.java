package com.box.androidsdk.content.auth;

/**
 * STAND-IN for the Box content SDK's sign-in events (the SDK is not served); models.BoxSession reports to the
 * listener.
 */
public class BoxAuthentication {

    public interface AuthListener {
        void onRefreshed(BoxAuthenticationInfo info);
        void onAuthCreated(BoxAuthenticationInfo info);
        void onAuthFailure(BoxAuthenticationInfo info, Exception ex);
        void onLoggedOut(BoxAuthenticationInfo info, Exception ex);
    }

    public static class BoxAuthenticationInfo {
    }
}
