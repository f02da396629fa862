package valnovex.personalaccounting.notificationlistener;

import android.content.Intent;
import android.service.notification.NotificationListenerService;

/**
 * The notification listener the user allows in the system settings, so that payments announced by
 * bank apps' notifications can be read.
 */
public class NotificationListener extends NotificationListenerService {

    /**
     * Opens the system screen where the user allows the app to read notifications.
     */
    public static Intent getIntentNotificationListenerSettings() {
        return new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
    }

}
