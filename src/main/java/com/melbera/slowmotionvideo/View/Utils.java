package com.melbera.slowmotionvideo.View;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.melbera.slowmotionvideo.Activity.AudiovideoMixerActivity;

import java.io.File;

public class Utils {

    public static final String RootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String AppFolder = "SlowMotionVideo";
    public static final String TempFolder = "temp";
    public static String video_path1;
    public static String video_name;
    public static String outputpath;
    public static String temp_video_path1;

    // The mixer's trim labels' format, so a player position can be matched against them.
    public static String milliSecondsToTimer(long milliseconds) {
        return AudiovideoMixerActivity.getTimeForTrackFormat((int) milliseconds, true);
    }

    // A content Uri is read through its data column; a file Uri is its own path.
    public static String _getRealPathFromURI(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        try {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
        } finally {
            cursor.close();
        }
    }

    // Deletes the folder or file at path with all it holds.
    public static void deleteFiles(String path) {
        File file = new File(path);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFiles(child.getPath());
            }
        }
        file.delete();
    }

    // Makes the folder, with its parents, under RootPath.
    public static boolean createDirIfNotExists(String path) {
        File dir = new File(RootPath, path);
        return dir.exists() || dir.mkdirs();
    }
}
