/*
 * Shows a paged list of repository items, optionally headed by category or division folder rows,
 * taken from the local tb_items table and from ItemsModel.collectData. onCreate reads the intent
 * extras and then the json breadcrumb trail, whose last entry replaces the mode, id and filter
 * fields before prepareFillListView picks a source by mode. Network loads run on a worker thread
 * and post rows to the UI thread, where ListItemAdapter drops any id it already holds.
 * flag_loading, flag_eof and index_awal, shared by scroll, search and the worker, decide when
 * another page is fetched. Tapping a row adds an entry to the trail and opens either the item
 * screen or another ListActivity, which rebuilds its state from that trail.
 */
package id.ac.garviria.m_repositorynuri.activity;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import id.ac.garviria.m_repositorynuri.R;
import id.ac.garviria.m_repositorynuri.library.Database;
import id.ac.garviria.m_repositorynuri.library.Model;
import id.ac.garviria.m_repositorynuri.model.ItemsModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ListActivity extends AppCompatActivity {
    /**
     * Recreated by each prepareFillListView call, while a search submission clears it instead; its
     * id set is what the network request excludes.
     */
    private ListItemAdapter lia;
    private ListView lvItems;
    private SwipeRefreshLayout swRefresh;
    private GifImageView loadingList;
    private LinearLayout breadcrummb;
    /**
     * Parsed trail of visited levels; each entry carries id, text, mode, bydiv and the did, sid,
     * uid, cid and thn filters.
     */
    private JSONArray listBreadcrumb;
    private ImageView imgPageKosong;
    /**
     * itemId and mode pick the local SQL filter in fillListView; did, sid, uid, cid and thn go
     * with every network request and into each new trail entry; currentJSON is the raw trail from
     * the intent.
     */
    private String itemId = "",cid="",did="",sid="",uid="",thn="",mode="",bydiv="",currentJSON = "";
    /**
     * flag_loading is true while a fetch thread runs; flag_eof stops fetching once a page comes
     * back short or the source has no paging.
     */
    private boolean flag_loading = false,
            flag_eof = false;
    /**
     * Row offset for the local query, advanced by 15 after each network page is shown and reset to
     * 0 on a new search.
     */
    private int index_awal = 0;
    private String currentQuerySearch = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        index_awal = 0;
        // Requires extras on the intent; a search term also becomes the action bar title, which
        // prepareBreadCrumb replaces when the trail has entries.
        currentQuerySearch = getIntent().getExtras().getString("search");
        if (currentQuerySearch == null){
            currentQuerySearch = "";
        }else{
            getSupportActionBar().setTitle(currentQuerySearch);
        }
        // Only starting values: prepareBreadCrumb overwrites itemId and mode from the last trail
        // entry when a trail exists.
        itemId = getIntent().getExtras().getString("id");
        mode = getIntent().getExtras().getString("mode");
        mode = mode == null ? "" : mode;
        Log.d("MODEID", mode+" : "+itemId);
        flag_eof = false;
        // Order matters: views must exist before the breadcrumb is drawn, and the trail must be
        // read before prepareFillListView chooses a source from mode and bydiv.
        prepareJSON();
        initComponent();
        prepareBreadCrumb();
        prepareFillListView();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Favorites may change on the item screen, so they are rebuilt on each return with a fresh
        // adapter; onResume also follows onCreate, so on first start the list is built once there
        // and again here.
        if (mode.equals("fav"))
            prepareFillListView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Prefills the box with the term this screen was opened with.
        searchView.setQuery(currentQuerySearch, false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A new search restarts paging: offset 0, end flag cleared, and the adapter's rows
                // and id set emptied so the excluded-id list starts fresh.
                index_awal = 0;
                flag_eof = false;
                currentQuerySearch = query;
                lia.clear();
                lvItems.setVisibility(View.GONE);
                loadingList.setVisibility(View.VISIBLE);
                if (mode.equals("fav"))
                    fillFavorit(currentQuerySearch);
                else
                    fillTableByNetwork(currentQuerySearch);
                // Returning false lets the SearchView also carry out its default action after this
                // handler.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    private void prepareFillListView(){
        List<ContentValues> cvs = new ArrayList<>();
        lia = new ListItemAdapter(ListActivity.this, R.layout.row_list_item_with_image, cvs);
        lvItems.setAdapter(lia);
        lvItems.setVisibility(View.GONE);
        loadingList.setVisibility(View.VISIBLE);
        imgPageKosong.setVisibility(View.GONE);
        // bydiv is only set by prepareBreadCrumb, so without a trail it is still the empty default
        // here.
        bydiv = bydiv == null ? "" : bydiv;
        mode = mode == null ? "" : mode;
        // Division mode applies when the trail entry came from a division-sorted category (bydiv
        // "1") or when the entry is itself a division.
        if (bydiv.equals("1") || mode.equals("did")){
            // Outside did mode the division id comes from the did filter; Integer.parseInt throws
            // if that id is not numeric.
            itemId = mode.equals("did") ? itemId : did;
            mode = "did";
            // Folder rows are added synchronously first, so they sit above the items the worker
            // appends, and the list can be shown at once.
            fillDivision(Integer.parseInt(itemId));
            fillTableByNetwork(currentQuerySearch);
            loadingList.setVisibility(View.GONE);
            lvItems.setVisibility(View.VISIBLE);
        }else if (mode.equals("cid")){
            fillCategory(Integer.parseInt(itemId));
            fillTableByNetwork(currentQuerySearch);
            loadingList.setVisibility(View.GONE);
            lvItems.setVisibility(View.VISIBLE);
        }else if (mode.equals("fav")){
            fillFavorit("");
        }else if (mode.equals("authors")){
            // Reads the raw id extra, not itemId, so a trail entry cannot replace the author
            // searched for.
            fillAuthors(getIntent().getExtras().getString("id"));
        }else{

            // Plain and other modes show only items; the loading image stays until the worker
            // posts rows.
            fillTableByNetwork(currentQuerySearch);
        }
        lvItems.setOnItemClickListener(lvItemOnItemClick);
        lvItems.setOnScrollListener(lvOnScroll);
    }

    private void initComponent(){
        lvItems = (ListView)findViewById(R.id.lvItems);
        swRefresh = (SwipeRefreshLayout)findViewById(R.id.sw_refresh);
        loadingList = (GifImageView)findViewById(R.id.loadingList);
        breadcrummb = (LinearLayout)findViewById(R.id.breadcrumb);
        imgPageKosong = (ImageView)findViewById(R.id.imgPagekosong);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        swRefresh.setOnRefreshListener(swOnRefresh);
    }
    private SwipeRefreshLayout.OnRefreshListener swOnRefresh = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Only stops the spinner; pulling down does not reload the list.
            swRefresh.setRefreshing(false);
        }
    };

    private AbsListView.OnScrollListener lvOnScroll = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Load the next page once the end of the list is reached
            if ( (firstVisibleItem + visibleItemCount) ==  totalItemCount){
                // The sum equals the total when the last row is on screen, e.g. first 5 + visible
                // 10 = total 15; an empty list also matches, so zero is excluded to avoid fetching
                // during the first layout.
                if (totalItemCount != 0){
                    Log.d("SCROLLLOADING", flag_eof + " : " + flag_loading+" : ");

                    // flag_loading keeps repeated scroll callbacks from starting overlapping
                    // threads; flag_eof is checked inside fillTableByNetwork.
                    if (!flag_loading){

                        fillTableByNetwork(currentQuerySearch);
                    }
                }
            }
        }
    };

    private void fillFavorit(String search){
        // Quotes are doubled for SQL, e.g. O'Neil becomes O''Neil; % and _ still act as LIKE
        // wildcards, and an empty term gives LIKE '%%', matching every non-null title.
        String sSearch = search.replace("'","''");
        String searchQuery = " AND title  LIKE '%"+sSearch+"%'";
        Model mdls = new Model(Database.instance,"tb_items");

        // Runs on the UI thread with no network step; favorites come only from the local table.
        if (mdls.readWhere("favorit=1"+searchQuery)){
            lvItems.setVisibility(View.VISIBLE);
            loadingList.setVisibility(View.GONE);
            List<ContentValues> cvs = mdls.listFetchAllContentValue();

            // Each row is tagged as a document row so getView and the click handler treat it as an
            // item; txt1 becomes its trail text if opened.
            while (cvs.size() > 0){
                ContentValues cv = cvs.get(0);
                cv.put("TYPE","REPO");
                cv.put("bydiv","0");
                cv.put("txt1","Items");

                lia.addItem(cv);
                cvs.remove(0);
            }
        }
        loadingList.setVisibility(View.GONE);
        lvItems.setVisibility(View.VISIBLE);
        // Favorites have no further pages, so scroll loading is turned off.
        flag_eof = true;
    }

    private void fillAuthors (final String _author){
        // One request brings all of the author's items, so paging ends before any row is laid out.
        flag_eof = true;
        // Quote-doubled for the local LIKE; the network request also receives the doubled string.
        String sSearch = _author.replace("'","''");

        Model mdls = new Model(Database.instance,"tb_items");
        String searchQuery = "author  LIKE '%"+sSearch+"%'";
        if (mdls.readWhere(searchQuery)){
            lvItems.setVisibility(View.VISIBLE);
            loadingList.setVisibility(View.GONE);
            List<ContentValues> cvs = mdls.listFetchAllContentValue();

            while (cvs.size() > 0){
                ContentValues cv = cvs.get(0);
                cv.put("TYPE","REPO");
                cv.put("bydiv","0");
                cv.put("txt1","Items");

                lia.addItem(cv);
                cvs.remove(0);
            }

        }

        // The remote lookup runs off the UI thread; rows found both locally and remotely appear
        // once because addItem skips ids it already holds.
        new Thread(){
            @Override
            public void run() {
                super.run();
                ItemsModel im = new ItemsModel(Database.instance);
                ContentValues cv = new ContentValues();
                cv.put("ismobile","yes");
                cv.put("authors",_author.replace("'","''"));
                final List<ContentValues> list = im.collectData(cv);
                ListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // collectData gives null when the request fails; the local rows then stay.
                        while (list != null && list.size() > 0){
                            ContentValues cv = list.get(0);
                            cv.put("TYPE","REPO");
                            cv.put("bydiv","0");
                            cv.put("txt1","Items");

                            lia.addItem(cv);
                            list.remove(0);
                        }
                        loadingList.setVisibility(View.GONE);
                        lvItems.setVisibility(View.VISIBLE);
                        flag_eof = true;
                    }
                });
            }
        }.start();

    }
    private AdapterView.OnItemClickListener lvItemOnItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Row data comes from the view tag set in getView, not from position.
            ContentValues cv = (ContentValues)view.getTag();
            String jenisclick = cv.getAsString("TYPE");
            // jns names a folder row's filter kind (did, sid, uid or cid); its id goes into the
            // matching field so the new trail entry and later requests carry it. Item rows have no
            // jns, so their entry gets an empty mode.
            String jns = cv.getAsString("jns");
            String pid = cv.getAsString("id");
            jns = jns == null ? "" : jns;
            if (jns.equals("did"))did = pid;
            if (jns.equals("sid"))sid = pid;
            if (jns.equals("uid"))uid = pid;
            if (jns.equals("cid"))cid = pid;

            Intent i = null;
            // Only item rows open the detail screen; folder rows open another ListActivity, which
            // takes its mode and id from the last trail entry rather than from extras.
            if (jenisclick.equals("REPO")){
                i = new Intent(ListActivity.this, ViewItemActivity.class);
                i.putExtra("id",pid);
            }else{
                i = new Intent(ListActivity.this, ListActivity.class);
            }
            try{
                JSONObject obj = new JSONObject();

                // An empty or unparsable trail makes this throw; the catch then leaves the intent
                // without a json extra.
                JSONArray listJson = new JSONArray(currentJSON);
                obj.accumulate("id", pid);
                obj.accumulate("text", cv.getAsString("txt1"));
                obj.accumulate("mode", jns);
                obj.accumulate("bydiv",cv.getAsString("bydiv"));
                obj.accumulate("did",did);
                obj.accumulate("sid",sid);
                obj.accumulate("uid",uid);
                obj.accumulate("cid",cid);
                obj.accumulate("thn",thn);

                // Appends at the end, so the trail grows by one level per tap.
                listJson.put(listJson.length(),obj);

                i.putExtra("json",listJson.toString());
            }catch (Exception e){

            }

            ListActivity.this.startActivity(i);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like Back.
        if (item.getItemId() == android.R.id.home){
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps an id set beside the row list so each id is shown at most once; rows without an id
     * share the null key, so only one of them is kept.
     */
    class ListItemAdapter extends ArrayAdapter<ContentValues>{
        private Context context;
        private List<ContentValues> mList;
        private HashMap<String,String> keys;
        public ListItemAdapter(@NonNull Context context, int resource, @NonNull List<ContentValues> objects) {
            super(context, resource, objects);
            this.context = context;
            // The same list object is handed to ArrayAdapter, so super.clear and this adapter work
            // on one set of rows.
            this.mList = objects;
            this.keys = new HashMap<>();
        }
        @Override
        public synchronized void clear() {
            super.clear();
            this.keys.clear();
            this.mList.clear();
        }
        public synchronized void addItem(ContentValues cv){
            Log.d("SCROLLLOADING","addItem "+cv.getAsString("id"));
            // Duplicates are dropped silently, e.g. an id already shown from the local table is
            // ignored when the network returns it.
            if (!keys.containsKey(cv.getAsString("id"))){
                this.mList.add(cv);
                Log.d("SCROLLLOADING","addItem "+cv.getAsString("id")+" : success");
                keys.put(cv.getAsString("id"), cv.getAsString("id"));
                // Each accepted row refreshes the list at once.
                notifyDataSetChanged();
            }
        }
        public void setItemsList(List<ContentValues> cvs){
            this.mList = cvs;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View row = convertView;
            ViewHolder viewHolder = null;

            // Recycles convertView when given; the holder is rebuilt each call because the tag
            // holds row data instead.
            if (row == null){
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                row = layoutInflater.inflate(R.layout.row_list_item_with_image, parent, false);
            }

            ContentValues cv = this.mList.get(position);
            viewHolder = new ViewHolder(row);
            String TYPE = cv.getAsString("TYPE");
            if (TYPE.equals("REPO")){
                Long xdt = cv.getAsLong("dt_publish");
                // A missing publish time shows an empty date.
                String sdt = xdt != null ? Model.timeMilisToDateStr(xdt,"dd-MMM-yyyy") : "";
                viewHolder.img.setImageResource(R.drawable.doc);
                // trim removes the joining space when one title part is empty, e.g. "" and
                // "Laporan" give "Laporan".
                viewHolder.txtTitle.setText((Model.normGetString(cv.getAsString("book_title")) +" "+(Model.normGetString(cv.getAsString("title")))).trim());
                viewHolder.txtTitle2.setText("Tahun: "+cv.getAsInteger("nyear")+" | Publish: "+sdt);
                viewHolder.txtTitle3.setText(Model.normGetString(cv.getAsString("author"))+"  |  "+Model.normGetString(cv.getAsString("kategori")));
                Integer ci = cv.getAsInteger("favorit");
                // A missing favorit counts as 0; the star shows only for 1.
                ci = ci == null ? 0 : ci;
                int visibility  = ci == 1 ? View.VISIBLE : View.GONE;
                viewHolder.imgStar.setVisibility(visibility);
            }else if ((TYPE.equals("CAT") || TYPE.equals("DIV"))){
                viewHolder.txtTitle.setText(cv.getAsString("txt1"));
                // The folder count appears only when above zero; zero leaves the line blank.
                String jml = cv.getAsInteger("jml") > 0 ? (cv.getAsInteger("jml")+ " items") : "";
                viewHolder.txtTitle2.setText(jml);
                viewHolder.txtTitle3.setText("");
                viewHolder.img.setImageResource(R.drawable.folder);
                viewHolder.imgStar.setVisibility(View.GONE);
            }

            // The click listener reads this tag to know which row was tapped.
            row.setTag(cv);
            return row;
        }

        @Override
        public int getCount() {
            return this.mList.size();
        }

        /**
         * Builds the ids in HashMap iteration order, which is unspecified. Both "7,12" and "12,7"
         * are possible. Synchronized with addItem and clear, as the worker reads it while the UI
         * thread adds rows.
         */
        public synchronized String listID(){
            String cls = "";
            for (Map.Entry<String,String> entry : keys.entrySet()){
                cls += (cls.equals("") ? "" : ",")+entry.getKey();
            }
            return cls;
        }
    }

    class ViewHolder{
        ImageView img,imgStar;
        TextView txtTitle, txtTitle2, txtTitle3;

        ViewHolder(View v){
            img = (ImageView)v.findViewById(R.id.imgListItem);
            imgStar = (ImageView)v.findViewById(R.id.imgStar);
            txtTitle = (TextView)v.findViewById(R.id.txtTitle);
            txtTitle2 = (TextView)v.findViewById(R.id.txtTitle2);
            txtTitle3 = (TextView)v.findViewById(R.id.txtTitle3);
        }
    }

    private void prepareJSON(){
        // A missing trail becomes the empty string, which prepareBreadCrumb and the click handler
        // cannot parse and so treat as no trail.
        currentJSON = getIntent().getExtras().getString("json");
        currentJSON = currentJSON == null ? "" : currentJSON;
    }
    private void prepareBreadCrumb(){
        final String json = currentJSON;
        // Rebuilt from scratch; the root link sits at index 0 and trail entries follow at index+1.
        breadcrummb.removeAllViews();

        TextView txtParentView = new TextView(getApplicationContext());
        txtParentView.setText("Direktori Utama");
        txtParentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        txtParentView.setPadding(2, 2, 2, 2);
        txtParentView.setTextColor(Color.BLACK);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        breadcrummb.addView(txtParentView, 0, params);
        Log.d("addview", "menambahkan view ");
        txtParentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The root link starts the main screen and finishes this one.
                Intent i = new Intent(ListActivity.this, MainActivity.class);
                startActivity(i);
                ListActivity.this.finish();
            }
        });
        try{
            // Any JSON error, including a missing key in an entry, lands in the catch below and
            // stops the loop, so later entries are neither drawn nor applied.
            listBreadcrumb = new JSONArray(json);
            int last_index = listBreadcrumb.length()-1;
            for (int index = 0; index < listBreadcrumb.length(); index++){
                JSONObject o = listBreadcrumb.optJSONObject(index);
                TextView txtView = new TextView(getApplicationContext());
                txtView.setText(" > "+o.getString("text"));
                txtView.setTag(o.getString("id"));
                txtView.setTextColor(Color.BLACK);
                // substring(3) strips the " > " prefix; after the loop the title is the last
                // entry's text.
                ListActivity.this.getSupportActionBar().setTitle(txtView.getText().toString().substring(3));
                txtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                breadcrummb.addView(txtView, (index+1), params);
                // Only the last entry restores this screen's state: its id, mode, bydiv and
                // filters replace the values read in onCreate.
                if (index == last_index){
                    Log.d("REPOSERVIS", "json "+o.toString());
                    itemId = o.getString("id");
                    mode = Model.normGetString(o.getString("mode"));
                    bydiv = Model.normGetString(o.getString("bydiv"));
                    cid = o.getString("cid");
                    did = o.getString("did");
                    sid = o.getString("sid");
                    uid = o.getString("uid");
                    thn = o.getString("thn");
                }else{
                    // Earlier entries navigate back to their level.
                    txtView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(ListActivity.this, ListActivity.class);
                            try {
                                String pmode = o.getString("mode");
                                String pbydiv = o.getString("bydiv");
                                String pid = o.getString("id");
                                JSONArray listJson = new JSONArray(currentJSON);
                                JSONArray nlistJson = new JSONArray();
                                // Copies entries up to and including the first whose id matches,
                                // e.g. trail ids 3, 7, 9 and tapping 7 gives 3, 7; if two levels
                                // share an id, the cut is at the first.
                                for (int i2 = 0; i2 < listJson.length(); i2++) {
                                    JSONObject o2 = listJson.getJSONObject(i2);
                                    nlistJson.put(nlistJson.length(), o2);
                                    String entryId = o2.getString("id");
                                    if (entryId.equals(pid)) break;
                                }
                                i.putExtra("json", nlistJson.toString());
                            }catch (Exception ex){}
                            // This screen closes and a new one opens on the shortened trail.
                            ListActivity.this.finish();
                            ListActivity.this.startActivity(i);
                        }
                    });
                }

            }
        }catch (Exception ex){
            Log.d("INFOREPO","Error initbreadcrumb : "+ex.getMessage()+" : "+ex.getCause());
        }
    }

    /**
     * Does nothing once flag_eof is set. It sets flag_loading, and the worker reads local rows,
     * then asks ItemsModel for up to 15 more rows, excluding the ids already listed. flag_loading
     * is cleared only on the UI thread after a non-null result, so a null result leaves it set and
     * scroll loading stays off.
     */
    private void fillTableByNetwork(final String Search){
        Thread th = new Thread(){
            @Override
            public void run() {
                super.run();
                // Local rows for the current offset are queued to the UI thread before the network
                // call.
                fillListView(Search);
                ItemsModel im = new ItemsModel(Database.instance);
                ContentValues cv = new ContentValues();
                cv.put("ismobile","yes");
                // The remote offset stays 0; later pages come from excluding ids already in the
                // adapter.
                cv.put("limitn",15);
                cv.put("limita",0);
                cv.put("sSearch",Search);
                cv.put("sid",sid);
                cv.put("did",did);
                cv.put("uid",uid);
                cv.put("cid",cid);
                cv.put("thn",thn);
                // Read on the worker thread; rows fillListView just queued may not be in the
                // adapter yet, but addItem drops any duplicates the response brings back.
                cv.put("idnot",lia.listID());
                final List<ContentValues> list = im.collectData(cv);

                if (list != null){
                    Log.d("SCROLL", "list count.collectData : "+list.size());
                    // A short page ends paging, e.g. 15 rows keep scroll loading on, 9 rows turn
                    // it off.
                    if (list.size() < 15)
                        flag_eof = true;
                    ListActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lvItems.setVisibility(View.VISIBLE);
                            loadingList.setVisibility(View.GONE);
                            while (list.size() > 0){
                                ContentValues cv = list.get(0);
                                cv.put("TYPE","REPO");
                                cv.put("bydiv","0");
                                cv.put("txt1","Items");

                                lia.addItem(cv);
                                list.remove(0);
                            }
                            // The empty placeholder appears only when neither local nor network
                            // rows exist.
                            if (lia.getCount() <= 0) {
                                showPageKosong();
                            }
                            // Moves the local query on to the next 15 rows for the next call.
                            index_awal += 15;
                            flag_loading = false;
                        }
                    });
                }




            }
        };
        // The thread is built on every call but only started while more pages may exist.
        if (!flag_eof){
            imgPageKosong.setVisibility(View.GONE);
            // Set before the thread starts, so scroll callbacks that come first start no other.
            flag_loading = true;
            th.start();
        }

    }

    /**
     * Hides both list and loading image so only the placeholder shows.
     */
    private void showPageKosong(){
        loadingList.setVisibility(View.GONE);
        lvItems.setVisibility(View.GONE);
        imgPageKosong = (ImageView)findViewById(R.id.imgPagekosong);
        imgPageKosong.setVisibility(View.VISIBLE);
    }

    private void fillListView(String Search){
        ItemsModel im = new ItemsModel(Database.instance);

        // 1=1 lets each filter below be appended with AND whether or not a search term was given.
        String searchQuery = "1=1";
        if (!Search.equals("")){
            List<String> arrSearch = new ArrayList<String>();
            arrSearch.add("title");
            arrSearch.add("book_title");
            searchQuery = Model.generateWhereFiltering(arrSearch, Search);
        }
        // The filter column follows mode; fav, authors and empty mode add none.
        if (mode.equals("sid"))
            searchQuery += " AND tb_subject_id="+Model.escapeString(itemId);
        else if (mode.equals("did"))
            searchQuery += " AND tb_division_id="+Model.escapeString(itemId);
        else if (mode.equals("uid"))
            searchQuery +=" AND kontributor_id="+Model.escapeString(itemId);
        else if (mode.equals("cid"))
            searchQuery +=" AND kategori_id="+Model.escapeString(itemId);
        else if (mode.equals("thn")){
            // A year range like "2010-2015" becomes BETWEEN 2010 AND 2015; a value without a dash
            // adds no year filter.
            String arrThn[] = itemId.split("-");
            if (arrThn.length > 1){
                String a = arrThn[0];
                String b = arrThn[1];
                searchQuery +=" AND nyear BETWEEN "+Model.escapeString(a)+" AND "+Model.escapeString(b);
            }
        }
        // SQLite reads the "+" before this as a unary plus, so the clause is LIMIT 15 OFFSET
        // index_awal; with index_awal 30 it returns the 31st to 45th newest entries.
        String limit = "15 OFFSET "+index_awal;
        im.execSQL("SELECT * FROM tb_items WHERE "+searchQuery+" ORDER BY dt_entry DESC LIMIT + "+limit);
        // The count check keeps the do-while from fetching when nothing matched.
        if (im.getCount() > 0){
            do{
                final ContentValues cv = im.fetchContentValues();

                cv.put("TYPE","REPO");
                cv.put("bydiv","0");
                cv.put("txt1","Items");
                // Each row is posted to the UI thread on its own because the adapter is changed
                // there; cv is final so the Runnable can capture it.
                ListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lia.addItem(cv);
                    }
                });
            }while(im.next());
            // The list is shown here only when local rows exist; otherwise the network result in
            // fillTableByNetwork reveals it.
            ListActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lvItems.setVisibility(View.VISIBLE);
                    loadingList.setVisibility(View.GONE);
                }
            });
        }
    }

    private void fillCategory(int id){
        // Runs on the UI thread; rows are added in name order before any item rows.
        Model mc = new Model(Database.instance,"tb_category");
        List<ContentValues> cvs = new ArrayList<>();
        // jml adds subcategory and item counts; jns 'cid' makes a tap record the category id, and
        // clsbydiv decides whether the child screen switches to division mode.
        cvs = mc.listContentValueByQuery("SELECT id, category AS txt1, (jmlsub+jmlitem) as jml, 'cid' as jns, clsbydiv as bydiv FROM tb_category WHERE parent_id="+id+" ORDER BY category ASC");
        while (cvs.size() > 0){
            ContentValues cv = cvs.get(0);
            cv.put("TYPE","CAT");
            cv.put("did","");
            cv.put("sid","");
            cv.put("uid","");
            cv.put("thn","");
            Log.d("INFOREPO","fillcategory : "+cv.getAsString("txt1"));
            lia.addItem(cv);
            cvs.remove(0);
        }
    }

    private void fillDivision(int id){
        Model md = new Model(Database.instance,"tb_division");
        List<ContentValues> cvs = new ArrayList<>();
        // bydiv is fixed at 1 so every child screen stays in division mode; jml counts items only.
        cvs = md.listContentValueByQuery("SELECT id, division AS txt1, (jmlitem) as jml, 'did' as jns, 1 as bydiv FROM tb_division WHERE parent_id="+id+" ORDER BY division ASC");
        while (cvs.size() > 0){

            ContentValues cv = cvs.get(0);
            cv.put("TYPE","DIV");
            Log.d("INFOREPO","filldivision : "+cv.getAsString("txt1"));
            cv.put("did",cv.getAsString("id"));
            cv.put("sid","");
            cv.put("uid","");
            cv.put("thn","");
            lia.addItem(cv);
            cvs.remove(0);
        }
    }
}
