/*
 * Runs the ffmpeg program found on this machine's PATH instead of a binary bundled with the app,
 * so loadBinary only checks that such a program exists and calls its handler at once, where the
 * library first installs its own binary.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/**
 * Stand-in for the libffmpeg library: runs this machine's ffmpeg program as a process with the
 * app's arguments unchanged, and reports to the handler on the main thread.
 */
public class FFmpeg {

    private static FFmpeg instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Process process;

    /**
     * The context is ignored in this stub, unlike the library, which uses it to find the app's
     * files; one instance is kept for the whole process.
     */
    public static FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        if (findBinary() == null) {
            throw new FFmpegNotSupportedException("No ffmpeg program found");
        }
        handler.onStart();
        handler.onSuccess();
        handler.onFinish();
    }

    public void execute(String[] cmd, final ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        if (process != null) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        }
        List<String> command = new ArrayList<>();
        command.add(String.valueOf(findBinary()));
        command.addAll(Arrays.asList(cmd));
        handler.onStart();
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // ffmpeg asks before overwriting a file; with its input closed it answers no at once.
            process.getOutputStream().close();
        } catch (IOException e) {
            process = null;
            handler.onFailure(e.getMessage());
            handler.onFinish();
            return;
        }
        final Process running = process;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final StringBuilder output = new StringBuilder();
                // Progress lines end in "\r", the last one in "\n".
                Scanner scanner = new Scanner(running.getInputStream()).useDelimiter("[\r\n]+");
                while (scanner.hasNext()) {
                    final String line = scanner.next();
                    output.append(line).append('\n');
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onProgress(line);
                        }
                    });
                }
                int exitCode;
                try {
                    exitCode = running.waitFor();
                } catch (InterruptedException e) {
                    exitCode = -1;
                }
                final boolean success = exitCode == 0;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        process = null;
                        if (success) {
                            handler.onSuccess(output.toString());
                        } else {
                            handler.onFailure(output.toString());
                        }
                        handler.onFinish();
                    }
                });
            }
        }).start();
    }

    public void killRunningProcesses() {
        if (process != null) {
            process.destroy();
        }
    }

    private static File findBinary() {
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            File binary = new File(dir, "ffmpeg");
            if (binary.canExecute()) {
                return binary;
            }
        }
        return null;
    }
}
