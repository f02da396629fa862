package valnovex.personalaccounting.sync.model;

/**
 * The side whose data wins a sync: this device or the cloud.
 */
public enum SyncSourceTypes {
    MY_DEVICE, CLOUD_DRIVE
}
