/*
 * Turns package-manager query results into app entries for choosers, and finds the activity of one
 * package that handles an action. processResolveInfoList folds several activities of one package
 * into a single PackageApplicationInfo with that app's label and icon. getResolveInfoByPackageName
 * queries one package and takes the first match.
 */
package valnovex.personalaccounting.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

public class PackageUtils {

    /**
     * One entry per package of the list, in its order; an empty list for null.
     */
    public static List<PackageApplicationInfo> processResolveInfoList(List<ResolveInfo> resolveInfoList, Context context) {
        List<PackageApplicationInfo> result = new ArrayList<>();
        // A null list or a null context gives the empty list rather than null, so callers can
        // iterate without a check.
        if (Utils.isNullVarArgs(resolveInfoList, context))
            return result;
        PackageManager packageManager = context.getPackageManager();
        List<String> packageNames = new ArrayList<>();
        for (ResolveInfo resolveInfo : resolveInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            // Duplicates are found by a linear search of the names already kept, so a package's
            // first activity supplies its label and icon; for example, activities of A, B, A give
            // two entries, A then B.
            if (packageNames.contains(packageName))
                continue;
            packageNames.add(packageName);
            result.add(new PackageApplicationInfo(resolveInfo.loadLabel(packageManager).toString(), packageName,
                    resolveInfo.loadIcon(packageManager)));
        }
        return result;
    }

    /**
     * The activity of that package that answers the action, or null (also for a blank package).
     */
    public static ResolveInfo getResolveInfoByPackageName(String packageName, String action, Context context) {
        if (StringUtils.isNullOrBlank(packageName) || Utils.isNull(context))
            return null;
        Intent intent = new Intent(action).setPackage(packageName);
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, 0);
        // With several matches the first one queryIntentActivities returned is taken; an empty or
        // null result gives null.
        return ListUtils.isEmpty(resolveInfoList) ? null : resolveInfoList.get(0);
    }

}
