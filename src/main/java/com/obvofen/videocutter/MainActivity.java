/*
 * Lets the user play a chosen video, mark a start and end second on a range bar, and write that
 * span to a new file using the bundled ffmpeg binary in stream-copy mode. The chosen video arrives
 * through default shared preferences under the keys videoPath, videoName and videoDuration:
 * onCreate clears them, and onResume reads them to decide whether to start, resume or replace
 * playback. The range bar listener keeps leftRangeBar, rightRangeBar, the seek bar and the time
 * labels in step, all in whole seconds. The cut button calls gettingReady, which builds the output
 * name and command and settles name clashes. ConvertNow then runs ffmpeg and fills a progress
 * dialog from its output through getProgress.
 */
package com.obvofen.videocutter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.appyvet.materialrangebar.IRangeBarFormatter;
import com.appyvet.materialrangebar.RangeBar;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity{

    /**
     * videoCutStartTime and videoCutLength are decimal-second strings built by gettingReady.
     * getProgress reads videoCutLength back as the divisor, and the OVERWRITE branch reads both to
     * rebuild the command.
     */
    String videoPath,videoName,videoDuration,videoCutLength,videoCutStartTime;
    /**
     * loadedVideoPath is the path currently loaded into the VideoView, or null before the first
     * load.
     */
    String outputVideoName,outputVideoPath,loadedVideoPath = null;
    VideoView videoView;
    ImageView videoViewMask,videoPlayPauseImage;
    RelativeLayout videoDescriptionLayout;
    TextView videoDescription,videoStartTime,videoEndTime,cutStartTime,cutEndTime;
    SeekBar playVideoProgress;
    RangeBar rangeBar;
    ImageButton cutNowButton,addNewButton;
    ProgressDialog progressDialog;
    /**
     * Gates the range bar listener, the pin formatter and the cut button. It is set to true only
     * in onResume, when all three preference keys are present, and nothing sets it back to false.
     */
    Boolean isVideoSelected = false;
    /**
     * Becomes false when the MINIMIZE button sends the user to the home screen. onResume then
     * shows the progress dialog again and sets it back to true, and ConvertNow's onFinish also
     * resets it.
     */
    Boolean isInFront = true;
    /**
     * Stays true for two seconds after a first back press, so a second press inside that window
     * exits.
     */
    Boolean doubleBackToExit = false;
    int videoLengthInSec;
    /**
     * isVideoPlaying and isVideoPaused record the play state set by playPauseVideo and onResume.
     * When the same video comes back, onResume uses them to choose between seeking back and
     * reloading the video in a paused state.
     */
    boolean isVideoPlaying = false;
    boolean isVideoPaused = false ;
    /**
     * Playback position in milliseconds. It is saved by onPause and by the pause branch of
     * playPauseVideo, and it is restored by onResume.
     */
    int videoStopPosition = 0;
    int renameVideoIncrement = 2;
    /**
     * The pin indices, in whole seconds, that the range bar listener last applied; gettingReady
     * turns them into the cut's -ss and -t values. Because both start at 1, a first callback that
     * reports index 0 for either pin counts as a change.
     */
    int leftRangeBar = 1,rightRangeBar = 1;
    /**
     * Created on the UI thread in onCreate, so runnables posted by updateCurrentDuration run on
     * that thread and may touch views.
     */
    Handler handler;
    /**
     * Decides what a name clash in gettingReady does. While it is true the user gets a
     * RENAME/OVERWRITE/CANCEL dialog; once RENAME sets it false, later clashes are renamed
     * automatically. onResume sets it true again on each return.
     */
    Boolean isDialogOpen;

    private InterstitialAd mInterstitialAd;

    final int REQUEST_PERMISSIONS = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        videoView = (VideoView) findViewById(R.id.videoView);
        videoViewMask = (ImageView) findViewById(R.id.videoViewMask);
        videoPlayPauseImage = (ImageView) findViewById(R.id.audioPlayPauseImage);
        videoDescriptionLayout = (RelativeLayout) findViewById(R.id.audioDescriptionLayout);
        videoDescription = (TextView) findViewById(R.id.audioDescription);
        videoStartTime = (TextView) findViewById(R.id.audioStartTime);
        videoEndTime = (TextView) findViewById(R.id.audioEndTime);
        playVideoProgress = (SeekBar) findViewById(R.id.playAudioSeekBar);
        rangeBar = (RangeBar)findViewById(R.id.rangeBar);
        cutNowButton = (ImageButton)findViewById(R.id.cutNowButton);
        addNewButton = (ImageButton)findViewById(R.id.addNewButton);
        cutStartTime = (TextView)findViewById(R.id.cutStartTime);
        cutEndTime = (TextView)findViewById(R.id.cutEndTime);

        // Initial view visibility
        videoView.setVisibility(View.GONE);
        videoDescription.setVisibility(View.GONE);
        videoDescriptionLayout.setVisibility(View.GONE);
        // The darker grey marks the time labels as inactive until a video is selected; onResume
        // switches them to a lighter grey.
        videoStartTime.setTextColor(Color.parseColor("#999999"));
        videoEndTime.setTextColor(Color.parseColor("#999999"));
        cutStartTime.setTextColor(Color.parseColor("#999999"));
        cutEndTime.setTextColor(Color.parseColor("#999999"));

        // Creating handler to update video duration
        handler = new Handler();

        // Check permissions.
        checkAndRequestPermissions();

        // Getting name, path and duration of the chosen video.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        videoPath = prefs.getString("videoPath",null);
        videoName = prefs.getString("videoName",null);
        videoDuration = prefs.getString("videoDuration",null);

        // Clearing the keys here means the onResume that runs right after creation finds none of
        // them, so a newly created activity starts with no video. The keys are removed only as a
        // full set, so a partial set stays in place.
        if(videoPath!=null && videoName!=null && videoDuration!=null){
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("videoPath");
            editor.remove("videoName");
            editor.remove("videoDuration");
            editor.apply();
        }

        // Initializing admob.
        MobileAds.initialize(this,  "ca-app-pub-0000000000000000~0000000000");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // Loading a new ad as soon as one closes keeps one ready for the next successful cut,
        // which showInterstitialAd displays only if it has loaded.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        // Loading ffmpeg binary for video cutting.
        final FFmpeg ffmpeg = FFmpeg.getInstance(this);
        try {
            // All four callbacks are empty, so the load result is not tracked; only the
            // unsupported-device exception below reaches the user.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onStart() {}

                @Override
                public void onFailure() {}

                @Override
                public void onSuccess() {}

                @Override
                public void onFinish() {}
            });
        } catch (FFmpegNotSupportedException e) {
            Toast.makeText(this,"Your device is not supported",Toast.LENGTH_LONG).show();
        }

        // Adding addNewButton to choose new video.
        addNewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try{
                    Intent i = new Intent(getApplicationContext(), InputActivity.class);
                    startActivity(i);
                }catch(Exception e){
                }
            }
        });

        // Adding rangeBar event listener.
        rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                 // Pin movement is ignored until a video is selected, so the stored pin indices
                 // and labels stay at their starting values.
                 if(isVideoSelected){

                     // Right Handler
                     if(rightRangeBar  != rightPinIndex){

                         playVideoProgress.setProgress(rightPinIndex);
                         // Pin indices are whole seconds (ticks run from 0 to videoLengthInSec),
                         // so they are scaled by 1000 to get the milliseconds that seekTo expects.
                         videoView.seekTo(rightPinIndex*1000);
                         videoStartTime.setText(getCurrentDuration(rightPinIndex*1000));
                         cutEndTime.setText(getCurrentDuration(rightPinIndex*1000));
                         rightRangeBar = rightPinIndex;
                     }

                     // Left Handler
                     if(leftRangeBar != leftPinIndex){

                         // Both pins write to videoStartTime, so that label shows the position
                         // just sought to, while cutStartTime and cutEndTime keep the chosen
                         // bounds.
                         playVideoProgress.setProgress(leftPinIndex);
                         videoView.seekTo(leftPinIndex*1000);
                         videoStartTime.setText(getCurrentDuration(leftPinIndex*1000));
                         cutStartTime.setText(getCurrentDuration(leftPinIndex*1000));
                         leftRangeBar = leftPinIndex;
                     }
                 }
            }
        });

        // Adding formatting for rangbar
        rangeBar.setFormatter(new IRangeBarFormatter() {
            @Override
            public String format(String value) {
                 if(isVideoSelected){
                     // The pin's value is its tick in whole seconds.
                     return getCurrentDuration((long) (Float.parseFloat(value) * 1000));
                 }else{
                     return "00:00";
                 }
            }
        });

        // Adding cutNowButton button event listener.
        cutNowButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                try{
                    if(isVideoSelected){

                        // Rejects a range that covers the whole video: the left pin at 0 and the
                        // right pin at the duration in whole seconds. For example, getDuration
                        // 95400 ms gives 95 after integer division, which matches the tick end set
                        // from videoLengthInSec.
                        if((leftRangeBar == 0) && (rightRangeBar == (videoView.getDuration())/1000)){
                            Toast.makeText(MainActivity.this, "The selected range cannot be the entire video",Toast.LENGTH_SHORT).show();
                        }else{
                            // gettingReady writes its output into this folder on the external
                            // storage root, so the folder is created first.
                            File newFolder = new File(Environment.getExternalStorageDirectory(), "Video Cutter");
                            if (!newFolder.exists())
                                newFolder.mkdirs();

                            // The first attempt adds no suffix; a name clash leads to the rename
                            // suffixes inside gettingReady.
                            gettingReady("");
                        }
                    }else{
                        Toast.makeText(MainActivity.this,"Please choose video",Toast.LENGTH_SHORT).show();
                    }

                }catch(Exception e){
                    Toast.makeText(MainActivity.this,"Cutting failed",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();

        // Getting name, path and duration of the chosen video.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        videoPath = prefs.getString("videoPath",null);
        videoName = prefs.getString("videoName",null);
        videoDuration = prefs.getString("videoDuration",null);

        // When any key is missing, the video state is left unchanged and only the progress-dialog
        // check at the end of this method runs.
        if(videoPath!=null && videoName!=null && videoDuration!=null){
            isVideoSelected = true;
            // Reset on each resume, so the first name clash after returning shows the choice
            // dialog again even if RENAME turned it off earlier.
            isDialogOpen = true;
            videoView.setVisibility(View.VISIBLE);
            videoViewMask.setVisibility(View.GONE);
            videoDescriptionLayout.setVisibility(View.VISIBLE);
            videoDescription.setVisibility(View.VISIBLE);
            videoDescription.setText(videoName);

            videoStartTime.setTextColor(Color.parseColor("#cccccc"));
            videoEndTime.setTextColor(Color.parseColor("#cccccc"));

            videoEndTime.setText(videoDuration);

            cutStartTime.setTextColor(Color.parseColor("#cccccc"));
            cutEndTime.setTextColor(Color.parseColor("#cccccc"));

            // Getting video length in second.
            getVideoLength();

            // Play/Pause button display.
            if(loadedVideoPath != null){
                if(isVideoPlaying){
                    videoPlayPauseImage.setImageResource(R.drawable.pause_image);
                    AlphaAnimation animation1 = new AlphaAnimation(1.0f, 0.0f);
                    animation1.setDuration(2500);
                    animation1.setFillAfter(true);
                    videoPlayPauseImage.startAnimation(animation1);
                }else{
                    videoPlayPauseImage.setImageResource(R.drawable.play_image);
                    AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
                    animation1.setDuration(600);
                    animation1.setFillAfter(true);
                    videoPlayPauseImage.startAnimation(animation1);
                }
            }else{
                videoPlayPauseImage.setImageResource(R.drawable.pause_image);
                AlphaAnimation animation1 = new AlphaAnimation(1.0f, 0.0f);
                animation1.setDuration(2500);
                animation1.setFillAfter(true);
                videoPlayPauseImage.startAnimation(animation1);
            }

            // loadedVideoPath holds the path currently loaded in the VideoView. Null means nothing
            // has been loaded yet, the same path means we are returning from pause, and a
            // different path means the user chose a new video.
            if(loadedVideoPath == null){
                loadedVideoPath = videoPath;
                // Play video
                try{
                    if(!videoView.isPlaying()){
                        videoView.setVideoPath(videoPath);
                        videoView.requestFocus();
                        // The video can only start once it is prepared. The duration ticker starts
                        // after start() because its runnable stops as soon as isPlaying() is
                        // false, so posting it earlier would end it at once.
                        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                videoView.start();
                                updateCurrentDuration();
                            }
                        });
                        isVideoPlaying = true;

                        // Adding video length to playProgress and rangeBar
                        playVideoProgress.setMax(videoLengthInSec);
                        rangeBar.setTickEnd(videoLengthInSec);
                        rangeBar.setTickStart(0);
                    }
                }catch (Exception e){
                    Toast.makeText(this,"Error in play video",Toast.LENGTH_SHORT).show();
                }

            }else if(loadedVideoPath.equals(videoPath)){
                try{
                    if(!videoView.isPlaying()){
                        // If the video was playing when the activity paused, it seeks back to the
                        // position onPause saved.
                        if(isVideoPlaying){
                            videoView.seekTo(videoStopPosition);
                            isVideoPlaying = true;
                        }

                        // If the user had paused the video, the path is loaded again and, once
                        // prepared, it seeks to the saved position and holds there paused, so the
                        // frame at that point is shown without playing.
                        if(isVideoPaused){
                            videoView.setVideoPath(videoPath);
                            videoView.requestFocus();
                            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mediaPlayer) {
                                    videoView.seekTo(videoStopPosition);
                                    videoView.pause();
                                    isVideoPlaying = false;
                                    updateCurrentDuration();
                                }
                            });
                        }
                    }
                }catch (Exception e){
                    Toast.makeText(this,"Error in play video",Toast.LENGTH_SHORT).show();
                }
            }else{
                // Stop previous video and start new one
                try{
                    // The old playback is stopped before the new path loads. Once prepared, the
                    // new video starts and is moved to position 0, and the play flags are reset
                    // for it.
                    videoView.stopPlayback();
                    loadedVideoPath = videoPath;
                    videoView.setVideoPath(videoPath);
                    videoView.requestFocus();
                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            videoView.start();
                            videoView.seekTo(0);
                            updateCurrentDuration();
                        }
                    });
                    isVideoPlaying = true;
                    isVideoPaused = false;
                    rangeBar.setEnabled(false);
                    rangeBar.setEnabled(true);
                    // Adding video length to playProgress and rangeBar
                    playVideoProgress.setMax(videoLengthInSec);
                    rangeBar.setTickEnd(videoLengthInSec);
                    rangeBar.setTickStart(0);
                }catch (Exception e){
                    Toast.makeText(this,"Error in play video",Toast.LENGTH_SHORT).show();
                }
            }

            // Adding playProgress adjust event listener.
            playVideoProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(videoView!=null && fromUser){
                        videoView.seekTo(progress*1000);
                        videoStartTime.setText(getCurrentDuration(progress*1000));
                    }
                }
            });

            // Adding videoPlayPauseImage event listener.
            videoPlayPauseImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playPauseVideo();
                }
            });
        }
        // Showing the progress dialog again if the app was minimized during cutting.
        if(!isInFront)
        {
            progressDialog.show();
            isInFront = true;
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Saving the video stop position.
        if(videoView != null){
            videoStopPosition = videoView.getCurrentPosition();
        }
    }

    @Override
    public void onBackPressed() {
        // The first press only arms the flag for two seconds; only a second press within that time
        // reaches the default back handling.
        if (doubleBackToExit) {
            super.onBackPressed();
        }else
        {
            doubleBackToExit = true;
            Toast.makeText(this, "Touch again to exit",Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExit = false;
                }
            },2000);
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // MenuBuilder is internal to the support library, hence the RestrictedApi suppression;
        // setting optional icons visible makes menu icons appear in the overflow menu.
        if (menu instanceof MenuBuilder){
            MenuBuilder m = (MenuBuilder) menu;
            m.setOptionalIconsVisible(true);
        }

        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean returnValue;
        // Asks the user before opening the store; rateApp does the opening.
        if(id == R.id.action_ratting){
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Video Cutter")
                    .setMessage("If you enjoy using Video Cutter? Please take a moment to rate it.\nThanks for your support!")
                    .setPositiveButton("RATE NOW" , new DialogInterface.OnClickListener() {

                        @Override
                        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                        public void onClick(DialogInterface dialog, int which) {
                            rateApp();
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton("NO, THANKS" , new DialogInterface.OnClickListener() {

                        @Override
                        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .show();

            returnValue = true;
        }
        else if (id == R.id.action_share) {
            // Shares a plain-text store link built from this app's package name through the system
            // chooser.
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareBody = "Hey, download Video Cutter for android: http://play.google.com/store/apps/details?id="+getPackageName();
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Video Cutter");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

            startActivity(Intent.createChooser(sharingIntent, "Share via"));

            returnValue = true;
        }
        else if (id == R.id.action_more){
            try {
                // The market: scheme needs a store app to handle it; when none is installed,
                // ActivityNotFoundException falls back to the web address.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://search?q=pub:"+"SamplePublisher")));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/developer?id="+"SamplePublisher")));
            }

            returnValue = true;
        }
        else if(id == R.id.action_output){

            Intent i = new Intent(this, OutputActivity.class);
            startActivity(i);
            returnValue = true;
        }
        else{
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    // Starting rating activity
    public void rateApp(){
        try {
            // Same fallback as the more-apps item: the market: link first, then the web page if no
            // activity handles it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    // Some pre required work before cutting the video.
    public void gettingReady(String renameVideo){

        // Both values are whole seconds taken from the pin indices. For example, pins at 5 and 18
        // give start "5" and length 14 (18 + 1 - 5), the span from second 5 through second 18.
        videoCutStartTime = String.valueOf(leftRangeBar);
        videoCutLength = String.valueOf(rightRangeBar + 1 - leftRangeBar);

        // The name is rebuilt from videoName on every call, so a rename suffix replaces the
        // previous one instead of piling up. For example, "clip" becomes "clip-2", then "clip-3",
        // never "clip-2-3".
        outputVideoName = videoName;
        // Adding the rename suffix to the output name.
        outputVideoName+=renameVideo;

        // The extension keeps its leading dot and is reused for the output, so the cut has the
        // same container as the source. A path with no dot makes lastIndexOf return -1, and
        // substring then throws; the cut button's catch reports that.
        String videoFormat = videoPath.substring(videoPath.lastIndexOf("."));
        outputVideoPath = Environment.getExternalStorageDirectory()+"/Video Cutter/"+outputVideoName+videoFormat;

        // ffmpeg reads the source, starts output at -ss, writes -t seconds and copies streams with
        // -codec copy instead of re-encoding them.
        String[] cmd = {"-i",videoPath,"-ss",videoCutStartTime,"-t",videoCutLength,"-codec","copy",outputVideoPath};
        File videoNewFile = new File(outputVideoPath);
        // A free output path is cut right away. A clash either asks the user or, once isDialogOpen
        // is false, calls gettingReady again with the next numeric suffix until a free name turns
        // up.
        if(!videoNewFile.exists()){
            ConvertNow(cmd);
        }else{
            if(isDialogOpen){
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Already cut")
                        .setMessage("Choose action to perform?")
                        .setPositiveButton("RENAME" , new DialogInterface.OnClickListener() {

                            @Override
                            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                            public void onClick(DialogInterface dialog, int which) {
                                // RENAME turns off the dialog and retries with "-2". If that name
                                // also exists, the automatic branch below keeps raising the
                                // suffix.
                                dialog.cancel();
                                isDialogOpen = false;
                                gettingReady("-2");
                            }
                        })
                        .setNeutralButton("OVERWRITE" , new DialogInterface.OnClickListener() {

                            @Override
                            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();

                                // OVERWRITE deletes the existing file and then runs a command
                                // rebuilt from the same fields, which still hold this attempt's
                                // start, length and path.
                                File initialVideo = new File(outputVideoPath);
                                initialVideo.delete();

                                String[] cmd = {"-i",videoPath,"-ss",videoCutStartTime,"-t",videoCutLength,"-codec","copy",outputVideoPath};
                                ConvertNow(cmd);
                            }
                        })
                        .setNegativeButton("CANCEL" , new DialogInterface.OnClickListener() {

                            @Override
                            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }else{
                // renameVideoIncrement starts at 2 and is never reset, so numbering keeps rising
                // across cuts. A clash found with the dialog already closed skips straight to "-3"
                // or higher.
                renameVideoIncrement++;
                renameVideo = "-"+renameVideoIncrement;
                gettingReady(renameVideo );
            }
        }
    }

    // Start cutting with ffmpeg binary and showing process progress.
    public void ConvertNow(String[] cmd){
        // execute runs asynchronously and reports through the handler: onStart builds the dialog,
        // onProgress gets each output line, onSuccess or onFailure reports the result, and
        // onFinish cleans up.
        final FFmpeg ffmpeg = FFmpeg.getInstance(this);
        try {
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {

                @Override
                public void onStart() {
                    // A new dialog is built for every run. Its maximum of 100 matches the
                    // percentage that getProgress returns.
                    progressDialog = new ProgressDialog(MainActivity.this);
                    progressDialog.setMax(100);
                    progressDialog.setTitle("Cutting Video");
                    progressDialog.setMessage(videoName);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setCancelable(false);
                    // CANCEL stops the running ffmpeg process and closes the dialog. onFailure and
                    // onFinish still get their turn for the stopped run.
                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ffmpeg.killRunningProcesses();
                            progressDialog.dismiss();
                        }
                    });
                    // MINIMIZE leaves the dialog up and opens the home screen. With isInFront
                    // false, onResume shows the dialog again when the user returns.
                    progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "MINIMIZE", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            isInFront = false;
                            Intent i = new Intent();
                            i.setAction(Intent.ACTION_MAIN);
                            i.addCategory(Intent.CATEGORY_HOME);
                            startActivity(i);
                        }
                    });
                    progressDialog.show();
                }

                @Override
                public void onProgress(String message) {
                    try {
                        // Adding progress to progressDialog
                        progressDialog.setProgress((int) getProgress(message));
                    }catch (Exception e){
                        e.printStackTrace();
                        Toast.makeText(MainActivity.this,e.getMessage(),Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(String message) {
                    Toast.makeText(MainActivity.this,"Cutting failed",Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(String message) {
                    // The ad is shown only after a successful cut.
                    showInterstitialAd();
                }

                @Override
                public void onFinish() {
                    // onFinish runs after either outcome. The media scanner broadcast adds the
                    // output file to the media store so other apps can list it.
                    isInFront = true;
                    progressDialog.dismiss();

                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(outputVideoPath))));
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            Toast.makeText(this,"Video cutting already running",Toast.LENGTH_SHORT).show();
            // Shows the dialog of the run already in progress again.
            progressDialog.show();
        }
    }

    // Finding video cutting progress value and returning.
    private long getProgress(String message)
    {
        // Only ffmpeg progress lines contain "speed", and those carry time=. The pattern stops at
        // the first dot, so "time=00:00:07.52" gives "00:00:07", three parts after the split, and
        // any fraction of a second is dropped.
        long progress = 0;
        if (message.contains("speed")){
            Pattern timePattern = Pattern.compile("time=([\\d\\w:]+)");
            Matcher m = timePattern.matcher(message);
            m.find();
            String[] arrayTime = m.group(1).split(":");

            long currentTime = TimeUnit.HOURS.toSeconds(Long.parseLong(arrayTime[0])) +
                    TimeUnit.MINUTES.toSeconds(Long.parseLong(arrayTime[1])) + Long.parseLong(arrayTime[2]);
            // Progress is taken relative to the cut's length in seconds, the -t of the command.
            // For example, time 00:00:07 with pins at 5 and 18 gives 50.
            progress = (currentTime*100 )/ Long.parseLong(videoCutLength);
        }

        return progress;
    }

    // Play/pause video.
    public void playPauseVideo(){
        // Pausing records the position and switches to the play icon; the ticker then stops by
        // itself because isPlaying() turns false.
        if(isVideoPlaying){
            videoStopPosition = videoView.getCurrentPosition();
            videoView.pause();
            videoPlayPauseImage.setImageResource(R.drawable.play_image);
            AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
            animation1.setDuration(600);
            animation1.setFillAfter(true);
            videoPlayPauseImage.startAnimation(animation1);
            isVideoPlaying = false;
            isVideoPaused = true;
        }
        else
        {
            // Starting again must restart the ticker, because its loop ended when playback paused.
            videoView.start();
            videoPlayPauseImage.setImageResource(R.drawable.pause_image);
            AlphaAnimation animation1 = new AlphaAnimation(1.0f, 0.0f);
            animation1.setDuration(2500);
            animation1.setFillAfter(true);
            videoPlayPauseImage.startAnimation(animation1);
            isVideoPlaying = true;
            isVideoPaused = false;
            updateCurrentDuration();
        }
    }

    // Updating current video duration.
    public void updateCurrentDuration(){

        // The runnable posts itself again every second while the video plays. When playback stops
        // it does not post again, so each caller that starts playback has to call this method.
        final Runnable updateVideoDuration = new Runnable() {

            public void run() {
                if(videoView.isPlaying())
                {
                    videoStartTime.setText(getCurrentDuration(videoView.getCurrentPosition()));
                    // Updating duration of video once in 1 second.
                    handler.postDelayed(this, 1000);
                    // The progress bar counts in whole seconds, matching setMax(videoLengthInSec).
                    playVideoProgress.setProgress(videoView.getCurrentPosition()/1000);
                }
            }
        };

        // A delay of 0 runs the first update on the next pass of the UI thread's message loop.
        handler.postDelayed(updateVideoDuration, 0);
    }

    // Fetching current duration of video in hour:Minute:Second format.
    public String getCurrentDuration(long timeInMillisecond){

        // The input is cut down to whole seconds before splitting. For example, 3725000 ms is 3725
        // s, giving hrs 1, min 2 and sec 5, or "01:02:05". Under an hour the hours part is left
        // out, so 65000 ms gives "01:05".
        long timeInSec = timeInMillisecond/1000;

        long hrs= timeInSec/3600;
        long min = (timeInSec-hrs*3600)/60;
        long sec = timeInSec-(hrs*3600 + min*60);

        String hours,minutes,seconds;

        // Seconds
        if(sec<1)
            seconds="00";
        else if(sec>9){
            seconds = Long.toString(sec);
        }else{
            seconds="0"+Long.toString(sec);
        }

        // Minutes
        if(min<1)
            minutes="00:";
        else if(min>9){
            minutes = Long.toString(min)+":";
        }
        else{
            minutes="0"+Long.toString(min)+":";
        }

        // Hours
        if(hrs<1)
            hours="";
        else if(hrs>9){
            hours = Long.toString(hrs)+":";
        }
        else{
            hours="0"+Long.toString(hrs)+":";
        }

        return hours + minutes + seconds;
    }

    // Getting video length in sec.
    private void getVideoLength()
    {
        // Getting video length
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The duration metadata is a string of milliseconds. The conversion below cuts it down to
        // whole seconds (95400 becomes 95), which sets the tick range and the seek bar maximum.
        retriever.setDataSource(videoPath);
        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // Since API 29 release() declares IOException.
        try {
            retriever.release();
        } catch (IOException e) {
        }
        long timeInMillisec = Long.parseLong( time );
        videoLengthInSec =(int)TimeUnit.MILLISECONDS.toSeconds(timeInMillisec);
    }

    // Checking and asking for uses permission.
    private void checkAndRequestPermissions(){

        // Runtime permission requests exist only from Android M onward; on older versions the
        // manifest's storage permissions are granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {

                // If the user has already denied a permission, an explanation dialog comes before
                // the request; otherwise both storage permissions are requested directly under
                // REQUEST_PERMISSIONS.
                if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        || ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {

                    new AlertDialog.Builder(this)
                            .setTitle("Permissions required")
                            .setMessage("Permissions is required for this application to work!")
                            .setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(MainActivity.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                                            REQUEST_PERMISSIONS);
                                }
                            }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    })
                            .show();
                } else {
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_PERMISSIONS);
                }
            }
        }
    }

    // Show Interstitial Ad
    public void showInterstitialAd(){
        // If no ad has finished loading, nothing is shown and the cut completes without an ad.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }
}
