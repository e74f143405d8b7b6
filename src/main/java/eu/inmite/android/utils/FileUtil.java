package eu.inmite.android.utils;

import java.io.File;

public class FileUtil {

    /**
     * Deletes the file, or the directory with everything in it.
     *
     * @return true when the file itself was deleted
     */
    public static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }
}
