/*
 * Robolectric tests that drive the screens end to end, running the host's ffmpeg and ffprobe to
 * make and measure clips. setUp points external storage at target/sdcard, runs AsyncTask work
 * inline, and makes a 4 s test clip once per JVM. Helpers open the mixer on a path through Utils'
 * static fields and invoke the player's prepared callback themselves. Those fields and the screen
 * controller are shared across tests, so each test sets what it reads before it opens a screen.
 */
package com.melbera.slowmotionvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.melbera.slowmotionvideo.Activity.AudiovideoMixerActivity;
import com.melbera.slowmotionvideo.Activity.MainActivity;
import com.melbera.slowmotionvideo.Activity.ShareActivity;
import com.melbera.slowmotionvideo.View.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SlowMotionVideoTest {

    /**
     * This is the path Command runs; the last test deletes it to check that opening the mixer
     * copies it back.
     */
    private static final File FFMPEG = new File("/data/data/com.melbera.slowmotionvideo/ffmpeg");
    private static File clip;
    /**
     * Kept so a test can drive the lifecycle of the last mixer it opened.
     */
    private static ActivityController<AudiovideoMixerActivity> screen;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target/sdcard").toAbsolutePath());
        // AsyncTask background work runs on the calling thread, but anything posted to the main
        // looper still waits for an idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        if (clip == null) {
            clip = new File("target/clip.mp4").getAbsoluteFile();
            // lavfi testsrc generates a 4 s, 64x48, 10 fps clip without any input file.
            run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=4:size=64x48:rate=10", clip.getPath());
        }
    }

    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output, with stderr merged in, is read fully before waitFor so the process can't stall
        // on a full pipe. The trimmed text is also the failure message when the exit code isn't 0.
        String output = new String(process.getInputStream().readAllBytes()).trim();
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    private static double seconds(String video) throws Exception {
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", video));
    }

    // The gallery's answer for a picked item: its file path in the data column.
    public static class Gallery extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Any query, whatever the Uri, returns one row holding the clip path under the requested
         * projection.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{clip.getPath()});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    // Prepares the mixer's video as the player would, with the given duration.
    private static AudiovideoMixerActivity prepare(AudiovideoMixerActivity mixer, int duration) throws Exception {
        // The shadow player prepares only sources it has info for; the duration is in ms and the
        // preparation delay is 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Utils.video_path1), new ShadowMediaPlayer.MediaInfo(duration, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(Utils.video_path1);
        player.prepare();
        // After this call the mixer shows the given duration; for example, 10000 gives 00:10 in
        // setduration.
        shadowOf(video(mixer)).getOnPreparedListener().onPrepared(player);
        return mixer;
    }

    private static AudiovideoMixerActivity open(String video) throws Exception {
        Utils.video_path1 = video;
        Utils.video_name = "clip.mp4";
        screen = Robolectric.buildActivity(AudiovideoMixerActivity.class).setup();
        AudiovideoMixerActivity mixer = screen.get();
        // A null video skips prepare, which tests the paths where no video is loaded.
        return video == null ? mixer : prepare(mixer, 10000);
    }

    private static VideoView video(Activity activity) {
        return activity.findViewById(activity instanceof ShareActivity ? R.id.vvShare : R.id.vvVideoView);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void drag(View view, float fromX, float toX) {
        // DOWN picks the thumb before MOVE moves it; the trim bar uses only x.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    private static int background(Activity activity) {
        // The drawable the play button's background was created from tells whether the button is
        // in its play or pause state.
        return shadowOf(activity.findViewById(R.id.btnvideoPlay1).getBackground()).getCreatedFromResId();
    }

    @Test
    public void startPicksTrimsAndWritesSlowMotionCopy() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, "media");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.btnSelectVideo).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/7")));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AudiovideoMixerActivity.class.getName(), next.getComponent().getClassName());

        AudiovideoMixerActivity mixer = prepare(Robolectric.buildActivity(AudiovideoMixerActivity.class, next).setup().get(), 4000);
        View trim = mixer.findViewById(R.id.seek_bar_trim1);
        // Dragging the right thumb from the end to mid width trims the 4000 ms video to 0..2000,
        // so the label reads 00:02. At 3x that gives the 6 s checked below.
        drag(trim, trim.getWidth(), trim.getWidth() / 2f);
        assertEquals("00:02", text(mixer, R.id.setduration));
        mixer.findViewById(R.id.rb3x).performClick();
        mixer.findViewById(R.id.btnMix).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        File output = new File(Utils.outputpath);
        System.out.println("Slow-motion file: " + output);
        assertEquals(new File(Utils.RootPath, Utils.AppFolder), output.getParentFile());
        assertTrue(output.getName().matches("Slow_[0-9_]+\\.mp4"));
        assertEquals(6, seconds(output.getPath()), 0.5);
        // The temp folder must exist and be empty, since list() on a missing folder returns null.
        assertEquals(0, new File(output.getParentFile(), Utils.TempFolder).list().length);
        assertEquals(ShareActivity.class.getName(), shadowOf(mixer).getNextStartedActivity().getComponent().getClassName());
        assertTrue(mixer.isFinishing());
    }

    @Test
    public void mixWithoutVideoShowsToastAndRunsNothing() throws Exception {
        AudiovideoMixerActivity mixer = open(null);
        mixer.findViewById(R.id.btnMix).performClick();
        assertEquals("Select video..", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(mixer).getNextStartedActivity());
        mixer = open(clip.getPath());
        mixer.findViewById(R.id.btnMix).performClick();
        assertEquals("Select speed..", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mixer).getNextStartedActivity());
    }

    @Test
    public void trimDragMovesNearerThumbAndKeepsAFifthApart() throws Exception {
        AudiovideoMixerActivity mixer = open(clip.getPath());
        View trim = mixer.findViewById(R.id.seek_bar_trim1);
        assertEquals("00:10", text(mixer, R.id.setduration));
        // On a 10000 ms bar, dragging from the right end to 30% width moves the right thumb to
        // 3000 while the left stays at 0.
        drag(trim, trim.getWidth(), trim.getWidth() * 0.3f);
        assertEquals("00:00", text(mixer, R.id.tvminduration1));
        assertEquals("00:03", text(mixer, R.id.tvmaxduration1));
        assertEquals("00:03", text(mixer, R.id.setduration));
        // Touch-down at 0 is nearer the left thumb (0 against 3000). The left thumb follows to the
        // far right but stops a fifth of 10000 short: 3000 - 2000 = 1000, which shows 00:01 with a
        // 00:02 span.
        drag(trim, 0, trim.getWidth());
        assertEquals("00:01", text(mixer, R.id.tvminduration1));
        assertEquals("00:02", text(mixer, R.id.setduration));
    }

    @Test
    public void playStartsAtLeftThumbAndPausesAtRightThumb() throws Exception {
        AudiovideoMixerActivity mixer = open(clip.getPath());
        View trim = mixer.findViewById(R.id.seek_bar_trim1);
        // Moves the left thumb from 0 to 2000, which is 20% of 10000, where play then starts.
        drag(trim, 0, trim.getWidth() * 0.2f);
        VideoView video = video(mixer);
        mixer.findViewById(R.id.btnvideoPlay1).performClick();
        assertTrue(video.isPlaying());
        assertEquals(2000, video.getCurrentPosition());
        assertEquals(R.drawable.ic_movie_puase, background(mixer));
        mixer.findViewById(R.id.btnvideoPlay1).performClick();
        assertFalse(video.isPlaying());
        assertEquals(R.drawable.ic_movie_play, background(mixer));

        mixer.findViewById(R.id.btnvideoPlay1).performClick();
        // 9500 is before the right thumb at 10000, so after a 100 ms tick the label reads 00:09
        // and playback continues. Seeking to 10000 reaches the thumb, and playback pauses.
        video.seekTo(9500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("00:09", text(mixer, R.id.txtDuration1));
        assertTrue(video.isPlaying());
        video.seekTo(10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(video.isPlaying());
        assertEquals(R.drawable.ic_movie_play, background(mixer));

        // Two play starts leave one tick loop, and no loop outlives the screen.
        ShadowLog.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Counting logs under this tag in one 100 ms window stands in for counting the running
        // tick loops.
        assertEquals(1, ShadowLog.getLogsForTag("Log same trim_end").size());
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Zero means nothing is left queued on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void releasingSeekBarSeeksVideo() throws Exception {
        AudiovideoMixerActivity mixer = open(clip.getPath());
        SeekBar seekBar = mixer.findViewById(R.id.seekVideo1);
        seekBar.setProgress(40);
        // Called directly because setProgress does not report a touch release; 40 is read as a
        // position in ms.
        mixer.onStopTrackingTouch(seekBar);
        assertEquals(40, video(mixer).getCurrentPosition());
    }

    @Test
    public void eachSpeedButtonSetsTheSlowMotionFactor() throws Exception {
        int[] buttons = {R.id.rb2x, R.id.rb3x, R.id.rb4x, R.id.rb5x, R.id.rb6x};
        for (int i = 0; i < buttons.length; i++) {
            AudiovideoMixerActivity mixer = open(clip.getPath());
            mixer.findViewById(buttons[i]).performClick();
            mixer.findViewById(R.id.btnMix).performClick();
            // The 10000 ms prepared duration covers the whole 4 s clip, so an rbNx button gives
            // about 4·N seconds: 8 for 2x up to 24 for 6x.
            assertEquals(4.0 * (i + 2), seconds(Utils.outputpath), 0.5);
        }
    }

    @Test
    public void sharePlaysOutputAndSendsItToChooser() {
        Utils.outputpath = clip.getPath();
        ShareActivity share = Robolectric.setupActivity(ShareActivity.class);
        assertEquals(clip.getPath(), shadowOf(video(share)).getVideoPath());
        assertTrue(video(share).isPlaying());
        share.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // createChooser wraps the send intent in EXTRA_INTENT, so the stream is checked on the
        // inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(clip), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void addButtonPicksAudioAndShowsSelected() throws Exception {
        AudiovideoMixerActivity mixer = open(clip.getPath());
        mixer.findViewById(R.id.btnaddvideo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(mixer).getNextStartedActivityForResult();
        assertEquals(1, pick.requestCode);
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        shadowOf(mixer).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        assertEquals("Selected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backClearsVideoAndClosesScreen() throws Exception {
        AudiovideoMixerActivity mixer = open(clip.getPath());
        mixer.onBackPressed();
        // Back clears the shared video path and finishes the mixer; the ic_back button also
        // finishes it.
        assertNull(Utils.video_path1);
        assertTrue(mixer.isFinishing());
        mixer = open(clip.getPath());
        mixer.findViewById(R.id.ic_back).performClick();
        assertTrue(mixer.isFinishing());
    }

    @Test
    public void openingScreenCopiesFfmpegOnceAndMakesItExecutable() throws Exception {
        // Deleting the file first makes the first open do the copy; rwxr-x--- is mode 750.
        FFMPEG.delete();
        open(null);
        assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(FFMPEG.toPath())));
        // The appended marker must survive the second open, which shows an existing ffmpeg is left
        // alone. The copy itself ends by calling /usr/bin/ffmpeg with all its arguments.
        Files.write(FFMPEG.toPath(), "# kept\n".getBytes(), StandardOpenOption.APPEND);
        open(null);
        assertTrue(new String(Files.readAllBytes(FFMPEG.toPath())).endsWith("/usr/bin/ffmpeg \"$@\"\n# kept\n"));
    }

    @Test
    public void timeFormatsTruncateAndAgree() {
        // Times are truncated, not rounded: 125999 ms is 2 min 5.999 s and shows 02:05. The false
        // flag drops the minute padding, and one hour shows 60:00 because there is no hour field.
        assertEquals("02:05", AudiovideoMixerActivity.getTimeForTrackFormat(125999, true));
        assertEquals("2:05", AudiovideoMixerActivity.getTimeForTrackFormat(125000, false));
        assertEquals("60:00", AudiovideoMixerActivity.getTimeForTrackFormat(3600000, true));
        for (int ms : new int[]{0, 9999, 125999, 3600000}) {
            assertEquals(AudiovideoMixerActivity.getTimeForTrackFormat(ms, true), Utils.milliSecondsToTimer(ms));
        }
    }
}
