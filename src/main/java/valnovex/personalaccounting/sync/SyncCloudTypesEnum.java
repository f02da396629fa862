package valnovex.personalaccounting.sync;

/**
 * The cloud that the data is synchronised with; the value is what Settings stores.
 */
public enum SyncCloudTypesEnum {
    NONE(0), GOOGLE_DRIVE(1), YANDEX_DISK(2), DROPBOX(3), BOX(4);

    private final int mValue;

    SyncCloudTypesEnum(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public static SyncCloudTypesEnum fromInteger(int value) {
        for (SyncCloudTypesEnum type : values()) {
            if (type.mValue == value)
                return type;
        }
        return null;
    }
}
