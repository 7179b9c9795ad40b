/*
 * Runs the whole choose-a-video flow under Robolectric. The flow starts on the main screen, moves
 * to the chooser list and comes back. Clips are made with ffmpeg and entered into the media store
 * provider so InputActivity's own query lists them. The test checks the stored preferences and the
 * refreshed main screen.
 */
package com.obvofen.videocutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class InputActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void choosingVideoLoadsItIntoMainScreen() throws Exception {
        // The provider must be registered before InputActivity is created, because prepareData
        // queries the media store in onCreate.
        MediaStoreProvider store = MediaStoreProvider.register();
        store.add(MainActivityTest.makeClip(folder.getRoot(), "first.mp4", 5));
        // Sorting by display name puts "second.mp4" in row 1, which is the row tapped below.
        File second = MainActivityTest.makeClip(folder.getRoot(), "second.mp4", 8);
        store.add(second);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, MainActivityTest.launcherIntent()).setup();

        main.get().findViewById(R.id.addNewButton).performClick();
        // Robolectric records the intent but does not start the activity, so the test builds
        // InputActivity from that intent itself.
        Intent choose = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(InputActivity.class.getName(), choose.getComponent().getClassName());
        // Pausing and stopping the main screen mirrors it going behind the chooser. The later
        // restart and resume then runs the code path that reads the choice.
        main.pause().stop();
        InputActivity input = Robolectric.buildActivity(InputActivity.class, choose).setup().get();
        // Idling the main looper lets the RecyclerView lay out its rows so getChildAt returns
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = input.findViewById(R.id.recycler_view);
        View row = list.getChildAt(1);
        // The tap lands 10 px inside the row's top-left corner, which is on the row whatever child
        // view is there.
        MainActivityTest.tap(list, row.getLeft() + 10, row.getTop() + 10);

        assertTrue(input.isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(input);
        assertEquals(second.getPath(), prefs.getString("videoPath", null));
        assertEquals("second", prefs.getString("videoName", null));
        // The 8-second clip's metadata is 8000 ms, formatted as "00:08".
        assertEquals("00:08", prefs.getString("videoDuration", null));

        main.restart().resume();
        assertEquals("second", ((TextView) main.get().findViewById(R.id.audioDescription)).getText().toString());
        assertEquals("00:08", ((TextView) main.get().findViewById(R.id.audioEndTime)).getText().toString());
        VideoView videoView = main.get().findViewById(R.id.videoView);
        assertEquals(second.getPath(), shadowOf(videoView).getVideoPath());
        // Calling the prepared listener stands in for the player finishing loading, which is what
        // starts playback.
        shadowOf(videoView).getOnPreparedListener().onPrepared(null);
        assertTrue(videoView.isPlaying());
        // The seek bar's maximum is the duration in seconds: 8 for an 8-second clip.
        assertEquals(8, ((SeekBar) main.get().findViewById(R.id.playAudioSeekBar)).getMax());
    }
}
