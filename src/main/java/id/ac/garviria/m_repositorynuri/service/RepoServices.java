/*
 * A started background service that clears old downloads and cached items, then refreshes local
 * tables from the server when timestamps stored in tb_settings say they are due. Each schedule key
 * such as SYNC or SYNCCONTRIBUTOR holds an absolute epoch-millisecond time. isMustSync and
 * getTimeMustSync read that time, and setNextSync writes now plus a number of minutes. Its public
 * methods are also called on instances created with new, so they depend on Database.instance
 * already existing.
 */
package id.ac.garviria.m_repositorynuri.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import id.ac.garviria.m_repositorynuri.library.Database;
import id.ac.garviria.m_repositorynuri.library.HttpConnection;
import id.ac.garviria.m_repositorynuri.library.Model;
import id.ac.garviria.m_repositorynuri.model.DivisiModel;
import id.ac.garviria.m_repositorynuri.model.ItemsModel;
import id.ac.garviria.m_repositorynuri.model.KategoriModel;
import id.ac.garviria.m_repositorynuri.model.KontributorModel;
import id.ac.garviria.m_repositorynuri.model.SubjectModel;

import java.io.File;
import java.io.InputStream;
import java.util.Date;

public class RepoServices extends Service {

    @Override
    public void onCreate() {
        super.onCreate();

        // Creates the shared database handle once. Every model used below reads it.
        if(Database.instance==null) {
            Database.instance = new Database(getApplicationContext());
        }

        Log.d("INFOREPO", "Services onCreate");
    }

    public int onStartCommand (Intent intent, int flags, int startId) {
        if(Database.instance==null)
            Database.instance = new Database(getApplicationContext());

        Log.d("SERVICEs", "mulai services");

        // The work runs off the main thread in a fixed order: cleanup first, then the main sync,
        // then the contributor sync. A forced main sync sets its own next time, while the
        // contributor schedule is pushed 120 minutes ahead here.
        Thread th = new Thread(){
            @Override
            public void run() {
                super.run();

//                hapus file
                hapusFile();
                hapusItem();

                //syncronisasi
                if(isMustSync("SYNC")){
                    syncNow(true);
                }

                if(isMustSync("SYNCCONTRIBUTOR")){
                    syncKontributor(true);
                    setNextSync("SYNCCONTRIBUTOR", 120.0);
                }
            }
        };
        th.start();

        // START_STICKY asks the system to recreate the service if it is killed.
        return Service.START_STICKY;
    }

    private void hapusItem(){
        Model m =new Model(Database.instance, "tb_items");

        // lastaccess is in milliseconds, so SQLite's seconds are scaled by 1000. Non-favourite
        // rows untouched for over 8 hours (28,800,000 ms) are removed.
        m.execSQL("DELETE FROM tb_items WHERE favorit<>1 AND strftime('%s','now')*1000 - lastaccess > (1000*60*60*8)");//millis*seconds*minutes*hour
    }

    private void hapusFile(){
        try {
            String LokasiPenyimpanan = Environment.getExternalStorageDirectory() + "/repositorybsi";
            File[] lf = new File(LokasiPenyimpanan).listFiles();

            long s  = new Date().getTime();
            for(int i = 0; i<lf.length;i++){
                // Integer division counts whole days, so only files at least three full days old
                // pass the check below. Any exception ends the pass silently.
                long hari = (s - lf[i].lastModified())/(1000*60*60*24);
                if(hari>2){
                    lf[i].delete();
                }

            }
        }catch (Exception err){

        }
    }

    public void setNextSync(String setting, double minutes){
        Model m = new Model(Database.instance, "tb_settings");

        ContentValues cv = new ContentValues();

        // The cast drops fractions before scaling. Example: 3.0 gives now+180000 ms, and 2.7 gives
        // now+120000 ms.
        long nilai = new Date().getTime() + 60000L*(long)minutes;//millis*minutes

        cv.put("pengaturan", setting);
        cv.put("nilai", nilai);
        // The row found by readWhere decides between update and create, so each key keeps at most
        // one row written here.
        if(m.readWhere("pengaturan='"+setting+"'")){
            m.update(cv, "pengaturan='"+setting+"'");
        }else m.create(cv);
    }

