package valnovex.personalaccounting.sync.dropbox;

import com.dropbox.core.v2.users.FullAccount;

import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.Utils;

public class DropboxUtils {
    /**
     * A null account gives an empty string. The display name, when present, goes on its own line
     * above the email; otherwise only the email is returned.
     */
    public static String getFullAccountInfoFormatted(FullAccount account) {
        StringBuilder sb = new StringBuilder();
        if (Utils.isNull(account)) {
            return StringUtils.EMPTY_STRING;
        }

        if (!Utils.isNull(account.getName()) && !Utils.isNull(account.getName().getDisplayName())) {
            sb.append(account.getName().getDisplayName());
            sb.append("\n");
        }

        sb.append(account.getEmail());

        return sb.toString();
    }
}
