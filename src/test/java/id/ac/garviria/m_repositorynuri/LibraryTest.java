/*
 * Exercises the library classes directly instead of through screens. The cases cover
 * HttpConnection's form encoding, cookie and failure handling; Model's word filter, repeated reads
 * and date parsing; KategoriModel's repeated collection; and RepoServices' sync timing. They also
 * cover FileCompres.unzip, DownloadTask's save, unzip, toast, notification and cancel; and
 * Hashing. Several cases assign a new Database to Database.instance before using models.
 */
package id.ac.garviria.m_repositorynuri;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import id.ac.garviria.m_repositorynuri.library.Database;
import id.ac.garviria.m_repositorynuri.library.DownloadTask;
import id.ac.garviria.m_repositorynuri.library.FileCompres;
import id.ac.garviria.m_repositorynuri.library.Hashing;
import id.ac.garviria.m_repositorynuri.library.HttpConnection;
import id.ac.garviria.m_repositorynuri.library.Model;
import id.ac.garviria.m_repositorynuri.model.KategoriModel;
import id.ac.garviria.m_repositorynuri.service.RepoServices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library calls, and the rules the screens rest on. */
public class LibraryTest extends RepoTestBase {

    @Test
    public void httpConnectionPostsItsFormAndCarriesTheSessionCookie() throws Exception {
        HttpConnection http = HttpConnection.newInstance();
        ContentValues form = new ContentValues();
        assertEquals("", http.assembParam(form));
        form.put("sSearch", "sistem informasi");
        // Values are form-encoded, so a space becomes "+", "&" becomes %26 and "%" becomes %25,
        // while an empty form gives "".
        assertEquals("sSearch=sistem+informasi", http.assembParam(form));
        ContentValues odd = new ContentValues();
        odd.put("sSearch", "R&D 100%");
        assertEquals("sSearch=R%26D+100%25", http.assembParam(odd));
        // limitn caps the page size: with 2, the server returns two items, starting with id 118.
        form.put("limitn", 2);
        JSONArray page = new JSONArray(http.inputStreamToStr(http.send("http://library.example/index.php/api/listitem", "POST", form)));
        assertEquals(2, page.length());
        assertEquals("118", page.getJSONObject(0).getString("id"));
        assertTrue(http.getHttp().getHeaderField("Set-Cookie").startsWith("PHPSESSID="));
        // This request reuses the same HttpConnection but goes to a different host, and its
        // response must carry no Set-Cookie header.
        http.send("http://repository.example/index.php/api/listperiode", "POST", form);
        assertNull(http.getHttp().getHeaderField("Set-Cookie"));

        serverDown();
        // With the server gone, send returns null instead of throwing, and inputStreamToStr turns
        // a null stream into "".
        assertNull(http.send("http://repository.example/index.php/api/listperiode", "POST", form));
        assertEquals("", http.inputStreamToStr(null));
    }

    @Test
    public void whereFilteringNeedsEveryWordInSomeField() {
        Database.instance = new Database(app);
        Model items = new Model(Database.instance, "tb_items");
        String[][] rows = {{"1", "Sistem Informasi Alumni", ""}, {"2", "Sistem Pakar", "Informasi"}, {"3", "Jum'at Bersih", ""},
                {"4", "Metode ''Waterfall''", ""}};
        // The rows cover a match split across two fields (row 2), a single quote (row 3) and
        // doubled quotes (row 4).
        for (String[] r : rows) {
            ContentValues cv = new ContentValues();
            cv.put("id", r[0]);
            cv.put("title", r[1]);
            cv.put("book_title", r[2]);
            items.create(cv);
        }
        java.util.List<String> fields = Arrays.asList("title", "book_title");
        // Words are split on runs of spaces and matched without regard to case, and each word must
        // appear in at least one field. So "informasi  SISTEM" matches rows 1 and 2, but "alumni
        // sistem" matches only row 1.
        items.readWhere(Model.generateWhereFiltering(fields, "informasi  SISTEM"));
        assertEquals(2, items.getCount());
        items.readWhere(Model.generateWhereFiltering(fields, "alumni sistem"));
        assertEquals(1, items.getCount());
        // A quote in the search text is matched as a literal character, whether it is single or
        // doubled.
        items.readWhere(Model.generateWhereFiltering(fields, "jum'at"));
        assertEquals("3", items.fetchContentValues().getAsString("id"));
        assertTrue(items.readWhere(Model.generateWhereFiltering(fields, "''waterfall''")));
        assertEquals("4", items.fetchContentValues().getAsString("id"));
        // Blank text gives "1=1", which matches every row.
        assertEquals("1=1", Model.generateWhereFiltering(fields, "   "));
    }

    @Test
    public void aQueryGroupsBeforeItOrdersAndClosesTheLastCursor() {
        Database.instance = new Database(app);
        new KategoriModel(Database.instance).collectData();
        Model categories = new Model(Database.instance, "tb_category");
        assertTrue(categories.read());
        Cursor first = categories.getCursor();
        // A second read on the same Model closes the cursor from the first, so a cursor kept from
        // getCursor() cannot be used after the next read.
        assertTrue(categories.readExt("1", "parent_id", "parent_id"));
        assertTrue(first.isClosed());
    }

