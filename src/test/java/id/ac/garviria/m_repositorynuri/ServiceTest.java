/*
 * Runs the app's background work on a Robolectric device and checks the results in the database,
 * in the alarm schedule and in the notification list. The first test prunes aged items and files,
 * then makes the full sync due and checks that it refetches. The second checks that the boot
 * broadcast arms a repeating alarm. The third feeds a push message straight to the messaging
 * service, then follows the notification's tap intent to the item screen. Every check polls with
 * waitFor, because the work finishes after the call that starts it returns.
 */
package id.ac.garviria.m_repositorynuri;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.Date;

import id.ac.garviria.m_repositorynuri.activity.MainActivity;
import id.ac.garviria.m_repositorynuri.activity.ViewItemActivity;
import id.ac.garviria.m_repositorynuri.library.Database;
import id.ac.garviria.m_repositorynuri.library.Model;
import id.ac.garviria.m_repositorynuri.service.FirebaseMessagingServices;
import id.ac.garviria.m_repositorynuri.service.RepoServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The background service, the boot receiver and the push notice. */
public class ServiceTest extends RepoTestBase {
    /**
     * One hour in milliseconds, 3,600,000; the L suffix keeps products such as 4 * 24 * HOUR in
     * long arithmetic.
     */
    private static final long HOUR = 3600 * 1000L;

    /**
     * The where text is raw SQL, so string values need their own quotes, as in nama='Siti Rahma'.
     */
    private static boolean has(String table, String where) {
        return new Model(Database.instance, table).readWhere(where);
    }

    /**
     * Backdates an item's last access by ago milliseconds and sets its favourite flag; the id is
     * pasted into the where clause.
     */
    private static void lastAccess(String id, long ago, int favorit) {
        ContentValues cv = new ContentValues();
        cv.put("lastaccess", new Date().getTime() - ago);
        cv.put("favorit", favorit);
        new Model(Database.instance, "tb_items").update(cv, "id=" + id);
    }

    @Test
    public void serviceDeletesStaleFilesAndItemsAndSyncsWhatIsDue() throws Exception {
        // The items must be on the phone before they can be aged.
        sync();
        RepoServices service = new RepoServices();
        // Pushes the full sync out of reach, so this first run only prunes and does not refetch
        // item 102.
        service.setNextSync("SYNC", 60);
        // The asserts below show the cutoff: 101 is as old as 102 but is a favourite, and 103 at
        // seven hours is young enough, so only 102 goes.
        lastAccess("101", 9 * HOUR, 1);
        lastAccess("102", 9 * HOUR, 0);
        lastAccess("103", 7 * HOUR, 0);
        File dir = new File(Environment.getExternalStorageDirectory(), "repositorybsi");
        dir.mkdirs();
        File old = new File(dir, "501-lama.zip"), fresh = new File(dir, "502-baru.txt");
        assertTrue(old.createNewFile() && fresh.createNewFile());
        // Only this file is backdated, four days; the other keeps the current time and must
        // survive.
        old.setLastModified(new Date().getTime() - 4 * 24 * HOUR);

        Robolectric.buildService(RepoServices.class).create().startCommand(0, 1);
        // SYNCCONTRIBUTOR no longer being due shows that this run got as far as the contributor
        // sync.
        waitFor(() -> !service.isMustSync("SYNCCONTRIBUTOR"));
        assertTrue(has("tb_kontributor", "id=2 AND nama='Siti Rahma' AND jml=5"));
        assertFalse(has("tb_items", "id=102"));
        assertTrue(has("tb_items", "id=101") && has("tb_items", "id=103"));
        assertFalse(old.exists());
        assertTrue(fresh.exists());

        // SYNC due: everything is fetched again
        new Model(Database.instance, "tb_category").deleteAll();
        // A negative value makes SYNC due at once; emptying tb_category first means the category
        // row checked below can only come from this fetch.
        service.setNextSync("SYNC", -1);
        Robolectric.buildService(RepoServices.class).create().startCommand(0, 2);
        // Item 102, deleted by the first run, coming back shows that the full sync fetches every
        // item again.
        waitFor(() -> has("tb_items", "id=102") && !service.isMustSync("SYNC"));
        assertTrue(has("tb_category", "id=5 AND clsbydiv=1"));
    }

    @Test
    public void bootSetsTheScheduleAgain() throws Exception {
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        // 22 * 60 * 1000 = 1,320,000 ms, a repeat every 22 minutes.
        assertEquals(22 * 60 * 1000L, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void pushNoticeFetchesTheItemNotifiesAndOpensIt() throws Exception {
        // An empty database without sync(), so item 107 can only arrive through the push.
        Database.instance = new Database(app);
        Robolectric.buildService(FirebaseMessagingServices.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("x@fcm").addData("id", "107").addData("msg", "Kiriman baru").build());
        ShadowNotificationManager notices = shadowOf(app.getSystemService(NotificationManager.class));
        // 208 is the id the app posts the item notice under; the test also waits until a SYNC
        // setting row has been written.
        waitFor(() -> notices.getNotification(208) != null && has("tb_settings", "pengaturan='SYNC'"));
        assertTrue(has("tb_items", "id=107 AND title='Klasifikasi Citra dengan Jaringan Syaraf Tiruan'"));
        long next = new RepoServices().getTimeMustSync("SYNC") - new Date().getTime();
        // The push leaves the next full sync due between two and three minutes from now.
        assertTrue(next > 2 * 60 * 1000 && next <= 3 * 60 * 1000);

        Notification notice = notices.getNotification(208);
        assertEquals("M-Repository", notice.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        // Opened with the notice's own intent, the home screen finishes itself and starts the item
        // screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertTrue(main.isFinishing());
        ViewItemActivity item = follow(ViewItemActivity.class);
        assertEquals("107", item.getIntent().getStringExtra("id"));
        // Opening the item removes its notice.
        assertNull(notices.getNotification(208));
    }
}
