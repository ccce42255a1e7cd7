/*
 * Downloads a file with Android's DownloadManager from a background AsyncTask, polls its progress
 * and notifies a listener when it completes. The constructor registers a receiver for
 * download-complete broadcasts. doInBackground makes the target folder under external storage,
 * queues the request and saves its id, then queries the status about once a second until the
 * download fails or succeeds. When the broadcast carrying that id arrives, the receiver
 * unregisters itself and passes refID and the full path to the OnDownloadSelesai listener. The
 * file name and destination folder must be set before execute, because onPreExecute and
 * doInBackground read them.
 */
package id.ac.garviria.m_repositorynuri.library;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public class DownloadManagerKu extends AsyncTask<String, Integer, String> {
    private DownloadManager dm;
    private Uri uridownload;
    /**
     * Id returned by enqueue, which the receiver compares against each broadcast. It stays 0 until
     * a request is queued.
     */
    private long downloadReferencesID;
    private String nameFileDownload, destinationFileSaved;
    private Context context;
    /**
     * Set only after the folder exists and just before the request is queued. While it is still
     * null, onPostExecute knows no broadcast will arrive.
     */
    private String fullFileName;
    private PowerManager.WakeLock mWakeLock;
    private OnDownloadSelesai ods;
    private boolean selesai =false;
    /**
     * Caller-chosen id, handed back unchanged to the listener.
     */
    private int refID;
    /**
     * Used as the ContentValues key in simpanHasilDownload.
     */
    public String field ="";
    public String kodeMK ="";

    /**
     * Called with refID and the full saved path when this task's completion broadcast arrives.
     */
    public interface OnDownloadSelesai{
        public void onSelesaiDownload(int dataRefid, String fullPath);
    }

    /**
     * The receiver is registered here, before any download starts. It is unregistered either by
     * the receiver after its own broadcast or by onPostExecute when no request was queued.
     */
    public DownloadManagerKu(Context context)
    {
        this.context = context;
        this.context.registerReceiver(broadcastReceiver,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    public void setOnDownloadSelesai(OnDownloadSelesai ods) {
        this.ods = ods;
    }

    public int getRefID() {
        return refID;
    }

    public void setRefID(int refID) {
        this.refID = refID;
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent)
        {
            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Broadcasts for any other download are ignored. After its own, the receiver is
            // unregistered.
            if (referenceId==downloadReferencesID) {
                context.unregisterReceiver(this);
                simpanHasilDownload(field, fullFileName);
            }
        }
    };

    /**
     * Runs from the receiver's callback. It notifies the listener if one is set, then shows a
     * toast with the file name.
     */
    private void simpanHasilDownload(String field, String fullFileName) {
        ContentValues cv = new ContentValues();
        cv.put(field, fullFileName);
        Log.d("DOWNLOADKAMPUS", "simpan download : " + downloadReferencesID);
        if(ods!=null){
            ods.onSelesaiDownload(getRefID(), fullFileName);
        }
        Toast.makeText(context, nameFileDownload+" telah selesai diunduh", Toast.LENGTH_SHORT).show();

    }

    public String getNameFileDownload() {
        return nameFileDownload;
    }

    public String getDestinationFileSaved() {
        return destinationFileSaved;
    }

    public void setDestinationFileSaved(String destinationFileSaved) {
        this.destinationFileSaved = destinationFileSaved;
    }

    public void setNameFileDownload(String nameFileDownload) {
        this.nameFileDownload = nameFileDownload;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The partial wake lock keeps the CPU running while the loop polls, until onPostExecute.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        mWakeLock.acquire();
        Toast.makeText(context, "Mulai mengunduh "+nameFileDownload, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPostExecute(String error) {
        super.onPostExecute(error);
        // Runs after doInBackground returns any result, including failures, so the wake lock taken
        // in onPreExecute is released on each of those paths.
        mWakeLock.release();
        // Nothing was queued when the folder could not be made, so no broadcast will come.
        if (fullFileName == null)
            context.unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected String doInBackground(String... params) {
        Cursor cursor;
        dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // params[0] must be the download URL, and any further params are ignored.
        uridownload = Uri.parse(params[0]);
        Log.d("DOWNLOADKAMPUS", "URI : "+uridownload);
        DownloadManager.Request request = new DownloadManager.Request(uridownload);
        selesai=false;
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(true);
        request.setTitle(nameFileDownload);
        // The folder is this relative name under the external storage root. For example, "Repo"
        // with file "a.pdf" gives fullFileName <root>/Repo/a.pdf, and the same name is passed as
        // the public directory type to setDestinationInExternalPublicDir.
        String tempDestinationFile = Environment.getExternalStorageDirectory() + "/" + destinationFileSaved;
        if (checkAndMakeDir(tempDestinationFile)) {

            request.setDestinationInExternalPublicDir(destinationFileSaved, nameFileDownload);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            fullFileName = tempDestinationFile+"/"+nameFileDownload;

            downloadReferencesID = dm.enqueue(request);
            Log.d("DOWNLOADKAMPUS", fullFileName+" : "+downloadReferencesID);
            DownloadManager.Query q = new DownloadManager.Query();
            int iStatus, iDownload, iSize;
            int dProgress;
            sleep(1500);
            q.setFilterById(downloadReferencesID);
            cursor = dm.query(q);
            try {
                // Column indexes are looked up once and reused for every requery, since each query
                // uses the same id filter.
                iSize = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                iDownload = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                iStatus = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                Log.d("DOWNLOADKAMPUS", "iSize : " + iSize + ", iDownload : " + iDownload + " , iStatus : " + iStatus);
                // Poll the download status until it fails or completes
                while (cursor.moveToFirst()) {
                    double downloaded = cursor.getDouble(iDownload),
                            total = cursor.getDouble(iSize);
                    // The byte counts can be zero or negative before they are known. An unknown
                    // total gives 0. For example, 512 of 2048 bytes gives 25.
                    downloaded = (downloaded<=0) ? 0 : downloaded;
                    dProgress = (total<=0) ? 0 : (int) (downloaded * 100 / total);
                    publishProgress(dProgress);
                    int status = cursor.getInt(iStatus);
                    Log.d("DOWNLOADKAMPUS", "Progress : " + dProgress);
                    if (status == DownloadManager.STATUS_FAILED) {
                        selesai=true;
                        return "Gagal mengunduh";
                    }
                    // A computed progress of 100 also ends the loop, even before the status reads
                    // successful.
                    if (status == DownloadManager.STATUS_SUCCESSFUL || dProgress >= 100) {
                        selesai=true;
                        return null;
                    }
                    // Each round closes the cursor and queries again to read fresh values. If the
                    // row disappears, moveToFirst fails and the loop ends, falling through to
                    // return the empty string.
                    sleep(1100);
                    cursor.close();
                    cursor = dm.query(q);

                }
            }catch (Exception e){
                Log.d("DOWNLOADKAMPUS", "Progress Errpr : " + e.getMessage() + " : " + e.getCause());
                // An error while polling returns null, the same result as a successful download.
                return null;
            }finally {
                // Closes whichever cursor is current, including one obtained by a requery.
                cursor.close();
            }

        }
        else {
            // A toast needs the main thread's looper.
            final String gagal = "Gagal membuat folder "+tempDestinationFile;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, gagal, Toast.LENGTH_LONG).show();
                }
            });
        }

        // Reached when the folder cannot be made or when the download row is no longer returned by
        // the query.
        return "";
    }

    /**
     * An interrupt is swallowed, so the wait may end early and the caller carries on.
     */
    private void sleep(long mls){
        try {
            Thread.sleep(mls);
        }catch (Exception e){}
    }

    /**
     * Returns true when the path already exists, even as a plain file, or when mkdirs creates it.
     * Returns false when mkdirs fails or an exception is thrown.
     */
    private boolean checkAndMakeDir(String path) {
        File file = null;
        try {
            file = new File(path);
            if (!file.exists()) {
                return file.mkdirs();
            } else {
                return true;
            }
        } catch (Exception e) {
            Log.d("ERROR MAKEDIR", e.getMessage() + " : " + e.getCause());
        }
        return false;
    }

    /**
     * Values from publishProgress arrive here on the main thread and are only passed to the
     * superclass.
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
    }
}
