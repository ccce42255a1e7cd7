/*
 * Runs one app start on Robolectric and prints what the home screen shows to standard output.
 * start() first calls startStandIn, which creates the RepositoryApi server once and points the
 * JVM's http.proxyHost and http.proxyPort properties at it, so HttpURLConnection requests for http
 * URLs go through that local server. It then builds the activity named by the package's launch
 * intent and uses follow to build the activity that one started, which must be MainActivity.
 * idleUntil runs the main looper until the recent list holds ten rows, and texts flattens each
 * row's view tree into its visible strings.
 */
package id.ac.garviria.m_repositorynuri;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.RepositoryApi;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start, with Robolectric as the device: starts the stand-in server, points
 * the JVM's proxy at it, launches the app as the launcher would, follows it into MainActivity and
 * prints what the home screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * Shared by all calls: the first startStandIn creates it, and later calls reuse it and only
     * set the proxy properties again.
     */
    private static RepositoryApi api;

    /** The repository's hosts are reached through this machine's stand-in. */
    public static RepositoryApi startStandIn() throws Exception {
        if (api == null)
            api = new RepositoryApi("stubs", 0);
        // The properties are set on every call, even when the server already exists, so anything
        // that changed http.proxyPort in between is pointed back at this server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(api.port()));
        return api;
    }

    /** Lets the device's main thread run until the condition holds (20 s at most). */
    public static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is checked only at the end of each round, so the condition is tried at
        // least once. Each round moves the main looper's clock 100 ms and then sleeps 20 ms of
        // real time so background threads can post results. A timeout gives false instead of
        // throwing, and start() ignores that result.
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call())
                return true;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Follows the activity that the app started last. */
    public static <T extends Activity> T follow(Class<T> type) throws Exception {
        // A one-element array lets the lambda keep the intent it saw, since a lambda cannot assign
        // a local variable.
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so this takes the earliest started
        // activity not yet taken. If nothing starts before the 20 s limit, next[0] stays null.
        idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // Both a timeout and a different activity class end in an AssertionError that shows the
        // intent, or null.
        if (next[0] == null || !next[0].getComponent().getClassName().equals(type.getName()))
            throw new AssertionError("expected " + type.getSimpleName() + ", started: " + next[0]);
        // setup() runs create, start, post-create, resume and visible, so the returned activity
        // already has its views laid out.
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    @Test
    public void start() throws Exception {
        startStandIn();
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher entry, so the first activity is
        // found the way a home screen finds it rather than being named here.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
        // follow fails if the launcher's activity started any other activity first.
        Activity main = follow(Class.forName("id.ac.garviria.m_repositorynuri.activity.MainActivity").asSubclass(Activity.class));
        ListView recent = main.findViewById(R.id.listItemRecent);
        // If fewer than ten rows arrive within 20 s, the printout still goes ahead with whatever
        // rows are there.
        idleUntil(() -> recent.getCount() >= 10);
        System.out.println("Toolbar: " + ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        TabLayout tabs = main.findViewById(R.id.tabMain);
        for (int i = 0; i < tabs.getTabCount(); i++)
            System.out.println("Tab: " + tabs.getTabAt(i).getText());
        // getChildCount counts only the cards the RecyclerView has laid out, so cards that were
        // not laid out are not printed.
        for (int id : new int[]{R.id.rv, R.id.rv2, R.id.rv3, R.id.rv4}) {
            RecyclerView rv = main.findViewById(id);
            StringBuilder row = new StringBuilder("Jelajahi cards:");
            for (int i = 0; i < rv.getChildCount(); i++)
                row.append(" [").append(texts(rv.getChildAt(i))).append("]");
            System.out.println(row);
        }
        System.out.println("Kiriman Terbaru:");
        // getView with a null convertView builds a fresh row for each position, so every adapter
        // row is printed, not only the rows on screen.
        for (int i = 0; i < recent.getCount(); i++)
            System.out.println("  " + texts(recent.getAdapter().getView(i, null, recent)));
    }

    private static String texts(View v) {
        // A TextView that is invisible or gone counts as empty, so the caller leaves it out of the
        // joined text.
        if (v instanceof TextView)
            return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
        StringBuilder out = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                // Empty child texts are skipped and the rest are joined with " | ". For example,
                // children "A", a hidden TextView and "B" give "A | B". A view that is neither a
                // TextView nor a group gives "".
                if (!t.isEmpty())
                    out.append(out.length() == 0 ? "" : " | ").append(t);
            }
        return out.toString();
    }
}
