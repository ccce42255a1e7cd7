/*
 * Syncs the subject table from the remote API: posts ismobile=yes, parses the JSON array reply
 * and, per object, inserts or updates the row keyed by id depending on whether readWhere finds it
 * locally. tb_division_id, div_pid and jml_repo are read with getInt, so a value that is not
 * numeric throws and, like any other exception inside the try, ends the loop with earlier rows
 * kept. The return value is a constant 0.
 */
package id.ac.garviria.m_repositorynuri.model;

import android.content.ContentValues;
import android.util.Log;

import id.ac.garviria.m_repositorynuri.library.Database;
import id.ac.garviria.m_repositorynuri.library.HttpConnection;
import id.ac.garviria.m_repositorynuri.library.Model;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubjectModel extends Model {

	public SubjectModel(Database db) {
		super(db,"tb_subject");
	}
	
	public SubjectModel(){
		super();
	}

	public int collectData() {
		HttpConnection http = HttpConnection.getInstance();
		ContentValues cv = new ContentValues();
		cv.put("ismobile", "yes");
		String data = http.inputStreamToStr(http.send("http://library.example/index.php/api/listsubject","POST",cv));
		try {
			JSONArray jArr = new JSONArray(data);
			for(int i=0;i<jArr.length();i++){
				JSONObject jObj = jArr.getJSONObject(i);
				ContentValues cvNU = new ContentValues();
				String id = jObj.getString("id");
				cvNU.put("id", jObj.getString("id"));
				cvNU.put("subject", jObj.getString("subject"));
				cvNU.put("isactive", jObj.getString("isactive"));
				cvNU.put("tb_division_id", jObj.getInt("tb_division_id"));
				cvNU.put("division", jObj.getString("division"));
				cvNU.put("div_pid", jObj.getInt("div_pid"));
				cvNU.put("jml_repo", jObj.getInt("jml_repo"));
				if(readWhere("id="+escapeString(id)) != true){
					this.create(cvNU);
				}else{
					this.update(cvNU, "id="+escapeString(id));
				}
			}
		} catch (Exception e) {
			Log.d("INFOREPO","SubjectModel.collectData error : "+e.getMessage());
		}
		return 0;
	}

}
