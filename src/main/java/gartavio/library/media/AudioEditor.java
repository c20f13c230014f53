/*
 * Runs audio edits by handing argument arrays to the FFmpeg Android wrapper: tempo change,
 * concatenation, cropping, two-track mixing and AAC conversion. The static load step must succeed
 * first, because it sets a process-wide flag that every edit method checks before doing anything
 * else. Instances come from with(context) and get an AudioFileCallback through setCallback. Each
 * edit method then reports through that callback. A failed check reports at once. Otherwise
 * FFmpeg's execute handler reports later, with the output file or with an IOException carrying
 * FFmpeg's message.
 */
package gartavio.library.media;

import android.content.Context;
import android.util.Log;

import gartavio.library.media.callback.AudioFileCallback;
import gartavio.library.media.callback.AudioTaskCallback;
import gartavio.library.media.model.AudioFormat;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioEditor for edit audio file with {@link FFmpeg}
 *
 */
public class AudioEditor {

    /**
     * Static, so one successful load covers all instances for the life of the process. Only the
     * catch in load sets it back to false.
     */
    private static boolean loaded = false;

    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * Asks FFmpeg to load its binary, and the result arrives later through the handler, so callers
     * wait for callback.onSuccess before starting any edit. A failure reported by the handler
     * leaves loaded unchanged. An exception thrown by loadBinary itself resets loaded to false and
     * goes to callback.onFailure.
     */
    public static void load(Context context, final AudioTaskCallback callback){
        try {
            FFmpeg.getInstance(context).loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onStart() {
                }

                @Override
                public void onFailure() {
                    callback.onFailure(new Exception("Failed to loaded FFmpeg lib"));
                }

                @Override
                public void onSuccess() {
                    // Set before the callback runs, so code inside onSuccess can start an edit
                    // right away and pass the isLoaded check.
                    loaded = true;
                    callback.onSuccess();
                }

                @Override
                public void onFinish() {
                }
            });
        } catch (Exception e) {
            loaded = false;
            e.printStackTrace();
            callback.onFailure(e);
        }
    }

    /**
     * Handed to FFmpeg.getInstance on each edit.
     */
    private Context context;
    /**
     * Receives every result and is called without a null check, so setCallback must come before
     * any edit method.
     */
    private AudioFileCallback callback;

    private AudioEditor(Context context){
        this.context = context;
    }

    public static AudioEditor with(Context context){
        return new AudioEditor(context);
    }

    public AudioEditor setCallback(AudioFileCallback callback){
        this.callback = callback;
        return this;
    }

    /**
     * Rewrites the audio at the given tempo into changeFile, dropping any video stream with -vn.
     * The checks run in order: load state, then existence (null counts as missing), then
     * readability. The first check that fails is reported and FFmpeg is not started. changeFile
     * itself is not checked.
     */
    public void tempoChange(final File audioFile, final File changeFile, final float tempo, final boolean isDelete){
        if(!isLoaded()) callback.onFailure(new Exception("FFmpeg not loaded"));
        else if(audioFile == null || !audioFile.exists()) {
            callback.onFailure(new IOException("File not exists"));
        } else if(!audioFile.canRead()){
            callback.onFailure(new IOException("Can't read the file. Missing permission?"));
        } else {
            // Example: tempo 1.5f yields "atempo=1.5". Each path stays a single argument.
            String[] cmds = new String[] { "-i", audioFile.getPath(), "-filter:a", "atempo=" + tempo, "-vn", changeFile.getPath() };
            try {
                FFmpeg.getInstance(context).execute(cmds, new ExecuteBinaryResponseHandler() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(String message) {
                    }

                    @Override
                    public void onFailure(String message) {
                        callback.onFailure(new IOException(message));
                    }

                    @Override
                    public void onSuccess(String message) {
                        // The callback gets the result before the source is deleted, so with
                        // isDelete true audioFile still exists while the callback runs. The return
                        // value of delete is ignored.
                        callback.onSuccess(changeFile);
                        if(isDelete) audioFile.delete();
                    }

                    @Override
                    public void onFinish() {
                    }
                });
            } catch (Exception e){
                // An exception thrown synchronously by execute goes to the same onFailure path as
                // a failure reported by FFmpeg.
                callback.onFailure(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Joins the inputs end to end as audio only, through the concat filter with one numbered input
     * label per file. Example: two files give the filter "[0][1]concat=n=2:v=0:a=1[out]", whose
     * output is mapped to outFile. Unlike tempoChange, this method does not check the input paths
     * for existence. With an empty list no -i arguments are added and the filter reads n=0.
     */
    public void concat(List<String> files, final File outFile){
        if(!isLoaded()) callback.onFailure(new Exception("FFmpeg not loaded"));
        else {
            String cmd = "";
            String ip = "";
            String filter = "-filter_complex ";
            int fileCount = 0;
            for(String file : files) {
                ip += "-i " + file + " ";
                filter += "[" + fileCount + "]";
                fileCount++;
            }
            filter += "concat=n=" + fileCount + ":v=0:a=1[out]";
            // This joined string only feeds the log line below. The command that actually runs is
            // the argument list built next.
            cmd = ip + filter + " -map [out] " + outFile.getPath();
            Log.d("AudioUtils", "concat " + cmd);
            // Input paths and outFile are added as single arguments, so spaces in them are kept.
            List<String> args = new ArrayList<String>();
            for(String file : files) {
                args.add("-i");
                args.add(file);
            }
            // Splitting on spaces works here because the filter text holds no paths. It yields
            // four arguments: "-filter_complex", the filter graph, "-map" and "[out]".
            args.addAll(Arrays.asList((filter + " -map [out]").split(" ")));
            args.add(outFile.getPath());
            String[] cmds = args.toArray(new String[0]);
            try {
                FFmpeg.getInstance(context).execute(cmds, new ExecuteBinaryResponseHandler() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(String message) {
                        Log.d("AudioUtils", "concat.onProgress " + message);
                    }

                    @Override
                    public void onFailure(String message) {
                        callback.onFailure(new IOException(message));
                    }

                    @Override
                    public void onSuccess(String message) {
                        Log.d("AudioUtils", "concat.onSuccess " + message);
                        callback.onSuccess(outFile);
                    }

                    @Override
                    public void onFinish() {
                    }
                });
            } catch (Exception e){
                callback.onFailure(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Cuts input from start to end into output. Both times go to FFmpeg as given, so they must use
     * a time form FFmpeg accepts, such as "00:01:30" or plain seconds. -acodec copy keeps the
     * audio stream as it is instead of re-encoding it.
     */
    public void crop(String start, String end, final File input, final File output){
        if(!isLoaded()) callback.onFailure(new Exception("FFmpeg not loaded"));
        else {
            String[] cmds = new String[] { "-i", input.getPath(), "-ss", start, "-to", end, "-acodec", "copy", output.getPath() };
            try {
                FFmpeg.getInstance(context).execute(cmds, new ExecuteBinaryResponseHandler() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(String message) {
                    }

                    @Override
                    public void onFailure(String message) {
                        callback.onFailure(new IOException(message));
                    }

                    @Override
                    public void onSuccess(String message) {
                        callback.onSuccess(output);
                    }

                    @Override
                    public void onFinish() {
                    }
                });
            } catch (Exception e){
                callback.onFailure(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Mixes two tracks into one stereo output, each scaled by its own volume factor, such as 1.0
     * for unchanged and 0.5 for half.
     */
    public void overlay(final File input1, final float volume1, final File input2, final float volume2, final File output){
        if(!isLoaded()) callback.onFailure(new Exception("FFmpeg not loaded"));
        else {
            String cmd = "";
            // Both inputs are first brought to float planar samples at 44100 Hz stereo so amerge
            // can combine them. The volume filter then scales each one.
            cmd += "[0:a]aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo,volume=" + volume1 + "[a1];";
            cmd += "[1:a]aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo,volume=" + volume2 + "[a2];";
            // amerge stacks the two stereo streams into four channels: c0 and c1 from the first
            // input, c2 and c3 from the second. pan folds them back to stereo, with left from
            // c0+c2 and right from c1+c3. The '<' form has pan renormalize those gains.
            cmd += "[a1][a2]amerge,pan=stereo:c0<c0+c2:c1<c1+c3[out]";

            // The filter graph and each path stay single arguments.
            String[] cmds = new String[] { "-i", input1.getPath(), "-i", input2.getPath(), "-filter_complex", cmd, "-map", "[out]", output.getPath() };
            try {
                FFmpeg.getInstance(context).execute(cmds, new ExecuteBinaryResponseHandler() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(String message) {
                    }

                    @Override
                    public void onFailure(String message) {
                        callback.onFailure(new IOException(message));
                    }

                    @Override
                    public void onSuccess(String message) {
                        callback.onSuccess(output);
                    }

                    @Override
                    public void onFinish() {
                    }
                });
            } catch (Exception e){
                callback.onFailure(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Encodes audioFile as AAC at 128 kbit/s into a sibling file whose extension comes from
     * format. format changes only the file name, not the encoder settings. The checks and the
     * delete order match tempoChange.
     */
    public void convert(final File audioFile, AudioFormat format, final boolean isDelete){
        if(!isLoaded()) callback.onFailure(new Exception("FFmpeg not loaded"));
        else if(audioFile == null || !audioFile.exists()) {
            callback.onFailure(new IOException("File not exists"));
        } else if(!audioFile.canRead()){
            callback.onFailure(new IOException("Can't read the file. Missing permission?"));
        } else {
            final File convertedFile = buildOutputFile(audioFile, format);
            final String[] cmd = new String[] { "-i", audioFile.getPath(), "-c:a", "aac", "-b:a", "128k",  convertedFile.getPath() };
            try {
                FFmpeg.getInstance(context).execute(cmd, new ExecuteBinaryResponseHandler() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(String message) {
                    }

                    @Override
                    public void onFailure(String message) {
                        callback.onFailure(new IOException(message));
                    }

                    @Override
                    public void onSuccess(String message) {
                        callback.onSuccess(convertedFile);
                        if(isDelete) audioFile.delete();
                    }

                    @Override
                    public void onFinish() {
                    }
                });
            } catch (Exception e){
                callback.onFailure(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the same AAC 128k encode, but into the caller's dest. src is validated here, while dest
     * is not.
     */
    public void convert(final File src, final File dest, AudioFormat format, final boolean isDelete){
        if(!isLoaded()) callback.onFailure(new Exception("FFmpeg not loaded"));
        else if(src == null || !src.exists()) {
            callback.onFailure(new IOException("File not exists"));
        } else if(!src.canRead()){
            callback.onFailure(new IOException("Can't read the file. Missing permission?"));
        } else {
            final String[] cmd = new String[] { "-i", src.getPath(), "-c:a", "aac", "-b:a", "128k",  dest.getPath() };
            try {
                FFmpeg.getInstance(context).execute(cmd, new ExecuteBinaryResponseHandler() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(String message) {
                    }

                    @Override
                    public void onFailure(String message) {
                        callback.onFailure(new IOException(message));
                    }

                    @Override
                    public void onSuccess(String message) {
                        callback.onSuccess(dest);
                        if(isDelete) src.delete();
                    }

                    @Override
                    public void onFinish() {
                    }
                });
            } catch (Exception e){
                callback.onFailure(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Example: "/music/a.mp3" with format "m4a" gives "/music/a.m4a". The text after the last dot
     * is replaced at the end of the path only.
     */
    private static File buildOutputFile(File originalFile, AudioFormat format){
        // Only the length of the final split piece is used. That many characters are cut from the
        // end of the full path, which leaves the dot in place for the format text.
        String[] parts = originalFile.getPath().split("\\.");
        String original = originalFile.getPath();
        String path = original.substring(0, original.length() - parts[parts.length - 1].length()) + format.getFormat();
        return new File(path);
    }
}
