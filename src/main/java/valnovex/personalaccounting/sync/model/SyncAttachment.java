package valnovex.personalaccounting.sync.model;

import java.io.File;

/**
 * One attachment to sync: its name (the key on the cloud) and its local file.
 */
public class SyncAttachment {

    private final String mName;
    private final File mFile;

    public SyncAttachment(String name, File file) {
        mName = name;
        mFile = file;
    }

    public String getName() {
        return mName;
    }

    public File getFile() {
        return mFile;
    }

}
