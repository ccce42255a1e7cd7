/*
 * Checks the item screen against the synced data: its details, its breadcrumb path and the screens
 * that path opens, the favourite star, and its file list. The download test registers a
 * DownloadManager.Request shadow, then plays the system's part itself: it finds the queued
 * request, writes the file, marks it done and sends the completion broadcast. It then checks what
 * the app does after the download. Helpers open screens and wait until they have loaded. They also
 * read views back as strings, ids and drawable resource ids, so a test can compare them with plain
 * lists.
 */
package id.ac.garviria.m_repositorynuri.activity;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import id.ac.garviria.m_repositorynuri.R;
import id.ac.garviria.m_repositorynuri.RepoTestBase;
import id.ac.garviria.m_repositorynuri.library.Database;
import id.ac.garviria.m_repositorynuri.library.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The item screen, its path, its favourite star and its files. */
public class ItemTest extends RepoTestBase {

    /**
     * A second breadcrumb child appears only once the item's path has been built, so waiting for
     * it means the item has loaded.
     */
    private ViewItemActivity item(String id) throws Exception {
        ViewItemActivity screen = Robolectric.buildActivity(ViewItemActivity.class,
                new Intent(app, ViewItemActivity.class).putExtra("id", id)).setup().get();
        waitFor(() -> ((LinearLayout) screen.findViewById(R.id.breadcrumbviewitem)).getChildCount() > 1);
        return screen;
    }

    /**
     * Only for views that are TextViews; any other view makes the cast fail.
     */
    private static String text(ViewItemActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Joins the children with no separator of its own; each level's text carries its leading " >
     * ", which is how the expected strings get their arrows.
     */
    private static String crumbs(ViewItemActivity screen) {
        LinearLayout path = screen.findViewById(R.id.breadcrumbviewitem);
        String out = "";
        for (int i = 0; i < path.getChildCount(); i++)
            out += ((TextView) path.getChildAt(i)).getText();
        return out;
    }

    /**
     * Gives the drawable resource the star was last set from, so a test can tell R.drawable.star
     * from R.drawable.stargrey.
     */
    private int star(ViewItemActivity screen) {
        return shadowOf(((ImageView) screen.findViewById(R.id.imgStarFavorit)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Opens the favourites list from a fresh home screen. It clicks drawer row 3 (position and id
     * both 3), follows the ListActivity this starts and lets it settle so the rows are in.
     */
    private ListView favourites() throws Exception {
        MainActivity main = home();
        ExpandableListView menu = main.findViewById(R.id.explvmenudrawer);
        menu.performItemClick(menu.getAdapter().getView(3, null, menu), 3, 3);
        ListView lv = follow(ListActivity.class).findViewById(R.id.lvItems);
        settle();
        return lv;
    }

    /**
     * The device keeps an app that targets SDK 25 on legacy storage, where a download may go to
     * any folder of the external storage root; Robolectric's own request takes only the standard
     * ones, and in another root.
     */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        /**
         * The Request this shadow stands behind; it is returned so that calls chained on it still
         * work.
         */
        @RealObject
        DownloadManager.Request request;

        @Implementation
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            // Resolves dirType straight under the storage root, so the app's download folder lands
            // at root/repositorybsi. mkdirs makes it before the test copies the file into it.
            File dir = new File(Environment.getExternalStorageDirectory(), dirType);
            dir.mkdirs();
            setDestinationFromBase(dir, subPath);
            return request;
        }
    }

    @Test
    @Config(shadows = LegacyStorageRequest.class)
    public void itemShowsItsDetailsPathAndFilesAndDownloadsOne() throws Exception {
        sync();
        ViewItemActivity screen = item("103");
        assertEquals("Sistem Pakar Diagnosa Penyakit Tanaman", text(screen, R.id.txtJudul).trim());
        assertEquals("Rina Putri", text(screen, R.id.txtAuthor));
        // Shows that the publish date is formatted as day, short month and year.
        assertEquals("01 Mar 2016", text(screen, R.id.txtTglpublish));
        assertEquals("Universitas Nusa Mandiri", text(screen, R.id.txtPenerbit));
        assertEquals("Ringkasan: Sistem Pakar Diagnosa Penyakit Tanaman.", text(screen, R.id.kontenItems));
        assertEquals("Direktori Utama > Skripsi > Teknik Informatika", crumbs(screen));
        LinearLayout files = screen.findViewById(R.id.listFiles);
        waitFor(() -> files.getChildCount() == 1);
        assertEquals("data-penelitian.zip", ((TextView) files.getChildAt(0).findViewById(R.id.txtNamaFile)).getText());
        // The size stays blank while the file is not on the device.
        assertEquals("", ((TextView) files.getChildAt(0).findViewById(R.id.txtSizeFile)).getText());

        files.getChildAt(0).performClick();
        // Tapping a file that is not on disk asks first; the positive button queues the download.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        ShadowDownloadManager system = shadowOf(dm);
        waitFor(() -> system.getRequestCount() == 1);
        // The id the app got back is not visible here, so request ids are scanned from 0 until one
        // is found.
        long ref = 0;
        while (system.getRequest(ref) == null)
            ref++;
        // the device's DownloadManager fetches the file and says it is done
        ShadowDownloadManager.ShadowRequest request = shadowOf(system.getRequest(ref));
        assertEquals("/index.php/unduh/item/501", request.getUri().getPath());
        File target = new File(request.getDestination().getPath());
        // Plays the system DownloadManager's part: it fetches the same path from the server and
        // writes the bytes to the request's destination.
        try (InputStream in = new URL("http://repository.example" + request.getUri().getPath()).openStream()) {
            Files.copy(in, target.toPath());
        }
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The app matches the completion by this download id, so ref must be the id found above.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, ref));
        TextView size = files.getChildAt(0).findViewById(R.id.txtSizeFile);
        // Once the file is on disk, the row shows its size.
        waitFor(() -> size.getText().toString().equals("3 KB"));
        assertTrue(target.getPath().endsWith("repositorybsi/501-data-penelitian.zip"));
        // After completion the app releases its wake lock and unregisters its completion receiver;
        // both are checked so neither leaks.
        waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(r -> r.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));

