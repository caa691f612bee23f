package caldanor.storysaver.apputils.ffmpeg;

import java.io.IOException;
import java.io.InputStream;

/**
 * One ffmpeg run, built by FfmpegRunner: its output and error streams go to the listener.
 */
public class FfmpegProcess {

    public interface Listener {
        void onProgress(int progress);

        void onOutput(InputStream stream);

        void onError(InputStream stream);
    }

    private final ProcessBuilder builder;
    private final Listener listener;

    public FfmpegProcess(ProcessBuilder builder, Listener listener) {
        this.builder = builder;
        this.listener = listener;
    }

    /**
     * Starts the process, hands its streams to the listener and waits for it to end; progress
     * reaches 100 then. True when ffmpeg ran and exited with 0.
     */
    public boolean run() {
        try {
            Process process = builder.start();
            listener.onOutput(process.getInputStream());
            listener.onError(process.getErrorStream());
            int exitCode = process.waitFor();
            listener.onProgress(100);
            return exitCode == 0;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return false;
    }
}
