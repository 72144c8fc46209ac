/*
 * Serves WebView resources from local files under the activity's files directory, builds scaled
 * image variants from cached originals, and copies downloaded images into an album folder on
 * external storage. load picks the file: file URLs must stay inside rootDir, and other URLs map
 * through FileManager. A file that exists is streamed back. A missing image on the scaling domain
 * goes to getScaledFile, which either scales a cached original at once or queues download on the
 * shared pool and returns null for now. downloadImage chains DownloadImageTask then CopyImageTask
 * and reports the outcome through the caller's listener.
 */
package com.garlalix.defaultapp.io.cache;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import com.garlalix.defaultapp.DocumentDownload.DocumentDownloadUtils;
import com.garlalix.defaultapp.ImageLoader.ImageLoadListener;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.util.Utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UrlCache {
    private static final String TAG = UrlCache.class.getSimpleName();

    public static final String ORIGINAL_SCALE_URL_SEPERATOR = "/gwimage/";
    public final String IMAGE_SCALING_DOMAIN = "images.scaling.example/";
    /**
     * Static, but each constructor call replaces it with a new five-thread pool, so every instance
     * submits work to the most recently created pool.
     */
    private static ExecutorService mExecutor ;

    public static final String ALBUM_NAME = "albumName";

    protected Activity activity = null;
    protected File rootDir = null;

    public UrlCache(Activity activity) {
        UrlCache.this.activity = activity;
        // rootDir is the boundary that load enforces for file URLs.
        rootDir = UrlCache.this.activity.getFilesDir();
        mExecutor = Executors.newFixedThreadPool(5);
    }

    /**
     * A null result means no local response: the path escapes rootDir, the resource is not cached
     * and not a scaled image, or the scaled image is still being produced.
     */
    public WebResourceResponse load(String url) {
        File scaledFile;

        if(url.startsWith("file://")){
            // The file prefix is stripped and the canonical-path check rejects paths that resolve
            // outside rootDir, for example through "..".
            scaledFile = new File(url.replace("file://",""));
            if (!isWithin(rootDir, scaledFile)) {
                return null;
            }
        } else {
            scaledFile = new File(FileManager.getLocalPathInSplashData(activity, url));
        }

        WebResourceResponse cachedResponse = null;
        if (scaledFile.exists()) {
            // Is cached locally
            cachedResponse = getWebResourceResponse(url, scaledFile);
        } else {
            // Scaled images are produced locally, everything else loads from internet
            if(url.contains(IMAGE_SCALING_DOMAIN)){
                cachedResponse = getScaledFile(url);
            } else {
                android.util.Log.d("Webview Helper", ">>>> Serving from internet for : " + url);
            }
        }
        return cachedResponse;
    }

    private WebResourceResponse getWebResourceResponse(String url, final File scaledFile) {
        android.util.Log.d(TAG, "Serving from local cache for : " + url);
        try {
            if(scaledFile.exists()){
                FileInputStream input = new FileInputStream(scaledFile);
                // The MIME type comes from the URL's extension, so ".png" gives image/png and an
                // unknown extension gives null. The input stream is handed to the response open.
                return new WebResourceResponse(MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        MimeTypeMap.getFileExtensionFromUrl(url)), "UTF-8", input);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The part of the URL after ORIGINAL_SCALE_URL_SEPERATOR is the original image's address
     * without its scheme. For a scaled URL ending in maxD_300/gwimage/host/pic.jpg, the original
     * is host/pic.jpg, cached under its own local path.
     */
    private WebResourceResponse getScaledFile(final String url){
        final File scaledFile = new File(DocumentDownloadUtils.getLocalPathInSplashData(activity, url));
        String originalImageUrl = url.split(ORIGINAL_SCALE_URL_SEPERATOR)[1];
        File originalFile = new File(DocumentDownloadUtils.getLocalPathInSplashData(activity, originalImageUrl));

        WebResourceResponse webResourceResponse = null;
        if (scaledFile.exists()) {
            // Is cached locally
            webResourceResponse = getWebResourceResponse(url, scaledFile);
        } else if(originalFile.exists()){
            // Scaling runs synchronously on the calling thread, so the scaled file is written
            // before it is read back.
            createScaleBitmap(url, originalFile.getAbsolutePath(), scaledFile.getAbsolutePath());
            webResourceResponse = getWebResourceResponse(url, scaledFile);
        } else {
            // Nothing is served for this request. Once the background download writes the scaled
            // file, a later request finds it through the first branch.
            Runnable scaledUrlDownload = new Runnable() {
                public void run() {
                    download(url, scaledFile);
                }
            };
            mExecutor.execute(scaledUrlDownload);
        }
        return webResourceResponse;
    }



    /**
     * Rebuilds the original URL with the scaled URL's protocol, for example https plus
     * host/pic.jpg, saves it as the cached original, then writes the scaled copy. Errors are
     * logged and swallowed, and the return value is always null, so only the files written matter.
     */
    private WebResourceResponse download(String scaledUrl, File scaledFile) {
        final String originalImageUrl;
        File originalFile;
        URL url;
        String protocol;
        try {
            originalImageUrl = scaledUrl.split(ORIGINAL_SCALE_URL_SEPERATOR)[1];
            originalFile = new File(DocumentDownloadUtils.getLocalPathInSplashData(activity, originalImageUrl));

            url = new URL(scaledUrl);
            protocol = url.getProtocol();

            url = new URL (protocol+"://"+originalImageUrl);
            URLConnection connection = url.openConnection();
            InputStream in = connection.getInputStream();
            FileManager.saveAssetFile(activity,in,originalFile.getAbsolutePath());
            createScaleBitmap(scaledUrl,originalFile.getAbsolutePath(),scaledFile.getAbsolutePath());

        } catch (Exception e) {
            e.printStackTrace();
            android.util.Log.d(TAG, "Error reading file over network: ", e);
        }
        return null;
    }

    /**
     * Decodes the original twice: first with inJustDecodeBounds to read only its width and height,
     * then in full for resizing. Any exception is logged and no scaled file is written.
     */
    private void createScaleBitmap(final String url,final String pathOfOriginalImage,final String pathOfScaledImage){
        try {
            InputStream in = new FileInputStream(pathOfOriginalImage);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, opts);
            in.close();

            int height = opts.outHeight;
            int width = opts.outWidth;

            int scaledWidth;
            int scaledHeight;
            // The size token is the path segment between IMAGE_SCALING_DOMAIN and the separator. A
            // token starting with maxD_ fixes the width, and any other token is parsed as minD_
            // and fixes the height.
            boolean maxD = (url.split(ORIGINAL_SCALE_URL_SEPERATOR)[0].split(IMAGE_SCALING_DOMAIN)[1]).startsWith("maxD_");
            if(maxD){
                scaledWidth = Integer.parseInt((url.split(ORIGINAL_SCALE_URL_SEPERATOR)[0].split(IMAGE_SCALING_DOMAIN)[1]).replace("maxD_", ""));
                // Keeps the aspect ratio with integer division. A 1200x800 original with maxD_300
                // gives width 300 and height 300*800/1200 = 200.
                scaledHeight = (scaledWidth * height) / width;
            } else {
                scaledHeight = Integer.parseInt((url.split(ORIGINAL_SCALE_URL_SEPERATOR)[0].split(IMAGE_SCALING_DOMAIN)[1]).replace("minD_", ""));
                scaledWidth = (scaledHeight * width) / height;
            }
            in = new FileInputStream(pathOfOriginalImage);

            BitmapFactory.Options opts1 = new BitmapFactory.Options();
            opts1.inSampleSize = 1;
            Bitmap b = BitmapFactory.decodeStream(in, null, opts1);

            if (b != null) {
                // Adds 100 pixels to each computed dimension, so 300x200 is written as 400x300.
                b = Bitmap.createScaledBitmap(b, scaledWidth + 100, scaledHeight + 100, true);
                try {
                    FileOutputStream out = new FileOutputStream(pathOfScaledImage);
                    // Always writes PNG at quality 100, whatever extension the scaled URL has.
                    b.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    Log.e("Image", e.getMessage(), e);
                }

            }
        } catch (IOException e) {
            Log.e("Image", e.getMessage(), e);
        } catch (Exception e) {
            Log.e("Image", e.getMessage(), e);
        }
    }

           
    /**
     * The "url" query parameter names the image to fetch and cache. Only after that succeeds does
     * CopyImageTask get the full original URL, from which it reads the image URL and album name
     * again.
     */
    public void downloadImage(final String url, final ImageLoadListener imageLoadListener){
        final String imageUrl = Utility.getEncodedUrl(Uri.parse(url).getQueryParameter("url"));
        DownloadImageTask downloadImageTask = new DownloadImageTask(imageUrl, new ImageLoadListener() {
            @Override
            public void onSuccess() {
                new CopyImageTask(imageLoadListener).execute(url);
            }

            @Override
            public void onFailure() {
                imageLoadListener.onFailure();
            }
        });
        // Downloads run on the shared pool, while CopyImageTask is started with plain execute and
        // so uses AsyncTask's default executor.
        downloadImageTask.executeOnExecutor(mExecutor);
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Boolean> {
        private String mUrl;
        private ImageLoadListener mImageLoadListener;

        public DownloadImageTask(String url, ImageLoadListener imageLoadListener){
            this.mUrl = url;
            this.mImageLoadListener = imageLoadListener;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                String filePath = FileManager.getLocalPathInSplashData(activity, mUrl);
                File file = new File(filePath);
                if (file.exists()) {
                    return true;
                }
                if (Utility.isNetworkAvailable(activity)) {
                    InputStream inStream = new java.net.URL(mUrl).openStream();
                    InputStream in = new BufferedInputStream(inStream);
                    FileManager.saveAssetFile(activity, in, filePath);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Runs on the main thread, so listener callbacks arrive there.
         */
        protected void onPostExecute(Boolean downloadStatus) {
            super.onPostExecute(downloadStatus);
            if (downloadStatus)
                mImageLoadListener.onSuccess();
            else
                mImageLoadListener.onFailure();
        }
    }

    private class CopyImageTask extends AsyncTask<String, Void, String> {
        ImageLoadListener imageLoadListener;

        public CopyImageTask(ImageLoadListener imageLoadListener){
            this.imageLoadListener = imageLoadListener;
        }

        @Override
        protected String doInBackground(String... params) {
            String appsUrl = params[0];
            Map<String, String> map = DocumentDownloadUtils.getParams(appsUrl);
            String url = Utility.getEncodedUrl(map.get("url"));
            String albumName;
            // Uses the albumName parameter when present and falls back to the app label.
            if (map.get(ALBUM_NAME) != null)
                albumName = map.get(ALBUM_NAME);
            else
                albumName = Utility.getAppLable(activity);

            File dir = new File(Environment.getExternalStorageDirectory(), albumName);
            // Rejects album names such as "../x" whose canonical path leaves external storage.
            if (!isWithin(Environment.getExternalStorageDirectory(), dir)) {
                return null;
            }
            if (!dir.exists()) {
                // mkdir creates only one level and its result is ignored. If it fails, the copy
                // fails and the length check below returns null.
                dir.mkdir();
            }

            // Internal location of Image
            File sourceLocation = new File(FileManager.getLocalPathInSplashData(activity, url));
            Date date = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            // The name is "IMG_" plus a timestamp to the second plus the source extension, so two
            // copies made in the same second share a name.
            String targetFileName = "IMG_" + dateFormat.format(date) + "." + MimeTypeMap.getFileExtensionFromUrl(url);

            // External location of Image
            File targetAlbumLocation = new File(dir, targetFileName);

            copyFile(sourceLocation, targetAlbumLocation);
            // Success means both files exist with equal byte lengths. A missing source leaves the
            // copy absent, so this returns null.
            if (!sourceLocation.exists() || !targetAlbumLocation.exists()
                    || targetAlbumLocation.length() != sourceLocation.length()) {
                return null;
            }
            File imagePath = new File(targetAlbumLocation.toString());
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imagePath)));
            try {
                DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                // Registers the copy as a completed, visible download with MIME type image/jpeg
                // whatever its extension. A failure here is printed and does not change the
                // returned path.
                dm.addCompletedDownload(targetAlbumLocation.getName(), albumName, true, "image/jpeg", targetAlbumLocation.getAbsolutePath(), targetAlbumLocation.length(), true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return targetAlbumLocation.getAbsolutePath();
        }

        protected void onPostExecute(String targetLocation) {
            super.onPostExecute(targetLocation);
            if (targetLocation != null)
                imageLoadListener.onSuccess();
            else
                imageLoadListener.onFailure();
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The appended separator
     * stops a sibling such as files2 from passing as inside files. Any IOException counts as
     * outside.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(basePath) || path.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Streams the file in 1 KB chunks and returns nothing. Callers detect failure by checking the
     * target afterwards. A missing source only logs and creates no target.
     */
    private void copyFile(File sourceLocation, File targetLocation) {
        InputStream in = null;
        OutputStream out = null;
        if (sourceLocation.exists()) {
            try {
                in = new FileInputStream(sourceLocation);
                out = new FileOutputStream(targetLocation);
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, so the loop stops there, and it also stops on
                // a zero-byte read.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                Log.v(TAG, "Copy file successful.");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
            Log.v(TAG, "Copy file failed. Source file missing.");
        }
    }
}
