/*
 * Callback with one method for success and one for failure with a description.
 */
package valnovex.personalaccounting.fingerprint;

public interface OnFingerprintCallback {
    void onTaskCompleted();

    void onTaskFailed(String errorDescription);
}
