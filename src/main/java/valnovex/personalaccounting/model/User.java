/*
 * Holds one user's lock data: the stored PIN and secret answer strings, the secret question id, an
 * attempt counter for each, and the time of the last failed secret answer. The id is fixed at
 * construction, and every other field has a setter. The int fields start at 0, while the strings
 * and the date start as null.
 */
package valnovex.personalaccounting.model;

import java.util.Date;

/**
 * A row of the Users table: the PIN and the secret answer (both MD5), and their remaining tries.
 */
public class User {

    public User(Integer id) {
        mID = id;
    }

    private Integer mID;
    private String mPin;
    /**
     * These are primitive ints, so a user built without a setter call has 0 attempts recorded for
     * both the PIN and the secret answer.
     */
    private int mPinAttempts;
    private int mSecretQuestionID;
    private String mSecretAnswer;
    private int mSecretAttempts;
    /**
     * This stays null until it is set, because nothing in this class updates it when a counter
     * changes.
     */
    private Date mSecretLastFailedTimeStamp;

    public Integer getID() {
        return mID;
    }
    public String getPin() {
        return mPin;
    }
    public int getPinAttempts() {
        return mPinAttempts;
    }
    public int getSecretQuestionID() {
        return mSecretQuestionID;
    }
    public String getSecretAnswer() {
        return mSecretAnswer;
    }
    public int getSecretAttempts() {
        return mSecretAttempts;
    }
    public Date getSecretLastFailedTimeStamp() {
        return mSecretLastFailedTimeStamp;
    }

    public void setPin(String pin) {
        mPin = pin;
    }
    public void setPinAttempts(int pinAttempts) {
        mPinAttempts = pinAttempts;
    }
    public void setSecretQuestionID(int secretQuestionID) {
        mSecretQuestionID = secretQuestionID;
    }
    public void setSecretAnswer(String secretAnswer) {
        mSecretAnswer = secretAnswer;
    }
    public void setSecretAttempts(int secretAttempts) {
        mSecretAttempts = secretAttempts;
    }
    public void setSecretLastFailedTimeStamp(Date secretLastFailedTimeStamp) {
        mSecretLastFailedTimeStamp = secretLastFailedTimeStamp;
    }
}
