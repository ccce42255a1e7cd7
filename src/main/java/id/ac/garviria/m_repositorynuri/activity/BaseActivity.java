/*
 * Abstract base screen that sets up a toolbar, a navigation drawer and an expandable menu list
 * inside the drawer, for subclasses to build on. onCreate installs activity_base, links a drawer
 * toggle to the toolbar, and attaches an ExpLvDrawerAdapter with group and child click listeners.
 * Subclasses call super.onCreate first and then inflate their own layout into the content frame it
 * provides, as BrowseActivity does. A menu click maps the item id to an Intent for another screen,
 * starts it and closes the drawer, passing "mode" and "txt1" extras that the target screen reads.
 */
package id.ac.garviria.m_repositorynuri.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import id.ac.garviria.m_repositorynuri.R;
import id.ac.garviria.m_repositorynuri.adapter.ExpLvDrawerAdapter;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Holds the subclass's inflated content view; it is set by subclasses, not here.
     */
    protected View mView;
    protected Toolbar toolbar;
    protected ExpandableListView explvmenudrawer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle puts the drawer button in the toolbar; syncState matches its icon to the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        explvmenudrawer = (ExpandableListView) findViewById(R.id.explvmenudrawer);
        ExpLvDrawerAdapter menudrawerAdapter = new ExpLvDrawerAdapter(this);
        explvmenudrawer.setAdapter(menudrawerAdapter);
        Log.d("EXPLV","setListener ");
        explvmenudrawer.setOnChildClickListener(explvChildClick);
        explvmenudrawer.setOnGroupClickListener(explvGroupClick);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Starts with the drawer holding the menu list closed.
        drawerLayout.closeDrawer(explvmenudrawer);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true with no items added, so subclasses that inflate their own items and call
        // super still get their menu shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the toolbar title and blanks the subtitle, so a subtitle from an earlier title does not
     * stay.
     */
    public void setTitleActionBar(CharSequence string){
        getSupportActionBar().setTitle(string);
        getSupportActionBar().setSubtitle("");
    }



    private ExpandableListView.OnGroupClickListener explvGroupClick = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
            Log.d("EXPLV","ItemClick "+l);
            Intent intent = new Intent();
            if(l == 1){
                intent = new Intent(getApplicationContext(),MainActivity.class);
            } else if(l ==3) {
                intent = new Intent(getApplicationContext(), ListActivity.class);
                intent.putExtra("mode","fav");
                intent.putExtra("txt1","Repository Favorit ");
            }
            // Group 2 and non-positive ids only expand or collapse; no screen is started.
            if(l!= 2 && l>0 ){
                startActivity(intent);
                DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                drawerLayout.closeDrawer(GravityCompat.START);
            }
            return false;
        }
    };

    private ExpandableListView.OnChildClickListener explvChildClick = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {
            Log.d("EXPLV","ItemClick "+l);
            Intent intent = new Intent();
            if(l == 201){
                intent = new Intent(getApplicationContext(),BrowseActivity.class);
                intent.putExtra("mode","thn");
                intent.putExtra("txt1","Jelajahi Tahun");
            } else if(l ==202) {
                intent = new Intent(getApplicationContext(), BrowseActivity.class);
                intent.putExtra("mode","uid");
                intent.putExtra("txt1","Jelajahi Kontributor");
            } else if(l ==203) {
                intent = new Intent(getApplicationContext(), BrowseActivity.class);
                intent.putExtra("mode","did");
                intent.putExtra("txt1","Jelajahi Unit Kerja");
            }  else if(l ==204) {
                intent = new Intent(getApplicationContext(), BrowseActivity.class);
                intent.putExtra("mode","sid");
                intent.putExtra("txt1","Jelajahi Bidang Ilmu");
            } else if(l ==205) {
                intent = new Intent(getApplicationContext(), BrowseActivity.class);
                intent.putExtra("mode","authors");
                intent.putExtra("txt1","Jelajahi Penulis ");


            }
            if(l!= 2 && l>0 ){
                startActivity(intent);
                DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                drawerLayout.closeDrawer(GravityCompat.START);
            }
            return false;
        }
    };
}
