/*
 * Downloads one file in the background into a folder on external storage, shows its progress in a
 * notification, and then unzips the downloaded file into the folder it was saved in. Callers set
 * fileName, pathFile and idNotify before execute, because onPreExecute already shows fileName and
 * doInBackground builds the save path from both names. doInBackground receives the URL as its
 * first argument and writes the file, storing its path in fullFileName for the later steps. The
 * result string is null on success and holds error text otherwise. A partial wake lock is held
 * from onPreExecute until onPostExecute or onCancelled.
 */
package id.ac.garviria.m_repositorynuri.library;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import id.ac.garviria.m_repositorynuri.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, String> {

    private Context context;
    /**
     * Acquired in onPreExecute and released in both onPostExecute and onCancelled, so whichever
     * way the task ends the lock is freed.
     */
    private PowerManager.WakeLock mWakeLock;
    private NotificationCompat.Builder mNotif;
    private String fileName = "";
    /**
     * Empty until doInBackground builds it; notifikasi at 100 % and onPostExecute both depend on
     * it being set by then.
     */
    private String fullFileName = "";
    public String field = "";
    public String kodeMK = "";

    private String uriDownload = "";

    /**
     * Used both as the notification id and as the PendingIntent request code, so two tasks running
     * together need different values to keep separate notifications.
     */
    private int idNotify;
    private String pathFile = "infokampus";


    public DownloadTask(Context context) {
        this.context = context;
    }

    public int getIdNotify() {
        return idNotify;
    }

    public void setIdNotify(int idNotify) {
        this.idNotify = idNotify;
    }

    /**
     * Builds a fresh builder on each call and reposts it under the same id, replacing the previous
     * notification. Any exception, such as a missing service, is only logged.
     */
    private void notifikasi(String title, String ticker, int progress) {
        try {
            mNotif = new NotificationCompat.Builder(context);
            mNotif.setContentTitle(title)
                    .setSmallIcon(R.drawable.logo256)
                    .setContentText(ticker)
                    .setProgress(100, progress, false);
            // Progress 0 comes from onPreExecute, and also from the first chunks of a large file:
            // 4096 of 1048576 bytes gives 4096*100/1048576 = 0. Each of these calls sets the sound
            // default and keeps the notification ongoing.
            if (progress <= 0) {
                mNotif.setDefaults(Notification.DEFAULT_SOUND)
                        .setAutoCancel(false).setOngoing(true);
            }
            // Only the finished state gets a tap action and becomes dismissable.
            if (progress == 100) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

                // Keeps the folder part of the saved path: "/storage/x/infokampus/a.zip" gives
                // "/storage/x/infokampus". A path without "/" makes substring(0, -1) throw, and
                // the catch below logs it.
                String s = fullFileName.substring(0, fullFileName.lastIndexOf("/"));

                intent.setDataAndType(Uri.parse(s), "resource/folder");

                PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
                        getIdNotify(), intent, 0);

                mNotif.setContentIntent(resultPendingIntent).setOngoing(false);
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(getIdNotify(), mNotif.build());

        } catch (Exception e) {

            Log.d("INFOKAMPUS", "Show notification downloadTask error : " + e.getMessage());

        }
    }


    @Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            // Only the first argument is used; any further URLs are ignored.
            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();


            // Stored in the field rather than a local so that notifikasi and onPostExecute can
            // reach the saved file after this method returns.
            fullFileName = Environment.getExternalStorageDirectory() + "/" + pathFile + "/" + fileName;
            String strFolder = Environment.getExternalStorageDirectory() + "/" + pathFile + "/";

            File myNewFolder = new File(strFolder);
            // Creates the whole folder chain if it is missing, so FileOutputStream can open the
            // file inside it.
            if (!myNewFolder.exists()) {
                myNewFolder.mkdirs();
            }

            output = new FileOutputStream(fullFileName);

            // Reads in 4096-byte chunks and publishes a percentage after each chunk. For example,
            // 2048 of 8192 bytes gives 2048*100/8192 = 25. total is a long so total*100 does not
            // overflow for large files.
            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // stop when the task has been cancelled
                if (isCancelled()) {
                    // Returning here skips the write of the current chunk; AsyncTask then calls
                    // onCancelled instead of onPostExecute.
                    input.close();
                    return null;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
            // Without a length no percentage was shown, so the finished download is marked here.
            if (fileLength <= 0)
                publishProgress(100);
        } catch (Exception e) {
            // The exception text becomes the result, which onPostExecute shows as an error and
            // uses to remove the notification.
            return e.toString();
        } finally {
            // Runs on every path, including the early returns for a bad status or a cancellation,
            // so both streams and the connection are closed.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }
            if (connection != null)
                connection.disconnect();
        }
        // Null is the success signal that onPostExecute checks.
        return null;
    }



    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getPathFile() {
        return pathFile;
    }

    public void setPathFile(String pathFile) {
        this.pathFile = pathFile;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during download
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off. It is released in
        // onPostExecute, or in onCancelled.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        mWakeLock.acquire();
        Toast.makeText(context, "Mulai mengunduh " + fileName, Toast.LENGTH_SHORT).show();

        // Progress 0 makes the first notification ongoing and gives it a sound.
        notifikasi("Mengunduh " + fileName, "0 % (Sedang Mengunduh)", 0);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // Values below 100 keep the in-progress title; 100 switches to the finished title, and
        // notifikasi then adds the tap action that opens the folder.
        if (progress[0] < 100) {
            notifikasi("Mengunduh " + fileName, progress[0] + "% (Sedang Mengunduh)", progress[0]);
        } else {
            notifikasi(fileName + " telah selesai diunduh", progress[0] + "% (Selesai Mengunduh)", progress[0]);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the UI thread once doInBackground returns without cancellation.
        mWakeLock.release();

        if (result != null) {
            Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
            // The ongoing notification would otherwise stay at its last percentage for good.
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(getIdNotify());

        } else {
            Toast.makeText(context, "berkas " + fileName + " telah diunduh", Toast.LENGTH_SHORT).show();
            // Runs only on success, because fullFileName is complete at this point.
            simpanHasilDownload(field, kodeMK, fullFileName);
        }
    }

    @Override
    protected void onCancelled(String result) {
        mWakeLock.release();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(getIdNotify());
    }

    /**
     * Unzips the downloaded file into the folder that contains it. The boolean result of unzip is
     * not checked, and the per-file callback does nothing.
     */
    private void simpanHasilDownload(String field, String kode, String fullFileName) {
        ContentValues value = new ContentValues();
        value.put(field, fullFileName);


        String sourceLocation = fullFileName;

        String targetLocation = fullFileName.substring(0, fullFileName.lastIndexOf("/"));
        FileCompres.unzip(new File(sourceLocation),
                new File(targetLocation), new FileCompres.IZipEvent() {
                    @Override
                    public void onFetchFile(String fullName, String Name) {

                    }
                });
    }
}
