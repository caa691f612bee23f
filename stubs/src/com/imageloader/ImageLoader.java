// Stand-in for an image-loading library: each URL is fetched once into a file cache in the app's
// cache dir and decoded from there.
package com.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final File cacheDir;

    public ImageLoader(Context context) {
        cacheDir = new File(context.getCacheDir(), "images");
        cacheDir.mkdirs();
    }

    /** The decoded image, or null when it cannot be fetched or decoded. */
    public Bitmap getBitmap(String url) {
        File file = new File(cacheDir, Integer.toHexString(url.hashCode()));
        if (!file.exists()) {
            File part = new File(cacheDir, file.getName() + ".part");
            try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                part.delete();
                return null;
            }
            part.renameTo(file);
        }
        return BitmapFactory.decodeFile(file.getPath());
    }

    /** Shows the image in imageView once it is fetched, off the main thread. */
    public void displayImage(final String url, final ImageView imageView) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = getBitmap(url);
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }
}
