/*
 * Drives MainActivity under Robolectric. The tests cover permission requests on launch, play and
 * pause, seeking through the seek bar and range bar, cutting with real ffmpeg output checked by
 * ffprobe, the overwrite-or-rename dialog, menu intents and the double-back exit. Shared helpers
 * start the screen with a chosen video the same way the chooser leaves it, and simulate taps and
 * dialog presses. They also poll until the background cut's progress dialog closes.
 * InputActivityTest and OutputActivityTest reuse the static helpers.
 */
package com.obvofen.videocutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.appyvet.materialrangebar.RangeBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set fresh for each test. Cut output lands in its "Video Cutter" folder.
     */
    private File storage;

    @Before
    public void setUp() throws Exception {
        storage = folder.newFolder("storage");
        // External storage points at the temporary folder, so output files are created and checked
        // there and removed after the test.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
    }

    /**
     * The launcher intent is the one the platform would use to open the app, so tests start
     * MainActivity exactly as from the home screen.
     */
    static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    // Makes a real clip with ffmpeg; the device's metadata retriever answers its duration.
    static File makeClip(File dir, String name, int seconds) throws Exception {
        File clip = new File(dir, name);
        // Makes a 160x120 test pattern at 10 frames per second with a sine tone, both of the given
        // length. -shortest stops at the shorter stream. -g 10 at 10 fps places a keyframe every
        // second.
        Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=duration=" + seconds + ":size=160x120:rate=10", "-f", "lavfi", "-i", "sine=duration=" + seconds,
                "-shortest", "-g", "10", clip.getPath()).inheritIO().start();
        // A nonzero exit, for example when ffmpeg is not installed, fails the test here rather
        // than later in the cut.
        assertEquals(0, process.waitFor());
        // Duration is registered in milliseconds as text, so a 12-second clip gives "12000".
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(seconds * 1000));
        return clip;
    }

    static void tap(View view, float x, float y) {
        // Down and up at the same point, 50 ms apart, form a single tap for GestureDetector and
        // for views such as SeekBar and RangeBar.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    // Starts the app from its launcher, then returns to it with a video chosen, as InputActivity leaves it.
    private ActivityController<MainActivity> startWithVideo(File video, int seconds) {
        // The duration is registered even for paths that do not exist, so the screen can read it
        // without a real file.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(seconds * 1000));
        // The screen is created and started before the preferences are written. Only the following
        // resume sees the chosen video, as when coming back from InputActivity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).create().start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("videoPath", video.getPath())
                .putString("videoName", "clip").putString("videoDuration", "00:" + seconds).apply();
        controller.resume().visible();
        VideoView videoView = controller.get().findViewById(R.id.videoView);
        // The shadow VideoView has no media, so its duration is set by hand before the prepared
        // callback reads it.
        shadowOf(videoView).setDuration(seconds * 1000);
        // Firing the prepared listener is what makes the screen start playback and size its
        // controls.
        shadowOf(videoView).getOnPreparedListener().onPrepared(null);
        return controller;
    }

    private void moveRangeBarPin(MainActivity activity, int second, int seconds) {
        RangeBar rangeBar = activity.findViewById(R.id.rangeBar);
        float track = rangeBar.getWidth() - rangeBar.getPaddingLeft() - rangeBar.getPaddingRight();
        // The tap x is the track start plus the same fraction of the track as second/seconds.
        // Second 3 of 12 lands a quarter of the way along.
        tap(rangeBar, rangeBar.getPaddingLeft() + track * second / seconds, rangeBar.getHeight() / 2f);
    }

    // Dialog buttons answer through the main looper.
    static void press(android.app.Dialog dialog, int which) {
        // Both the framework and support AlertDialog types are handled, since each has its own
        // getButton.
        View button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        // Idling runs the click handling that the dialog posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void waitForCut() throws InterruptedException {
        // Waits at most 800 x 25 ms = 20 s for the cut's dialog to close. Idling on each pass runs
        // the completion callbacks the background work posts to the main thread.
        for (int i = 0; i < 800 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static double probeDuration(File video) throws Exception {
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                video.getPath()).start();
        // With csv=p=0, ffprobe prints only the duration in seconds, for example "6.000000", which
        // is parsed as a double.
        return Double.parseDouble(new Scanner(process.getInputStream()).next());
    }

    @Test
    public void launcherOpensEmptyScreenAndAsksForStorageOnlyWhenMissing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.videoViewMask).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.videoView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.audioDescriptionLayout).getVisibility());
        // The cut start time is grey while no video is loaded.
        assertEquals(Color.parseColor("#999999"), ((TextView) activity.findViewById(R.id.cutStartTime)).getCurrentTextColor());
        // On first launch both storage permissions are requested, write before read.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Once both are granted, a new launch makes no request.
        activity = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void playPauseImageTogglesPlaybackAndPausedPositionSurvivesResume() {
        // The path need not exist; the shadow VideoView never reads it.
        ActivityController<MainActivity> controller = startWithVideo(new File("/sdcard/clip.mp4"), 12);
        VideoView videoView = controller.get().findViewById(R.id.videoView);
        ImageView playPause = controller.get().findViewById(R.id.audioPlayPauseImage);
        assertTrue(videoView.isPlaying());
        videoView.seekTo(4000);

        playPause.performClick();
        assertFalse(videoView.isPlaying());
        assertEquals(R.drawable.play_image, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        playPause.performClick();
        assertTrue(videoView.isPlaying());
        assertEquals(R.drawable.pause_image, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        // Playback is paused by the button before the activity pauses. The resume below must
        // therefore restore both the position and the paused state.
        playPause.performClick();
        controller.pause();
        // Seeking to 0 while paused checks that resume restores the saved 4000 ms, not the
        // player's current position.
        videoView.seekTo(0);
        controller.resume();
        shadowOf(videoView).getOnPreparedListener().onPrepared(null);
        assertEquals(4000, videoView.getCurrentPosition());
        assertFalse(videoView.isPlaying());
    }

    @Test
    public void seekBarSeeksOnlyOnUserDrag() {
        MainActivity activity = startWithVideo(new File("/sdcard/clip.mp4"), 12).get();
        SeekBar seekBar = activity.findViewById(R.id.playAudioSeekBar);
        VideoView videoView = activity.findViewById(R.id.videoView);
        assertEquals(12, seekBar.getMax());

        // A progress change from code is not a user change, so it must not seek.
        seekBar.setProgress(3);
        assertEquals(0, videoView.getCurrentPosition());

        float track = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
        // A tap at the middle of a 12-step track sets progress 6, which seeks to 6000 ms and shows
        // "00:06".
        tap(seekBar, seekBar.getPaddingLeft() + track / 2, seekBar.getHeight() / 2f);
        assertEquals(6000, videoView.getCurrentPosition());
        assertEquals("00:06", text(activity, R.id.audioStartTime));
    }

    @Test
    public void rangeBarPinsSetCutTimesAndSeek() {
        MainActivity activity = startWithVideo(new File("/sdcard/clip.mp4"), 12).get();
        VideoView videoView = activity.findViewById(R.id.videoView);
        // With untouched pins, the cut end is the full 12-second length.
        assertEquals("00:12", text(activity, R.id.cutEndTime));

        // Moving a pin both sets the cut time and seeks to it. Second 3 gives "00:03" and 3000 ms.
        moveRangeBarPin(activity, 3, 12);
        assertEquals("00:03", text(activity, R.id.cutStartTime));
        assertEquals(3000, videoView.getCurrentPosition());

        moveRangeBarPin(activity, 9, 12);
        assertEquals("00:09", text(activity, R.id.cutEndTime));
        assertEquals(9000, videoView.getCurrentPosition());
    }

    @Test
    public void cutWritesChosenRangeWithProgressAndScan() throws Exception {
        File clip = makeClip(folder.getRoot(), "clip.mp4", 12);
        MainActivity activity = startWithVideo(clip, 12).get();
        // The chosen range runs from second 2 to second 7 of the 12-second clip.
        moveRangeBarPin(activity, 2, 12);
        moveRangeBarPin(activity, 7, 12);

        activity.findViewById(R.id.cutNowButton).performClick();
        // The cut runs in the background with a progress dialog shown; waitForCut polls until it
        // closes.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitForCut();

        // The output keeps the input's file name inside the "Video Cutter" folder.
        File output = new File(storage, "Video Cutter/clip.mp4");
        // The one-second tolerance accepts a duration from 5 to 7 seconds.
        assertEquals(6.0, probeDuration(output), 1.0);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The last broadcast must be a media scan of the output, so it appears in the device's
        // media store.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(output), scan.getData());
    }

    @Test
    public void cutRefusesNoVideoAndWholeRangeAndReportsFfmpegFailure() throws Exception {
        // Cutting with no video chosen only shows a toast.
        Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get().findViewById(R.id.cutNowButton).performClick();
        assertEquals("Please choose video", ShadowToast.getTextOfLatestToast());

        // The empty file has 12 s of registered metadata, so the screen loads it, but ffmpeg
        // cannot read it.
        MainActivity activity = startWithVideo(folder.newFile("broken.mp4"), 12).get();
        activity.findViewById(R.id.cutNowButton).performClick();
        // With both pins at the ends, the range is the whole video and the cut is refused.
        assertEquals("The selected range cannot be the entire video", ShadowToast.getTextOfLatestToast());

        // Moving the start pin to second 3 makes the range partial, so the cut runs and then
        // fails.
        moveRangeBarPin(activity, 3, 12);
        activity.findViewById(R.id.cutNowButton).performClick();
        waitForCut();
        assertEquals("Cutting failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void existingOutputAsksToCancelOverwriteOrRename() throws Exception {
        File clip = makeClip(folder.getRoot(), "clip.mp4", 12);
        File output = new File(storage, "Video Cutter/clip.mp4");
        output.getParentFile().mkdirs();
        // An empty file at the output path triggers the existing-output dialog.
        new FileOutputStream(output).close();
        MainActivity activity = startWithVideo(clip, 12).get();
        moveRangeBarPin(activity, 2, 12);
        View cut = activity.findViewById(R.id.cutNowButton);

        cut.performClick();
        assertEquals("Already cut", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The negative button cancels. The output stays at 0 bytes.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(0, output.length());

        cut.performClick();
        // The neutral button overwrites the existing output in place.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        waitForCut();
        assertTrue(output.length() > 0);

        cut.performClick();
        // The positive button writes to a new name with "-2" before the extension.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        waitForCut();
        assertTrue(new File(storage, "Video Cutter/clip-2.mp4").length() > 0);
    }

    @Test
    public void menuRatesSharesShowsMoreAndOpensOutput() {
        // Granting the permissions first keeps the permission request from interfering with the
        // menu clicks.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        shadow.clickMenuItem(R.id.action_ratting);
        // Rating opens only after the dialog's positive button, with a market link for the app's
        // package.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.obvofen.videocutter", shadow.getNextStartedActivity().getDataString());

        shadow.clickMenuItem(R.id.action_share);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hey, download Video Cutter"));

        shadow.clickMenuItem(R.id.action_more);
        assertTrue(shadow.getNextStartedActivity().getDataString().startsWith("market://search?q=pub:"));

        shadow.clickMenuItem(R.id.action_output);
        assertEquals(OutputActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backTwiceExits() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        // The first back press only shows a toast and keeps the screen open; the second one
        // finishes it.
        activity.onBackPressed();
        assertEquals("Touch again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
