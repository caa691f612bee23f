/*
 * Prepares an ffmpeg process that re-encodes a file into a fixed output path on external storage.
 * The constructor takes the path of the ffmpeg executable and builds a listener that only prints
 * to stdout. createProcess assembles the argument list and hands a ProcessBuilder plus that
 * listener to FfmpegProcess. The static outputPath is set inside createProcess, so callers must
 * read it only after that call.
 */
package caldanor.storysaver.apputils.ffmpeg;

import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FfmpegRunner {

    FfmpegProcess.Listener listener;
    /**
     * Static, so it is shared across instances. Every call writes the same path, and each
     * conversion replaces the previous test.mp4.
     */
    public static String outputPath ;


    private final String ffmpegPath;

    public FfmpegRunner(String ffmpegPath) {
        this.ffmpegPath = ffmpegPath;
        listener = new FfmpegProcess.Listener() {
            @Override
            public void onProgress(int progress) {
                System.out.println("R U");

            }

            @Override
            public void onOutput(InputStream stream) {
                System.out.println("hello");

            }

            @Override
            public void onError(InputStream stream) {
                System.out.println("How");

            }
        };
    }


    // Builds an ffmpeg call that re-encodes the input to a square 640x640 H.264/AAC video
    public FfmpegProcess createProcess(String inputPath){
        List<String> infoArgs = new ArrayList<String>();

        infoArgs.add(ffmpegPath);

        // -y lets ffmpeg overwrite the fixed output file without asking on stdin.
        infoArgs.add("-y");

        infoArgs.add("-i");
        infoArgs.add(inputPath);

        infoArgs.add("-strict");
        infoArgs.add("experimental");

        infoArgs.add("-vcodec");
        infoArgs.add("libx264");

        infoArgs.add("-preset");
        infoArgs.add("ultrafast");

        // x264 constant rate factor: higher values give smaller, lower-quality files, and 29 is
        // above the x264 default of 23.
        infoArgs.add("-crf");
        infoArgs.add("29");

        infoArgs.add("-acodec");
        infoArgs.add("aac");

        infoArgs.add("-ar");
        infoArgs.add("44100");

        infoArgs.add("-ac");
        infoArgs.add("2");

        infoArgs.add("-b:a");
        infoArgs.add("96k");

        infoArgs.add("-s");
        infoArgs.add("640X640");

        infoArgs.add("-aspect");
        infoArgs.add("1:1");

        outputPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Repost" + File.separator + "test.mp4";
        // Creates the Repost folder when it is missing, because ffmpeg does not create directories
        // for its output.
        new File(outputPath).getParentFile().mkdirs();
        infoArgs.add(outputPath);

        ProcessBuilder builder = new ProcessBuilder(infoArgs);

        return new FfmpegProcess(builder, listener);

    }

}
