/*
 * Shows one repository item: its details, a favourite toggle, its downloadable files and a
 * breadcrumb path to it. onResume makes sure the shared Database.instance exists and then calls
 * initComponent. initComponent takes the item id either from the last entry of a JSON path extra
 * or from a plain id extra. tampilkanItem then loads the row on a worker thread, from tb_items or
 * through ItemsModel, and on the UI thread fills the views, starts loadListFiles and rebuilds the
 * breadcrumb from the category or division tables when no path was given. Each file row is tagged
 * with its JSON object, which the click listener and the download-finished callback use to find
 * and update it. currentItemsCv is shared by the worker thread and the listeners.
 */
package id.ac.garviria.m_repositorynuri.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import id.ac.garviria.m_repositorynuri.R;
import id.ac.garviria.m_repositorynuri.library.Database;
import id.ac.garviria.m_repositorynuri.library.DownloadManagerKu;
import id.ac.garviria.m_repositorynuri.library.HttpConnection;
import id.ac.garviria.m_repositorynuri.library.Model;
import id.ac.garviria.m_repositorynuri.model.ItemsModel;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class ViewItemActivity extends AppCompatActivity {
    /**
     * Key of the displayed row, taken from the last path entry or from the id extra;
     * tampilkanItem, loadListFiles and the favourite toggle all query by it.
     */
    private String itemId;
    private TextView txtJudul;
    private TextView txtauthor;
    private TextView txtpublish;
    private TextView txtpenerbit;
    private TextView txtkonten;
    private LinearLayout listFiles;
    /**
     * Assigned only in initProsesJSON, which initComponent always calls first, so the breadcrumb
     * methods can rely on it being set.
     */
    private LinearLayout breadcrummb;
    private ImageView imgStar;
    /**
     * Cached tb_items row, written by the tampilkanItem worker thread and read by the favourite
     * toggle and reBreadCrumb; the toggle needs it to be loaded before the star is tapped.
     */
    private ContentValues currentItemsCv;

    private JSONArray listBreadcrumb;

    /**
     * Flips the favourite flag between 0 and 1, stores it in tb_items and mirrors it into the
     * cached row so the next tap starts from the new value.
     */
    private View.OnClickListener imgStarFavoritOnclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A missing column counts as not favourite, so the first tap on a fresh row gives 1.
            Integer favorit = currentItemsCv.getAsInteger("favorit");
            if(favorit == null){
                favorit = 0;
            }
            if(favorit.equals(1)){
                favorit = 0;
            }else{
                favorit = 1;
            }

            Model items = new Model(Database.instance,"tb_items");
            ContentValues cv = new ContentValues();
            cv.put("favorit",favorit);
            items.update(cv,whereId(itemId));
            // Without this the cached row would keep the old flag, and a second tap would write
            // the same value again instead of toggling.
            currentItemsCv.put("favorit",favorit);
            int imgId = R.drawable.stargrey;
            if(favorit.equals(1)){
                imgId = R.drawable.star;
            }
            imgStar.setImageResource(imgId);
        }
    };

    /**
     * Handles crumbs built by reBreadCrumb(String,String), whose tags are "DIV|id" or "CAT|id",
     * plus the container itself; a null or HOME tag just closes the screen.
     */
    private View.OnClickListener breadCrumbOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String tag = (String)v.getTag();
            if(tag == null){
                finish();
                return;
            }
            if(tag.equals("HOME")){
                finish();
                return;
            }
            // A tag of "CAT|7" gives mode CAT and id 7, which initJSONBreadCrumb uses to cut the
            // path at that level.
            String mode = tag.split("\\|")[0];
            String id = tag.split("\\|")[1];
            initJSONBreadCrumb(mode,id);

        }
    };

    /**
     * Called when a DownloadManagerKu job ends; refID is the file id passed to setRefID, so it is
     * matched against each row's tag to find the row to refresh.
     */
    private DownloadManagerKu.OnDownloadSelesai ods = new DownloadManagerKu.OnDownloadSelesai() {
        @Override
        public void onSelesaiDownload(int refID,String fileDestinasi) {
            Log.d("DOWLOADSELESAI","REF ID : "+refID +" :: "+fileDestinasi);
            int jmlchild = listFiles.getChildCount();
            for(int a = 0;a < jmlchild;a++){
                View vChild = listFiles.getChildAt(a);
                // Every child of listFiles is tagged with its file JSON object in loadListFiles.
                JSONObject obj = (JSONObject)vChild.getTag();
                try{
                    // The numeric refID is turned into a string because the tag holds the id as
                    // text.
                    if(obj.getString("id").equals(""+refID)){
                        ImageView imgStatefile = (ImageView)vChild.findViewById(R.id.imgFileState);
                        TextView txtSizeFile = (TextView)vChild.findViewById(R.id.txtSizeFile);
                        GifImageView gif = (GifImageView)vChild.findViewById(R.id.gifImgView);
                        imgStatefile.setImageResource(R.drawable.doc);
                        imgStatefile.setVisibility(View.VISIBLE);
                        gif.setVisibility(View.GONE);
                        StrukturFileDown sft = new StrukturFileDown(obj);
                        long sz = sft.fileSize();
                        // Integer division, so 2048 becomes 2 KB and anything under 1024 shows 0
                        // KB; exceptions are swallowed per row, so one bad row does not stop the
                        // scan.
                        if(sz > 0){
                            sz = sz / 1024;
                        }
                        txtSizeFile.setText(sz + " KB");
                    }
                }catch(Exception er){
                }

            }
        }
    };

    /**
     * Opens a file that is already on disk; otherwise offers to download it, but only while the
     * row's size text is empty.
     */
    private View.OnClickListener listFilesClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final JSONObject obj = (JSONObject)v.getTag();
            try {
                final StrukturFileDown sfd = new StrukturFileDown(obj);
                final String fileName = sfd.filePath;
                File file = sfd.getFile();
                if(file.exists()){
                    Uri fileUri = Uri.parse("file://" + fileName);
                    bukaFile(fileUri);
                }else{
                    TextView txtSizeFile = (TextView)v.findViewById(R.id.txtSizeFile);
                    String stSize = txtSizeFile.getText().toString();
                    // An empty size means neither downloaded nor in progress; after a download
                    // starts the text becomes the wait message, so a second tap does not start
                    // another download.
                    if(stSize.equals("")) {
                        final View vclick = v;
                        final TextView txt = txtSizeFile;
                        new AlertDialog.Builder(ViewItemActivity.this)
                                .setTitle("Unduh Berkas Repository")
                                .setMessage("Apakah anda yakin untuk mengunduh berkas repository " + obj.getString("filename") + " ?")
                                .setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Download manager
                                        DownloadManagerKu dkm = new DownloadManagerKu(getApplicationContext());
                                        try {
                                            // The callback, reference id, destination path and
                                            // file name must be set before execute, since the
                                            // finished callback finds the row by this reference
                                            // id.
                                            dkm.setOnDownloadSelesai(ods);
                                            int idd = obj.getInt("id");
                                            dkm.setRefID(idd);
                                            dkm.setDestinationFileSaved(sfd.destinationFileSave);
                                            dkm.setNameFileDownload(sfd.fileName);
                                            ImageView imgStatefile = (ImageView)vclick.findViewById(R.id.imgFileState);
                                            GifImageView gif = (GifImageView)vclick.findViewById(R.id.gifImgView);
                                            // The animated gif replaces the state icon while
                                            // downloading; ods swaps them back when the job ends.
                                            imgStatefile.setVisibility(View.GONE);
                                            gif.setVisibility(View.VISIBLE);
                                            dkm.execute("https://repository.example/index.php/unduh/item/" + obj.getString("id"));
                                            txt.setText("Mohon tunggu, berkas sedang diunduh...");
                                        }catch(Exception er){

                                        }
                                    }
                                })
                                .setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                }
            }catch(Exception er){
                Log.d("listfilesclick","error " + er.getMessage() + " : " + er.getCause());
            }
        }
    };

    /**
     * Raw breadcrumb JSON; null when the screen was opened with only an id, and later re-read by
     * the path crumbs to build a shortened path.
     */
    private String currentJSON = "";

    /**
     * Only inflates the layout; all loading is in onResume, so it is repeated each time the screen
     * comes back to the foreground.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Database.instance is a shared static handle that Model and ItemsModel receive, so it
        // must exist before any query below.
        if(Database.instance == null) {
            Database.instance = new Database(getApplicationContext());
        }
        initComponent();
    }

    /**
     * Order matters: initProsesJSON may set itemId, and only after itemId is known can
     * tampilkanItem start loading.
     */
    private void initComponent() {
        txtJudul = (TextView)findViewById(R.id.txtJudul);
        txtauthor = (TextView)findViewById(R.id.txtAuthor);
        txtpublish = (TextView)findViewById(R.id.txtTglpublish);
        txtpenerbit = (TextView)findViewById(R.id.txtPenerbit);
        txtkonten = (TextView)findViewById(R.id.kontenItems);
        listFiles = (LinearLayout)findViewById(R.id.listFiles);
        imgStar = (ImageView)findViewById(R.id.imgStarFavorit);
        imgStar.setOnClickListener(imgStarFavoritOnclick);
        // When a path is given, initProsesJSON builds the crumbs and takes the item id from its
        // last entry; if reading or parsing fails, currentJSON is set to null here.
        Bundle extras = getIntent().getExtras();
        try {
            currentJSON = extras.getString("json");
            initProsesJSON(currentJSON);
        }catch (Exception e){
            currentJSON = null;
        }
        // With no path, the id comes from the id extra, and the notification posted for that item
        // is cleared.
        if(currentJSON == null) {
            itemId = extras.getString("id");
            tutupNotif(Integer.parseInt(itemId));
        }
        tampilkanItem();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * Notification ids are offset by 101, so item 5 cancels notification 106.
     */
    private void tutupNotif(int id) {
        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        nm.cancel((101+id));
    }

    /**
     * Runs only when the breadcrumb holds just the home crumb, that is when no JSON path was given
     * or it failed to parse.
     */
    private void reBreadCrumb(){
        if(breadcrummb.getChildCount() < 2){
            String kat_id = currentItemsCv.getAsString("kategori_id");
            Model kategori = new Model(Database.instance,"tb_category");
            Log.d("REBREADCRUMB","id='"+kat_id+"'");
            if(kategori.readWhere(whereId(kat_id))){
                ContentValues cv = kategori.fetchContentValues();
                Log.d("REBREADCRUMB","clsbydiv " + cv.getAsString("clsbydiv"));
                // A category flagged clsbydiv "1" is placed under the division tree, so the path
                // follows the item's tb_division_id instead of its kategori_id.
                if(cv.getAsString("clsbydiv").equals("1")){
                    reBreadCrumb("DIV",currentItemsCv.getAsString("tb_division_id"));
                }else{
                    reBreadCrumb("CAT",currentItemsCv.getAsString("kategori_id"));
                }

            }
        }
    }

    /**
     * Rebuilds the breadcrumb from the database: home first, then each ancestor from the root down
     * to the given node.
     */
    private void reBreadCrumb(String by,String id) {
        String tbs = "tb_category";
        if(by.equals("DIV")){
            tbs = "tb_division";
        }

        List<ContentValues> index = reEnumBy(tbs,id);
        // Clears whatever initProsesJSON added, so the home crumb here carries the HOME tag that
        // breadCrumbOnClick understands.
        breadcrummb.removeAllViews();
        TextView txt = new TextView(getApplicationContext());
        txt.setText("Direktori Utama");
        txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        txt.setPadding(2, 2, 2, 2);
        txt.setTextColor(Color.BLACK);
        LinearLayout.LayoutParams layoutParam = new
                LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        txt.setTag("HOME");
        breadcrummb.addView(txt, layoutParam);
        // The listener is set on the container, not on the home crumb; breadCrumbOnClick closes
        // the screen for a view whose tag is null or HOME.
        breadcrummb.setOnClickListener(breadCrumbOnClick);
        // reEnumBy returns the node first and the root last, so walking backwards prints the path
        // from the root down.
        for(int a = index.size() - 1;a>=0;a--){
            ContentValues obj = index.get(a);
            TextView htxt = new TextView(getApplicationContext());
            htxt.setText(" > " + obj.getAsString((by.equals("DIV")?"division":"category")));
            htxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            htxt.setPadding(2, 2, 2, 2);
            htxt.setTextColor(Color.BLACK);
            LinearLayout.LayoutParams layoutParam2 = new
                    LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            // The "DIV|id" or "CAT|id" tag is what breadCrumbOnClick and initJSONBreadCrumb split
            // on the pipe.
            htxt.setTag(by+"|"+obj.getAsString("id"));
            breadcrummb.addView(htxt, layoutParam2);
            htxt.setOnClickListener(breadCrumbOnClick);
        }
    }

    /**
     * Follows parent_id links upward from id in table tbs and returns the rows from the node to
     * the top.
     */
    private List<ContentValues> reEnumBy(String tbs, String id) {
        Model getter = new Model(Database.instance,tbs);
        getter.readWhere(whereId(id));
        List<ContentValues> result = new ArrayList<ContentValues>();
        // Stops when a lookup finds no row; for example category 7 with parent 3, whose parent id
        // matches no row, yields [7, 3].
        while(getter.getCount() > 0 ){
            ContentValues cv = getter.fetchContentValues();
            result.add(cv);
            Log.d("enumindex",cv.getAsString("parent_id"));
            getter.readWhere(whereId(cv.getAsString("parent_id")));
        }
        return result;
    }

    /**
     * Builds an equality clause with the value quoted by sqlEscapeString, so 12 becomes id='12'
     * and embedded quotes are doubled; a null id becomes the text 'null'.
     */
    private static String whereId(String id) {
        return "id=" + DatabaseUtils.sqlEscapeString(String.valueOf(id));
    }

    /**
     * Rebuilds a JSON path from the database-built crumbs, cuts it after the tapped id and hands
     * it to ListActivity in place of this screen.
     */
    private void initJSONBreadCrumb(String mode,String id) {
        Intent intent = new Intent(this, ListActivity.class);
        try {
            // Each level of the path, as a folder row or a Discover card hands it to ListActivity.
            JSONArray arr = new JSONArray();
            // Starts at 1 to skip the home crumb; each later child must have a "KIND|id" tag,
            // which only reBreadCrumb(String,String) produces.
            for(int a = 1;a < breadcrummb.getChildCount();a++){
                String[] crumb = ((String)breadcrummb.getChildAt(a).getTag()).split("\\|");
                JSONObject obj = new JSONObject();
                obj.accumulate("id",crumb[1]);
                // substring(3) removes the " > " prefix that every non-home crumb's text starts
                // with.
                obj.accumulate("text",((TextView)breadcrummb.getChildAt(a)).getText().toString().substring(3));
                obj.accumulate("mode",crumb[0].equals("DIV")?"did":"cid");
                obj.accumulate("bydiv",0);
                obj.accumulate("cid",crumb[0].equals("CAT")?crumb[1]:0);
                obj.accumulate("did",crumb[0].equals("DIV")?crumb[1]:0);
                obj.accumulate("sid",0);
                obj.accumulate("uid",0);
                obj.accumulate("thn","");
                arr.put(obj);
            }
            // Copies entries up to and including the first one whose id equals the tapped id; with
            // crumbs 3 then 7, tapping 3 passes only the 3 entry.
            JSONArray dest = new JSONArray();
            for(int a = 0;a < arr.length();a++){
                JSONObject cobj = arr.getJSONObject(a);
                dest.put(dest.length(), cobj);
                if(cobj.getString("id").equals(id)){
                    break;
                }
            }
            intent.putExtra("json", dest.toString());
        }catch(Exception er){
        }
        // Runs even if building the JSON failed, in which case ListActivity starts without the
        // json extra.
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The action bar up arrow, enabled in initComponent, acts like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Loads the item on a worker thread and moves every view update onto the UI thread.
     */
    private void tampilkanItem() {
        Thread run = new Thread(){
            public void run() {
                super.run();
                // Starts from the previous cached row, so on a later resume that finds nothing the
                // last loaded row is shown again.
                ContentValues item = currentItemsCv;
                final Model itemModel = new Model(Database.instance,"tb_items");
                String where = whereId(itemId);
                Log.d("TAMPILITEM",where);
                // A local hit fills currentItemsCv before the UI runnable runs, which reBreadCrumb
                // relies on for kategori_id.
                if(itemModel.readWhere(where)){
                    item = itemModel.fetchContentValues();
                    currentItemsCv = item;
                }else{
                    // On a local miss, collectData is asked for this id; if it returns a non-empty
                    // list, tb_items is read once more.
                    ItemsModel itemOnline = new ItemsModel(Database.instance);
                    ContentValues qin = new ContentValues();
                    qin.put("ismobile","yes");
                    qin.put("id",itemId);
                    List<ContentValues> itm = itemOnline.collectData(qin);
                    if(itm != null && itm.size()>0){
                        if(itemModel.readWhere(where)){
                            item = itemModel.fetchContentValues();
                            currentItemsCv = item;
                        }
                    }
                }
                if(item != null) {
                    final ContentValues cv = item;
                    // View updates need the UI thread; loadListFiles and reBreadCrumb are started
                    // from here so they run only after the row is known.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The heading joins book_title and title with a space, and each text
                            // field is rendered as HTML.
                            String judul = Model.normGetString(cv.getAsString("book_title")) + " " + Model.normGetString(cv.getAsString("title"));
                            txtJudul.setText(Html.fromHtml(judul));
                            String author = Model.normGetString(cv.getAsString("author"));
                            txtauthor.setText(Html.fromHtml(author));
                            String konten = Model.normGetString(cv.getAsString("abstract"));
                            txtkonten.setText(Html.fromHtml(konten));

                            // Adds 5 pixels of extra spacing and a 1.5 multiplier between lines of
                            // the abstract.
                            txtkonten.setLineSpacing(5, 1.5f);
                            String publisher = Model.normGetString(cv.getAsString("publisher"));
                            txtpenerbit.setText(Html.fromHtml(publisher));

                            Integer fav = cv.getAsInteger("favorit");
                            if(fav == null){
                                fav = 0;
                            }
                            int imgId = R.drawable.stargrey;
                            if(fav.equals(1)){
                                imgId = R.drawable.star;
                            }
                            imgStar.setImageResource(imgId);

                            // dt_publish is read as epoch milliseconds and shown with the day,
                            // short month and year pattern.
                            long tl = cv.getAsLong("dt_publish");
                            String date = Model.timeMilisToDateStr(tl,"dd MMM yyyy");
                            txtpublish.setText(date);
                            getSupportActionBar().setTitle(txtJudul.getText().toString());
                            loadListFiles();
                            reBreadCrumb();
                        }
                    });
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Konten gagal dimuat", Toast.LENGTH_LONG).show();
                        }
                    });
                    // With no row from either source, a toast is shown and the screen closes.
                    finish();
                }
            }
        };
        run.start();
    }

    /**
     * Fetches the item's file list from the server and adds one tagged row per file to listFiles.
     */
    private void loadListFiles() {
        // Cleared on the calling UI thread before the worker starts, so repeated resumes do not
        // stack duplicate rows.
        listFiles.removeAllViews();
        final LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                WRAP_CONTENT,
                WRAP_CONTENT);
        Thread lFile = new Thread(){
            @Override
            public void run() {
                super.run();
                HttpConnection http = HttpConnection.getInstance();
                ContentValues qin = new ContentValues();
                qin.put("ismobile","yes");
                qin.put("tb_items_id",itemId);
                // Posts ismobile and tb_items_id; the response text is expected to be a JSON array
                // of file objects with at least id and filename.
                InputStream inputStream = http.send("http://repository.example/index.php/api/listfiles", "POST", qin);
                String json = http.inputStreamToStr(inputStream);
                try {
                    final JSONArray files = new JSONArray(json);

                    LayoutInflater inflater = LayoutInflater.from(ViewItemActivity.this);
                    for(int k = 0;k < files.length();k++){
                        JSONObject obj = files.getJSONObject(k);
                        StrukturFileDown sfd = new StrukturFileDown(obj);
                        // Inflated with no parent and attached later on the UI thread, so
                        // layoutParam is supplied at addView time.
                        final View vf = inflater.inflate(R.layout.row_listfile,null);
                        TextView txtNamaFile = (TextView)vf.findViewById(R.id.txtNamaFile);
                        ImageView imgStatefile = (ImageView)vf.findViewById(R.id.imgFileState);
                        TextView txtSizeFile = (TextView)vf.findViewById(R.id.txtSizeFile);

                        // A file already on disk shows its size with grouping, for example
                        // 1,536,000 bytes gives 1500 and "1,500KB".
                        if(sfd.getFile().exists()){
                            imgStatefile.setImageResource(R.drawable.doc);
                            long sz = sfd.fileSize();
                            if(sz > 0){
                                sz = sz / 1024;
                            }
                            txtSizeFile.setText(new DecimalFormat("#,###").format(sz) +"KB");
                        }else {
                            // An empty size is the marker listFilesClick checks before offering a
                            // download.
                            txtSizeFile.setText("");
                        }
                        txtNamaFile.setText(obj.getString("filename"));

                        // The tag carries the whole file object, which listFilesClick and ods read
                        // back.
                        vf.setTag(obj);
                        // Each row is posted separately; if parsing fails partway, rows already
                        // posted stay in the list.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listFiles.addView(vf, layoutParam);
                                vf.setOnClickListener(listFilesClick);
                            }
                        });
                    }
                }catch(Exception er){
                    Log.d("ADDVIEW","error " + er.getCause() + " : " + er.getMessage());
                }
            }
        };
        lFile.start();
    }

    private void bukaFile(Uri fName) {
        try {
            if (Build.VERSION.SDK_INT >= 24 ){
                try{
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String mime = getContentResolver().getType(fName);
            // A file:// uri has no provider to name its type, so it comes from the extension.
            if(mime == null)
                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fName.getPath().substring(fName.getPath().lastIndexOf(".") + 1).toLowerCase());
            // For a path ending in "Report.PDF" the extension lookup uses "pdf", giving
            // application/pdf.
            intent.setDataAndType(fName, mime);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }catch (Exception e){
            // Any failure, including no app able to view the file, is logged and reported with the
            // toast.
            Log.d("BUKAFILE",e.getMessage() +":" +e.getCause());
            Toast.makeText(getApplicationContext(), "No PDF Viewer Installed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the breadcrumb from the JSON path passed in, and sets itemId from its last entry.
     */
    private void initProsesJSON(String json) {
        // This is the only place breadcrummb is assigned, so it must run before either
        // reBreadCrumb method.
        breadcrummb = (LinearLayout)findViewById(R.id.breadcrumbviewitem);
        breadcrummb.removeAllViews();
        TextView txt = new TextView(getApplicationContext());
        txt.setText("Direktori Utama");
        txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        txt.setPadding(2,2,2,2);
        txt.setTextColor(Color.BLACK);
        LinearLayout.LayoutParams layoutParam = new
                LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        // The home crumb is added before parsing, so on bad JSON it is the only child and
        // reBreadCrumb later fills in the path.
        breadcrummb.addView(txt,0, layoutParam);
        // Here home opens MainActivity, unlike the HOME tag in reBreadCrumb, which only closes
        // this screen.
        txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ViewItemActivity.this,MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        try{
            // With an empty array no crumb is added and itemId is left unchanged.
            listBreadcrumb = new JSONArray(json);
            final int last = listBreadcrumb.length() - 1;
            for(int a = 0;a < listBreadcrumb.length();a++){
                final JSONObject jsonobj = listBreadcrumb.optJSONObject(a);
                TextView htxt = new TextView(getApplicationContext());
                htxt.setText(" > "+jsonobj.getString("text"));
                htxt.setTag(jsonobj.getString("id"));
                htxt.setTextColor(Color.BLACK);
                htxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
                breadcrummb.addView(htxt, a + 1,layoutParam);
                // The last entry is the item itself: it sets itemId and gets no click listener.
                if(a == last){
                    Log.d("REPOSERVIS","json " + jsonobj.toString());
                    itemId = jsonobj.getString("id");
                }else {
                    // An earlier entry reopens ListActivity with the path cut after it; for a path
                    // 2, 9, 40, tapping 2 passes only entry 2.
                    htxt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ViewItemActivity.this, ListActivity.class);
                            try {
                                String mode = jsonobj.getString("mode");
                                boolean isByDiv = false;
                                if (jsonobj.getString("bydiv").equals("1")) {
                                    isByDiv = true;
                                }
                                String parentId = jsonobj.getString("id");
                                // The cut path is rebuilt from currentJSON, not from
                                // listBreadcrumb, and entries are matched by id alone.
                                JSONArray arr = new JSONArray(currentJSON);
                                JSONArray dest = new JSONArray();
                                for (int a = 0; a < arr.length(); a++) {
                                    JSONObject cobj = arr.getJSONObject(a);
                                    dest.put(dest.length(), cobj);
                                    if (cobj.getString("id").equals(parentId)) {
                                        break;
                                    }
                                }
                                intent.putExtra("json", dest.toString());
                            } catch (Exception er) {
                            }
                            // finish is called before startActivity, and ListActivity still starts
                            // without the extra if the JSON work failed.
                            finish();
                            startActivity(intent);
                        }
                    });
                }
            }
        }catch(Exception e){
            Log.d("INFOREPO","Error initbreadcrumb : " + e.getMessage() + " : " + e.getCause());
        }
    }
}
