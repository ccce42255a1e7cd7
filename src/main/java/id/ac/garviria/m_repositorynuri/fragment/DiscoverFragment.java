/*
 * Shows four horizontal card lists: top-level categories read from tb_category, and subjects,
 * contributors and years parsed from a cached statistics JSON stored in tb_settings. Every list is
 * built from ContentValues rows with the keys that RVAdapter and ViewHolder read (id, txt1, jml,
 * jns, bydiv, and resImg for contributors). The jns value tells the click handler which filter the
 * id belongs to. The inflated view is kept in a field and all lists are rebuilt on every resume,
 * so returning to the fragment re-reads both sources.
 */
package id.ac.garviria.m_repositorynuri.fragment;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import id.ac.garviria.m_repositorynuri.R;
import id.ac.garviria.m_repositorynuri.library.Database;
import id.ac.garviria.m_repositorynuri.library.Model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoverFragment extends Fragment{
    protected ScrollView scrollDiscover;
    /**
     * Each setAdapterCardView call overwrites rv and rvAdapter. Afterwards they refer to the last
     * list set: rv4 when the statistics row parses, otherwise rv.
     */
    protected RecyclerView rv;
    protected RVAdapter rvAdapter;
    /**
     * Inflated once and reused by later onCreateView calls. setAdapterCardView finds its
     * RecyclerViews inside this view.
     */
    private View view;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (view==null) {
            view = inflater.inflate(R.layout.fragment_main_discover, container, false);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        initRecycleView();
    }

    private void initRecycleView() {
        Model mdl = new Model(Database.instance,"tb_settings");

        // The column aliases map category rows onto the card keys. jml is the sum of sub-category
        // and item counts, so 3 and 12 give 15. Rows with clsbydiv set come first, and each group
        // is sorted by name.
        String sCategory = "SELECT id, category AS txt1, (jmlsub+jmlitem) as jml, 'cid' as jns, clsbydiv as bydiv FROM tb_category WHERE parent_id=0 ORDER BY clsbydiv DESC, category ASC";

        setAdapterCardView(mdl.listContentValueByQuery(sCategory),R.id.rv);

        // The statistics cards are set only when a CACHE.STATISTIC row exists. Without it, rv2 to
        // rv4 are not touched on this pass.
        mdl.readWhere("pengaturan='CACHE.STATISTIC'");
        if (mdl.getCount() >0) {
            String vJsonList = mdl.fetchContentValues().getAsString("nilai");
            try {
                // A value that does not parse as a JSON object lands in the catch below and skips
                // all three lists. The fetch methods catch their own errors.
                JSONObject statJson = new JSONObject(vJsonList);
                //SET SUBJECT
                setAdapterCardView(fetchSubject(statJson),R.id.rv2);
                //SET CONTRIBUTORS
                setAdapterCardView(fetchKontributor(statJson),R.id.rv3);
                //SET BY YEARS
                setAdapterCardView(fetchByYear(statJson),R.id.rv4);
            }catch (Exception ex) {
                Log.d("INFOREPO","initRecycleView error : "+ex.getMessage()+" : cause = "+ex.getCause());
            }
        }

    }

    /**
     * Converts the cache.subject array into card rows of kind sid, with cnt_items as the count. A
     * missing array yields an empty list, and a bad element stops the loop but keeps the rows
     * already built.
     */
    private List<ContentValues> fetchSubject(JSONObject value) {
        List<ContentValues> lst = new ArrayList<>();

        JSONArray subjectList;
        JSONObject subjectObject;
        ContentValues vals;

        try {
            subjectList = value.getJSONArray("cache.subject");
            Log.d("INFOREPO","fetchSubject : "+value.toString());

            // jml must be integer text, because RVAdapter parses it with Integer.parseInt.
            for (int i = 0; i <subjectList.length(); i++) {
                subjectObject = subjectList.getJSONObject(i);

                vals = new ContentValues();
                vals.put("id",subjectObject.getInt("id"));
                vals.put("txt1",subjectObject.getString("subject"));
                vals.put("jml",subjectObject.getString("cnt_items"));
                vals.put("jns","sid");
                vals.put("bydiv",0);
                lst.add(vals);
            }
        }catch (Exception ex) {
            Log.d("INFOREPO","fetchSubject error : "+ex.getMessage()+" : cause = "+ex.getCause());
        }

        return lst;
    }

    /**
     * Year rows use kind thn, and the period string serves as both the id and the label.
     */
    private List<ContentValues> fetchByYear(JSONObject value) {
        List<ContentValues> lst = new ArrayList<>();

        JSONArray yearList;
        JSONObject yearObject;
        ContentValues vals;

        try {
            yearList = value.getJSONArray("cache.itemyear");
            for (int i = 0; i <yearList.length(); i++) {
                yearObject = yearList.getJSONObject(i);
                vals = new ContentValues();

                //nilai id = nilai tahun sama dengan text
                vals.put("id",yearObject.getString("periode"));
                vals.put("txt1",yearObject.getString("periode"));

                vals.put("jml",yearObject.getString("jml"));
                vals.put("jns","thn");
                vals.put("bydiv",0);

                lst.add(vals);
            }
        }catch (Exception ex) {
            Log.d("INFOREPO","fetchSubject error : "+ex.getMessage()+" : cause = "+ex.getCause());
        }

        return lst;
    }

    /**
     * Contributor rows use kind uid and count_items as the count. They put a fixed contributor
     * drawable in resImg, and this is the only list here that sets an image.
     */
    private List<ContentValues> fetchKontributor(JSONObject value) {
        List<ContentValues> lst = new ArrayList<>();

        JSONArray kontribArray;
        JSONObject kontribObject;
        ContentValues vals;

        try {
            kontribArray = value.getJSONArray("cache.contributor");
            for (int i = 0; i <kontribArray.length(); i++) {
                kontribObject = kontribArray.getJSONObject(i);
                vals = new ContentValues();
                vals.put("id",kontribObject.getInt("id"));
                vals.put("txt1",kontribObject.getString("fullname"));
                vals.put("jml",kontribObject.getString("count_items"));
                vals.put("resImg",R.drawable.contributor);
                vals.put("jns","uid");
                vals.put("bydiv",0);

                lst.add(vals);
            }
        }catch (Exception ex) {
            Log.d("INFOREPO","fetchKontributor error : "+ex.getMessage()+" : cause = "+ex.getCause());
        }

        return lst;
    }

    /**
     * Binds one RecyclerView with a horizontal LinearLayoutManager and a fresh RVAdapter over the
     * given rows, replacing any adapter the view had. The view field must already be inflated.
     */
    private RVAdapter setAdapterCardView(List<ContentValues> listContent,int iViewID) {
        rv = (RecyclerView)view.findViewById(iViewID);
        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        lm.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(lm);
        rvAdapter = new RVAdapter(getContext(),listContent);
        rv.setAdapter(rvAdapter);

        return rvAdapter;
    }
}
