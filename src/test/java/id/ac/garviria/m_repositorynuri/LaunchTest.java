/*
 * Checks the start path from SplashscreenActivity to MainActivity. The first case checks, after
 * the start, the row counts of the local tables, the statistics cache setting, a repeating
 * RTC_WAKEUP alarm that targets RepoServices, and the home screen's toolbar, closed drawer and
 * tabs. The second case points the proxy at a socket that accepts connections and never replies,
 * so the splash screen shows its wait message. It then takes that server away and checks that home
 * still opens with no items stored.
 */
package id.ac.garviria.m_repositorynuri;

import android.app.AlarmManager;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import id.ac.garviria.m_repositorynuri.activity.MainActivity;
import id.ac.garviria.m_repositorynuri.activity.SplashscreenActivity;
import id.ac.garviria.m_repositorynuri.library.Database;
import id.ac.garviria.m_repositorynuri.library.Model;
import id.ac.garviria.m_repositorynuri.service.RepoServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch, first sync, schedule, home screen. */
public class LaunchTest extends RepoTestBase {

    /**
     * Counts a table's rows by reading the table through a new Model.
     */
    private static long rows(String table) {
        Model m = new Model(Database.instance, table);
        m.read();
        return m.getCount();
    }

    @Test
    public void launchSyncsSchedulesAndOpensHome() throws Exception {
        // The splash screen starts MainActivity by itself; follow waits for that start before the
        // database is checked.
        Robolectric.buildActivity(SplashscreenActivity.class).setup();
        MainActivity main = follow(MainActivity.class);

        assertEquals(5, rows("tb_category"));
        assertEquals(4, rows("tb_division"));
        assertEquals(4, rows("tb_subject"));
        assertEquals(20, rows("tb_items"));
        assertTrue(new Model(Database.instance, "tb_settings").readWhere("pengaturan='CACHE.STATISTIC'"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // 22 * 60 * 1000 = 1,320,000 ms, so the alarm repeats every 22 minutes.
        assertEquals(22 * 60 * 1000L, alarm.getIntervalMs());
        // The alarm's PendingIntent is read back to check which component it wakes.
        Intent wakes = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(RepoServices.class.getName(), wakes.getComponent().getClassName());

        assertEquals("M-Repository Nusa Mandiri", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertFalse(drawer.isDrawerOpen(main.findViewById(R.id.explvmenudrawer)));
        TabLayout tabs = main.findViewById(R.id.tabMain);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Jelajahi", tabs.getTabAt(0).getText());
        assertEquals("Kiriman Terbaru", tabs.getTabAt(1).getText());
    }

    @Test
    public void slowServerShowsTheWaitMessageThenHome() throws Exception {
        // a server that takes connections and never answers, until it goes away
        ServerSocket silent = new ServerSocket(0);
        // Accepted sockets are kept open so the app's requests hang instead of failing at once.
        List<Socket> held = new ArrayList<>();
        Thread taker = new Thread(() -> {
            try {
                // accept() throws once silent.close() runs, which ends the loop and the thread
                // without any output.
                while (true)
                    held.add(silent.accept());
            } catch (Exception closed) {
            }
        });
        taker.start();
        // Only the port changes, so the proxy host that is already set stays in use.
        System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        TextView wait = splash.findViewById(R.id.txtWaitLoading);
        // The wait text starts gone and must become visible while the request hangs.
        assertEquals(View.GONE, wait.getVisibility());
        waitFor(() -> wait.getVisibility() == View.VISIBLE);
        assertTrue(wait.getText().toString().startsWith(" Mohon tunggu, sedang persiapan data."));

        // The order matters: first serverDown(), then closing the listening socket, joining the
        // thread and closing the held sockets, so the stalled request fails and the splash screen
        // moves on to home.
        serverDown();
        silent.close();
        taker.join(); // no new connection is taken, or added, while the held ones close
        for (Socket s : held)
            s.close();
        follow(MainActivity.class);
        // No items are stored, since no response ever arrived.
        assertEquals(0, rows("tb_items"));
    }
}
