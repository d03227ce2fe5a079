/*
 * Builds file-system paths for measure pictures and a temporary image, and a server URL for
 * uploaded files. A single lazily created instance computes the app data root under external
 * storage once. Picture lookups try the Pictures folder under that root first and fall back to the
 * older public Pictures/windoo folder. Each picture-path method writes its result into a static
 * field that getlastPathFile returns, so that getter reflects whichever lookup ran last.
 */
package ch.galmevel.windoo.utils;

import android.content.Context;
import android.os.Environment;

import ch.galmevel.windoo.R;

import java.io.File;

public class WindooFileManager {
    public static final String FILE_EXTENTION = ".jpg";
    public static final String APP_DIRECTORY_PICTURES = "Pictures";

    public static final String APP_PATH = "ch.galmevel.windoo";

    public static final String APP_PATH_TEMP_SD_CARD = "tmp";
    public static final String APPS_DATA_PATH = "Android" + File.separator + "data";
    public static final String OLD_APP_PATH_SD_CARD = "windoo";

    private static String pathDataApp;
    /**
     * Set by getFilePicture, getFilePath and getNewFilePath, and empty until one of them runs.
     */
    private static String lastPathFile;
    private static WindooFileManager instance = null;

    protected WindooFileManager() {
        lastPathFile = "";
        // Resolves to <external storage>/Android/data/ch.galmevel.windoo, the root for the
        // pictures and tmp folders.
        pathDataApp = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + APPS_DATA_PATH + File.separator + APP_PATH;
    }
    public static WindooFileManager getInstance() {
        if(instance == null) {
            instance = new WindooFileManager();
        }

        return instance;
    }

    public String getFolderPath() {
        return pathDataApp + File.separator + APP_DIRECTORY_PICTURES;
    }

    public String getOldFolderPath() {

        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + OLD_APP_PATH_SD_CARD;
    }

    public String getFolderTmpPath() {
        return pathDataApp + File.separator + APP_PATH_TEMP_SD_CARD;
    }

    /**
     * Returns the old-folder file whenever the new one is missing, without checking that the old
     * one exists, so callers still need exists().
     */
    public File getFilePicture(String idMeasure) {

        File myFile;

        lastPathFile = getFolderPath() + File.separator + idMeasure + FILE_EXTENTION;
        myFile = new File(lastPathFile);
        if(!myFile.exists()) {
            lastPathFile = getOldFolderPath() + File.separator + idMeasure + FILE_EXTENTION;
            myFile = new File(lastPathFile);
        }

        return myFile;
    }

    /**
     * Makes the same choice as getFilePicture but returns the path string instead of a File.
     */
    public String getFilePath(String idMeasure) {
        File myFile;

        lastPathFile = getFolderPath() + File.separator + idMeasure + FILE_EXTENTION;
        myFile = new File(lastPathFile);
        if(myFile.exists()) {
            return lastPathFile;
        } else {
            lastPathFile = getOldFolderPath() + File.separator + idMeasure + FILE_EXTENTION;
            return lastPathFile;
        }
    }

    /**
     * Always targets the new folder with no existence check, so it also works for a file not yet
     * created.
     */
    public String getNewFilePath(String idMeasure) {
        lastPathFile = getFolderPath() + File.separator + idMeasure + FILE_EXTENTION;
        return lastPathFile;
    }

    public String getTmpFilePath() {
        return getFolderTmpPath() + File.separator + "tmp_image_windoo" + FILE_EXTENTION;
    }

    public String getlastPathFile() {
        return lastPathFile;
    }

    public String getRemotePath(Context context, String id) {
        // Groups files by the first three characters of id, so abc123 gives .../abc/abc123; an id
        // shorter than three characters makes substring throw.
        return context.getString(R.string.url_server) + context.getString(R.string.url_uploads) + File.separator + id.substring(0,3) + File.separator + id;
    }


}