        // on disk now: a tap opens it
        files.getChildAt(0).performClick();
        // A file already on disk is opened with ACTION_VIEW, its file URI and a MIME type taken
        // from its .zip name.
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(target), view.getData());
        assertEquals("application/zip", view.getType());
    }

    @Test
    public void aDownloadFolderThatCannotBeMadeIsToldInAToast() throws Exception {
        sync();
        ViewItemActivity screen = item("103");
        LinearLayout files = screen.findViewById(R.id.listFiles);
        waitFor(() -> files.getChildCount() == 1);
        // the storage is not there to hold a folder
        File root = Environment.getExternalStorageDirectory();
        // Turns the storage root into a plain file, so no folder can be made under it.
        root.delete();
        root.createNewFile();
        files.getChildAt(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.showedToast("Gagal membuat folder " + root + "/repositorybsi/"));
        // The failure stops the app before any request reaches DownloadManager.
        assertEquals(0, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void starIsKeptAcrossSyncAndListsAndClearsOnTheSecondTap() throws Exception {
        sync();
        ViewItemActivity screen = item("103");
        screen.findViewById(R.id.imgStarFavorit).performClick();
        // One tap turns the star on and marks the item as a favourite.
        assertEquals(R.drawable.star, star(screen));
        assertEquals(Arrays.asList("103"), ids(favourites()));

        // A second sync must not clear the favourite flag.
        sync();
        // Loading a search list runs the items through another listing; this checks that it leaves
        // the flag alone. It waits for the one match and settles before the favourites are read
        // again.
        ListView category = Robolectric.buildActivity(ListActivity.class,
                new Intent(app, ListActivity.class).putExtra("search", "pakar")).setup().get().findViewById(R.id.lvItems);
        waitFor(() -> category.getCount() == 1);
        settle();
        assertEquals(Arrays.asList("103"), ids(favourites()));

        // The same screen's star, tapped again, turns it off in the view, in the list and in the
        // database.
        screen.findViewById(R.id.imgStarFavorit).performClick();
        assertEquals(R.drawable.stargrey, star(screen));
        assertEquals(0, favourites().getCount());
        assertTrue(new Model(Database.instance, "tb_items").readWhere("id=103 AND favorit=0"));
    }

    @Test
    public void tappingALevelOfThePathOpensThatCategoryOrDivision() throws Exception {
        sync();
        // Item 116 sits directly under one category, so its path has two levels and child 1 is
        // that category.
        ViewItemActivity skripsi = item("116");
        assertEquals("Direktori Utama > Skripsi", crumbs(skripsi));
        ((LinearLayout) skripsi.findViewById(R.id.breadcrumbviewitem)).getChildAt(1).performClick();
        ListView lv = follow(ListActivity.class).findViewById(R.id.lvItems);
        waitFor(() -> lv.getCount() == 3);
        // The category list shows these three rows in this order.
        assertEquals(Arrays.asList("Sistem Informasi", "Teknik Informatika", "Pedoman Panduan Penulisan Skripsi"), titles(lv));

        // Item 114's path runs through division levels, so child 2 and child 1 open the program
        // and faculty levels.
        ViewItemActivity unit = item("114");
        assertEquals("Direktori Utama > Fakultas Teknologi Informasi > Prodi Sistem Informasi", crumbs(unit));
        ((LinearLayout) unit.findViewById(R.id.breadcrumbviewitem)).getChildAt(2).performClick();
        LinearLayout trail = follow(ListActivity.class).findViewById(R.id.breadcrumb);
        // The division list opened from level 2 builds its own trail of three levels, the second
        // being the faculty.
        assertEquals(3, trail.getChildCount());
        assertEquals(" > Fakultas Teknologi Informasi", ((TextView) trail.getChildAt(1)).getText());
        ((LinearLayout) unit.findViewById(R.id.breadcrumbviewitem)).getChildAt(1).performClick();
        ListView division = follow(ListActivity.class).findViewById(R.id.lvItems);
        waitFor(() -> division.getCount() == 4);
        // Level 1 opens the faculty's list, with exactly these four rows in this order.
        assertEquals(Arrays.asList("3", "4", "110", "105"), ids(division));
    }

    @Test
    public void anItemNotOnThePhoneClosesWithAToastWhenTheServerIsDown() throws Exception {
        // With no sync and the server unreachable, the item is on neither side.
        serverDown();
        ViewItemActivity screen = Robolectric.buildActivity(ViewItemActivity.class,
                new Intent(app, ViewItemActivity.class).putExtra("id", "103")).setup().get();
        waitFor(() -> ShadowToast.showedToast("Konten gagal dimuat"));
        // The screen closes itself after the toast instead of staying empty.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aFileNameThatLeavesItsFolderIsRefused() throws Exception {
        // A plain name becomes <id>-<filename> inside the repositorybsi folder, here 7-a.pdf.
        StrukturFileDown ok = new StrukturFileDown(new JSONObject("{\"id\":\"7\",\"filename\":\"a.pdf\"}"));
        assertTrue(ok.getFile().getPath().endsWith("/repositorybsi/7-a.pdf"));
        // A name that climbs out of the folder with ../ gets no file and no file name at all.
        StrukturFileDown evil = new StrukturFileDown(new JSONObject("{\"id\":\"7\",\"filename\":\"../../../etc/x\"}"));
        assertNull(evil.getFile());
        assertNull(evil.fileName);
    }
}
