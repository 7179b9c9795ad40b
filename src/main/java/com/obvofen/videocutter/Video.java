/*
 * Holds one listed video's path plus its display strings for name, format, size and duration. All
 * of them are set once by the five-argument constructor, while the no-argument constructor leaves
 * every field null.
 */
package com.obvofen.videocutter;

public class Video {
    /**
     * Size and duration are stored as ready-formatted text, as prepareData builds them.
     */
    private String videoPath, videoName, videoFormat, videoSize, videoDuration;

    public Video() {
    }

    public Video(String videoPath, String videoName, String videoFormat, String videoSize, String videoDuration) {
        this.videoPath = videoPath;
        this.videoName = videoName;
        this.videoFormat = videoFormat;
        this.videoSize = videoSize;
        this.videoDuration = videoDuration;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public String getVideoName() {
        return videoName;
    }

    public String getVideoFormat() {
        return videoFormat;
    }

    public String getVideoSize() {
        return videoSize;
    }
    public String getVideoDuration() {
        return videoDuration;
    }

}
