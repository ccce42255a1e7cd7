/*
 * Lists recently added repository items. On each resume it installs a fresh, empty
 * RecentListAdapter and fills it from a background thread: first with up to ten local items,
 * newest dt_entry first, then with ten rows returned by ItemsModel.collectData. Rows from both
 * sources go to the adapter on the UI thread, which drops ids already shown and keeps the list
 * newest first. Swiping down runs the same load into the existing adapter, and tapping a row opens
 * ViewItemActivity for its id.
 */
package id.ac.garviria.m_repositorynuri.fragment;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import id.ac.garviria.m_repositorynuri.R;
import id.ac.garviria.m_repositorynuri.activity.ViewItemActivity;
import id.ac.garviria.m_repositorynuri.library.Database;
import id.ac.garviria.m_repositorynuri.model.ItemsModel;

import java.util.ArrayList;
import java.util.List;

public class RecentFragment extends Fragment {
    private SwipeRefreshLayout swRefreshRecent;
    private ListView listViewRecent;
    private RecentListAdapter rla;
    private View view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_main_recentadded, container, false);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        listViewRecent = (ListView)view.findViewById(R.id.listItemRecent);
        swRefreshRecent = (SwipeRefreshLayout)view.findViewById(R.id.sw_refreshrecent);

        List<ContentValues> lstCvals = new ArrayList<>();
        // A new empty list is created on every resume, so rows from an earlier visit are cleared
        // and loaded again.
        rla = new RecentListAdapter(getContext(),0,0,lstCvals);
        listViewRecent.setAdapter(rla);
        listViewRecent.setOnItemClickListener(lvRecentOnClick);

        fillTableByNetwork(0,false);
        swRefreshRecent.setOnRefreshListener(swRefreshOnRefresh);
    }

    private SwipeRefreshLayout.OnRefreshListener swRefreshOnRefresh = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            fillTableByNetwork(0,true);
        }
    };

    private AdapterView.OnItemClickListener lvRecentOnClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Each row view carries its ContentValues as its tag, set in
            // RecentListAdapter.getView. Only the id is passed on, as a string extra.
            ContentValues v = (ContentValues)view.getTag();

            Intent ite = new Intent(getContext(), ViewItemActivity.class);
            ite.putExtra("id",v.getAsString("id"));
            startActivity(ite);
        }
    };


    private void fillTableByNetwork(final int iStartOffset, boolean bResetTable) {

        // The spinner is shown here and cleared only by the final UI post below.
        swRefreshRecent.setRefreshing(true);
        new Thread() {
            @Override
            public void run() {
                super.run();
                ItemsModel mdlRecents = new ItemsModel(Database.instance);
                // local items first, then the collected data
                if (mdlRecents.readExt("1=1","dt_entry DESC","10",null)) {
                    // When readExt returns true, the do-while reads the current row before calling
                    // next(), so every local row gets the list fields and is posted until next()
                    // returns false.
                    do {
                        final ContentValues cv = mdlRecents.fetchContentValues();
                        cv.put("TYPE","REPO");
                        cv.put("bydiv","0");
                        cv.put("txt1","Items");
                        // As below, a detached fragment has no activity, and the row is dropped.
                        try {
                            // Each row is posted separately because the adapter must only be
                            // changed on the UI thread. cv is final so that the Runnable can
                            // capture it.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    rla.addItem(cv);
                                }
                            });
                        } catch (Exception ex) {
                        }

                    }while(mdlRecents.next());
                }

                final List<ContentValues> listCV;

                int intLimitCount = 10;
                int intOffset = 0;

                ContentValues cGetFields = new ContentValues();

                // limitn is the row count and limita the starting offset, so this asks for the
                // first 10 rows.
                cGetFields.put("ismobile", "yes");
                cGetFields.put("limitn",intLimitCount);
                cGetFields.put("limita",intOffset);
                listCV = mdlRecents.collectData(cGetFields);

                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null result adds nothing but still clears the spinner.
                            if (listCV != null) {
                                for (ContentValues cv: listCV) {
                                    cv.put("TYPE","REPO");
                                    cv.put("bydiv","0");
                                    cv.put("txt1","Items");

                                    // The adapter skips ids already added from the local rows, so
                                    // an item present in both sources appears only once.
                                    rla.addItem(cv);
                                }
                            }
                            swRefreshRecent.setRefreshing(false);
                        }
                    });

                }catch (Exception ex) {
                }
            }
        }.start();

    }
}
