/*
 * Home screen that inflates its layout into the base frame and shows two tabbed pages with a
 * search box in the toolbar. onCreate handles only a launch from a notification, by forwarding the
 * given id to ViewItemActivity and closing itself. Each onResume sets the scrolling toolbar title,
 * makes sure the shared Database instance exists, rebuilds the tabs and pager, and asks once for
 * storage permissions. Submitting a search opens ListActivity with the query.
 */
package id.ac.garviria.m_repositorynuri.activity;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.TextView;

import id.ac.garviria.m_repositorynuri.R;
import id.ac.garviria.m_repositorynuri.fragment.DiscoverFragment;
import id.ac.garviria.m_repositorynuri.fragment.RecentFragment;
import id.ac.garviria.m_repositorynuri.library.Database;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {
    protected RecyclerView rv;
    TabLayout tabLayout;
    ViewPager viewPager;
    /**
     * Set during the first tab setup, so the permission request runs once per instance; a
     * recreated activity starts with it false again.
     */
    private boolean permissionRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout container = findViewById(R.id.content_frame);
        // Inflating with container as root attaches the layout to the frame.
        mView = getLayoutInflater().inflate(R.layout.activity_main, container);


        Bundle b = getIntent().getExtras();
        // With no extras b is null, so getString throws; the catch swallows it and the screen
        // opens normally, as it does for any mode other than notif.
        try {
            String mode = b.getString("mode");
            if (mode == null) mode = "";

            if (mode.equals("notif")) {
                Intent i = new Intent(MainActivity.this, ViewItemActivity.class);
                i.putExtra("id", b.getString("id"));
                startActivity(i);
                finish();
                return;
            }
        } catch (Exception ex) {
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        setTitleActionBar("M-Repository Nusa Mandiri");
        try {
            // Make the toolbar title scroll as a marquee
            Field f = toolbar.getClass().getDeclaredField("mTitleTextView");
            f.setAccessible(true);
            TextView mTextViewTitle = (TextView) f.get(toolbar);
            mTextViewTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            mTextViewTitle.setFocusable(true);
            mTextViewTitle.setFocusableInTouchMode(true);
            mTextViewTitle.requestFocus();
            // A marquee only scrolls while its view is single line and selected; a repeat limit of
            // -1 keeps it scrolling forever.
            mTextViewTitle.setSingleLine(true);
            mTextViewTitle.setSelected(true);
            mTextViewTitle.setMarqueeRepeatLimit(-1);
            getSupportActionBar().setHideOnContentScrollEnabled(true);
        } catch (Exception ex) {

        }

        // Database.instance is a shared static, built lazily with the application context so it is
        // not tied to this activity; the splash screen makes the same check.
        if (Database.instance == null)
            Database.instance = new Database(getApplicationContext());
        initTab();
    }

    private void initTab() {
        tabLayout = findViewById(R.id.tabMain);
        viewPager = findViewById(R.id.pageMain);
        tabLayout.addTab(tabLayout.newTab().setTag("discover"));
        tabLayout.addTab(tabLayout.newTab().setTag("recentadded"));
        // setupWithViewPager fills the tabs from the adapter's page titles.
        MainViewPagerAdapter viewPagerAdapter = new MainViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(viewPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // A dialog appears only for permissions not yet granted, in one request with code 100.
        // It is asked once per screen, since closing the dialog resumes this screen again.
        if (!permissionRequested) {
            permissionRequested = true;
            requestPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) item.getActionView();
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        ComponentName componentName = getComponentName();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves the SearchView's default submit handling in place after
                // ListActivity is opened.
                Intent intent = new Intent(MainActivity.this, ListActivity.class);
                intent.putExtra("search", s);
                startActivity(intent);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    public void requestPermission(Activity activity, String... permission) {
        // Stops at the first permission not granted and passes the whole list in one request; if
        // all are granted or none are given, nothing is asked.
        for (String p : permission) {
            if (ContextCompat.checkSelfPermission(getBaseContext(), p)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        permission, 100);
                return;
            }
        }
    }

    /**
     * Both fragments are made once when the adapter is built, and position i maps to the same
     * index in the fragment and title lists, so the two lists must stay the same length; position
     * 1 gives RecentFragment titled Kiriman Terbaru.
     */
    class MainViewPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> listFragment = new ArrayList<>();
        private List<String> listTitle;

        public MainViewPagerAdapter(FragmentManager fm) {
            super(fm);
            listTitle = new ArrayList<>();
            listFragment.add(new DiscoverFragment());
            listFragment.add(new RecentFragment());

            listTitle.add("Jelajahi");
            listTitle.add("Kiriman Terbaru");
        }

        @Override
        public int getCount() {
            return listFragment.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return listTitle.get(position);
        }

        @Override
        public Fragment getItem(int i) {
            return listFragment.get(i);
        }
    }

}
