package com.github.hiteshsondhi88.libffmpeg;

/**
 * Part of the FFmpeg stand-in: the callbacks of FFmpeg.execute, all called on the main thread.
 */
public class ExecuteBinaryResponseHandler {

    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onFailure(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFinish() {
    }
}
