/*
 * Checks the drawer's expandable menu by tapping its flat positions and reading the intent each
 * tap starts. It also checks that a search submitted from home opens a ListActivity with the
 * matching items, and that a search inside that list narrows its rows. tap returns null when a tap
 * starts nothing, as for a group that only expands.
 */
package id.ac.garviria.m_repositorynuri;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;

import id.ac.garviria.m_repositorynuri.activity.BrowseActivity;
import id.ac.garviria.m_repositorynuri.activity.ListActivity;
import id.ac.garviria.m_repositorynuri.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's menu, and searching from home and from a list. */
public class DrawerSearchTest extends RepoTestBase {

    private Intent tap(ExpandableListView menu, int flatPosition) {
        // The flat position is passed both as the row view's index and as the position argument,
        // and the id is always 0.
        menu.performItemClick(menu.getAdapter().getView(flatPosition, null, menu), flatPosition, 0);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void drawerOpensHomeBrowseModesAndFavourites() throws Exception {
        MainActivity main = home();
        ExpandableListView menu = main.findViewById(R.id.explvmenudrawer);
        assertEquals(MainActivity.class.getName(), tap(menu, 1).getComponent().getClassName());
        assertNull(tap(menu, 2)); // Jelajah expands
        // Flat positions count group rows and child rows together. Once group 2 expands, its five
        // children take positions 3 to 7 in this order (child i at 3 + i, so "did" is at 5), and
        // the next group moves to position 8.
        String[] modes = {"thn", "uid", "did", "sid", "authors"};
        for (int i = 0; i < modes.length; i++) {
            Intent browse = tap(menu, 3 + i);
            assertEquals(BrowseActivity.class.getName(), browse.getComponent().getClassName());
            assertEquals(modes[i], browse.getStringExtra("mode"));
        }
        Intent fav = tap(menu, 8);
        assertEquals(ListActivity.class.getName(), fav.getComponent().getClassName());
        assertEquals("fav", fav.getStringExtra("mode"));

        // a recycled row is only reused for a row of its own layout
        ExpandableListAdapter rows = menu.getExpandableListAdapter();
        // Group 0's view is passed as the convertView for group 1. Group 1's row has a text1 view
        // and group 0's row has none, so each call checks that the adapter ignored a convertView
        // of the other kind.
        View beranda = rows.getGroupView(1, false, rows.getGroupView(0, false, null, menu), menu);
        assertEquals("Beranda", ((TextView) beranda.findViewById(R.id.text1)).getText());
        assertNull(rows.getGroupView(0, false, beranda, menu).findViewById(R.id.text1));
    }

    @Test
    public void searchFromHomeListsMatchingItemsAndSearchesAgainThere() throws Exception {
        sync();
        MainActivity main = home();
        // A query of only spaces must start nothing; the next assertion fails if any activity was
        // started.
        searchView(main).setQuery("   ", true);
        assertNull(shadowOf(app).getNextStartedActivity());
        searchView(main).setQuery("sistem informasi", true);
        ListActivity list = follow(ListActivity.class);
        // The submitted text becomes the list's action-bar title unchanged.
        assertEquals("sistem informasi", list.getSupportActionBar().getTitle());
        ListView lv = list.findViewById(R.id.lvItems);
        waitFor(() -> lv.getCount() == 5);
        assertEquals(Arrays.asList("118", "114", "113", "111", "101"), ids(lv));

        // The list's own search narrows the same ListView, from five rows to one.
        searchView(list).setQuery("alumni", true);
        waitFor(() -> lv.getCount() == 1);
        assertEquals(Arrays.asList("Sistem Informasi Alumni"), titles(lv));
    }
}
