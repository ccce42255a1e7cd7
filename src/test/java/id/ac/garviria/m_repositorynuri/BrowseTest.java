/*
 * Checks BrowseActivity's list for each browse mode, which is passed in the "mode" extra, with
 * "txt1" as the title shown in the breadcrumb. Each case builds the activity, waits until the list
 * reaches an expected count, and compares each row's two text fields. It then taps a row and reads
 * the first object of the JSON array that ListActivity receives as its "json" extra. The first
 * case calls sync() before browsing and the second does not. The second case ends with
 * serverDown(), after which the empty-page image must show and the loading view must be gone.
 */
package id.ac.garviria.m_repositorynuri;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import id.ac.garviria.m_repositorynuri.activity.BrowseActivity;
import id.ac.garviria.m_repositorynuri.activity.ListActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jelajah by division, subject, contributor, author and period. */
public class BrowseTest extends RepoTestBase {

    /**
     * setup() creates the views before the caller looks them up, but the list fills later, which
     * is why every caller waits on a count.
     */
    private BrowseActivity browse(String mode, String txt1) {
        Intent intent = new Intent(app, BrowseActivity.class).putExtra("mode", mode).putExtra("txt1", txt1);
        return Robolectric.buildActivity(BrowseActivity.class, intent).setup().get();
    }

    /**
     * Reads every adapter position through getView with no recycled view and joins the two title
     * fields with a space. For example, "Rektorat" and "2 item" give "Rektorat 2 item".
     */
    private static List<String> rows(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            out.add(((TextView) row.findViewById(R.id.txtTitle)).getText() + " " + ((TextView) row.findViewById(R.id.txtTitle2)).getText());
        }
        return out;
    }

    /** Opens the row as a tap does, and gives the trail entry that ListActivity gets. */
    private JSONObject open(ListView lv, int position) throws Exception {
        // performItemClick calls the list's item-click listener directly, without layout or touch,
        // and uses the position as the item id.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        Intent list = shadowOf(app).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), list.getComponent().getClassName());
        // Only element 0 of the trail is read. The key that holds the chosen value depends on the
        // mode: "did", "uid" or "thn", with "id" also set.
        return new JSONArray(list.getStringExtra("json")).getJSONObject(0);
    }

    @Test
    public void divisionsFromThePhoneSearchedAndOpenedByTheirId() throws Exception {
        sync();
        BrowseActivity browse = browse("did", "Jelajahi Unit Kerja");
        LinearLayout crumbs = browse.findViewById(R.id.breadcrumb);
        // Child 0 of the breadcrumb is the home crumb, and child 1 repeats txt1 with a " > "
        // prefix.
        assertEquals("Beranda", ((TextView) crumbs.getChildAt(0)).getText());
        assertEquals(" > Jelajahi Unit Kerja", ((TextView) crumbs.getChildAt(1)).getText());
        ListView lv = browse.findViewById(R.id.lvItems);
        waitFor(() -> lv.getCount() == 4);
        assertEquals(Arrays.asList("Rektorat 2 item", "Fakultas Teknologi Informasi 2 item",
                "Prodi Sistem Informasi 7 item", "Prodi Teknik Informatika 9 item"), rows(lv));
        // Position 1 is the second division in list order, and both its id and its did are "2".
        JSONObject trail = open(lv, 1);
        assertEquals("2", trail.getString("id"));
        assertEquals("2", trail.getString("did"));

        // Submitting "prodi" matches "Prodi" rows, so the match ignores case. The two remaining
        // rows keep the order they had in the full list.
        searchView(browse).setQuery("prodi", true);
        waitFor(() -> lv.getCount() == 2);
        assertEquals("Prodi Teknik Informatika 9 item", rows(lv).get(1));

        // Tapping the crumb for the current level starts BrowseActivity again in the same mode.
        crumbs.getChildAt(1).performClick();
        assertEquals("did", shadowOf(app).getNextStartedActivity().getStringExtra("mode"));
    }

    @Test
    public void contributorsAuthorsAndPeriodsFromTheServer() throws Exception {
        // Unlike the first case, nothing is synced before these lists open.
        ListView contributors = browse("uid", "Jelajahi Kontributor").findViewById(R.id.lvItems);
        waitFor(() -> contributors.getCount() == 4);
        assertEquals("Siti Rahma 5 item", rows(contributors).get(1));
        assertEquals("2", open(contributors, 1).getString("uid"));

        BrowseActivity authors = browse("authors", "Jelajahi Penulis");
        ListView lv = authors.findViewById(R.id.lvItems);
        // The full authors list has 12 rows. One query narrows it to one row, and a query with no
        // match empties the list and shows the empty-page image instead.
        waitFor(() -> lv.getCount() == 12);
        assertEquals("Agus Salim 3 item", rows(lv).get(0));
        searchView(authors).setQuery("rina", true);
        waitFor(() -> lv.getCount() == 1);
        // In authors mode the trail's "id" holds the author's name, not a number.
        assertEquals("Rina Putri", open(lv, 0).getString("id"));
        searchView(authors).setQuery("tidak ada", true);
        waitFor(() -> authors.findViewById(R.id.imgPagekosong).getVisibility() == View.VISIBLE);
        assertEquals(0, lv.getCount());

        ListView periods = browse("thn", "Jelajahi Tahun").findViewById(R.id.lvItems);
        waitFor(() -> periods.getCount() == 3);
        assertEquals(Arrays.asList("2020-2024 10 item", "2015-2019 9 item", "2010-2014 1 item"), rows(periods));
        assertEquals("2015-2019", open(periods, 1).getString("thn"));

        // After serverDown(), a freshly opened contributors list must end with the empty-page
        // image showing and the loading view gone, not with a spinner left running.
        serverDown();
        BrowseActivity offline = browse("uid", "Jelajahi Kontributor");
        waitFor(() -> offline.findViewById(R.id.imgPagekosong).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, offline.findViewById(R.id.loadingList).getVisibility());
    }
}
