/*
 * The last screen plays the file at Utils.outputpath as soon as it opens. Its button hands that
 * same path to a system chooser as a file Uri of type video/mp4.
 */
package com.melbera.slowmotionvideo.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.VideoView;

import com.melbera.slowmotionvideo.R;
import com.melbera.slowmotionvideo.View.Utils;

import java.io.File;

// Plays the slow-motion file that the mixer left in Utils.outputpath and shares it.
public class ShareActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        VideoView vvShare = findViewById(R.id.vvShare);
        vvShare.setVideoPath(Utils.outputpath);
        vvShare.start();
        findViewById(R.id.btnShare).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("video/mp4");
        // The stream is built from outputpath when the button is pressed, so whatever file is at
        // that path then is what gets sent.
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Utils.outputpath)));
        startActivity(Intent.createChooser(share, "Share video"));
    }
}
