/*
 * Tests OutputActivity's list of cut videos, opening a video, deleting through the row menu, and
 * the properties dialog. Videos are small files with registered metadata, added to the media store
 * provider. A shadow MediaScannerConnection holds back each scan's answer until finishScan runs
 * it. That lets tests control when deletion's scan completes and what uri it returns.
 */
package com.obvofen.videocutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OutputActivityTest.ShadowMediaScanner.class)
public class OutputActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File storage;
    /**
     * Static so the static shadow's callback can look paths up in the current test's provider.
     */
    private static MediaStoreProvider store;

    // The device's media scanner answers later, with the file's media store uri, or null when it has none.
    @Implements(MediaScannerConnection.class)
    public static class ShadowMediaScanner {
        /**
         * Holds only the latest scan. A second scanFile before finishScan replaces the first
         * answer.
         */
        static Runnable pending;

        @Implementation
        public static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                    MediaScannerConnection.OnScanCompletedListener callback) {
            // The uri is looked up when the answer runs, not when the scan is asked for. A row
            // removed in between yields null.
            pending = () -> callback.onScanCompleted(paths[0], store.find(paths[0]));
        }
    }

    private static void finishScan() {
        ShadowMediaScanner.pending.run();
        // Idling runs whatever the scan completion posts to the main thread, such as list updates
        // and toasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        // The storage root imitates a device's external storage path inside the temporary folder.
        storage = new File(folder.getRoot(), "storage/emulated/0");
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // A fresh provider per test also replaces the one the static shadow reads.
        store = MediaStoreProvider.register();
    }

    private File addVideo(String path) throws Exception {
        File video = new File(storage, path);
        video.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(video);
        // 1536 bytes is shown as "1.5 KB" (1536 / 1024 = 1.5).
        out.write(new byte[1536]);
        out.close();
        // 65000 ms is shown as "01:05". Width and height give the "160 x 120" resolution.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
        store.add(video);
        return video;
    }

    private OutputActivity start() {
        OutputActivity activity = Robolectric.buildActivity(OutputActivity.class).setup().get();
        // Idling lets the list load and lay out its rows before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    // Taps the given row's options button, then the given item of its menu.
    private void chooseFromMenu(OutputActivity activity, int position, int item) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        View row = list.getChildAt(position);
        View button = row.findViewById(R.id.optionsButton);
        // The button's left and top are relative to its parent. The offsets add up only while that
        // parent is the row itself. The extra 5 px keeps the tap inside the button.
        MainActivityTest.tap(list, row.getLeft() + button.getLeft() + 5, row.getTop() + button.getTop() + 5);
        // The row menu is the latest popup window, and its content is a list. Item 1 is used for
        // delete and item 2 for properties.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, item, 0);
    }

    @Test
    public void listsOnlyCutVideosOrTheNoFilesTexts() throws Exception {
        OutputActivity empty = start();
        // With no videos, both no-files texts are shown.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.noFilesResult).getVisibility());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.noFilesDescription).getVisibility());

        addVideo("Video Cutter/clip.mp4");
        // The second file lies outside the "Video Cutter" folder, so it must not be listed.
        addVideo("Movies/holiday.mp4");
        OutputActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals(1, list.getChildCount());
        assertEquals("clip", text(list.getChildAt(0), R.id.videoName));
        assertEquals("1.5 KB", text(list.getChildAt(0), R.id.videoSize));
        assertEquals("01:05", text(list.getChildAt(0), R.id.videoDuration));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.noFilesResult).getVisibility());
    }

    @Test
    public void tappingRowOpensVideo() throws Exception {
        File video = addVideo("Video Cutter/clip.mp4");
        OutputActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // A tap 10 px into the list hits the first row away from its options button.
        MainActivityTest.tap(list, 10, 10);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(video), view.getData());
        assertEquals("video/*", view.getType());
    }

    @Test
    public void deleteRemovesFileRowAndListEntryOrSaysItCant() throws Exception {
        File video = addVideo("Video Cutter/clip.mp4");
        OutputActivity activity = start();
        chooseFromMenu(activity, 0, 1);
        MainActivityTest.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Deletion finishes only after the scan answers, so the file, row and toast are checked
        // after finishScan.
        finishScan();
        assertFalse(video.exists());
        assertNull(store.find(video.getPath()));
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());

        video = addVideo("Video Cutter/clip.mp4");
        activity = start();
        // Removing the row first makes the scan answer null, which is the case where deletion must
        // refuse and keep the file.
        store.delete(store.find(video.getPath()), null, null);
        chooseFromMenu(activity, 0, 1);
        MainActivityTest.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        finishScan();
        assertTrue(video.exists());
        assertEquals("Can't delete video", ShadowToast.getTextOfLatestToast());

        // Opening another row's menu before the scan answers still deletes the chosen video.
        video = addVideo("Video Cutter/clip.mp4");
        File other = addVideo("Video Cutter/other.mp4");
        activity = start();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Both files are in the same folder, so the row order is read from the list, not assumed.
        String chosen = text(list.getChildAt(0), R.id.videoName);
        chooseFromMenu(activity, 0, 1);
        MainActivityTest.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Opening the other row's properties before the scan answers must not change which video
        // is deleted.
        chooseFromMenu(activity, 1, 2);
        finishScan();
        // Exactly the chosen video is gone, and the other still exists.
        assertEquals(chosen.equals("clip"), !video.exists());
        assertEquals(chosen.equals("other"), !other.exists());
    }

    @Test
    public void propertiesShowTheVideosDetails() throws Exception {
        addVideo("Video Cutter/clip.mp4");
        OutputActivity activity = start();
        chooseFromMenu(activity, 0, 2);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        String properties = message.getText().toString();
        assertTrue(properties, properties.contains("Name: clip\nLocation: "));
        assertTrue(properties, properties.contains("Format: mp4\nSize: 1.5 KB\nDuration: 01:05\nResolution: 160 x 120"));

        // A file whose metadata can't be read gets a message instead of a crash.
        ShadowMediaMetadataRetriever.reset();
        chooseFromMenu(activity, 0, 2);
        assertEquals("Can't read video properties", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upArrowGoesBack() {
        OutputActivity activity = start();
        // The toolbar's up arrow is the home menu item, which must finish the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
