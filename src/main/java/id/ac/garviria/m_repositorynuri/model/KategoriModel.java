/*
 * Syncs the category table from the remote API: posts ismobile=yes to the category list endpoint,
 * parses the JSON array reply and copies id, category, clsbydiv, jmlitem, jmlsub and parent_id of
 * each object as text. A row is inserted when readWhere finds no local row with that id and
 * updated otherwise, which also replaces the inherited cursor. An exception inside the try ends
 * the loop, keeping earlier rows, and the return value is a constant 0.
 */
package id.ac.garviria.m_repositorynuri.model;

import android.content.ContentValues;
import android.util.Log;

import id.ac.garviria.m_repositorynuri.library.Database;
import id.ac.garviria.m_repositorynuri.library.HttpConnection;
import id.ac.garviria.m_repositorynuri.library.Model;

import org.json.JSONArray;
import org.json.JSONObject;

public class KategoriModel extends Model {

	public KategoriModel(Database db) {
		super(db,"tb_category");
	}
	
	public KategoriModel(){
		super();
	}

	public int collectData() {
		HttpConnection http = HttpConnection.getInstance();
		ContentValues cv = new ContentValues();
		cv.put("ismobile", "yes");
		String data = http.inputStreamToStr(http.send("http://library.example/index.php/api/listcategory","POST",cv));
		try {
			JSONArray jArr = new JSONArray(data);
			for(int i=0;i<jArr.length();i++){
				JSONObject jObj = jArr.getJSONObject(i);
				ContentValues cvNU = new ContentValues();
				String id = jObj.getString("id");
				cvNU.put("id", id);
				cvNU.put("category", jObj.getString("category"));
				cvNU.put("clsbydiv", jObj.getString("clsbydiv"));
				cvNU.put("jmlitem", jObj.getString("jmlitem"));
				cvNU.put("jmlsub", jObj.getString("jmlsub"));
				cvNU.put("parent_id", jObj.getString("parent_id"));
				if(readWhere("id="+escapeString(id)) != true){
					this.create(cvNU);
				}else{
					this.update(cvNU, "id="+escapeString(id));
				}
			}
		} catch (Exception e) {
			Log.d("INFOREPO","KategoriModel.collectData error : "+e.getMessage());
		}
		return 0;
	}

}
