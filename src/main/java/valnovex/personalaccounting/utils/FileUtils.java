package valnovex.personalaccounting.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {

    /**
     * The part of the name after its last dot, or an empty string.
     */
    public static String getFileExtension(String fileName) {
        if (Utils.isNull(fileName))
            return StringUtils.EMPTY_STRING;
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? StringUtils.EMPTY_STRING : fileName.substring(dot + 1);
    }

    /**
     * A name made of the prefix, the current date and time, and the extension.
     */
    public static String getNewFileName(String prefix, String extension) {
        return prefix + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "." + extension;
    }

    /**
     * A readable file path for the uri: its own path for a file uri, else a copy of its content in
     * the cache folder. Null when it cannot be read.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (Utils.isNullVarArgs(context, uri))
            return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            return uri.getPath();
        File copy = new File(context.getCacheDir(), StringUtils.coalesce(uri.getLastPathSegment(), "picked_file").replace('/', '_'));
        try {
            OtherFileUtils.saveFileFromUri(context, uri, copy.getPath());
        } catch (IOException ex) {
            return null;
        }
        return copy.getPath();
    }

    /**
     * Deletes what the directory holds, sub-directories included; the directory itself stays.
     */
    public static void clearDirectory(File directory) {
        File[] files = Utils.isNull(directory) ? null : directory.listFiles();
        if (Utils.isNull(files))
            return;
        for (File file : files) {
            if (file.isDirectory())
                clearDirectory(file);
            file.delete();
        }
    }

    public static class OtherFileUtils {

        /**
         * Writes the content behind the uri to the file at the path, replacing it.
         */
        public static void saveFileFromUri(Context context, Uri uri, String destinationPath) throws IOException {
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(destinationPath)) {
                if (Utils.isNull(in))
                    throw new IOException("Cannot read " + uri);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);
            }
        }
    }

}
