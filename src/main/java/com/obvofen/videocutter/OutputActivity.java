/*
 * Lists the videos that MediaStore reports under a "0/Video Cutter" path, and lets the user play,
 * delete or inspect each one. onCreate hands videoList to a VideoAdapter. prepareData then asks
 * getMedia for the matching paths and turns each readable one into a Video with a formatted name,
 * format, size and duration. getMedia also decides whether the empty-state texts show or the
 * banner ad loads. Taps open a player chooser, while long presses and AppCompatImageButton taps
 * open a popup menu whose actions read videoList at the position kept in itemPosition.
 */
package com.obvofen.videocutter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class OutputActivity extends AppCompatActivity {
    /**
     * The rows that every click and menu handler reads by position. It is filled once by
     * prepareData in onCreate and shrinks only after a successful delete, each change being
     * followed by an adapter notify call.
     */
    private List<Video> videoList;
    private VideoAdapter mAdapter;


    private TextView noFilesResult;
    private TextView noFilesDescription;
    private RecyclerView recyclerView;
    ImageView optionsButton;

    int itemPosition;

    private AdView mAdView;


    /**
     * Holds the SQL LIKE pattern that getMedia binds into its MediaStore query.
     */
    private String outputPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_output);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        videoList = new ArrayList<>();

        noFilesResult = (TextView) findViewById(R.id.noFilesResult);
        noFilesDescription = (TextView) findViewById(R.id.noFilesDescription);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        optionsButton = (ImageView) findViewById(R.id.optionsButton);

        // Nested scrolling is turned off both directly and through ViewCompat, so the RecyclerView
        // does not take part in nested scrolling with an enclosing container.
        recyclerView.setNestedScrollingEnabled(false);
        ViewCompat.setNestedScrollingEnabled(recyclerView, false);

        recyclerView.setHasFixedSize(true);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // The empty-state texts start hidden, and getMedia shows them only when no matching path
        // is found.
        noFilesResult.setVisibility(View.INVISIBLE);
        noFilesDescription.setVisibility(View.INVISIBLE);


        // Initialises the ads SDK before getMedia may call loadAd on the banner.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        mAdView = (AdView) findViewById(R.id.adView);

        RecyclerView.ItemDecoration itemDecoration = new
                DividerItemDecorator(ContextCompat.getDrawable(getBaseContext(), R.drawable.recyclerview_divider_line));


        // The adapter and layout manager are attached before prepareData fills videoList, and the
        // notifyDataSetChanged at the end of onCreate then draws the loaded rows. Any exception in
        // this block is swallowed, so the list keeps whatever was added before it.
        try {
            mAdapter = new VideoAdapter(this, videoList);

            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
            recyclerView.addItemDecoration(itemDecoration);
            recyclerView.setAdapter(mAdapter);

            prepareData();
        }catch (Exception e){

        }

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // When RecyclerItemClickListener reports the touch on an AppCompatImageButton, the
                // menu opens instead of the video playing.
                if (view instanceof AppCompatImageButton){
                    showPopupMenu(view, position);
                }else {
                    try {
                        Video video = videoList.get(position);
                        Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);
                        File file = new File(video.getVideoPath());
                        // Sends a file URI with a generic video MIME type through a chooser, so
                        // the user picks the player. Any exception is shown as a toast with its
                        // message.
                        intent.setDataAndType(Uri.fromFile(file), "video/*");
                        intent = Intent.createChooser(intent, "Choose Player");
                        OutputActivity.this.startActivity(intent);
                    }catch(Exception e){
                        Toast.makeText(OutputActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                showPopupMenu(view, position);
            }
        }));

        // Redraws the adapter after prepareData has filled videoList during onCreate.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The home item is the up arrow enabled in onCreate, and it acts as a back press.
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
            result = true;
        }else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The position is kept in a field, which the menu and the delete dialog read. The delete
     * captures it before scanning, since another item's menu may open before the scan answers.
     */
    public void showPopupMenu(View view, int position) {
        itemPosition = position;
        // The theme wrapper applies popupMenuStyle to the popup, and Gravity.RIGHT aligns the menu
        // to the right edge of the touched view.
        Context wrapper = new ContextThemeWrapper(view.getContext(), R.style.popupMenuStyle);
        PopupMenu popupMenu = new PopupMenu(wrapper, view, Gravity.RIGHT);
        Menu menu = popupMenu.getMenu();
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.output_list_popup_menu, menu);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case R.id.open_with:
                            try {
                                // Opens the chooser in the same way as a plain row tap, but uses
                                // the position stored when the menu was opened.
                                Video video = videoList.get(itemPosition);
                                Intent intent = new Intent();
                                intent.setAction(android.content.Intent.ACTION_VIEW);
                                File file = new File(video.getVideoPath());
                                intent.setDataAndType(Uri.fromFile(file), "video/*");
                                intent = Intent.createChooser(intent, "Choose Player");
                                OutputActivity.this.startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(OutputActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        return true;
                    case R.id.delete:
                        // Only builds a confirmation dialog, so nothing is deleted until DELETE is
                        // pressed.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(OutputActivity.this);
                        alertDialogBuilder.setTitle("Delete");
                        alertDialogBuilder.setMessage("Are you sure you want to delete this video?")
                                .setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            final int position = itemPosition;
                                            final Video video = videoList.get(position);
                                            // The scan resolves the path to its MediaStore content
                                            // URI, which is needed to remove the media entry once
                                            // the file is gone. The callback is not guaranteed to
                                            // run on the UI thread, so every list, adapter and
                                            // toast change inside it goes through runOnUiThread.
                                            MediaScannerConnection.scanFile(OutputActivity.this,
                                                    new String[]{video.getVideoPath()}, null,
                                                    new MediaScannerConnection.OnScanCompletedListener() {
                                                        public void onScanCompleted(String path, Uri uri) {
                                                            File file = new File(video.getVideoPath());
                                                            // A null URI means the scanner gave no media entry
                                                            // for the path, so the file is left alone and a
                                                            // failure toast shows.
                                                            if (uri != null) {
                                                                // The file is deleted first, and the MediaStore row
                                                                // is removed only if that succeeds, so a failed file
                                                                // delete leaves both in place.
                                                                if (file.delete()) {
                                                                    getApplicationContext().getContentResolver().delete(uri, null, null);
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            // Removes the entry by the captured position.
                                                                            // notifyItemRemoved animates it out, and
                                                                            // notifyItemRangeChanged rebinds the rows from that
                                                                            // point so their positions match the shorter list.
                                                                            // For example, deleting position 2 of 5 leaves 4
                                                                            // items and rebinds from index 2 onward.
                                                                            videoList.remove(position);
                                                                            mAdapter.notifyItemRemoved(position);
                                                                            mAdapter.notifyItemRangeChanged(position, videoList.size());
                                                                            Toast.makeText(OutputActivity.this, "Deleted", Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    });
                                                                } else {
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            Toast.makeText(OutputActivity.this, "Can't delete video", Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    });
                                                                }
                                                            } else {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Toast.makeText(OutputActivity.this, "Can't delete video", Toast.LENGTH_SHORT).show();
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                        }catch (Exception e){
                                            // Catches only failures raised before the scan starts,
                                            // such as a position no longer in the list. Errors
                                            // inside the later callback are outside this block.
                                            Toast.makeText(OutputActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                        }

                                    }
                                })
                                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                        return true;

                    case R.id.properties:
                        // Reads the width and height from the file itself, while name, format,
                        // size and duration come from the Video built by prepareData.
                        Video video = videoList.get(itemPosition);
                        MediaMetadataRetriever mdr = new MediaMetadataRetriever();
                        int videoHeight, videoWidth;
                        // A removed file or one with no resolution metadata throws here.
                        try {
                            mdr.setDataSource(video.getVideoPath());

                            videoHeight = Integer.parseInt(mdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                            videoWidth = Integer.parseInt(mdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                        } catch (RuntimeException e) {
                            Toast.makeText(OutputActivity.this, "Can't read video properties", Toast.LENGTH_SHORT).show();
                            return true;
                        } finally {
                            // Since API 29 release() declares IOException.
                            try {
                                // Sitting in finally, the release also runs on the early return
                                // from the catch above.
                                mdr.release();
                            } catch (IOException e) {
                            }
                        }

                        String videoPath = video.getVideoPath();
                        String videoLocation;
                        String videoMemory;
                        // Drop the storage root and the file name, keeping the folder path
                        if (videoPath.contains(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                            // Worked example, with external storage at /storage/emulated/0 and the
                            // path /storage/emulated/0/Video Cutter/clip.mp4: three cuts leave
                            // "0/Video Cutter/clip.mp4". The cut at the next "/" gives "/Video
                            // Cutter/clip.mp4", and dropping the file name gives "/Video Cutter".
                            videoLocation = videoPath;
                            videoMemory = "Phone";
                            videoLocation = videoLocation.substring(videoLocation.indexOf("/") + 1);
                            videoLocation = videoLocation.substring(videoLocation.indexOf("/") + 1);
                            videoLocation = videoLocation.substring(videoLocation.indexOf("/") + 1);
                            videoLocation = videoLocation.substring(videoLocation.indexOf("/"));
                            videoLocation = videoLocation.substring(0, videoLocation.lastIndexOf("/"));
                        } else {
                            // Any path that does not contain the external storage root is labelled
                            // Memory card and is cut one level less. For example,
                            // /storage/sdcard1/Video Cutter/clip.mp4 becomes "sdcard1/Video
                            // Cutter/clip.mp4", then "/Video Cutter/clip.mp4", then "/Video
                            // Cutter".
                            videoLocation = videoPath;
                            videoMemory = "Memory card";
                            videoLocation = videoLocation.substring(videoLocation.indexOf("/") + 1);
                            videoLocation = videoLocation.substring(videoLocation.indexOf("/") + 1);
                            videoLocation = videoLocation.substring(videoLocation.indexOf("/"));
                            videoLocation = videoLocation.substring(0, videoLocation.lastIndexOf("/"));
                        }

                        final AlertDialog.Builder alert_dialog_builder = new AlertDialog.Builder(OutputActivity.this);
                        alert_dialog_builder.setTitle("Properties");
                        // From API 24 the flagged fromHtml overload is used with legacy mode, and
                        // older versions take the one-argument form. Both render the same bold
                        // labels and line breaks.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            alert_dialog_builder.setMessage(Html.fromHtml("<b>Name: </b>" + video.getVideoName() +
                                    "<br><b>Location: </b>" + videoLocation +
                                    "<br><b>Memory: </b>" + videoMemory +
                                    "<br><b>Type: </b>" + "video" +
                                    "<br><b>Format: </b>" + video.getVideoFormat() +
                                    "<br><b>Size: </b>" + video.getVideoSize() +
                                    "<br><b>Duration: </b>" + video.getVideoDuration() +
                                    "<br><b>Resolution: </b>" + videoWidth + " x " + videoHeight, Html.FROM_HTML_MODE_LEGACY));
                        }else{
                            alert_dialog_builder.setMessage(Html.fromHtml("<b>Name: </b>" + video.getVideoName() +
                                    "<br><b>Location: </b>" + videoLocation +
                                    "<br><b>Memory: </b>" + videoMemory +
                                    "<br><b>Type: </b>" + "video" +
                                    "<br><b>Format: </b>" + video.getVideoFormat() +
                                    "<br><b>Size: </b>" + video.getVideoSize() +
                                    "<br><b>Duration: </b>" + video.getVideoDuration() +
                                    "<br><b>Resolution: </b>" + videoWidth + " x " + videoHeight));
                        }
                        // A null listener means OK only closes the dialog.
                        alert_dialog_builder.setPositiveButton("OK", null);
                        AlertDialog alert_dialog = alert_dialog_builder.create();
                        alert_dialog.show();

                        return true;

                        // Returning false leaves menu items not handled here to other handlers.
                        default:
                            return false;
                }
            }
        });
        popupMenu.show();
    }

    /**
     * Builds one Video per path from getMedia. A file that can't be read is left out.
     */
    private void prepareData() {
        try {
            ArrayList<String> videoPaths = getMedia();

            Iterator<String> videoPathIterator = videoPaths.iterator();

            // Each path becomes one Video, in the order getMedia returns them, which is also the
            // row order on screen.
            while (videoPathIterator.hasNext()) {
                String videoPath = videoPathIterator.next();
                try {
                    File fname = new File(videoPath);
                    String videoName = fname.getName();
                    // A name with no "." makes lastIndexOf return -1 and this substring throw,
                    // which leaves this file out.
                    videoName = videoName.substring(0, videoName.lastIndexOf("."));
                    // The format is the text after the last dot of the full path, for example
                    // "mp4" for /x/clip.mp4.
                    String videoFormat = videoPath.substring(videoPath.lastIndexOf(".") + 1);
                    // fname.length() is the size in bytes and returns 0 for a missing file, which
                    // getFileSize formats as "0.0 Bytes".
                    String videoSize = getFileSize(fname.length());
                    String videoDuration = getDuration(videoPath);

                    Video video = new Video(videoPath,
                            videoName,
                            videoFormat,
                            videoSize,
                            videoDuration);

                    videoList.add(video);
                } catch (Exception e) {
                }
            }
        }catch (Exception e){

        }
    }

    public ArrayList<String> getMedia(){
        // The "%" wildcards on both sides make the query match any DATA path containing "0/Video
        // Cutter", such as /storage/emulated/0/Video Cutter/clip.mp4. The pattern is bound to the
        // "?" placeholder rather than joined into the SQL.
        outputPath = "%0/Video Cutter%";

        // Collecting into a set drops duplicate paths, so the returned list follows the set's
        // iteration order rather than the query's DISPLAY_NAME sort.
        HashSet<String> videoItemHashSet = new HashSet<>();

        String[] projection = {  MediaStore.Video.VideoColumns.DATA, MediaStore.Video.Media.DISPLAY_NAME };
        String sortOrder = MediaStore.Video.Media.DISPLAY_NAME  + " ASC";

        Cursor cursor = this.getApplicationContext().getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Video.VideoColumns.DATA + " like ? " ,  new String[] {outputPath}, sortOrder);

        try {
            // On an empty result moveToFirst returns false, reading the column then throws, and
            // the catch leaves the set empty. A null cursor also ends in the catch. The do-while
            // reads the first row before moveToNext is tried.
            cursor.moveToFirst();
            do{

                videoItemHashSet.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA)));

            }while(cursor.moveToNext());

        }catch (Exception e){

        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        ArrayList<String> videoPaths = new ArrayList<>(videoItemHashSet);

        // Either the empty-state texts show or the banner ad loads, depending on whether any path
        // was found.
        if(videoPaths.isEmpty()){
            noFilesResult.setVisibility(View.VISIBLE);
            noFilesDescription.setVisibility(View.VISIBLE);
        }else{

            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        // Caches as many off-screen row views as there are videos, so rows scrolled back into view
        // are reused rather than rebound.
        recyclerView.setItemViewCacheSize(videoPaths.size());

        return videoPaths;
    }

    /**
     * Divides by 1024 per step and prints one decimal with the largest unit whose value is above
     * 1. For example, 1536 bytes gives k = 1.5 and "1.5 KB". The comparison is strict, so exactly
     * 1024 bytes gives k = 1.0 and falls through to "1024.0 Bytes".
     */
    public static String getFileSize(long size) {

        double b = size;
        double k = size/1024.0;
        double m = ((size/1024.0)/1024.0);
        double g = (((size/1024.0)/1024.0)/1024.0);
        double t = ((((size/1024.0)/1024.0)/1024.0)/1024.0);

        DecimalFormat dec = new DecimalFormat("0.0");
        String fileSize;

        if ( t>1 ) {
            fileSize = dec.format(t).concat(" TB");
        } else if ( g>1 ) {
            fileSize = dec.format(g).concat(" GB");
        } else if ( m>1 ) {
            fileSize = dec.format(m).concat(" MB");
        } else if ( k>1 ) {
            fileSize = dec.format(k).concat(" KB");
        } else {
            fileSize = dec.format(b).concat(" Bytes");
        }

        return fileSize;
    }

    public static String getDuration(String inputFilePath) {
        // setDataSource throws for a path it cannot open, which prepareData's per-file catch turns
        // into a skipped entry.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(inputFilePath);
        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // Since API 29 release() declares IOException.
        try {
            retriever.release();
        } catch (IOException e) {
        }
        // Throws when the file has no duration metadata; the caller's catch then leaves it out.
        long timeInmillisec = Long.parseLong( time );
        // Integer division drops the milliseconds, so 3725999 ms counts as 3725 seconds.
        long duration = timeInmillisec / 1000;
        // Worked example with 3725 seconds: hours = 1, minutes = (3725 - 3600) / 60 = 2, seconds =
        // 3725 - 3720 = 5.
        long hours = duration / 3600;
        long minutes = (duration - hours * 3600) / 60;
        long seconds = duration - (hours * 3600 + minutes * 60);

        String hrs = "";
        String min = "";
        String sec = "";

        // The hours part is left out under one hour, and single digits are zero-padded. So 3725 s
        // gives "01:02:05", while 125 s gives "02:05". Hours above 9 are printed unpadded, such as
        // "12:00:00".
        if (hours < 1){
            hrs = "";
        }else if (hours > 9){
            hrs = Long.toString(hours) + ":";
        }else{
            hrs = "0" + Long.toString(hours) + ":";
        }

        if (minutes < 1){
            min = "00:";
        }else if (minutes > 9){
            min = Long.toString(minutes) + ":";
        }else{
            min = "0" + Long.toString(minutes) + ":";
        }

        if (seconds < 1){
            sec = "00";
        }else if (seconds > 9){
            sec = Long.toString(seconds);
        }else{
            sec = "0" + Long.toString(seconds);
        }

        return hrs + min + sec;
    }
}