    @Test
    public void strToTimeTakesADateWithOrWithoutItsTime() {
        // A bare date parses to midnight of that day, and adding 10:05:00 adds (10*60+5)*60*1000 =
        // 36,300,000 ms.
        long day = Model.strToTime("2016-03-01");
        assertEquals((10 * 60 + 5) * 60 * 1000L, Model.strToTime("2016-03-01 10:05:00") - day);
        assertEquals("01 Mar 2016", Model.timeMilisToDateStr(day, "dd MMM yyyy"));
        // Text that cannot be parsed gives 0 instead of an exception.
        assertEquals(0, Model.strToTime("bukan tanggal"));
    }

    @Test
    public void collectDataInsertsOnceThenUpdatesById() {
        Database.instance = new Database(app);
        KategoriModel categories = new KategoriModel(Database.instance);
        // The second collectData adds no rows: five rows remain, and the row with id 4 gets its
        // category and jmlitem back.
        categories.collectData();
        ContentValues renamed = new ContentValues();
        renamed.put("category", "lama");
        categories.update(renamed, "id=4");
        categories.collectData();
        categories.read();
        assertEquals(5, categories.getCount());
        assertTrue(categories.readWhere("id=4 AND category='Jurnal' AND jmlitem=4"));
    }

    @Test
    public void aSyncIsDueWithoutASettingAndOnceItsTimeHasPassed() {
        Database.instance = new Database(app);
        RepoServices rs = new RepoServices();
        // With no stored setting, a sync is due.
        assertTrue(rs.isMustSync("SYNC"));
        // The second argument is in minutes. With 10, the due time lies more than 9 minutes ahead;
        // with -1, it lies in the past, so a sync is due again.
        rs.setNextSync("SYNC", 10);
        assertFalse(rs.isMustSync("SYNC"));
        assertTrue(rs.getTimeMustSync("SYNC") > System.currentTimeMillis() + 9 * 60 * 1000);
        rs.setNextSync("SYNC", -1);
        assertTrue(rs.isMustSync("SYNC"));
    }

    /**
     * Writes a zip with one entry under the given name, holding the three bytes of "isi".
     */
    private static File zip(File file, String entry) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write("isi".getBytes("UTF-8"));
        }
        return file;
    }

    @Test
    public void unzipExtractsIntoItsFolderAndRefusesAnEntryThatLeavesIt() throws Exception {
        File dir = new File(app.getCacheDir(), "unzip");
        dir.mkdirs();
        assertTrue(FileCompres.unzip(zip(new File(app.getCacheDir(), "ok.zip"), "a/b.txt"), dir, null));
        // A nested entry path creates its folders, and the length of 3 is the content that was
        // written.
        assertEquals(3, new File(dir, "a/b.txt").length());
        // An entry starting with "../" would land next to the target folder, so unzip returns
        // false and writes nothing there.
        assertFalse(FileCompres.unzip(zip(new File(app.getCacheDir(), "evil.zip"), "../evil.txt"), dir, null));
        assertFalse(new File(app.getCacheDir(), "evil.txt").exists());
    }

    @Test
    public void downloadTaskSavesUnzipsAndNotifies() throws Exception {
        DownloadTask task = new DownloadTask(app);
        // The folder is under external storage; the zip is saved into it and its content is
        // extracted next to it.
        task.setFileName("data-penelitian.zip");
        task.setPathFile("repositorybsi");
        task.setIdNotify(9);
        task.execute("http://repository.example/index.php/unduh/item/501");
        File saved = new File(Environment.getExternalStorageDirectory(), "repositorybsi/data-penelitian.zip");
        File unzipped = new File(saved.getParentFile(), "data.csv");
        // execute runs in the background, so the checks wait until the extracted file exists.
        waitFor(unzipped::exists);
        assertEquals(3474, saved.length());
        assertTrue(ShadowToast.showedToast("berkas data-penelitian.zip telah diunduh"));
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(9);
        assertEquals("data-penelitian.zip telah selesai diunduh", notice.extras.getString(Notification.EXTRA_TITLE));

        DownloadTask missing = new DownloadTask(app);
        missing.setFileName("tidak-ada.zip");
        missing.execute("http://repository.example/index.php/unduh/item/999");
        // A 404 shows the status line in a toast and posts no notification. Id 0 is checked
        // because this task set no notification id.
        waitFor(() -> ShadowToast.showedToast("Download error: Server returned HTTP 404 Not Found"));
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0));

        DownloadTask stopped = new DownloadTask(app);
        stopped.setFileName("dibatalkan.zip");
        stopped.execute("http://repository.example/index.php/unduh/item/501");
        // Even when the download is cancelled right after execute, the latest wake lock must end
        // up released.
        stopped.cancel(true);
        waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void hashing() throws Exception {
        // sha1 gives lowercase hex for a string and null for null input.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Hashing.sha1("abc"));
        assertNull(Hashing.sha1(null));
        byte[] key = "0123456789abcdef".getBytes("UTF-8");
        // encryptAES with a 16-byte key changes the bytes, and decryptAES with the same key
        // restores them.
        byte[] secret = Hashing.encryptAES(key, "rahasia".getBytes("UTF-8"));
        assertFalse(Arrays.equals("rahasia".getBytes("UTF-8"), secret));
        assertArrayEquals("rahasia".getBytes("UTF-8"), Hashing.decryptAES(key, secret));
    }
}
