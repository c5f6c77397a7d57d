/*
 * Lets the user trim a chosen video between the two thumbs of a TrimVideoSeek bar, pick a speed
 * factor from a radio group, and render a slowed copy with a bundled ffmpeg binary. onCreate
 * builds and loads an interstitial, wires the views, points the VideoView at Utils.video_path1 and
 * installs ffmpeg. Once the video is prepared, the trim bar spans the clip and each thumb move
 * refreshes the start, end and length labels. The Mix button parses those mm:ss labels back into
 * the start and total_time fields, and SlowVideo reads them together with speed on a background
 * thread, then hands the result to ShareActivity through Utils.outputpath. Two self-reposting
 * runnables follow playback, and onDestroy removes both.
 */
package com.melbera.slowmotionvideo.Activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.melbera.slowmotionvideo.R;
import com.melbera.slowmotionvideo.View.Command;
import com.melbera.slowmotionvideo.View.FileMover;
import com.melbera.slowmotionvideo.View.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class AudiovideoMixerActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "cut";
    public String[] libraryAssets = {"ffmpeg"};
    String filter;
    private ImageView btnMix, btnAddAudio, btnvideoPlay, icback;
    private Spinner spinner;
    private TextView replacevideo;
    private TrimVideoSeek seek_bar_trim;
    private RadioGroup radioGroup;
    private SeekBar seekVideo;
    private TextView txtDuration, textViewLeft, textViewRight;
    private VideoView vvVideoView;
    private TextView videoname, setduration;
    private String timeStamp;
    private String inputAudio;
    private long start, end, total_time;
    private String start1, end1;
    private String VideoPath;
    private int speed;
    private int selectedId;
    private String[] spinnerarray;
    private com.google.android.gms.ads.InterstitialAd mInterstitialAdMob;
    private InterstitialAd interstitialAdFB;
    private int IDposition;
    private final Handler mHandler = new Handler();
    public static String outputpath;

    /**
     * Splits the milliseconds into whole minutes and leftover whole seconds, dropping any
     * sub-second rest. For 75,500 ms, min is 1, the rest is 15,500 and seconds is 15, giving
     * "01:15" with padding or "1:15" without. Minutes are not wrapped at 60, so 3,600,000 ms gives
     * "60:00". The padded form is what onClick later parses with "mm:ss".
     */
    public static String getTimeForTrackFormat(int timeInMilliSeconds, boolean addZeroWhenNeeded) {
        String finalTimerString = "";
        String secondsString;
        String MinString;
        int numberOfMilSPerMin = 60 * 1000;
        int min = timeInMilliSeconds / numberOfMilSPerMin;
        int minutesInMilliSeconds = min * numberOfMilSPerMin;
        int restInMilliSeconds = timeInMilliSeconds - minutesInMilliSeconds;
        int seconds = restInMilliSeconds / 1000;
        if (addZeroWhenNeeded && min < 10)
            MinString = "0";
        else
            MinString = "";
        finalTimerString = finalTimerString + MinString;
        finalTimerString = finalTimerString + min + ":";
        if (seconds < 10)
            secondsString = "0" + seconds;
        else
            secondsString = "" + seconds;
        finalTimerString = finalTimerString + secondsString;
        return finalTimerString;
    }

    /**
     * Needs mInterstitialAdMob to exist already; onCreate builds it with buildAdmobFullAd just
     * before calling this.
     */
    private void loadAdmobAd() {
        mInterstitialAdMob.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Runs from onResume, so each resume creates and loads a fresh interstitial that replaces the
     * previous one in interstitialAdFB. Only load errors are acted on, by logging.
     */
    private void loadFBInterstitialAd() {
        interstitialAdFB = new InterstitialAd(this, getResources().getString(R.string.fb_interstitial));
        InterstitialAdListener adListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("dddddd", "dddddd" + adError.getErrorMessage());

            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }

        };
        interstitialAdFB.setAdListener(adListener);
        interstitialAdFB.loadAd();
    }

    private void setSeek() {

        // The prepared listener is registered before setVideoPath below, so it is in place when
        // the player for that path becomes ready.
        vvVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer arg0) {
                int mHeight = vvVideoView.getMeasuredHeight();
                int mWidth = vvVideoView.getMeasuredWidth();

                // Starts the onEverySecond loop, which keeps reposting itself from then on.
                seek_bar_trim.postDelayed(onEverySecond, 1000);

                seek_bar_trim.setSeekBarChangeListener(new TrimVideoSeek.SeekBarChangeListener() {

                    @Override
                    public void SeekBarValueChanged(int leftThumb, int rightThumb) {

                        textViewLeft.setText(getTimeForTrackFormat(leftThumb, true));
                        textViewRight.setText(getTimeForTrackFormat(rightThumb, true));
                        // The length label is the span between the thumbs; left 5,000 and right
                        // 20,000 show "00:15".
                        setduration.setText(getTimeForTrackFormat(rightThumb - leftThumb, true));

                    }
                });
                // The bar covers the full clip, both thumbs start at its ends, and a fifth of the
                // duration is passed as the minimum gap, so a 50,000 ms clip gets 10,000.
                seek_bar_trim.setMaxValue(arg0.getDuration());
                seek_bar_trim.setLeftProgress(0);
                seek_bar_trim.setRightProgress(arg0.getDuration());
                seek_bar_trim.setProgressMinDiff(arg0.getDuration() / 5);

            }
        });
        vvVideoView.setVideoPath(Utils.video_path1);
    }

    /**
     * Does nothing but log when no video has been chosen, so the trim bar then gets no range and
     * no listener.
     */
    private void setVideoView() {

        if (Utils.video_path1 != null) {

            SpannableString videoname1 = new SpannableString(Utils.video_name);
            videoname1.setSpan(new UnderlineSpan(), 0, videoname1.length(), 0);
            Uri videoURI = Uri.parse(Utils.video_path1);
            vvVideoView.setVideoURI(videoURI);
            setSeek();

        } else {
            Log.i(TAG, "video does not selected...");

        }
    }

    private com.google.android.gms.ads.InterstitialAd buildAdmobFullAd() {
        com.google.android.gms.ads.InterstitialAd mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdOpened() {

            }
        });
        return mInterstitialAd;
    }

    /**
     * Both show methods check for null and a finished load, so calling them before the ad arrives
     * simply shows nothing.
     */
    private void showAdmobInterstitial() {
        if (mInterstitialAdMob != null && mInterstitialAdMob.isLoaded()) {
            mInterstitialAdMob.show();
        }
    }

    private void showFBInterstitial() {
        if (interstitialAdFB != null && interstitialAdFB.isAdLoaded()) {
            interstitialAdFB.show();
        }
    }

    /**
     * Removing any pending run before posting keeps a single 100 ms chain alive; repeated play
     * presses would otherwise stack several chains.
     */
    private void updateProgressBar() {
        mHandler.removeCallbacks(updateTimeTask);
        mHandler.postDelayed(updateTimeTask, 100);
    }

    /**
     * Every 100 ms mirrors the player position and duration into seekVideo and the elapsed-time
     * label, then compares the current time with the right trim label. The match is by text, so it
     * relies on Utils.milliSecondsToTimer and getTimeForTrackFormat giving the same form for the
     * same second.
     */
    private Runnable updateTimeTask = new Runnable() {

        public void run() {

            seekVideo.setProgress(vvVideoView.getCurrentPosition());
            seekVideo.setMax(vvVideoView.getDuration());

            // Reposting happens before the end check, so the loop keeps running even after it
            // pauses the video; only removeCallbacks stops it.
            mHandler.postDelayed(this, 100);
            txtDuration.setText(Utils.milliSecondsToTimer(vvVideoView.getCurrentPosition()));


            String trim_end = textViewRight.getText().toString();
            Log.e("Log same trim_end", trim_end);
            String current_pos = Utils.milliSecondsToTimer(vvVideoView.getCurrentPosition());
            Log.e("Log same current_pos", current_pos);
            // Stop playback once the position reaches the right trim thumb
            if (current_pos.equalsIgnoreCase(trim_end)) {
                vvVideoView.pause();
                btnvideoPlay.setBackgroundResource(R.drawable.ic_movie_play);
                Log.e("Log same value", current_pos + trim_end);
            } else
                Log.e("Log same else value", current_pos + trim_end);

        }
    };

    /**
     * Must run before setVideoView, which uses vvVideoView and the trim bar found here. The
     * activity itself handles clicks for play, mix, add-audio and back, and drags on seekVideo.
     */
    public void initContent() {

        vvVideoView = findViewById(R.id.vvVideoView);

        btnvideoPlay = findViewById(R.id.btnvideoPlay1);

        seekVideo = findViewById(R.id.seekVideo1);
        seek_bar_trim = findViewById(R.id.seek_bar_trim1);
        btnMix = findViewById(R.id.btnMix);
        btnAddAudio = findViewById(R.id.btnaddvideo);
        icback = findViewById(R.id.ic_back);
        icback.setOnClickListener(this);
        txtDuration = findViewById(R.id.txtDuration1);

        seekVideo.setOnSeekBarChangeListener(this);


        btnMix.setOnClickListener(this);
        btnAddAudio.setOnClickListener(this);
        btnvideoPlay.setOnClickListener(this);
        setduration = findViewById(R.id.setduration);

        textViewLeft = findViewById(R.id.tvminduration1);
        textViewRight = findViewById(R.id.tvmaxduration1);

        radioGroup = findViewById(R.id.myRadioGroup);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                // Each of the five buttons sets speed from 2 to 6 and tries to show the AdMob
                // interstitial; any other id leaves speed as it was, 0 until the first pick.
                if (i == R.id.rb2x) {
                    speed = 2;
                    showAdmobInterstitial();
                } else if (i == R.id.rb3x) {
                    speed = 3;
                    showAdmobInterstitial();
                } else if (i == R.id.rb4x) {
                    speed = 4;
                    showAdmobInterstitial();
                } else if (i == R.id.rb5x) {
                    speed = 5;
                    showAdmobInterstitial();
                } else if (i == R.id.rb6x) {
                    speed = 6;
                    showAdmobInterstitial();
                }

            }
        });
    }


    // Copies the bundled ffmpeg binary out of the assets and makes it executable
    public void libraryAdd() {
        // The binary lives at a fixed path in the app's private data directory.
        File libraryPath = new File("/data/data/com.melbera.slowmotionvideo/" + "ffmpeg");
        // Copies only when the file is missing, so later launches reuse the earlier copy.
        if (!libraryPath.exists()) {
            Log.e("in ifalready lb", "");
            AssetManager assetManager = getAssets();
            InputStream in;
            try {
                in = assetManager.open(libraryAssets[0]);
                FileMover fm = new FileMover(in, "/data/data/com.melbera.slowmotionvideo/" + libraryAssets[0]);
                fm.moveIt();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        // chmod runs on every call, and waitFor blocks until it ends, so the mode is set before
        // onCreate returns.
        try {
            String[] complexCommand = {"/system/bin/chmod", "750", "/data/data/com.melbera.slowmotionvideo/ffmpeg"};
            Process p = new ProcessBuilder(complexCommand).start();
            try {
                p.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            p.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 comes from the add-audio picker in onClick; a cancelled pick fails the
        // RESULT_OK check. Any exception while resolving the path, including a missing data
        // Intent, is caught and printed.
        if (requestCode == 1 && resultCode == RESULT_OK) {

            try {
                String selectedImagePath = Utils._getRealPathFromURI(getApplicationContext(), data.getData());

                File file = new File(selectedImagePath);

                inputAudio = Utils._getRealPathFromURI(getApplicationContext(), data.getData());

                Toast.makeText(this.getApplicationContext(), "Selected", Toast.LENGTH_LONG).show();

            } catch (Exception e) {
                e.printStackTrace();

            }
        }

    }

    /**
     * Clearing the shared Utils.video_path1 keeps the old selection from being picked up when this
     * screen is next opened.
     */
    public void onBackPressed() {
        super.onBackPressed();
        Utils.video_path1 = null;
        finish();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btnvideoPlay1:
                playpause();
                break;

            case R.id.btnMix:
                start1 = textViewLeft.getText().toString();
                end1 = textViewRight.getText().toString();
                if (Utils.video_path1 != null) {
                    String startTime = textViewLeft.getText().toString();
                    String endTime = textViewRight.getText().toString();
                    // UTC stops a local offset from shifting the parsed value, so "01:15" parses
                    // to 75,000 ms since the epoch and start becomes 75 seconds.
                    SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                    Date dateObj = null, dateObj2 = null;
                    try {
                        dateObj = sdf.parse(startTime);
                        dateObj2 = sdf.parse(endTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    } catch (java.text.ParseException e) {
                        e.printStackTrace();
                    }
                    start = dateObj.getTime() / 1000;
                    end = dateObj2.getTime() / 1000;


                    Log.i(TAG, "" + start);
                    Log.i(TAG, "" + end);
                    // Length in whole seconds, e.g. end "02:00" (120) minus start "01:15" (75)
                    // gives 45.
                    total_time = end - start;

                    // The checked button is read at the moment of mixing. The speed itself is only set
                    // by the radio listener.
                    selectedId = radioGroup.getCheckedRadioButtonId();
                    // speed stays 0 until a radio button is checked, which is how a missing choice
                    // is detected.
                    if (speed != 0) {
                        new SlowVideo().execute();
                    } else {
                        Toast.makeText(this, "Select speed..", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "Select video..", Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.btnaddvideo:
                // Request code 1 is the value onActivityResult tests for.
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI), 1);
                break;

            case R.id.ic_back:
                finish();
                break;
        }

    }

    /**
     * Order matters: the ad is built before it is loaded, and the views are found before
     * setVideoView uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_video_mixer);

        mInterstitialAdMob = buildAdmobFullAd();
        loadAdmobAd();
        initContent();
        setVideoView();
        libraryAdd();

    }

    /**
     * Both polling loops are removed so neither runnable fires against the views of a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        seek_bar_trim.removeCallbacks(onEverySecond);
        mHandler.removeCallbacks(updateTimeTask);
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        loadFBInterstitialAd();
    }

    /**
     * Halting updates while the user drags stops the 100 ms loop from pulling the thumb back to
     * the playing position.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.seekVideo1:
                mHandler.removeCallbacks(updateTimeTask);
                break;
        }

    }

    /**
     * Seeks to where the drag ended, then restarts the single update chain.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {

            case R.id.seekVideo1:
                mHandler.removeCallbacks(updateTimeTask);
                vvVideoView.seekTo(seekVideo.getProgress());
                updateProgressBar();
                break;
        }

    }

    /**
     * Removing onEverySecond first means each press leaves exactly one one-second chain. Pausing
     * shows the raw millisecond position in txtDuration; starting seeks to the left trim thumb so
     * playback begins at the trim start, and starts the 100 ms update loop.
     */
    public void playpause() {
        if (vvVideoView != null) {
            seek_bar_trim.removeCallbacks(onEverySecond);
            if (vvVideoView.isPlaying()) {
                vvVideoView.pause();
                txtDuration.setText("" + vvVideoView.getCurrentPosition());
                btnvideoPlay.setBackgroundResource(R.drawable.ic_movie_play);
                seek_bar_trim.postDelayed(onEverySecond, 1000);
                seek_bar_trim.setSliceBlocked(false);
                seek_bar_trim.removeVideoStatusThumb();

            } else {
                btnvideoPlay.setBackgroundResource(R.drawable.ic_movie_puase);
                vvVideoView.start();
                updateProgressBar();
                vvVideoView.seekTo(seek_bar_trim.getLeftProgress());
                seek_bar_trim.postDelayed(onEverySecond, 1000);
                seek_bar_trim.setSliceBlocked(false);
                seek_bar_trim.videoPlayingProgress(seek_bar_trim.getLeftProgress());
            }
        }

    }

    /**
     * Reposts itself every second whether or not the video plays; while paused it seeks to the
     * current position again.
     */
    private Runnable onEverySecond = new Runnable() {
        @Override
        public void run() {
            if (vvVideoView.isPlaying()) {
                seek_bar_trim.postDelayed(onEverySecond, 1000);
            } else {
                vvVideoView.seekTo(vvVideoView.getCurrentPosition());
                seek_bar_trim.postDelayed(onEverySecond, 1000);
            }

        }
    };

    /**
     * onPreExecute shows a dialog the user cannot cancel, doInBackground runs ffmpeg, and
     * onPostExecute dismisses it, opens ShareActivity, tries the Facebook interstitial and
     * finishes this activity. It reads speed, start and total_time from the outer activity when it
     * runs, not when it is created.
     */
    @SuppressLint("StaticFieldLeak")
    private class SlowVideo extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        private String outputVideo;

        @Override
        protected Void doInBackground(Void... voids) {
            // The output name carries the clock time and date down to the second, using the
            // 12-hour "hh" field.
            String timeStamp = DateFormat.format("hh_mm_ss_dd_MM_yyyy", new java.util.Date()).toString();
            outputVideo = Utils.RootPath + "/" + Utils.AppFolder + "/Slow_" + timeStamp + ".mp4";

            // ffmpeg filter that stretches the timestamps by the chosen factor
            if (speed == 2) {
                filter = "setpts=2*PTS";
            } else if (speed == 3) {
                filter = "setpts=3*PTS";
            } else if (speed == 4) {
                filter = "setpts=4*PTS";
            } else if (speed == 5) {
                filter = "setpts=5*PTS";
            } else if (speed == 6) {
                filter = "setpts=6*PTS";
            }

            // start and total_time are passed as strings of whole seconds, e.g. "75" and "45",
            // along with the setpts filter and the output path.
            Command.GetVideotoSlowMotion(Utils.video_path1, filter, outputVideo, start+"", total_time+"");
            // Scanning the file makes the new MP4 visible to the media store and gallery apps.
            MediaScannerConnection.scanFile(AudiovideoMixerActivity.this, new String[]{outputVideo}, new String[]{"video/mp4"}, null);

            // The output path goes into the shared static Utils.outputpath, where the next screen
            // can read it.
            Utils.outputpath=outputVideo;
            System.out.println("input = " + Utils.temp_video_path1);
            System.out.println("output = " + outputVideo);
            // Empties the temp folder and then creates it again, so the next job starts with an
            // empty one.
            Utils.deleteFiles(Utils.RootPath + "/" + Utils.AppFolder + "/" + Utils.TempFolder);
            Utils.createDirIfNotExists(Utils.AppFolder + "/" + Utils.TempFolder);

            return null;
        }


        @Override
        protected void onPostExecute(Void temp) {
            progressDialog.dismiss();

            Intent intent = new Intent(AudiovideoMixerActivity.this, ShareActivity.class);
            startActivity(intent);

            showFBInterstitial();
            finish();
        }


        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(AudiovideoMixerActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Processing Video...");
            progressDialog.show();
        }


    }


}
