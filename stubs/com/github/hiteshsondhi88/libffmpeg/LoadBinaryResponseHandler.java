package com.github.hiteshsondhi88.libffmpeg;

/**
 * Part of the FFmpeg stand-in: the callbacks of FFmpeg.loadBinary.
 */
public class LoadBinaryResponseHandler {

    public void onStart() {
    }

    public void onFailure() {
    }

    public void onSuccess() {
    }

    public void onFinish() {
    }
}
