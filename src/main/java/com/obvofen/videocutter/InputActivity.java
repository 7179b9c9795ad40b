/*
 * Builds the list of on-device videos from the media store and shows it in a RecyclerView through
 * VideoAdapter. A tap on a row is detected by RecyclerItemClickListener. The tap writes that
 * video's path, name and duration into default shared preferences and closes the screen. The main
 * screen reads those preferences when it resumes, as the tests show. prepareData must fill
 * videoList before the adapter is created, because nothing notifies the adapter of later changes.
 */
package com.obvofen.videocutter;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device's videos; choosing one stores its path, name and duration for MainActivity.
 */
public class InputActivity extends AppCompatActivity {
    /**
     * The same list instance is handed to VideoAdapter, so the click handler's positions index the
     * rows the adapter shows.
     */
    private List<Video> videoList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This runs synchronously on the main thread before the adapter exists. Reading every
        // file's size and duration therefore delays the first frame by that much work.
        prepareData();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new VideoAdapter(this, videoList));
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position is the adapter position of the tapped row, which matches the index
                // in videoList because the adapter reads the same list.
                Video video = videoList.get(position);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(InputActivity.this).edit();
                editor.putString("videoPath", video.getVideoPath());
                editor.putString("videoName", video.getVideoName());
                editor.putString("videoDuration", video.getVideoDuration());
                // apply writes asynchronously but updates the in-memory preferences at once. A
                // screen resuming after finish therefore already sees the new values.
                editor.apply();
                // Finishing returns to the screen that started this one, which picks up the stored
                // choice instead of receiving a result.
                finish();
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Builds one Video per media store video; one that can't be read is left out.
    private void prepareData() {
        // Only the file path column is requested, so column 0 of each row is the path. Name and
        // extension are derived from it below.
        String[] projection = {MediaStore.Video.VideoColumns.DATA};
        // Rows come sorted by display name. In the test, "first.mp4" is row 0 and "second.mp4" is
        // row 1.
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                MediaStore.Video.Media.DISPLAY_NAME + " ASC");
        // A null cursor leaves videoList empty, and the list simply shows no rows.
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            // Any exception while building one entry skips only that row. For example, a name with
            // no dot gives lastIndexOf -1, so substring(0, -1) throws.
            try {
                String videoPath = cursor.getString(0);
                File file = new File(videoPath);
                String videoName = file.getName();
                // For "/sdcard/Movies/holiday.mp4", the name becomes "holiday" and the format
                // becomes "mp4", the text after the path's last dot. Size and duration are
                // formatted strings from OutputActivity; for example, 1536 bytes shows as "1.5 KB"
                // and 65000 ms as "01:05".
                videoList.add(new Video(videoPath,
                        videoName.substring(0, videoName.lastIndexOf(".")),
                        videoPath.substring(videoPath.lastIndexOf(".") + 1),
                        OutputActivity.getFileSize(file.length()),
                        OutputActivity.getDuration(videoPath)));
            } catch (Exception e) {
            }
        }
        // The cursor is closed only after the loop, which cannot throw past the per-row catch.
        cursor.close();
    }
}
