/*
 * Starts the app's flow. It makes the app's temp folder under external storage and opens a gallery
 * pick for a video from the button. On a successful pick it stores the file's path and name in the
 * static fields of Utils, then opens AudiovideoMixerActivity, which gets no extras and reads them
 * from there.
 */
package com.melbera.slowmotionvideo.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.melbera.slowmotionvideo.R;
import com.melbera.slowmotionvideo.View.Utils;

import java.io.File;

// The start screen: picks a video from the gallery and opens the slow-motion screen with it.
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // ffmpeg writes into AppFolder, and the mixer empties its TempFolder.
        Utils.createDirIfNotExists(Utils.AppFolder + "/" + Utils.TempFolder);
        findViewById(R.id.btnSelectVideo).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Request code 1 is the only code onActivityResult accepts, and a cancelled pick leaves
        // Utils untouched.
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // The path is set before the name, which is derived from it, and both are set before
            // the mixer starts.
            Utils.video_path1 = Utils._getRealPathFromURI(this, data.getData());
            Utils.video_name = new File(Utils.video_path1).getName();
            startActivity(new Intent(this, AudiovideoMixerActivity.class));
        }
    }
}
