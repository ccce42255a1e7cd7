/*
 * Handles each incoming push message on a new thread: it fetches details for the message's id,
 * posts a notification that opens MainActivity for that id, then may start a sync. A RepoServices
 * object is created here as a plain helper to reach the sync schedule and sync routines, which
 * work through the shared static Database.instance.
 */
package id.ac.garviria.m_repositorynuri.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import id.ac.garviria.m_repositorynuri.R;
import id.ac.garviria.m_repositorynuri.activity.MainActivity;
import id.ac.garviria.m_repositorynuri.library.Database;
import id.ac.garviria.m_repositorynuri.model.ItemsModel;

import java.util.Date;
import java.util.Map;

public class FirebaseMessagingServices extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d("FIREBASEs", "onMessageReceived");

        final Map<String, String> data = remoteMessage.getData();

        Thread thread = new Thread(){
            @Override
            public void run() {
                super.run();

                ContentValues cv = new ContentValues();
                cv.put("ismobile", "yes");
                cv.put("id", data.get("id"));

                // The fetch finishes before the notification is built, so the item's data is
                // already stored when the user taps it.
                new ItemsModel(Database.instance).collectData(cv);//synchronouse collect info

//                show notif
                showNotif(data.get("msg"), data.get("id"));
                syncNow();
            }
        };
        thread.start();
    }

    private void syncNow(){
        RepoServices rs = new RepoServices();
        long  s = new Date().getTime();
        // i is the stored next-sync time moved five minutes earlier, and both tests use this old
        // value. Example: stored = now+10 min gives i = now+5 min, so there is no reschedule and a
        // forced sync runs. With stored = now-1 s, s-i-300000 = 1000 > 0, so the next sync is set
        // three minutes ahead and nothing syncs now.
        long i = rs.getTimeMustSync("SYNC") - 300000;
        if(s-i-300000>0)
            rs.setNextSync("SYNC", 3.0);

        if(i>=s){
            rs.syncNow(true);
        }
    }
    private void showNotif(String msg, String id){
        Context context = getApplicationContext();
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("id", id);
        notificationIntent.putExtra("mode", "notif");
        // Every notification uses request code 101 with FLAG_UPDATE_CURRENT, so they share one
        // PendingIntent whose id extra is replaced by the latest message's.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 101, notificationIntent,  PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setSmallIcon(R.drawable.logo256)
                .setContentTitle("M-Repository")
                .setContentIntent(pendingIntent)
                .setContentInfo(msg);

        NotificationManager mNotificationManager =
                (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);

// Builds the notification and issues it.
        mBuilder.setVibrate(new long[]{10, 100, 1000});
        mBuilder.setLights(Color.RED, 3000, 3000);
        mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

        // Each id gets its own notification slot, for example id "5" gives 106, so a repeated id
        // replaces its earlier notification. The id must parse as an int.
        mNotificationManager.notify((101+Integer.parseInt(id)), mBuilder.build());
    }
}
