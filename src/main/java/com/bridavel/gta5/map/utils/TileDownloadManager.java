/*
 * Downloads a zip of map tiles for one map type from a fixed base URL, unpacks it into <external
 * storage>/gta5map/<type>/ and shows progress in a ProgressDialog. tilesExist prepares that
 * directory with an empty .nomedia file, then reports whether a marker tile is present.
 * downloadTiles starts a TileDownloader, an AsyncTask that downloads, extracts and deletes the zip
 * in the background. When it finishes, it dismisses the dialog and sends empty message 0 to the
 * Handler given to the constructor. downloadTiles itself returns false at once, so callers learn
 * of completion only through that message.
 */
package com.bridavel.gta5.map.utils;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import timber.log.Timber;

public class TileDownloadManager {

    /**
     * The zip URL is this base plus the type plus ".zip"; for example, type "Road" gives BASE_URL
     * + "Road.zip".
     */
    private static final String BASE_URL = "http://tiles.example/Android/";
    /**
     * Gets message 0 after every download attempt, whether it succeeded or failed.
     */
    private Handler mPostExecuteHandler;

    public TileDownloadManager(Handler postExecuteHandler) {
        super();
        mPostExecuteHandler = postExecuteHandler;
    }

    public static final String STORAGE_DIR = "gta5map";
    public static final String STORAGE_SAT = "Satellite";
    public static final String STORAGE_ROAD = "Road";
    public static final String STORAGE_UV = "UV";


