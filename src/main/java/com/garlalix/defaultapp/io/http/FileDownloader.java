/*
 * Downloads a document from a URL into the app's external files folder under Downloads/pdf while
 * showing a horizontal percentage progress dialog, then opens it through the hosting activity. The
 * constructor builds the dialog and settles the MIME type, onPreExecute shows the dialog, and
 * doInBackground either opens an already stored file or streams the download, publishing
 * percentages that onProgressUpdate applies to the dialog. onPostExecute dismisses the dialog in
 * every case. Both open paths cast the activity to GarlalixCruzActivity, and the dialog is read
 * from the background thread to decide whether to open the finished file.
 */
package com.garlalix.defaultapp.io.http;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.FileDownloadParams;
import com.garlalix.defaultapp.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.FilenameUtils;

/**
 * Document Downloader.
 */
public class FileDownloader extends AsyncTask<String, String, String> {

    /**
     * Shared between the UI callbacks and the background thread, which checks whether it is still
     * showing.
     */
    private ProgressDialog mProgressDialog;
    private String mMime;
    private Boolean isCancelled = false;
    private Activity mActivity;

    /**
     * Prepares the progress dialog and resolves the mime type.
     */
    public FileDownloader(Activity activity, final FileDownloadParams params) {

        mActivity = activity;
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setMessage(params.message);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMax(100);
        mProgressDialog.setIndeterminate(false);
        // Null formats hide the numeric and percent labels, so only the bar itself is drawn.
        mProgressDialog.setProgressNumberFormat(null);
        mProgressDialog.setProgressPercentFormat(null);
        // An explicit MIME type wins; otherwise it is looked up from the link's extension, so a
        // link ending in ".pdf" maps the extension "pdf" to its registered MIME type, or to null
        // if the extension is unknown.
        mMime = (params.mime == null) ?
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(params.pdfLink))
                : params.mime;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Touching outside cannot dismiss the dialog, which keeps the isShowing check after the
        // download from skipping the open by accident.
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    /**
     * Downloading the document in background Thread.
     */
    @Override
    protected String doInBackground(String... f_url) {

        File partial = null;
        try {
            String filename = (f_url.length > 1 && f_url[1] != null) ? f_url[1] : FilenameUtils.getBaseName(f_url[0]);
            File pdf = new File(this.mActivity.getExternalFilesDir(null) + File.separator + "Downloads" + File.separator + "pdf" + File.separator + filename + "." + MimeTypeMap.getFileExtensionFromUrl(f_url[0]));
            // A file already at the target path is opened straight away with no network access,
            // and the dialog is still dismissed afterwards.
            if (pdf.exists()) {
                ((GarlalixCruzActivity) mActivity).openDocumentIntent(pdf.getAbsolutePath(), f_url[0], mMime);
            } else {
                prepareForDownload(pdf);
                // Marks the target as incomplete so that any failure before the streams close
                // deletes it and no truncated file is later mistaken for a cached one.
                partial = pdf;

                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                // This connection is only used to read the declared content length for the
                // percentage.
                conection.connect();
                // detect the length of file for showing progress in Progress bar
                int lenghtOfFile = conection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream
                OutputStream output = new FileOutputStream(pdf.getAbsolutePath());

                byte data[] = new byte[1024];
                long total = 0;
                int count;

                while ((count = input.read(data)) != -1) {
                    // Progress is the running byte count over the declared length, e.g. 51200 of
                    // 102400 bytes gives 50.
                    total += count;
                    // publishing the progress....
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
                // Cleared only after both streams close, so a completed file survives the catch
                // block.
                partial = null;

                // If the dialog was dismissed while downloading, the file is kept but not opened.
                if (mProgressDialog.isShowing()) {
                    ((GarlalixCruzActivity) mActivity).openDocumentIntent(pdf.getAbsolutePath(), f_url[0], mMime);
                }
            }
        } catch (Exception e) {
            // Any failure, including a failed cast of the activity, is only logged, and the
            // partial file is removed.
            e.printStackTrace();
            if (partial != null) {
                partial.delete();
            }
        }
        // The result is unused; onPostExecute only dismisses the dialog.
        return null;
    }

    private void prepareForDownload(File pdf) throws IOException {
        // The return value of mkdirs is ignored; if the folders cannot be created, opening the
        // output stream fails and the catch block handles it.
        pdf.getParentFile().mkdirs();
    }

    /**
     * Updating progress bar
     */
    @Override
    protected void onProgressUpdate(final String... progress) {
        // The percentage arrives as a string and is parsed back to an int from 0 to 100 for the
        // bar.
        Log.d("PDFIntent", "Downloading Pdf. Progress " + progress[0]);
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mProgressDialog.setProgress(Integer.parseInt(progress[0]));
            }
        });

    }

    /**
     * After completing background task Dismiss the progress dialog.
     **/
    @Override
    protected void onPostExecute(String file_url) {
        // dismiss the dialog after the file was downloaded

        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Runs after both the cached-file and download paths, and after failures, since
                // doInBackground catches every exception.
                mProgressDialog.dismiss();

            }
        });

    }

}
