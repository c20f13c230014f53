/*
 * Receives an audio edit's result: the output file on success, or the exception on failure.
 */
package gartavio.library.media.callback;

import java.io.File;

public interface AudioFileCallback {
    void onSuccess(File file);
    void onFailure(Exception e);
}
