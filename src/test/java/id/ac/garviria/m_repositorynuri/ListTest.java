/*
 * Checks ListActivity when it is opened from home cards, from browse rows and from a "search"
 * extra, both offline and with the server adding rows. card and browseRow open a ListActivity the
 * way a tap would. rows waits until the list has exactly the expected count, is visible and the
 * loading view is gone, so later checks read a settled list. main is kept between card calls
 * within one test, so home is built only once per test.
 */
package id.ac.garviria.m_repositorynuri;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

import id.ac.garviria.m_repositorynuri.activity.BrowseActivity;
import id.ac.garviria.m_repositorynuri.activity.ListActivity;
import id.ac.garviria.m_repositorynuri.activity.MainActivity;
import id.ac.garviria.m_repositorynuri.activity.ViewItemActivity;
import id.ac.garviria.m_repositorynuri.library.Database;
import id.ac.garviria.m_repositorynuri.library.Model;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Item lists, their folders, crumbs and pages. */
public class ListTest extends RepoTestBase {
    /**
     * JUnit makes a new instance for each test method, so this starts null in every test and card
     * builds home on first use.
     */
    private MainActivity main;

    private ListActivity card(int rv, int index) throws Exception {
        if (main == null) {
            main = home();
            // Waiting for rv4 to have children comes before any card is tapped.
            waitFor(() -> ((RecyclerView) main.findViewById(R.id.rv4)).getChildCount() > 0);
        }
        ((RecyclerView) main.findViewById(rv)).getChildAt(index).performClick();
        return follow(ListActivity.class);
    }

    private ListActivity browseRow(String mode, int position) throws Exception {
        // The mode is also passed as txt1, the title of the crumb.
        Intent intent = new Intent(app, BrowseActivity.class).putExtra("mode", mode).putExtra("txt1", mode);
        ListView lv = Robolectric.buildActivity(BrowseActivity.class, intent).setup().get().findViewById(R.id.lvItems);
        // Waits until the row at the given position exists before tapping it.
        waitFor(() -> lv.getCount() > position);
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        return follow(ListActivity.class);
    }

    private static ListView rows(ListActivity list, int count) throws Exception {
        ListView lv = list.findViewById(R.id.lvItems);
        // A matching count alone is not enough: the list must also be shown and the loading view
        // gone, so the check does not pass on a list that is still loading.
        waitFor(() -> lv.getCount() == count && lv.getVisibility() == View.VISIBLE
                && list.findViewById(R.id.loadingList).getVisibility() == View.GONE);
        return lv;
    }

    private static void tap(ListView lv, int position) {
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
    }

    @Test
    public void everyKindOfListShowsItsLocalRowsNewestFirstOffline() throws Exception {
        sync();
        serverDown();
        // Offline, each card, each browse row and a search list their rows from the phone's table,
        // highest id first.
        assertEquals(Arrays.asList("Sistem Informasi", "Teknik Informatika", "Pedoman Panduan Penulisan Skripsi"),
                titles(rows(card(R.id.rv, 2), 3)));
        assertEquals(Arrays.asList("118", "113", "112", "107", "102"), ids(rows(card(R.id.rv3, 1), 5)));
        // Card 1 of rv4 is the second period, and its nine ids must equal ids(110, 102).
        assertEquals(ids(110, 102), ids(rows(card(R.id.rv4, 1), 9)));
        assertEquals(Arrays.asList("3", "4", "110", "105"), ids(rows(browseRow("did", 1), 4)));
        assertEquals(Arrays.asList("119", "117", "112", "107", "103"), ids(rows(browseRow("sid", 2), 5)));
        ListActivity search = Robolectric.buildActivity(ListActivity.class,
                new Intent(app, ListActivity.class).putExtra("search", "sistem informasi")).setup().get();
        assertEquals(Arrays.asList("118", "114", "113", "111", "101"), ids(rows(search, 5)));
    }

    @Test
    public void serverRowsFollowTheLocalOnesOnceAndPagesComeOnScroll() throws Exception {
        sync();
        new Model(Database.instance, "tb_items").deleteAll("id IN (108,109,110)");
        List<String> period = ids(rows(card(R.id.rv4, 1), 9));
        // With 108, 109 and 110 deleted on the phone, the remaining local ids come first in
        // descending order, and the server's three follow them, each exactly once.
        assertEquals(Arrays.asList("107", "106", "105", "104", "103", "102", "110", "109", "108"), period);

        // With no rows on the phone, the server's first page stays at 15 until the end is reached.
        new Model(Database.instance, "tb_items").deleteAll("id > 0");
        ListActivity all = Robolectric.buildActivity(ListActivity.class,
                new Intent(app, ListActivity.class).putExtra("search", "a")).setup().get();
        // Selecting row 14, the last row of the first 15, loads the next page. Twenty distinct ids
        // show that no row was added twice.
        ListView lv = rows(all, 15);
        lv.setSelection(14);
        rows(all, 20);
        assertEquals(20, ids(lv).stream().distinct().count());
    }

    @Test
    public void anAuthorsListHoldsOnlyTheirItemsWhenSomeAreOnThePhone() throws Exception {
        sync();
        new Model(Database.instance, "tb_items").deleteAll("id=115");
        // Row 0 of the authors list is the first author. With one of their items deleted on the
        // phone, the list must still hold exactly three rows.
        ListActivity agus = browseRow("authors", 0);
        rows(agus, 3);
        // The ids are checked again after settle(), so the count of three must still hold then.
        settle();
        assertEquals(Arrays.asList("102", "108", "115"), ids(rows(agus, 3)));

        serverDown();
        // With the server down, an authors list opened by name through the intent extras must show
        // the same three ids from the phone alone.
        ListActivity offline = Robolectric.buildActivity(ListActivity.class, new Intent(app, ListActivity.class)
                .putExtra("mode", "authors").putExtra("id", "Agus Salim")).setup().get();
        assertEquals(Arrays.asList("102", "108", "115"), ids(rows(offline, 3)));
    }

    @Test
    public void foldersOpenTheNextLevelAndCrumbsGoBack() throws Exception {
        sync();
        ListActivity skripsi = card(R.id.rv, 2);
        // Row 0 of this card's list is a folder, so tapping it opens another ListActivity one
        // level down.
        tap(rows(skripsi, 3), 0);
        ListActivity sistemInformasi = follow(ListActivity.class);
        LinearLayout crumbs = sistemInformasi.findViewById(R.id.breadcrumb);
        // There are three crumbs: home, the card's level and the folder's level.
        assertEquals(3, crumbs.getChildCount());
        assertEquals(" > Skripsi", ((TextView) crumbs.getChildAt(1)).getText());
        assertEquals(" > Sistem Informasi", ((TextView) crumbs.getChildAt(2)).getText());
        ListView items = rows(sistemInformasi, 5);
        assertEquals(Arrays.asList("118", "111", "108", "104", "101"), ids(items));

        // Tapping an item row, rather than a folder, opens ViewItemActivity with that item's id.
        tap(items, 1);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewItemActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("111", open.getStringExtra("id"));

        // Tapping the parent crumb finishes the current list and starts the parent level again,
        // which shows its three folder rows.
        crumbs.getChildAt(1).performClick();
        assertEquals(true, sistemInformasi.isFinishing());
        assertEquals(Arrays.asList("Sistem Informasi", "Teknik Informatika", "Pedoman Panduan Penulisan Skripsi"),
                titles(rows(follow(ListActivity.class), 3)));
    }
}
