// Stand-in for FFmpeg-Android's FFmpeg (served, but its bundled binary runs only on an Android
// device): hands the same argument arrays to Debian's ffmpeg (/usr/bin/ffmpeg, apt package ffmpeg),
// one command at a time on a background thread, and reports to the handler on the main looper.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpeg {

    private static final String FFMPEG_PATH = "/usr/bin/ffmpeg";

    private static FFmpeg instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean commandRunning;

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        // The context is ignored. FFmpeg-Android keeps it so it can find its binary in the app's
        // files.
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Checks for the ffmpeg program: missing, it throws; present but not runnable, onFailure.
     */
    public void loadBinary(final LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        File binary = new File(FFMPEG_PATH);
        if (!binary.exists()) {
            throw new FFmpegNotSupportedException(FFMPEG_PATH + " not found (apt-get install ffmpeg)");
        }
        final boolean runnable = binary.canExecute();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
                if (runnable) {
                    handler.onSuccess();
                } else {
                    handler.onFailure();
                }
                handler.onFinish();
            }
        });
    }

    /**
     * Runs ffmpeg with cmd as its arguments. onProgress gets each output line (stdout and stderr),
     * then onSuccess (exit code 0) or onFailure with the whole output, then onFinish. The command
     * counts as finished before those two are delivered, so they may start the next one.
     */
    public void execute(final String[] cmd, final ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        synchronized (this) {
            if (commandRunning) {
                throw new FFmpegCommandAlreadyRunningException("an FFmpeg command is already running; only one runs at a time");
            }
            commandRunning = true;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                runCommand(cmd, handler);
            }
        }, "ffmpeg").start();
    }

    public boolean isFFmpegCommandRunning() {
        return commandRunning;
    }

    /**
     * The bundled ffmpeg (2.x) still read pan's list items separated by ':' (deprecated, since
     * removed); Debian's wants '|'. E.g. "pan=stereo:c0<c0+c2:c1<c1+c3[out]" becomes
     * "pan=stereo|c0<c0+c2|c1<c1+c3[out]".
     */
    private static String oldPanSyntax(String arg) {
        // The rewrite ends at the first '[', ';', ',' or '|'. For example,
        // "pan=mono:c0=c1,volume=2:x" becomes "pan=mono|c0=c1,volume=2:x", and the part after the
        // comma is left unchanged.
        Matcher pan = Pattern.compile("pan=([^\\[;,|]*)").matcher(arg);
        StringBuffer out = new StringBuffer();
        while (pan.find()) {
            pan.appendReplacement(out, Matcher.quoteReplacement("pan=" + pan.group(1).replace(':', '|')));
        }
        pan.appendTail(out);
        return out.toString();
    }

    private void runCommand(String[] cmd, final ExecuteBinaryResponseHandler handler) {
        List<String> command = new ArrayList<>();
        command.add(FFMPEG_PATH);
        for (String arg : cmd) {
            command.add(oldPanSyntax(arg));
        }

        StringBuilder output = new StringBuilder();
        boolean success = false;
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // No input, as on the device: ffmpeg's "overwrite?" question gets no answer and fails.
            process.getOutputStream().close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append('\n');
                    final String progress = line;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onProgress(progress);
                        }
                    });
                }
            } finally {
                reader.close();
            }
            success = process.waitFor() == 0;
        } catch (IOException e) {
            output.append(e).append('\n');
        } catch (InterruptedException e) {
            output.append(e).append('\n');
            Thread.currentThread().interrupt();
        }

        commandRunning = false;
        final String result = output.toString();
        final boolean succeeded = success;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (succeeded) {
                    handler.onSuccess(result);
                } else {
                    handler.onFailure(result);
                }
                handler.onFinish();
            }
        });
    }
}
