package com.box.androidsdk.content.models;

/**
 * STAND-IN for the Box content SDK's user model (the SDK is not served): the signed-in local account.
 */
public class BoxUser {

    private final String mName;
    private final String mLogin;

    public BoxUser(String name, String login) {
        mName = name;
        mLogin = login;
    }

    public String getName() {
        return mName;
    }

    public String getLogin() {
        return mLogin;
    }
}
