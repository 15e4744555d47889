/*
 * Maps URLs to files in one cache directory chosen in the constructor: the app's external files
 * directory when external storage is mounted, else the internal cache directory. getFile and
 * deleteFile name files the same way, so an entry written through getFile can later be removed by
 * URL, and clear empties the directory.
 */
package quarirel.commons.utils.LazyImage;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileCache {

    private File cacheDir;

    public FileCache(Context context) {
        cacheDir = context.getCacheDir();

        // Any failure getting the external directory is swallowed, which keeps the internal cache
        // directory in use.
        if (android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            try {
                cacheDir = new File(context.getExternalFilesDir(null).getAbsolutePath());
            } catch (Exception err) {
            }

        }

        if (!cacheDir.exists())
            cacheDir.mkdirs();
    }

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public File getFile(String url) {
        // Falls back to the decimal hashCode only if Utils.stringToSHA256 throws.
        String filename = String.valueOf(url.hashCode());
        try {
            filename = Utils.stringToSHA256(url);
        } catch (Exception e) {
        }

        return new File(cacheDir, filename);
    }
    
    public void deleteFile(String url) {
    	
        String filename = String.valueOf(url.hashCode());
        try {
            filename = Utils.stringToSHA256(url);
        } catch (Exception e) {
        }

		File f = new File(cacheDir, filename);
    	f.delete();
    }

    public void clear() {
        File[] files = cacheDir.listFiles();
        if (files == null)
            return;
        for (File f : files)
            f.delete();
    }

}
