/*
 * Browse screen that lists categories for one mode taken from the launching Intent, with paging,
 * search and a breadcrumb trail. For "did" and "sid" it reads all matching rows from a local table
 * through Model. For "thn", "uid" and "authors" it posts to a remote list API and appends 25-row
 * pages as the user scrolls to the bottom. Loads run on a worker thread and hand results to the UI
 * thread. flag_loading, flag_endofdata, indexAwal and currentQuery are shared between the scroll,
 * search and load code to control when the next page is fetched. Tapping a row opens ListActivity
 * with the row's id packed into a JSON filter.
 */
package id.ac.garviria.m_repositorynuri.activity;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import id.ac.garviria.m_repositorynuri.R;
import id.ac.garviria.m_repositorynuri.library.Database;
import id.ac.garviria.m_repositorynuri.library.HttpConnection;
import id.ac.garviria.m_repositorynuri.library.Model;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

import static android.util.TypedValue.COMPLEX_UNIT_SP;

public class BrowseActivity extends BaseActivity {
    private GifImageView loadingList;  
    private ListView lvItems;
    private SwipeRefreshLayout swRefresh;
    /**
     * One of "thn", "uid", "did", "sid" or "authors"; it picks the data source, the columns or
     * JSON keys, and whether search is offered.
     */
    private String mode  = "";
    /**
     * flag_loading is true while a load thread runs, and flag_endofdata stops further
     * scroll-triggered loads; both are written from the worker thread and read on the UI thread.
     */
    private boolean flag_loading, flag_endofdata;
    private BrowseAdapter ba;
    /**
     * Row offset sent as "limita" for the next remote page.
     */
    private int indexAwal;
    /**
     * The last query is kept so that loads triggered by scrolling page through the same search.
     */
    private String currentQuery="";
    private LinearLayout breadCrumb;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout contentFrame = (FrameLayout) findViewById(R.id.content_frame);
        mView = getLayoutInflater().inflate(R.layout.activity_list, contentFrame);
        // The launching Intent must carry extras with "mode"; without them this line throws.
        mode = getIntent().getExtras().getString("mode");
        initComponent();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Year mode gets no options menu and so no search.
        if(!mode.equals("thn")) {
            getMenuInflater().inflate(R.menu.main, menu);
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

            searchView.setOnQueryTextListener(svOnQueryListener);
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Closing search resets the paging state and reloads the unfiltered list.
                    ba.clear();
                    indexAwal = 0;
                    flag_endofdata = false;
                    fillBrowseList("");
                    return false;
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    private SearchView.OnQueryTextListener svOnQueryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            // A new search pages from its start, whatever page the last one ended on.
            ba.clear();
            indexAwal = 0;
            flag_endofdata = false;
            fillBrowseList(s);
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // Clearing the search text acts like submitting an empty query, so the full list
            // returns without pressing search.
            if(s.equals(""))
                onQueryTextSubmit("");

            return false;
        }
    };


    private void initComponent() {
        loadingList = (GifImageView) findViewById(R.id.loadingList);
        lvItems = (ListView) findViewById(R.id.lvItems);
        swRefresh = (SwipeRefreshLayout) findViewById(R.id.sw_refresh);
        // * BREADCRUMB
        breadCrumb = (LinearLayout) findViewById(R.id.breadcrumb);
        // The trail is built from the same extras that chose the mode: a root entry followed by
        // this screen's title.
        initBreadCrumb(initListBreadCrumb(getIntent().getExtras()));

        // The adapter starts on an empty list that it keeps a reference to, so later addItem calls
        // append to the list the ListView shows.
        List<ContentValues> listCV = new ArrayList<>();
        ba = new BrowseAdapter(this,R.layout.row_listfile,listCV);
        lvItems.setAdapter(ba);
        lvItems.setOnScrollListener(lvItemsOnScroll);
        lvItems.setOnItemClickListener(lvItemsOnItemClick);
        indexAwal=0;
        flag_endofdata=false;

        // The loading animation replaces the list until the first load hands back its results.
        showLoading(true);
        fillBrowseList("");
        swRefresh.setOnRefreshListener(swOnRefresh);
    }

    private void showLoading(boolean show){
        loadingList.setVisibility(show?View.VISIBLE:View.GONE);
        lvItems.setVisibility(show?View.GONE:View.VISIBLE);
    }

    private void showPageKosong(boolean show){
        // Shows imgPagekosong in place of the list when there is nothing to show; either way the
        // loading animation is hidden.
        loadingList.setVisibility(View.GONE);
        lvItems.setVisibility(show?View.GONE: View.VISIBLE);
        ((ImageView)findViewById(R.id.imgPagekosong)).setVisibility(show?View.VISIBLE: View.GONE);
    }


    private SwipeRefreshLayout.OnRefreshListener swOnRefresh = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Pull-to-refresh only stops the spinner; no data is reloaded.
            swRefresh.setRefreshing(false);
        }
    };

    private AdapterView.OnItemClickListener lvItemsOnItemClick = new  AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // getView tags each row view with its ContentValues, so the row's id and text come
            // from the tag rather than from the position.
            ContentValues cv = (ContentValues) view.getTag();
            String mid  = cv.getAsString("id");
            Intent intent = new Intent(BrowseActivity.this, ListActivity.class);

            try {
                // Builds a one-element JSON array whose filter key matching the current mode holds
                // the row id and whose other keys hold 0 (or "" for "thn"). For example, mode
                // "did" and id "7" give did "7", cid 0, sid 0, uid 0, thn "".
                JSONObject jo = new JSONObject();
                JSONArray ja = new JSONArray();
                String strdiv = cv.getAsString("bydiv");
                jo.accumulate("id",mid);
                jo.accumulate("text",cv.getAsString("text"));
                jo.accumulate("mode",mode);
                jo.accumulate("bydiv",0);
                jo.accumulate("cid",mode.equals("cid")?mid:0);
                jo.accumulate("did",mode.equals("did")?mid:0);
                jo.accumulate("sid",mode.equals("sid")?mid:0);
                jo.accumulate("uid",mode.equals("uid")?mid:0);
                jo.accumulate("thn",mode.equals("thn")?mid:"");
                ja.put(ja.length(),jo);

                intent.putExtra("json",ja.toString());
                intent.putExtra("id", mid);
                intent.putExtra("txt1",cv.getAsString("text"));
                intent.putExtra("mode",mode);
            } catch (Exception e){
            }
            // The activity is started even if building the extras failed.
            startActivity(intent);
        }
    };

    private AbsListView.OnScrollListener lvItemsOnScroll = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {

        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            if(!flag_endofdata) {
                Log.d("VISIBLE ITEM COUNT", i1 + " : " + i2 + " : " + i);
                // i2 != 0 keeps an empty list from triggering a load, and flag_loading keeps a
                // second load from starting while one runs.
                if (i + i1 == i2 && i2 != 0 && !flag_loading) {
                    fillBrowseList(currentQuery);
                }
            }
        }
    };

    private void fillBrowseList(String query){
        currentQuery = query;
        Thread t = new Thread(){
            public void run(){
                super.run();
                List<ContentValues> listCV = new ArrayList<>();
                // Only "did" and "sid" reach the local table branch, because the remote modes are
                // routed to the else branch.
                if(!mode.equals("thn") && !mode.equals("authors") && !mode.equals("uid")){
                    Model m1 = null;
                    String tbl="", f1="",f2="";

                if(mode.equals("did")) {
                    tbl = "tb_division";
                    f1 = "division";
                    f2 = "jmlitem";
                } else if(mode.equals("uid")){
                    tbl = "tb_kontributor";
                    f1 = "nama";
                    f2 = "jml";
                } else if(mode.equals("sid")) {
                    tbl = "tb_subject";
                    f1 = "subject";
                    f2 = "jml_repo";
                }
                m1 = new Model(Database.instance, tbl);
                // Single quotes are doubled so the query stays inside the SQL literal; for
                // example, O'Brien becomes '%O''Brien%'. An empty query becomes 1=1, which matches
                // every row.
                String where = ""+f1+" LIKE '%"+currentQuery.replace("'","''")+"%'";
                where = currentQuery.equals("")?"1=1":where;
                // The local read returns every match at once, so no further pages are requested by
                // scrolling.
                flag_endofdata=true;
                if(m1.readWhere(where)){
                    // readWhere positions on the first row when there are results, so the do-while
                    // reads that row before calling next().
                    do{
                        ContentValues cv = m1.fetchContentValues();
                        ContentValues cv1 = new ContentValues();
                        // Columns are renamed to the "text", "id" and "jml" keys that getView and
                        // the click handler read.
                        cv1.put("text", cv.getAsString(f1));
                        cv1.put("id",cv.getAsString("id"));
                        cv1.put("jml",cv.getAsString(f2));
                        listCV.add(cv1);
                    }while(m1.next());
                }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Local results go into a new adapter set on the list, so ba stays as
                            // it was.
                            BrowseAdapter baList = new BrowseAdapter(BrowseActivity.this, R.layout.row_list_item_with_image, listCV);
                            lvItems.setAdapter(baList);
                            showLoading(false);
                            if(lvItems.getCount()<=0){
                                showPageKosong(true);
                            } else {
                                showPageKosong(false);
                            }
                        }
                    });
                }else{
                    // Remote modes: "thn" requests every period at once, while "uid" and "authors"
                    // send a page size of 25, the current offset and the search text.
                    HttpConnection httpConnection = HttpConnection.getInstance();
                    ContentValues cv = new ContentValues();
                    String textKey = "",idKey="", countKey="jml", strUrl;
                    if(mode.equals("thn")){
                        textKey = "periode";
                        idKey = "periode";
                        strUrl = "http://repository.example"+"/index.php/api/listperiode";

                    } else if(mode.equals("uid")){
                        textKey = "fullname";
                        idKey = "id";
                        countKey = "count_items";
                        cv.put("limitn",25);
                        cv.put("sSearch",query);
                        cv.put("limita",indexAwal);
                        strUrl = "http://repository.example"+"/index.php/api/listkontributor";

                    } else {
                        textKey = "nama";
                        idKey = "nama";
                        cv.put("limitn",25);
                        cv.put("limita",indexAwal);
                        cv.put("sSearch",query);
                        strUrl = "http://repository.example"+"/index.php/api/listauthors";
                    }
                    cv.put("ismobile","yes");
                    InputStream inputStream = httpConnection.send(strUrl, "POST", cv);
                    String json = httpConnection.inputStreamToStr(inputStream);
                    try{
                        JSONArray ja = new JSONArray(json);
                        // The offset moves on once a page is read: 0, then 25, then 50.
                        indexAwal+=25;
                        // A page shorter than 25 rows is the last one, so scrolling stops
                        // requesting more.
                        if(ja.length()<25){
                            flag_endofdata =true;
                        }
                        // These final copies let the UI-thread Runnable read the keys chosen
                        // above.
                        final String finalTextKey = textKey;
                        final String finalIdKey = idKey;
                        final String finalCountKey = countKey;
                        runOnUiThread(new Runnable() {
                                          @Override
                                          public void run() {
                                              for (int i = 0; i < ja.length(); i++) {
                                                  // A row missing a key is skipped on its own, and the
                                                  // rest of the page is still added.
                                                  try {
                                                      JSONObject jo = ja.getJSONObject(i);
                                                      ContentValues cv = new ContentValues();
                                                      cv.put("text", jo.getString(finalTextKey));
                                                      cv.put("id", jo.getString(finalIdKey));
                                                      cv.put("jml",jo.getString(finalCountKey));
                                                      ba.addItem(cv);
                                                  } catch (Exception e) {
                                                  }
                                              }
                                              showLoading(false);
                                              if (ba.getCount() <= 0) {
                                                  showPageKosong(true);
                                              } else {
                                                  showPageKosong(false);
                                              }
                                          }
                                      });
                    } catch (Exception e){
                        // A failed request or parse ends the wait; an empty list shows its page.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showPageKosong(ba.getCount() <= 0);
                            }
                        });
                    }
                }
                    // Cleared after either branch finishes, which lets the next scroll-triggered
                    // load start.
                    flag_loading=false;
            }
        };
        // Set before the thread starts, so scroll callbacks that come first start no other.
        flag_loading=true;
        t.start();
    }




    /**
     * ArrayAdapter that keeps its own reference to the backing list, so addItem and getCount work
     * on the same list the ListView displays.
     */
    class BrowseAdapter extends ArrayAdapter<ContentValues>{
        private List<ContentValues> mList;
        public BrowseAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<ContentValues> objects) {
            super(context, resource, objects);
            mList = objects;
        }

        public void addItem(ContentValues cv){
            mList.add(cv);
            // Each append logs the text and refreshes the view; adding many rows triggers a
            // refresh for each one.
            Log.d("BROWSEJSON add item",cv.getAsString("text"));
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Recycled views are reused; the row_list_item_with_image layout is inflated whatever
            // resource the adapter was given.
            if(convertView==null){
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.row_list_item_with_image,null);
            }
            VHolder vh = new VHolder(convertView);
            ContentValues cv = mList.get(position);
            vh.img.setImageResource(R.drawable.folder);
            vh.txtTitle.setText(cv.getAsString("text").trim());
            // Shows the count with an " item" suffix, for example "12 item".
            vh.txtTitle2.setText(cv.getAsString("jml")+" item");
            vh.txtTitle3.setText("");
            // The click handler reads this tag to find the row's data.
            convertView.setTag(cv);
            return convertView;
        }
    }
    class VHolder{
        public ImageView img;
        public TextView txtTitle, txtTitle2,txtTitle3;

        public VHolder(View convertView){
            // Looks up the icon and three text lines of one row view.
            img = (ImageView) convertView.findViewById(R.id.imgListItem);
            txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
            txtTitle2 = (TextView) convertView.findViewById(R.id.txtTitle2);
            txtTitle3 = (TextView) convertView.findViewById(R.id.txtTitle3);
        }
    }


    // ** BreadCrumb
    private List<ContentValues> initListBreadCrumb(Bundle extras){
        List<ContentValues> listBC = new ArrayList<>();
        try{
            // The root entry "Beranda" always comes first, with an empty mode and id. If the
            // extras are missing, the exception leaves only this entry.
            listBC.add(itemListBc("Beranda","",""));
            listBC.add(itemListBc(extras.getString("txt1"),extras.getString("mode"),extras.getString("id")));
        } catch (Exception ex){

        }
        return listBC;
    }
    private ContentValues itemListBc(String text, String mode, String id){
        ContentValues cv = new ContentValues();
        cv.put("text",text);
        cv.put("id",id);
        cv.put("mode",mode);
        return cv;
    }
    private void initBreadCrumb(List<ContentValues> listBC){
        breadCrumb.removeAllViews();
        try{
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            for(int i=0;i<listBC.size();i++){
                ContentValues cv = listBC.get(i);
                TextView txt = new TextView(this);
                // Every entry after the first gets a " > " prefix; for example ["Beranda",
                // "Jelajahi Tahun"] shows as "Beranda > Jelajahi Tahun".
                txt.setText((i==0?"":" > ")+cv.getAsString("text"));
                txt.setTextColor(Color.BLACK);
                txt.setTextSize(COMPLEX_UNIT_SP,15);
                // The entry's ContentValues ride on the tag so the click handler knows which mode
                // and id to open.
                txt.setTag(cv);
                txt.setOnClickListener(listBreadCrumbOnClick);
                breadCrumb.addView(txt,lp);

            }
        }catch(Exception e){

        }
    }

    private View.OnClickListener listBreadCrumbOnClick = new  View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ContentValues cv = (ContentValues) view.getTag();
            try {
                String id = cv.getAsString("id");
                String mode = cv.getAsString("mode");
                // Tapping a crumb closes this screen and opens MainActivity with that crumb's id
                // and mode; the root crumb passes empty strings.
                Intent intent = new Intent(BrowseActivity.this,MainActivity.class);
                intent.putExtra("id", id);
                intent.putExtra("mode", mode);
                BrowseActivity.this.finish();
                BrowseActivity.this.startActivity(intent);
            } catch (Exception e){
            }
        }
    };


}
