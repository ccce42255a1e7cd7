/*
 * On each broadcast it receives, this class registers a repeating wake-up alarm that starts
 * RepoServices. Because the same PendingIntent is rebuilt every time, a new registration replaces
 * the earlier alarm.
 */
package id.ac.garviria.m_repositorynuri.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class WakeupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        setJadwal(context);
    }

    public void setJadwal(Context context){
        try {

            PendingIntent pi = PendingIntent.getService(context, 0,
                    new Intent(context, RepoServices.class), 0);

            final AlarmManager alarm = (AlarmManager) context.getSystemService(
                    Context.ALARM_SERVICE);

            long now = Calendar.getInstance().getTimeInMillis();
            // The first run is immediate, then repeats every 1,320,000 ms (22 minutes). Any
            // failure is silently ignored.
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, now, (long) (1000.0 * 60.0 * 22.0), pi);//Alarm muncul tiap 22 menit
        }catch (Exception e){

        }
    }
}
