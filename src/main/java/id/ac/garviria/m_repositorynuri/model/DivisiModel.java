/*
 * Syncs the division table from the remote API: posts ismobile=yes to the division list endpoint,
 * parses the reply as a JSON array and, for each object, inserts the row when readWhere finds no
 * local row with that id, otherwise updates it. The server's jmlchild is stored as jmlitem. Any
 * exception inside the try, such as a parse error or missing key, ends the loop with earlier rows
 * kept, and the return value is a constant 0.
 */
package id.ac.garviria.m_repositorynuri.model;

import android.content.ContentValues;
import android.util.Log;

import id.ac.garviria.m_repositorynuri.library.Database;
import id.ac.garviria.m_repositorynuri.library.HttpConnection;
import id.ac.garviria.m_repositorynuri.library.Model;

import org.json.JSONArray;
import org.json.JSONObject;

public class DivisiModel extends Model {

	public DivisiModel(Database db) {
		super(db,"tb_division");
	}
	
	public DivisiModel(){
		super();
	}

	public int collectData() {
		HttpConnection http = HttpConnection.getInstance();
		ContentValues cv = new ContentValues();
		cv.put("ismobile", "yes");
		String data = http.inputStreamToStr(http.send("http://library.example/index.php/api/listdivisi","POST",cv));
		try {
			JSONArray jArr = new JSONArray(data);
			for(int i=0;i<jArr.length();i++){
				JSONObject jObj = jArr.getJSONObject(i);
				ContentValues cvNU = new ContentValues();
				String id = jObj.getString("id");
				cvNU.put("id", id);
				cvNU.put("division", jObj.getString("division"));
				cvNU.put("jmlitem", jObj.getString("jmlchild"));
				cvNU.put("parent_id", jObj.getString("parent_id"));
				if(readWhere("id="+escapeString(id)) != true){
					this.create(cvNU);
				}else{
					this.update(cvNU, "id="+escapeString(id));
				}
			}
		} catch (Exception e) {
			Log.d("INFOREPO","DivisiModel.collectData error : "+e.getMessage()+" : cause = "+e.getCause());
		}
		return 0;
	}

}
