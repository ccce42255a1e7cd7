/*
 * Syncs the contributor table from the remote API: posts ismobile=yes, logs the raw JSON reply
 * and, for each array element, stores id, the normalized fullname as nama and count_items as jml.
 * A row is inserted when readWhere finds no local row with that id and updated otherwise. An
 * exception inside the try, such as a missing key, ends the loop with earlier rows kept, and the
 * return value is a constant 0.
 */
package id.ac.garviria.m_repositorynuri.model;

import android.content.ContentValues;
import android.util.Log;

import id.ac.garviria.m_repositorynuri.library.Database;
import id.ac.garviria.m_repositorynuri.library.HttpConnection;
import id.ac.garviria.m_repositorynuri.library.Model;

import org.json.JSONArray;
import org.json.JSONObject;

public class KontributorModel extends Model {

	public KontributorModel(Database db) {
		super(db,"tb_kontributor");
	}
	
	public KontributorModel(){
		super();
	}

	public int collectData() {
		HttpConnection http = HttpConnection.getInstance();
		ContentValues cv = new ContentValues();
		cv.put("ismobile", "yes");
		String data = http.inputStreamToStr(http.send("http://library.example/index.php/api/listkontributor","POST",cv));
		Log.d("KONTRIBUTOR","JSON : "+data);
		try {
			JSONArray jArr = new JSONArray(data);
			for(int i=0;i<jArr.length();i++){
				JSONObject jObj = jArr.getJSONObject(i);
				ContentValues cvNU = new ContentValues();
				String nama =Model.normGetString(jObj.getString("fullname"));
				String id = jObj.getString("id");
				cvNU.put("id", id);
				cvNU.put("nama",nama);
				cvNU.put("jml", jObj.getString("count_items"));
				Log.d("KONTRIBUTOR",id+" , "+nama+" , "+cvNU.getAsString("jml") );
				if(readWhere("id="+escapeString(id)) != true){
					this.create(cvNU);
				}else{
					this.update(cvNU, "id="+escapeString(id));
				}
			}
		} catch (Exception e) {
			Log.d("INFOREPO","KontributorModel.collectData error : "+e.getMessage());
		}
		return 0;
	}

}
