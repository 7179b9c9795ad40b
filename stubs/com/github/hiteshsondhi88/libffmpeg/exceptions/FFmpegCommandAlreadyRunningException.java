package com.github.hiteshsondhi88.libffmpeg.exceptions;

/**
 * Part of the FFmpeg stand-in: thrown by execute while an earlier command still runs.
 */
public class FFmpegCommandAlreadyRunningException extends Exception {

    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
