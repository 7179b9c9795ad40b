package com.github.hiteshsondhi88.libffmpeg.exceptions;

/**
 * Part of the FFmpeg stand-in: thrown by loadBinary when this machine has no ffmpeg program.
 */
public class FFmpegNotSupportedException extends Exception {

    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
