/*
 * Wraps one SQLite table, named by TABLENAME, over the Database helper, and keeps one current
 * Cursor as shared state. read, readWhere, readExt and listContentValueByQuery all end in execSQL,
 * which swaps in a new cursor on its first row. next, prev, getCount and the fetch methods then
 * walk that cursor, so a query must run first. create, update and replace report success as a
 * boolean, and they and deleteAll log exceptions instead of throwing. Static helpers convert date
 * text and epoch milliseconds, blank out "null" text and build a word-by-word LIKE filter.
 */
package id.ac.garviria.m_repositorynuri.library;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class Model {
	protected String TABLENAME;
	protected Database db;
	protected Cursor cu;
	
	public Model(Database db){
		this.db = db;
	}
	
	public Model(){	}
	
	public Model(Database db,String TABLENAME){
		this.db = db;
		this.TABLENAME = TABLENAME;
	}

	public boolean read(){
		// The condition "1" holds for every row, so this reads the whole table.
		return readWhere("1");
	}
	public boolean readWhere(String whereClause){
		return readExt(whereClause,null,null);
	}
	
	public void deleteAll(){
		deleteAll("1");
	}
	
	public boolean create(ContentValues cv){
		try{
			if(db.getReadableDatabase().insert(TABLENAME, null, cv) != -1)
				return true;
		}catch(Exception e){
			Log.d("MODELSQL"+TABLENAME,e.getMessage()+" : "+e.getCause());
		}
		return false;
	}
	
	public List<ContentValues> listFetchAllContentValue(){
		List<ContentValues> listCV = new ArrayList<ContentValues>();
		// Reads the current row before each next, starting where the cursor sits (the first row
		// after a query), so a one-row result yields one item; with no cursor getCount is 0 and
		// the list is empty.
		if(this.getCount() > 0){
			do{
				listCV.add(fetchContentValues());
			}while(next());
		}
		return listCV;
	}
	
	public List<ContentValues> listContentValueByQuery(String Query){
		List<ContentValues> listCV = new ArrayList<ContentValues>();
		this.execSQL(Query);
		if(this.getCount() > 0){
			do{
				listCV.add(fetchContentValues());
			}while(next());
		}
		return listCV;
	}
	
	public ContentValues fetchContentValues(){
		ContentValues cv = new ContentValues();
		try{
			int columnIndex = this.cu.getColumnCount();
			// Every column is read with getString, so numbers come back as text; any exception,
			// such as having no cursor, returns null rather than a partial map.
			for(int i=0; i < columnIndex; i++)
			   	cv.put(this.cu.getColumnName(i),this.cu.getString(i));
			return cv;
		}catch(Exception e){
			return null;
		}
	}
	
	public boolean replace(ContentValues cv,String whereClause){
		// dataExist also gives 0 when the count fails, so that case tries an insert; if the insert
		// is refused, for example by a key clash, an update is tried and its result returned.
		int isdataexist = this.dataExist(whereClause);
		if(isdataexist > 0){
			Log.d("MODELSQL","replace isdataexist : "+whereClause);
			return update(cv,whereClause);
		}else{
			Log.d("MODELSQL","replace not isdataexist : "+isdataexist);
			if(create(cv) == false){
				return update(cv,whereClause);
			}
		}
		return true;
	}
	
	public List<String> getColumnsNameOfTable(){
		List<String> listNameColumns = new ArrayList<String>();
		SQLiteDatabase dbSQL = this.db.getReadableDatabase();
		Cursor models = dbSQL.rawQuery("SELECT * FROM "+TABLENAME,null);
		for(int i=0; i<models.getColumnCount();i++)
			listNameColumns.add(models.getColumnName(i));
		models.close();
		return listNameColumns;
	}
	
	public boolean update(ContentValues cv,String whereClause){
		try{
			Log.d("MODELSQL update "+TABLENAME,whereClause);
			// update returns the changed-row count, so a clause matching nothing gives false just
			// like an error.
			if(this.db.getWritableDatabase().update(TABLENAME, cv, whereClause, null) > 0){
				return true;
			}
		}catch(Exception e){
			Log.d("MODELSQL","Update error : "+TABLENAME+" : "+e.getMessage()+" : "+e.getCause());
		}
		return false;
	}
	
	public void deleteAll(String whereClause){
		try{
			this.db.getWritableDatabase().execSQL("DELETE FROM "+TABLENAME+" WHERE "+whereClause);
			Log.d("MODELSQL","DELETE FROM "+TABLENAME+" WHERE "+whereClause);
		}catch(Exception e){
			Log.d("MODELSQL","deleteAll : "+e.getMessage()+" "+e.getCause());
		}
	}
	
	public boolean readExt(String whereClause,String orderBy,String groupBy){
		return readExt(whereClause,orderBy,null,groupBy);
	}
	
	public boolean readExt(String whereClause,String orderBy,String limit,String groupBy){
		// Each null part adds only a blank. For example, readExt("1", null, "10", null) ends in
		// "WHERE 1   LIMIT 10".
		String SQL = "SELECT * FROM "+TABLENAME+" WHERE "+whereClause+" "+(groupBy!=null?"GROUP BY "+groupBy:"")+" "+(orderBy!=null?"ORDER BY "+orderBy:"")+" "+(limit!=null?"LIMIT "+limit:"");
		return execSQL(SQL);
	}
	
	/**
	 * Closes the previous cursor and moves the new one to the first row. Returns false for an empty
	 * result or a failed query, which leaves no cursor.
	 */
	public boolean execSQL(String SQL){
		Log.d("MODELSQL",SQL);
		try{
			if(this.cu != null)
				this.cu.close();
			// Clearing the field first means a throwing rawQuery leaves cu null rather than
			// holding a closed cursor.
			this.cu = null;
			this.cu = db.getReadableDatabase().rawQuery(SQL, null);
			if(this.cu != null){
				return this.cu.moveToFirst();
			}
		}catch(Exception e){
			Log.d("MODELSQL","execSQL : "+e.getMessage()+" : "+e.getCause());
		}
		return false;
	}
	
	public Cursor getCursor(){
		return this.cu;
	}
	
	public boolean next(){
		// Checking isLast leaves the cursor on the last row at the end instead of moving it past,
		// so the current row stays readable; prev does the same at the first row.
		if(this.cu.isLast() == false)
			return this.cu.moveToNext();
		else
			return false;
	}
	
	public boolean prev(){
		if(this.cu.isFirst() == false)
			return this.cu.moveToPrevious();
		else
			return false;
	}

	public Database getDb() {
		return db;
	}

	public String getTABLENAME() {
		return TABLENAME;
	}
	
	public long getCount(){
		try{
			return this.cu.getCount();
		}catch(Exception e){
		}
		return 0;
	}
	
	public int dataExist(String selection){
		try{
			int hasil = 0;
			SQLiteDatabase dbSQL = this.db.getReadableDatabase();
			  String query = "SELECT count(*) FROM "+TABLENAME+" WHERE "+selection;
			  Log.d("MODELSQL","dataExist : "+selection);
			  // count(*) always yields one row, so column 0 of the first row is the count; any
			  // error, such as a bad selection, is logged and gives 0, the same as no match.
			  Cursor c = dbSQL.rawQuery(query, null);
			  c.moveToFirst( );
			  hasil = c.getInt(0);
			  c.close();
			return hasil;
		}catch(Exception e){
			e.printStackTrace();
			Log.d("MODELSQL","dataExist error : "+e.getMessage());
		}
		return 0;
	}
	
	public void cvEscapeString(ContentValues cv){
		Iterator<String> iter = cv.keySet().iterator();
		while(iter.hasNext()){
			String key = iter.next();
			cv.put(key, Model.escapeString(cv.getAsString(key)));
		}
	}
	
	public static String escapeString(String data){
		// Wraps the text in single quotes and doubles inner quotes, so ab'c becomes 'ab''c'.
		return DatabaseUtils.sqlEscapeString(data);
	}

	public void setTABLENAME(String tABLENAME) {
		TABLENAME = tABLENAME;
	}
	
	public static long strToTime(String data){
		// Text under 16 characters is taken as a bare date and given midnight, so a yyyy-MM-dd
		// value parses as that day at 00:00:00 in the default time zone; unparseable text returns
		// 0.
		if(data.length() < 16)
			data += " 00:00:00";
	    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    try {
	        Date date = format.parse(data);
	        return date.getTime();
	    }catch(Exception e){
	    }
	    return 0;
	}
	
	public static String timeMilisToDateStr(long dataTime,String format){
		SimpleDateFormat sdf = new SimpleDateFormat(format,Locale.ENGLISH); 
		String date = sdf.format(new Date(dataTime));
		return date;
	}
	
	public static String normGetString(String data){
		if(data == null || data.isEmpty() || data.equals("null"))
			return "";
		return data;
	}
	
	// Builds a WHERE clause in which every word of text must match at least one of the fields
	public static String generateWhereFiltering(List<String> fieldNames,String text){
		String ORWHERE = "";
		// Each extra space yields an empty piece, skipped below; empty text yields one empty
		// piece, so 1=1 comes back and every row matches.
		String[] splitRawText = text.trim().split(" ");
		if(splitRawText.length > 0){
			for(int i=0;i<splitRawText.length;i++){
				String value = splitRawText[i];
				if(!value.trim().equals("")){
					// The always-false 1=0 lets each field be appended with OR; with no field
					// names the group stays (1=0) and matches nothing.
					String txt = "1=0";
					Iterator<String> iter = fieldNames.iterator();
					while(iter.hasNext()){
						String key = iter.next()+"||''";
						// Lowercased, with quotes doubled to stay inside the literal; spacing
						// aside, fields title and author with text Foo bar give (1=0 OR
						// LOWER(title||'') LIKE '%foo%' OR LOWER(author||'') LIKE '%foo%') AND the
						// same group for bar.
						String val = value.toLowerCase().trim().replace("'", "''");
						txt += (txt.equals("")?"":" OR ")+" LOWER("+key+") LIKE '%"+val+"%' ";
					}
					ORWHERE += (ORWHERE.equals("")?"":" AND ")+(!txt.equals("")?"("+txt+")":"");
				}
			}
		}else{	// Tidak ada kata, maka diambil seluruh variabel text
			String value = text.trim();
			String txt = "";
			Iterator<String> iter = fieldNames.iterator();
			while(iter.hasNext()){
				String key = iter.next()+"||''";
				String val = value.toLowerCase().replace("'", "''");
				txt += (txt.equals("")?"":" OR ")+"LOWER("+key+") LIKE '%"+val+"%'";
			}
			ORWHERE += txt;
		}
		return ORWHERE.equals("")?"1=1":ORWHERE;
	}

}