    /**
     * Returns true only when not forced and all four tables already had rows. Any table that is
     * empty, or every table when forced, is refetched and makes the result false.
     */
    public boolean syncNow(boolean forced){
        if(forced)
            setNextSync("SYNC", Math.random()*10.0*55.0);

        Log.d("sync", "syncnow "+forced);
        //syncronisasi
        collectChacheStatistic();

        boolean syncsuccess = true;
        KategoriModel km = new KategoriModel(Database.instance);
        km.read();

        long r = km.getCount();
        Log.d("INFOREPO", "kategorimodel m.getCount() =  "+r);
        if(forced)
            r = 0;
        if(r<1) {
            km.collectData();
            syncsuccess = false;
        }

        DivisiModel dm = new DivisiModel(Database.instance);
        dm.read();
        r = dm.getCount();
        if(forced)
            r = 0;
        if(r<1) {
            dm.collectData();
            syncsuccess = false;
        }

        SubjectModel sm = new SubjectModel(Database.instance);
        sm.read();
        r = sm.getCount();
        if(forced)
            r = 0;
        if(r<1) {
            sm.collectData();
            syncsuccess = false;
        }


        ItemsModel im = new ItemsModel(Database.instance);
        im.read();
        r = im.getCount();
        if(forced)
            r = 0;
        if(r<1){
            im.collectData();
            syncsuccess = false;
        }

        return syncsuccess;
    }

    /**
     * Returns true only when not forced and the contributor table already has rows. Otherwise it
     * refetches the contributors and returns false.
     */
    private boolean syncKontributor(boolean forced){
        KontributorModel km = new KontributorModel(Database.instance);
        km.read();

        long r = km.getCount();
        if(forced)
            r = 0;
        if(r<1) {
            km.collectData();
            return false;
        }

        return true;
    }

    /**
     * Posts to the statistics endpoint and stores the raw response under CACHE.STATISTIC. A blank
     * reply keeps the previous cached value.
     */
    public void collectChacheStatistic(){
        if(Database.instance==null)
            Database.instance = new Database(getApplicationContext());
        Model m = new Model(Database.instance, "tb_settings");
        String urlUser = "http://repository.example/index.php/api/rekap";

        HttpConnection cnn = HttpConnection.getInstance();

        ContentValues post = new ContentValues();
        post.put("ismobile", "yes");

        InputStream response = cnn.send(urlUser, "POST", post);
        String respStr = cnn.inputStreamToStr(response);

        Log.d("REPOFMS", "collectChacheStatistic : "+respStr);

        if(respStr.trim().equals(""))
            return;
        ContentValues cv = new ContentValues();
        cv.put("pengaturan", "CACHE.STATISTIC");
        cv.put("nilai", respStr);

        if(m.readWhere("pengaturan='CACHE.STATISTIC'")){
            m.update(cv, "pengaturan='CACHE.STATISTIC'");
        }else m.create(cv);

    }

    /**
     * Returns the stored epoch time for key, or 0 when no row exists.
     */
    public long getTimeMustSync(String key){
        Model sm = new Model(Database.instance, "tb_settings");
        sm.readWhere("pengaturan='"+key+"'");
        if(sm.getCount()==0) {
        }else{
            ContentValues cv = sm.fetchContentValues();
            long nextSync = Long.parseLong("0"+cv.getAsString("nilai"));

            return nextSync;
        }

        return 0;
    }

    /**
     * A missing key counts as due. Otherwise the sync is due only once the current time is past
     * the stored time.
     */
    public boolean isMustSync(String key) {
        Log.d("SERVICES", "ismustsync run");

        Model sm = new Model(Database.instance, "tb_settings");
        sm.readWhere("pengaturan='"+key+"'");
        boolean mustSync = true;
        if(sm.getCount()!=0) {
            ContentValues cv = sm.fetchContentValues();
            long nextSync = Long.parseLong("0"+cv.getAsString("nilai"));

            long now = new Date().getTime();
            Log.d("SERVICES", "nextsync "+nextSync+" < NOW = "+now);
            if(now<=nextSync){
                mustSync = false;
            }
        }
        Log.d("SYNC", "return ismustsync = "+key+" : "+mustSync);
        return mustSync;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is only started.
        return null;
    }
}