    /**
     * Only tile 0-0_0 is checked, so any extraction that wrote that file counts as tiles existing.
     */
    public static boolean tilesExist(String type) {
        File nomediaDir = new File(Environment.getExternalStorageDirectory() + "/gta5map/" + type);
        File nomediaFile = new File(Environment.getExternalStorageDirectory() + "/gta5map/" + type + "/.nomedia");
        // Directory and .nomedia creation happen on every check while the marker file is missing;
        // write errors are printed and the check goes on.
        if (!nomediaFile.exists()) {
            nomediaDir.mkdirs();
            String nomediaContent = "";
            try {
                OutputStream outputStream = new FileOutputStream(nomediaDir + "/.nomedia");
                outputStream.write(nomediaContent.getBytes());
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        File f;
        // UV tiles are looked up as .jpg, every other type as .png.
        if (STORAGE_UV.equals(type)) {
            f = new File(Environment.getExternalStorageDirectory() + "/gta5map/" + type + "/" + "0-0_0.jpg");
        } else {
            f = new File(Environment.getExternalStorageDirectory() + "/gta5map/" + type + "/" + "0-0_0.png");
        }
        Timber.d("File Test:" + f.toString() + " Exists: " + f.exists());

        if (f.exists())
            return true;
        else
            return false;
    }

    /**
     * Returns before anything is downloaded; AsyncTask.execute has to be called on the UI thread.
     */
    public boolean downloadTiles(ProgressDialog dialog, String type) {
        TileDownloader downloader = new TileDownloader(dialog, type);
        downloader.execute(BASE_URL + type + ".zip");
        return false;
    }

    /**
     * Returns the directory where tiles get stored. The directory is created if necessary.
     * Tiles are stored in &lt;external storage&gt;/gta5map/&lt;mapType&gt;/
     *
     * @return The directory
     */
    private File getStorageDir(String mapType) {
        final File dir = Environment.getExternalStorageDirectory();
        File file = new File(dir + "/" + STORAGE_DIR + "/" + mapType);
        // mkdirs also returns false when the directory already exists, so an existing directory
        // reaches this log too; the path is returned either way.
        if (!file.mkdirs()) {
            Timber.e(new FileNotFoundException("Could not create directory for tiles: " + file.getAbsolutePath()), null);
        }
        return file;
    }

    public static String getTileDirPath(String type) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + STORAGE_DIR + "/" + type + "/";
    }

    /**
     * Removes <type>.zip from the tile directory; the delete result is ignored and false is always
     * returned.
     */
    private boolean deleteZip(String type) {
        final File dir = Environment.getExternalStorageDirectory();
        File file = new File(dir + "/" + STORAGE_DIR + "/" + type + "/" + type + ".zip");
        file.delete();
        return false;
    }


    class TileDownloader extends AsyncTask<String, Integer, Boolean> {
        private ProgressDialog pDialog;
        private String directory;
        private String type;

        public TileDownloader(ProgressDialog dialog, String type) {
            super();

            pDialog = dialog;
            this.type = type;
            // Resolving (and creating) the directory here runs on the caller's thread, before
            // doInBackground writes into it.
            directory = getStorageDir(type).getAbsolutePath();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.setMessage("Downloading " + type + " tiles... 0%");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected Boolean doInBackground(String... f_url) {
            try {
                int count;
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                int lengthOfFile = connection.getContentLength();
                Timber.d("Length of file: " + lengthOfFile);
                // download the file
                try (InputStream input = new BufferedInputStream(url.openStream());
                     OutputStream output = new FileOutputStream(directory + "/" + type + ".zip")) {

                    byte data[] = new byte[4096];
                    long total = 0;
                    long number = 0;
                    while ((count = input.read(data)) != -1) {

                        total += count;
                        // publishing the progress....
                        if (number++ % 30 == 0) {
                            // A one-element progress array marks the download phase for
                            // onProgressUpdate.
                            publishProgress((int) ((total / (float) lengthOfFile * 100)));
                        }
                        // writing data to file
                        output.write(data, 0, count);
                    }
                    // flushing output
                    output.flush();
                }

            } catch (Exception e) {
                // A failed or partial download is not unzipped
                Log.e("Download", "download", e);
                // The partial zip is removed and extraction is skipped, so onPostExecute sees
                // false.
                deleteZip(type);
                return false;
            }

            // Get a ZipInputStream of the file you want to unzip.
            int fileCount = 2500;
            try (FileInputStream fin = new FileInputStream(directory + "/" + type + ".zip");
                 ZipInputStream zin = new ZipInputStream(fin)) {
                ZipEntry ze;
                int count = 0;
                // The trailing separator stops a sibling such as gta5map/Road2 from matching the
                // prefix of gta5map/Road.
                String canonicalDir = new File(directory).getCanonicalPath() + File.separator;
                while ((ze = zin.getNextEntry()) != null) {
                    Log.v("Decompress", "Unzipping " + ze.getName());
                    // skip entries that would be written outside the tile directory
                    if (!new File(directory, ze.getName()).getCanonicalPath().startsWith(canonicalDir)) {
                        zin.closeEntry();
                        continue;
                    }
                    try (FileOutputStream fout = new FileOutputStream(directory + "/" + ze.getName())) {
                        byte[] buffer = new byte[4096];
                        int c = zin.read(buffer);
                        while (c != -1) {
                            fout.write(buffer, 0, c);
                            c = zin.read(buffer);
                        }
                    }
                    zin.closeEntry();

                    // Every 25th entry sends a two-element array; the first value is ignored and
                    // the second switches the message to Extracting.
                    if (++count % 25 == 0)
                        publishProgress(0, (int) (((float) count / fileCount) * 100));
                }
            } catch (Exception e) {
                // Extraction errors are only logged: the zip is still deleted and the task still
                // reports true.
                Log.e("Decompress", "unzip", e);
            }

            deleteZip(type);

            return true;
        }

        /**
         * Updating progress bar
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            // setting progress percentage
            if (progress.length == 1) {
                // Download phase, from single-value progress.
                pDialog.setMessage("Downloading " + type + " tiles... " + progress[0] + "%");
            } else {
                // Extraction phase, from two-value progress.
                pDialog.setMessage("Extracting " + type + " tiles... " + progress[1] + "%");
            }
        }

        /**
         * After completing background task
         * Dismiss the progress dialog
         **/
        @Override
        protected void onPostExecute(Boolean result) {
            // dismiss the dialog after the file was downloaded
            pDialog.dismiss();
            // The tiles are still missing after a failed download, so the handler offers it again.
            if (!result)
                Toast.makeText(pDialog.getContext(), "Could not download " + type + " tiles", Toast.LENGTH_LONG).show();
            // Sent after both outcomes, so the handler can call tilesExist again to decide what to
            // show next.
            mPostExecuteHandler.sendEmptyMessage(0);
        }
    }

}
