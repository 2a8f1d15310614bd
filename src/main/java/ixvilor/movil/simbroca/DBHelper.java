/*
 * Manages a local SQLite database with a sample table and a fenologias lookup table of id and name
 * pairs. The insert and update methods turn a NameValuePair list into column values. Insert,
 * update and delete each open a writable database and close it afterwards. execute and
 * selectFromTable leave the database open. Failures are caught and reported as -1, false or null
 * instead of being thrown.
 */
package ixvilor.movil.simbroca;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Owns the sample table named by Constants.SQLITE_TABLE_MUESTREO and the fenologias lookup table.
 */
public class DBHelper extends SQLiteOpenHelper {
	
	Context context;
	
	/**
	 * The version goes to SQLiteOpenHelper, which calls onUpgrade when the stored database has a
	 * lower version.
	 */
	public DBHelper(Context context, String nombre, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, nombre, factory, version);	
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String qry;
			
		qry = "CREATE TABLE IF NOT EXISTS " + Constants.SQLITE_TABLE_MUESTREO + "(";
		qry += "id integer primary key autoincrement,";
		qry += "imei text,";
		qry += "fecha text,";
		qry += "fecha_cel text,";
		qry += "longitud real,";
		qry += "latitud real,";
		qry += "accuracy real,";
        qry += "updated text,";
        qry += "status int,";
        qry += "trampa_id int,";
        qry += "captura int,";
        qry += "fenologia_id text)";
		db.execSQL(qry);

		qry = "CREATE TABLE IF NOT EXISTS fenologias (";
		qry += "id integer primary key,";
		qry += "name text)";
		db.execSQL(qry);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int versionAnte, int versionNue) {
		String qry;
		
		// Both tables are dropped before being recreated, so every stored sample and fenologia row
		// is lost on an upgrade.
		qry = "drop table if exists " + Constants.SQLITE_TABLE_MUESTREO + ";";
		db.execSQL(qry);
		qry = "drop table if exists fenologias;";
		db.execSQL(qry);

		qry = "CREATE TABLE IF NOT EXISTS " + Constants.SQLITE_TABLE_MUESTREO + "(";
		qry += "id integer primary key autoincrement,";
		qry += "imei text,";
		qry += "fecha text,";
		qry += "fecha_cel text,";
		qry += "longitud real,";
		qry += "latitud real,";
		qry += "accuracy real,";
		qry += "updated text,";
		qry += "status int,";
		qry += "trampa_id int,";
		qry += "captura int,";
		qry += "fenologia_id text)";
		db.execSQL(qry);

		qry = "CREATE TABLE IF NOT EXISTS fenologias (";
		qry += "id integer primary key,";
		qry += "name text)";
		db.execSQL(qry);
	}
	
	//inserta un registro en la base de datos
	public long insertar(List<NameValuePair> params){
		long sol;
		try{
			SQLiteDatabase bd = getWritableDatabase();
			ContentValues rec = new ContentValues();
			for(int i=0; i<params.size(); i++){
				// Each value is stored as text, and each name must match a column. An unknown name
				// makes insert return -1, and a null value throws and is caught as -1.
				rec.put(params.get(i).getName().toString(), params.get(i).getValue().toString());
			}
			sol=bd.insert(Constants.SQLITE_TABLE_MUESTREO, null, rec);		
			bd.close();
		}catch(Exception e){
			e.printStackTrace();
			sol=-1;
		}
		return sol;
	}

	//modifica un registro especificado por id en la tabla de muestreo
	public boolean modificar(int id, List<NameValuePair> params){
		boolean resul = false;
		try{
			SQLiteDatabase bd = getWritableDatabase();
			ContentValues rec = new ContentValues();
			for(int i=0; i<params.size(); i++){
				rec.put(params.get(i).getName().toString(), params.get(i).getValue().toString());
			}
	        // The id is joined into the where clause. The result is true only when exactly one row
	        // changed, so an id with no matching row gives false.
	        int res = bd.update(Constants.SQLITE_TABLE_MUESTREO, rec," id=" + id, null);
			bd.close();
			resul = (res==1);
		}catch(Exception e){
			e.printStackTrace();
		}
		return resul;
	}
	
	//elimina un registro especificado por id en la tabla de muestreo
	public boolean eliminar(int id){
		boolean resul = false;
		try{
			SQLiteDatabase bd = getWritableDatabase();
	        // As with modificar, the result is true only if exactly one row was deleted.
	        int res = bd.delete(Constants.SQLITE_TABLE_MUESTREO, " id=" + id, null);
			bd.close();
			resul = (res==1);
		}catch(Exception e){
			e.printStackTrace();
		}
		return resul;
	}

	//ejecuta una instruccion sql en la db
	public boolean execute(String qry){
		boolean resul = false;
		try{
			SQLiteDatabase bd = getWritableDatabase();
			// Only SQLiteException is caught; any other runtime exception reaches the caller.
			bd.execSQL(qry);
			resul = true;
		}catch(SQLiteException e){
			e.printStackTrace();
		}
		return resul;
	}

	//regresa un cursor con todos los registros de una tabla
	public Cursor selectFromTable(String t){
		Cursor crs = null;
		try{
			SQLiteDatabase bd = getWritableDatabase();
			// The table name is joined into the query and must have id and name columns; "order by
			// 2" sorts by name. The caller must close the returned cursor, which is null after a
			// SQLiteException.
			crs = bd.rawQuery("SELECT id, name from " + t + " order by 2", null);
		}catch(SQLiteException e){
			e.printStackTrace();
		}
		return crs;
	}

}
