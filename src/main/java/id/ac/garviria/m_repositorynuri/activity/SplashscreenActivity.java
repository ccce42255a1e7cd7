/*
 * Splash screen that prepares data on a background thread and then opens MainActivity, while a
 * second thread shows an animated waiting message if preparation runs long. The loader sets
 * flag_loading, syncs only when a sync is due, starts RepoServices when data is ready, then on the
 * UI thread clears the flag, finishes and opens MainActivity. The message thread polls every half
 * second, counting ticks in waitTime until the flag drops.
 */
package id.ac.garviria.m_repositorynuri.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import id.ac.garviria.m_repositorynuri.R;
import id.ac.garviria.m_repositorynuri.library.Database;
import id.ac.garviria.m_repositorynuri.service.RepoServices;
import id.ac.garviria.m_repositorynuri.service.WakeupReceiver;

public class SplashscreenActivity extends AppCompatActivity {
    private TextView tv;
    /**
     * Volatile, so the UI thread's clearing of the flag is seen by the message thread and ends its
     * loop.
     */
    private volatile boolean flag_loading;
    private long waitTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);
        tv = findViewById(R.id.txtWaitLoading);

        if (Database.instance == null)
            Database.instance = new Database(getApplicationContext());
        threadOn();

        new WakeupReceiver().setJadwal(getApplicationContext());
    }

    private void threadOn() {
        Thread ourBackground = new Thread() {
            public void run() {
                SplashscreenActivity.this.flag_loading = true;
                // The service starts only when no sync was due or the sync succeeded; a failed
                // sync still goes on to MainActivity.
                if (dataReady()) {
                    startService(new Intent(getApplicationContext(), RepoServices.class));
                    SplashscreenActivity.this.tunggu(1);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SplashscreenActivity.this.flag_loading = false;
                        SplashscreenActivity.this.finish();
                        Intent i = new Intent(getApplicationContext(), MainActivity.class);
                        SplashscreenActivity.this.startActivity(i);
                    }
                });
            }
        };
        ourBackground.start();
        waitTime = 0;
        // Shows an animated waiting message while loading takes long
        Thread ourBackground2 = new Thread() {
            public void run() {
                super.run();
                do {
                    try {
                        sleep(500);
                    } catch (Exception e) {
                    }
                    // Nothing shows for the first six ticks, about three seconds.
                    if (waitTime > 5) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(SplashscreenActivity.this.tv.getVisibility() == View.GONE)
                                    SplashscreenActivity.this.tv.setVisibility(View.VISIBLE);

                                // The dot count cycles with waitTime mod 6, and 0 is raised to 1:
                                // waitTime 6 gives one dot, 8 two, 11 five, 12 one again; an empty
                                // string formatted to width n gives n spaces, turned into dots.
                                long modwaittime = waitTime % 6;
                                if(modwaittime <= 0) modwaittime = 1;
                                String s = String.format("%" + modwaittime + "s","").replace(" ",".");
                                SplashscreenActivity.this.tv.setText(" Mohon tunggu, sedang persiapan data." + s);
                            }
                        });
                    }
                    waitTime++;
                } while (SplashscreenActivity.this.flag_loading);
            }
        };
        ourBackground2.start();
    }

    /**
     * Runs on the loader thread: true when no sync is due under the SYNC key, otherwise the result
     * of syncNow(false).
     */
    private boolean dataReady() {
        RepoServices service = new RepoServices();
        if (service.isMustSync("SYNC"))
            return service.syncNow(false);
        return true;
    }

    private void tunggu(int mills) {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Log.d("ERROR", e.getMessage() + " : cause :" + e.getCause());
        } catch (Exception ex) {
            Log.d("ERROR", ex.getMessage() + " : cause :" + ex.getCause());
        }
    }
}
