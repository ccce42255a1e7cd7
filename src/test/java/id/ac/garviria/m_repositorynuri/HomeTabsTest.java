/*
 * Checks MainActivity's two tabs: the four card rows under Jelajahi, which open ListActivity, and
 * the Kiriman Terbaru list, which opens ViewItemActivity. The recent-list cases compare rows held
 * on the phone with rows from the server. One deletes local items above id 117 before opening home
 * and checks that the shown ids stay the same after a refresh. Another checks that the storage
 * permission request made at start is not repeated after a pause and resume.
 */
package id.ac.garviria.m_repositorynuri;

import android.Manifest;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import id.ac.garviria.m_repositorynuri.activity.ListActivity;
import id.ac.garviria.m_repositorynuri.activity.MainActivity;
import id.ac.garviria.m_repositorynuri.activity.ViewItemActivity;
import id.ac.garviria.m_repositorynuri.library.Database;
import id.ac.garviria.m_repositorynuri.library.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The Jelajahi cards and the Kiriman Terbaru list. */
public class HomeTabsTest extends RepoTestBase {

    /**
     * Reads only the cards that are laid out, each as its label and count joined by a space. For
     * example, "Jurnal" and "4" give "Jurnal 4".
     */
    private static List<String> cards(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            out.add(((TextView) rv.getChildAt(i).findViewById(R.id.txtlabel1)).getText() + " "
                    + ((TextView) rv.getChildAt(i).findViewById(R.id.txtJml)).getText());
        return out;
    }

    @Test
    public void discoverCardsOpenTheirList() throws Exception {
        sync();
        MainActivity main = home();
        // The wait is on rv4 alone; the other three card rows are read without a wait of their
        // own.
        waitFor(() -> ((RecyclerView) main.findViewById(R.id.rv4)).getChildCount() > 0);
        assertEquals(Arrays.asList("Laporan Unit Kerja 4", "Jurnal 4", "Skripsi 3"), cards(main.findViewById(R.id.rv)));
        assertEquals(Arrays.asList("Basis Data 7", "Jaringan Komputer 3", "Kecerdasan Buatan 5"), cards(main.findViewById(R.id.rv2)));
        assertEquals(Arrays.asList("Andi Wijaya 5", "Siti Rahma 5", "Budi Santoso 5"), cards(main.findViewById(R.id.rv3)));
        assertEquals(Arrays.asList("2020-2024 10", "2015-2019 9", "2010-2014 1"), cards(main.findViewById(R.id.rv4)));

        ((RecyclerView) main.findViewById(R.id.rv2)).getChildAt(2).performClick();
        // Child 2 of the subject row is the third card, so its trail carries mode "sid" and sid
        // "3".
        ListActivity list = follow(ListActivity.class);
        JSONObject trail = new JSONArray(list.getIntent().getStringExtra("json")).getJSONObject(0);
        assertEquals("sid", trail.getString("mode"));
        assertEquals("3", trail.getString("sid"));
        ListView lv = list.findViewById(R.id.lvItems);
        waitFor(() -> lv.getCount() == 5);
        // The ids run from highest to lowest.
        assertEquals(Arrays.asList("119", "117", "112", "107", "103"), ids(lv));
    }

    @Test
    public void homeAsksForStorageOnce() throws Exception {
        // With both storage permissions denied, setup() must leave a permission request behind.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(home.get()).getLastRequestedPermission();
        assertNotNull(asked);
        // the answer to the dialog resumes the screen
        home.pause().resume();
        // Robolectric records each request as a new object, so assertSame fails if resuming made
        // another request.
        assertSame(asked, shadowOf(home.get()).getLastRequestedPermission());
    }

    @Test
    public void recentShowsTheTenNewestLocalItemsOffline() throws Exception {
        sync();
        serverDown();
        ListView recent = home().findViewById(R.id.listItemRecent);
        // The server is already down when home opens, so the rows compared with ids(120, 111) can
        // only come from the phone's table.
        assertEquals(ids(120, 111), ids(recent));
    }

    @Test
    public void recentAddsTheServersNewestOnceAndOpensARow() throws Exception {
        sync();
        // With the local rows above id 117 removed, the first view already expects ids(120, 108),
        // the same ids expected after the refresh, so a refresh must not add the server's rows a
        // second time.
        new Model(Database.instance, "tb_items").deleteAll("id>117");
        MainActivity main = home();
        ListView recent = main.findViewById(R.id.listItemRecent);
        SwipeRefreshLayout sw = main.findViewById(R.id.sw_refreshrecent);
        assertEquals(ids(120, 108), ids(recent));

        // pull to refresh
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read by reflection and called directly, as a pull gesture would call it.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(sw)).onRefresh();
        // Calling the listener must turn the refreshing state on; the wait that follows needs the
        // app to turn it off when loading ends.
        assertEquals(true, sw.isRefreshing());
        waitFor(() -> !sw.isRefreshing());
        assertEquals(ids(120, 108), ids(recent));

        // Row 1 is the second newest item, id 119.
        recent.performItemClick(recent.getAdapter().getView(1, null, recent), 1, 1);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewItemActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("119", open.getStringExtra("id"));
    }
}
