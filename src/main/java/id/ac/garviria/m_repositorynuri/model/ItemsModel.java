/*
 * Mirrors repository items from the remote API into the items table. The caller's form values are
 * posted as given (the no-argument form sends only ismobile=yes), the reply is parsed as a JSON
 * array, and each object is mapped onto local column names, normalized, and inserted or updated by
 * id. The mapped rows come back in server order; any exception inside the try returns null
 * instead, leaving rows written before it in place.
 */
package id.ac.garviria.m_repositorynuri.model;

import android.content.ContentValues;
import android.util.Log;

import id.ac.garviria.m_repositorynuri.library.Database;
import id.ac.garviria.m_repositorynuri.library.HttpConnection;
import id.ac.garviria.m_repositorynuri.library.Model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemsModel extends Model {

	public ItemsModel(Database db) {
		super(db,"tb_items");
	}
	
	public ItemsModel(){
		super();
	}
	
	public List<ContentValues> collectData(){
		ContentValues cv = new ContentValues();
		cv.put("ismobile","yes");
		return collectData(cv);
	}

	public List<ContentValues> collectData(ContentValues cv) {
		List<ContentValues> listCV = new ArrayList<ContentValues>();
		HttpConnection http = HttpConnection.getInstance();
		String data = http.inputStreamToStr(http.send("http://library.example/index.php/api/listitem","POST",cv));
		Log.d("INFOREPO","itemsmodel : "+data);
		try {
			JSONArray jArr = new JSONArray(data);
			for(int i=0;i<jArr.length();i++){
				JSONObject jObj = jArr.getJSONObject(i);
				ContentValues cvNU = new ContentValues();
				Log.d("INFOREPO","datake "+i+" : "+jObj.getString("id"));
				String id = jObj.getString("id");
				cvNU.put("id", id);
				// normGetString turns the text "null" into "", so text columns hold empty strings
				// rather than the word null.
				cvNU.put("author", Model.normGetString(jObj.getString("author")));
				// Server keys are renamed where needed, such as code_lang to langid and
				// subject_division to division.
				cvNU.put("langid",Model.normGetString(jObj.getString("code_lang")));
				cvNU.put("lang",Model.normGetString(jObj.getString("lang")));
				cvNU.put("title",Model.normGetString(jObj.getString("title")));
				cvNU.put("book_title",Model.normGetString(jObj.getString("book_title")));
				cvNU.put("nyear",Model.normGetString(jObj.getString("nyear")));
				cvNU.put("abstract",Model.normGetString(jObj.getString("abstract")));
				cvNU.put("keywords",Model.normGetString(jObj.getString("keywords")));
				// Both dates are stored as epoch milliseconds; text that cannot be parsed is
				// stored as 0.
				cvNU.put("dt_publish", Model.strToTime(jObj.getString("dt_publish")));
				cvNU.put("dt_entry", Model.strToTime(jObj.getString("dt_entry")));
				cvNU.put("pages",Model.normGetString(jObj.getString("pages")));
				cvNU.put("publisher",Model.normGetString(jObj.getString("publisher")));
				cvNU.put("city_publisher",Model.normGetString(jObj.getString("city_publisher")));
				cvNU.put("province_publisher",Model.normGetString(jObj.getString("province_publisher")));
				cvNU.put("country_publisher",Model.normGetString(jObj.getString("country_publisher")));
				cvNU.put("etc",Model.normGetString(jObj.getString("etc")));
				cvNU.put("url",Model.normGetString(jObj.getString("url")));
				// Joined as prefix, space, name, comma, space, postfix, so empty degrees leave the
				// separators: a bare name N becomes " N, ".
				cvNU.put("kontributor",Model.normGetString(jObj.getString("degree_prefix"))+" "+Model.normGetString(jObj.getString("fullname"))+", "+Model.normGetString(jObj.getString("degree_postfix")));
				cvNU.put("kontributor_id",Model.normGetString(jObj.getString("owner_tb_users_id")));
				cvNU.put("kategori",Model.normGetString(jObj.getString("category")));
				cvNU.put("kategori_id",Model.normGetString(jObj.getString("tb_category_id")));
				cvNU.put("subject",Model.normGetString(jObj.getString("subject")));
				cvNU.put("tb_subject_id",Model.normGetString(jObj.getString("tb_subject_id")));
				cvNU.put("division",Model.normGetString(jObj.getString("subject_division")));
				cvNU.put("tb_division_id",Model.normGetString(jObj.getString("tb_division_id")));
				cvNU.put("hits",Model.normGetString(jObj.getString("hits")));
				cvNU.put("isprivate",Model.normGetString(jObj.getString("isprivate")));
				cvNU.put("jmlfiles",Model.normGetString(jObj.getString("jmlfiles")));
				// lastaccess is set to the sync time; favorit is the user's and starts at 0 on
				// insert only.
				cvNU.put("lastaccess", (new Date()).getTime());
				// The list holds the same object that is written, so a new row's favorit of 0 also
				// shows in the returned entry, and rows whose insert or update failed are still
				// listed.
				listCV.add(cvNU);
				// readWhere also replaces the inherited current cursor with this lookup's result.
				if(readWhere("id="+escapeString(id)) != true){
					cvNU.put("favorit", 0);
					this.create(cvNU);
				}else{
					this.update(cvNU, "id="+escapeString(id));
				}
			}
		} catch (Exception e) {
			Log.d("INFOREPO","ItemsModel.collectData error : "+e.getMessage()+" : cause = "+e.getCause());
			return null;
		}
		return listCV;
	}

}
