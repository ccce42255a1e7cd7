package id.ac.garviria.m_repositorynuri;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import id.ac.garviria.m_repositorynuri.activity.MainActivity;
import id.ac.garviria.m_repositorynuri.library.Database;
import id.ac.garviria.m_repositorynuri.service.RepoServices;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each test gets a new device with an empty database, and the stand-in server up. */
@RunWith(RobolectricTestRunner.class)
public abstract class RepoTestBase {
    protected Application app;

    @Before
    public void newDevice() throws Exception {
        Launch.startStandIn();
        Database.instance = null;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Nothing listens at port 1, so the repository's hosts can't be reached. */
    protected static void serverDown() {
        System.setProperty("http.proxyPort", "1");
    }

    /** Fills the phone's database as the first sync does. */
    protected void sync() {
        Database.instance = new Database(app);
        new RepoServices().syncNow(true);
    }

    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        assertTrue("timed out", Launch.idleUntil(condition));
    }

    /** Lets the device run a moment, to see what does not happen. */
    protected static void settle() throws Exception {
        long end = System.currentTimeMillis() + 1500;
        Launch.idleUntil(() -> System.currentTimeMillis() > end);
    }

    protected static <T extends Activity> T follow(Class<T> type) throws Exception {
        return Launch.follow(type);
    }

    /** The home screen, once its Kiriman Terbaru tab is filled (one request at a time). */
    protected static MainActivity home() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !((SwipeRefreshLayout) main.findViewById(R.id.sw_refreshrecent)).isRefreshing());
        return main;
    }

    /** The action bar's search box, from the screen's own options menu. */
    protected static SearchView searchView(Activity screen) {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        return (SearchView) menu.findItem(R.id.action_search).getActionView();
    }

    /** The id of each row, top to bottom. */
    protected static List<String> ids(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            out.add(((ContentValues) lv.getAdapter().getItem(i)).getAsString("id"));
        return out;
    }

    protected static List<String> ids(int from, int to) {
        List<String> out = new ArrayList<>();
        for (int i = from; from < to ? i <= to : i >= to; i += from < to ? 1 : -1)
            out.add(String.valueOf(i));
        return out;
    }

    /** The title line of each row, as the list shows it. */
    protected static List<String> titles(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            out.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.txtTitle)).getText().toString());
        return out;
    }
}
