/*
 * Downloads one story item to external storage in the background, then saves, shares or reposts
 * it. execute takes the media URL, a file name and a media type. The URL picks the path: images go
 * through ImageLoader and are also inserted into the gallery, with a streamed HTTP download as
 * fallback, while other media are streamed directly. A progress dialog tracks the download. The
 * result is then scanned into the media store and, depending on the file name, sent to Instagram
 * (optionally re-encoded by FfmpegRunner first), sent to any ACTION_SEND app, or announced by a
 * toast.
 */
package caldanor.storysaver.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.Toast;

import com.google.android.gms.ads.InterstitialAd;
import com.instastor.R;
import com.imageloader.ImageLoader;

import caldanor.storysaver.apputils.ClipboardHelper;
import caldanor.storysaver.apputils.ffmpeg.FfmpegProcess;
import caldanor.storysaver.apputils.ffmpeg.FfmpegRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class MediaDownloader extends AsyncTask<String, Integer,Void>{

    private Context context;
    private String mediaType;
    private InputStream inputStream;
    private ProgressDialog progressDialog = null;

    private String fileExtension;
    /**
     * Destination file. It stays null until a save path is chosen, and onDownloadComplete relies
     * on that.
     */
    private File outputFile;

    /**
     * Kept in a field because the scanner client's callbacks must reach the connection that
     * creates them.
     */
    private MediaScannerConnection scanner;
    /**
     * Compared against the file name (str[1]) after the download; a match sends the file toward
     * Instagram.
     */
    private String saveMode;
    private String fileName;

    private InterstitialAd interstitialAd;
    private String caption = "";
    private String source;

    /**
     * Created with the constructing thread's Looper, normally the UI thread. This lets
     * downloadMedia raise the no-sdcard toast from the worker thread by sending message 1.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Toast.makeText(context, R.string.no_sdcard, Toast.LENGTH_LONG).show();
            }
        }
    };



    /**
     * A source of "forrepost" skips the interstitial after download. savemode is compared against
     * the file name to choose what happens next.
     */
    public MediaDownloader(Context context,String savemode,String caption,InterstitialAd interstitialAd,String source){
        this.context = context;
        this.caption = caption;
        this.saveMode=savemode;
        this.interstitialAd=interstitialAd;
        this.source = source;

        System.out.println("caption :" + caption);
    }

    /**
     * The "use_ffmpeg" preference, off by default, decides whether the file is re-encoded before
     * it goes to Instagram.
     */
    private void openDownloadedFile() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean useFfmpeg = preferences.getBoolean("use_ffmpeg", false);
        if (useFfmpeg) {
            convertWithFfmpeg(outputFile.toString());
        }
        else {
            shareToInstagram(outputFile);
        }
    }

    /**
     * The file is a parameter so that the converted file can be shared in place of the original
     * download.
     */
    private void shareToInstagram (File outputFile) {
        // A launch intent exists only when the Instagram package is installed.
        boolean instagramInstalled = context.getPackageManager().getLaunchIntentForPackage("com.instagram.android") != null;
        if (instagramInstalled && outputFile != null) {
            // Create the new Intent using the 'Send' action.
            Intent share = new Intent(Intent.ACTION_SEND);
            if (this.fileExtension.contains(".jpg")){
                share.setType("image/*");
            }
            else{
                share.setType("video/*");
            }

            // Add the URI to the Intent.
            share.setPackage("com.instagram.android");
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outputFile));
            share.putExtra(Intent.EXTRA_TEXT, caption);

            // The caption is also copied to the clipboard, with a toast, so the user can paste it
            // if the receiving app drops EXTRA_TEXT.
            new ClipboardHelper(context).copyText(caption);

            context.startActivity(share);
        } else {
            // Instagram is not installed: open its store page
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK lets this intent start from a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + "com.instagram.android"));
            context.startActivity(intent);
        }
    }



    private void shareFile(String filepath){
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);

        File fileWithinMyDir = new File(filepath);

        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileWithinMyDir));

        new ClipboardHelper(context).copyText(caption);

        share.putExtra(Intent.EXTRA_TEXT, caption);

        share.setType(mediaType + "/*");
        context.startActivity(share);
    }

    private void convertWithFfmpeg(final String inputPath) {

        // The dialog is indeterminate and not cancelable, so the user waits until the conversion
        // task dismisses it.
        final ProgressDialog dialog = ProgressDialog.show(context, context.getResources().getString(R.string.processing),
                context.getResources().getString(R.string.please_wait_creatin), true,
                false);
        new AsyncTask<Void, Void, Void>() {

            // Set on the worker thread and read in onPostExecute. AsyncTask makes writes in
            // doInBackground visible there.
            private boolean converted;

            private Void runFfmpeg (Void ... params) {
                ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
                // getDir creates the app-private directory if needed. The ffmpeg_arm7 executable
                // must already be inside it for the process to run.
                String filesPath = cw.getDir("ffmpegDir", Context.MODE_PRIVATE).getAbsolutePath();
                String ffmpegPath = filesPath + "/ffmpeg_arm7";
                FfmpegRunner runner = new FfmpegRunner(ffmpegPath);
                    FfmpegProcess process = runner.createProcess(inputPath);
                    // The boolean from run() decides which file is shared afterwards.
                    converted = process.run();
                return null;
            }

            private void finishConversion (Void res) {
                dialog.dismiss();
                // The original download is deleted only once the conversion succeeded; otherwise
                // it is shared as is.
                if (converted && outputFile.exists()) {
                    outputFile.delete();
                }
                // outputFile still names the deleted download, so the converted file is taken from
                // the static FfmpegRunner.outputPath set by createProcess.
                File convFile = converted ? new File(FfmpegRunner.outputPath) : outputFile;
                shareToInstagram(convFile);
            }

            @Override
            protected Void doInBackground(Void... params) {
                return runFfmpeg(params);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                finishConversion(aVoid);
            }
        }.execute();
    }

    /**
     * str[0] is the media URL, str[1] the file name without extension, and str[2] the media type
     * used for sharing. Runs on the background thread and leaves its results in outputFile and
     * mediaType for onDownloadComplete.
     */
    protected Void downloadMedia(String... str) {
        this.fileName = str[1];
        URL finalUrl = null;
        System.out.println("str : str1  :" + str[0] + " :" + str[1]);
        HttpURLConnection httpConnection = null;
        int contentLength = 0;
        int downloadAmount = 0;
        StatFs statFs = null;
        long totalSize = 0;

        // The checks scan the whole URL, so ".mp4" anywhere in it wins. PNG and unrecognized URLs
        // are both saved as .jpg. Example: a URL ending in "photo.png?x=1" gives ".jpg".
        if(str[0].contains(".mp4")){
            fileExtension=".mp4";
        }else if (str[0].contains(".jpg")){
            fileExtension=".jpg";
        }else if (str[0].contains(".png")){
            fileExtension=".jpg";
        }else{
            fileExtension=".jpg";
        }


        // Compares references. It matches because fileExtension is always assigned one of these
        // interned literals.
        if(fileExtension==".jpg"){

            SharedPreferences pref=context.getSharedPreferences("pref", Context.MODE_PRIVATE);
            // The folder name under external storage comes from the "pref" preferences, key
            // "path", with a built-in default.
            String pathFolder = pref.getString("path","Insta Story Downloader");

            File sd = new File(Environment.getExternalStorageDirectory() + "/" + pathFolder);

            if (!sd.exists()) {
                sd.mkdirs();
            }
            // Set before any bytes are fetched, so onDownloadComplete's existence check decides
            // whether anything was actually written.
            outputFile = new File(Environment.getExternalStorageDirectory() + "/"
                    + pathFolder + File.separator + str[1] + fileExtension);
            URL imageUrl = null;
            try {
                imageUrl = new URL(str[0]);

                ImageLoader imgLoader = new ImageLoader(context);
                Bitmap image = imgLoader.getBitmap(String.valueOf(imageUrl));
                // The bitmap also goes into the gallery through MediaStore, besides the file
                // written below.
                MediaStore.Images.Media.insertImage(context.getContentResolver(), image,
                        null, null);

                // A null bitmap sends the image through the same HTTP streaming that videos use.
                if (imgLoader.getBitmap(String.valueOf(imageUrl)) != null) {
                    FileOutputStream stream = null;
                    try {
                        stream = new FileOutputStream(outputFile);
                        // Saved as JPEG at quality 100, the highest setting, whatever format the
                        // source was.
                        imgLoader.getBitmap(String.valueOf(imageUrl)).compress(
                                Bitmap.CompressFormat.JPEG, 100, stream);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                else
                {
                    // Only the streamed paths read str[2]. An image saved from a bitmap leaves
                    // mediaType as it was.
                    mediaType = str[2];
                    try {
                        finalUrl = new URL(str[0]);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                    try {

                        httpConnection = (HttpURLConnection) finalUrl.openConnection();
                        httpConnection.setDoInput(true);
                        httpConnection.connect();
                        inputStream = httpConnection.getInputStream();
                        contentLength = httpConnection.getContentLength();

                        statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
                        // The product is the volume's free space for the app. Example: 4096 ×
                        // 1,000,000 available blocks is about 4.1 GB.
                        long blockSize = statFs.getBlockSize();
                        // blockSize is a long, so the product is computed in long and large
                        // volumes do not overflow int.
                        totalSize = (statFs.getAvailableBlocks() * blockSize);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The card must be mounted and its free space must exceed the reported length.
                    // A failed connection leaves both sizes at 0, so 0 > 0 fails and the code
                    // falls through to the no-sdcard toast.
                    boolean isExternalMemoryAvailable = Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED);

                    OutputStream output = null;

                    if (isExternalMemoryAvailable && totalSize > contentLength) {

                        SharedPreferences pref1=context.getSharedPreferences("pref", Context.MODE_PRIVATE);
                        String pathFolder1 = pref1.getString("path","Insta Story Downloader");

                        File mediaFile = new File(Environment.getExternalStorageDirectory() + "/"
                                + pathFolder1);
                        if (!mediaFile.exists()) {
                            mediaFile.mkdirs();
                        }
                        outputFile = new File(Environment.getExternalStorageDirectory() + "/"
                                + pathFolder1 + File.separator + str[1] + fileExtension);


                        try {
                            output = new FileOutputStream(outputFile);
                            byte[] mediaData = new byte[1024];
                            int mediaLength;
                            // read returns -1 at end of stream, which ends the loop.
                            while ((mediaLength = inputStream.read(mediaData)) > 0) {
                                downloadAmount += mediaLength;
                                // The 100L keeps the product in long. Example: 512,000 of
                                // 1,024,000 bytes gives 51,200,000 / 1,024,000 = 50 percent, and
                                // files over about 21 MB do not overflow int.
                                publishProgress((int) ((downloadAmount * 100L) / contentLength));
                                output.write(mediaData, 0, mediaLength);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A broken download leaves no partial file behind.
                            outputFile.delete();
                        } finally {
                            try {
                                if (inputStream != null) {
                                    inputStream.close();
                                }
                                if (output != null) {
                                    output.close();
                                }
                                if (httpConnection != null) {
                                    httpConnection.disconnect();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }

                    } else {
                        if (httpConnection != null) {
                            httpConnection.disconnect();
                        }
                        // Message 1 makes the handler show the no_sdcard toast on its own thread.
                        handler.sendMessage(handler.obtainMessage(1, 2, 0));
                    }

                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }


        }else{

            // Non-image path: the file is streamed directly with the same steps as the image
            // fallback.
            mediaType = str[2];
            try {
                finalUrl = new URL(str[0]);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            try {

                httpConnection = (HttpURLConnection) finalUrl.openConnection();
                httpConnection.setDoInput(true);
                httpConnection.connect();
                inputStream = httpConnection.getInputStream();
                contentLength = httpConnection.getContentLength();

                statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
                long blockSize = statFs.getBlockSize();
                totalSize = (statFs.getAvailableBlocks() * blockSize);
            } catch (IOException e) {
                e.printStackTrace();
            }

            boolean isExternalMemoryAvailable = Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED);

            OutputStream output = null;

            // Same free-space check as the image fallback above.
            if (isExternalMemoryAvailable && totalSize > contentLength) {

                SharedPreferences pref=context.getSharedPreferences("pref", Context.MODE_PRIVATE);
                String pathFolder = pref.getString("path","Insta Story Downloader");

                File mediaFile = new File(Environment.getExternalStorageDirectory() + "/"
                        + pathFolder);
                if (!mediaFile.exists()) {
                    mediaFile.mkdirs();
                }
                outputFile = new File(Environment.getExternalStorageDirectory() + "/"
                        + pathFolder + File.separator + str[1] + fileExtension);


                try {
                    output = new FileOutputStream(outputFile);
                    byte[] mediaData = new byte[1024];
                    int mediaLength;
                    while ((mediaLength = inputStream.read(mediaData)) > 0) {
                        downloadAmount += mediaLength;
                        publishProgress((int) ((downloadAmount * 100L) / contentLength));
                        output.write(mediaData, 0, mediaLength);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A broken download leaves no partial file behind.
                    outputFile.delete();
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (output != null) {
                            output.close();
                        }
                        if (httpConnection != null) {
                            httpConnection.disconnect();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

            } else {
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
                handler.sendMessage(handler.obtainMessage(1, 2, 0));
            }


        }
        return null;
    }

    @SuppressWarnings("deprecation")
    protected void onDownloadComplete(Void result) {

        super.onPostExecute(result);
        // progressDialog was created in onPreExecute, which always runs before this.
        progressDialog.dismiss();

        // The interstitial is skipped for "forrepost", and shown only once it has loaded.
        if(!source.equalsIgnoreCase("forrepost"))
        {
            if (interstitialAd.isLoaded()){
                interstitialAd.show();
            }
        }



        // Set on every image path. On the video path, outputFile stays null only when the storage
        // check failed. A file that was not written (or was removed after a failed download)
        // skips the scan and all follow-up actions too.
        if (outputFile != null && outputFile.exists()) {
            // Registers the file with the media scanner so gallery apps list it. The client
            // disconnects once the scan reports back.
            scanner = new MediaScannerConnection(
                    context, new MediaScannerConnection.MediaScannerConnectionClient() {
                public void onMediaScannerConnected() {
                    scanner.scanFile(outputFile.toString(), null);

                }

                public void onScanCompleted(String path, Uri uri) {
                    scanner.disconnect();
                }
            });

            scanner.connect();

            // The saveMode match is tested before "share", so a saveMode of "share" goes to
            // Instagram and not to the generic share.
            if(fileName.equalsIgnoreCase(saveMode)){
                openDownloadedFile();
            }
            else if(fileName.equalsIgnoreCase("share")){
                shareFile(outputFile.toString());
            }
            else{
                // Any other file name only reports the saved path.
                Toast.makeText(
                        context,
                        context.getResources().getString(R.string.file_save_as)
                                + outputFile, Toast.LENGTH_LONG).show();
            }
        }


    }

    protected void updateProgress(Integer... progress) {
        super.onProgressUpdate(progress);
        // Values are percentages against the dialog's max of 100.
        progressDialog.setProgress(progress[0]);
    }

    @Override
    protected Void doInBackground(String... strings) {
        return downloadMedia(strings);
    }

    @Override
    protected void onPostExecute(Void v) {
        onDownloadComplete(v);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().build();
        StrictMode.setVmPolicy(vmPolicy);
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setMessage(context.getResources().getString(R.string.downloading));
        progressDialog.setCancelable(true);
        // The dialog was just built and never shown, so isShowing() is false and the else branch
        // shows it.
        if (context != null && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        } else {
            progressDialog.show();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }


}
