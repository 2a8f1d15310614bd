/*
 * Uploads locally stored borer sampling records to a web service and shows how many are still
 * pending. Rows with status 2 count as not uploaded: onCreate counts them, and updateLegend shows
 * that count. fnCargarDatos queries those rows and hands the open cursor to the CargarDatos task.
 * The task posts each row's fields, marks the row status 1 when the reply has success equal to 1,
 * and writes status 2 back on errors. onPostExecute then recounts the pending rows, and a menu
 * option sends the whole database file instead.
 */
package ixvilor.movil.simbroca;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SubirDatos extends Activity {
	int delay = 40;
	int maxBarValue = 200;
	int typeBar = 1;

	private DBHelper dbH;
	private FuncionesGenerales func;
	/**
	 * Parallel arrays: SYS_FIELDS[i] is the request parameter name for SYS_VALUES[i], and
	 * SYS_VALUES is overwritten for every row.
	 */
	private String[] SYS_VALUES,SYS_FIELDS;
	/**
	 * NUM_REG is the pending count shown in the legend. RegInsertados counts rows the server
	 * confirmed in the current run and is reset in onPreExecute.
	 */
	private int NUM_REG, RegInsertados = 0;
	private JSONObject res;
	
	TextView lblConteo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_sd);
		
		// This must run first, because the upload task writes into the arrays it allocates.
		setDefaults();
		
		func = new FuncionesGenerales(getApplicationContext());
		NUM_REG = getNumRegistrosPorStatus(2);
		
		updateLegend();
	}
	
	/* CREACION DE METODOS */
	public void fnCargarDatos(View v) {
		// Solo se sube si el dispositivo tiene acceso a internet
		if(func.isOnline()) {
			 // The helper is kept in the field because the background task uses it through
			 // modificar to change row status.
			 dbH = new DBHelper(this.getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
			 
			 SQLiteDatabase bd = dbH.getReadableDatabase();
			 
			 String qry = "SELECT ";
			 	qry += " id,";
				qry += " imei,";
				qry += " fecha,";
				qry += " longitud,";
				qry += " latitud,";
				qry += " accuracy,";
				qry += " status,";
				qry += " updated,";
				qry += " fecha_cel,";
				qry += " trampa_id,";
				qry += " captura,";
				qry += " fenologia_id ";
			 qry += " FROM muestreo_broca";
			 // Column order matters: doInBackground reads values by position 0 to 11, matching the
			 // order of SYS_FIELDS.
			 qry += " WHERE status = 2";
			 
			 Cursor c = bd.rawQuery(qry, null);
			 maxBarValue = NUM_REG;
			 
			 // moveToFirst both checks for rows and positions the cursor on the first one, which
			 // the task's do-while relies on. The task closes the cursor when it finishes.
			 if(c.moveToFirst())
			 	new CargarDatos().execute(c);
			 else {
			 	c.close();
			 	func.alert("No se encontraron datos para subir");
			 }
		} else {
			func.alert("No hay conexi\u00f3n a internet, favor de revisar configuraci\u00f3n");
		}
	}
	
	public int getNumRegistrosPorStatus(int status) {
		int num = 0;
		// The status is concatenated as an int, so 2 gives Status = 2. The method returns 0 if no
		// row is read.
		String qry = "SELECT COUNT(id) from muestreo_broca Where Status = " + status;
		dbH = new DBHelper(this.getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
		SQLiteDatabase bd = dbH.getReadableDatabase();
		
		Cursor c = bd.rawQuery(qry, null);
			   
		if(c.moveToFirst())
			num = c.getInt(0);
		c.close();
		bd.close();
		
		return num;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	// Multi-Thread para subida de registros al servidor
	private class CargarDatos extends AsyncTask <Cursor, Integer, String> {
		ProgressDialog dialog;
		Cursor c;
		
		/**
		 * This is evaluated when the task is constructed, so the bar's maximum is the pending
		 * count at start; for example, 5 pending rows give a bar from 0 to 5.
		 */
		final int MAX_VAL = getNumRegistrosPorStatus(2);

		@Override
		protected void onPreExecute() {
			RegInsertados = 0;
			dialog = new ProgressDialog(SubirDatos.this);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMax(MAX_VAL);
			dialog.show();

			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Each confirmed row publishes 1, so the bar reaches MAX_VAL only if every row is
			// accepted and updated locally.
			dialog.incrementProgressBy(values[0]);
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(String result) {
			func.alert(RegInsertados + " Registros insertados correctamente");
			// Actualizar numero de registros sin subir
			NUM_REG = getNumRegistrosPorStatus(2);
			updateLegend();
			super.onPostExecute(result);
		}
		
		@Override
		protected String doInBackground(Cursor... curs) {
			c = curs[0];
			
			// Lista de Parametros
			List <NameValuePair> params = new ArrayList <NameValuePair>();

			// A do-while is used because the cursor already sits on the first row.
			do {
				// The list is reused, so clearing it keeps one row's parameters out of the next
				// request.
				params.clear();
				SYS_VALUES[0] = "" + c.getLong(0);
				SYS_VALUES[1] = c.getString(1);
				SYS_VALUES[2] = c.getString(2);
				SYS_VALUES[3] = "" + c.getFloat(3);
				SYS_VALUES[4] = "" + c.getFloat(4);
				SYS_VALUES[5] = "" + c.getFloat(5);
				SYS_VALUES[6] = "" + c.getInt(6);
				SYS_VALUES[7] = c.getString(7);
				SYS_VALUES[8] = c.getString(8);
				SYS_VALUES[9] = "" + c.getInt(9);
				SYS_VALUES[10] = "" + c.getInt(10);
				SYS_VALUES[11] = c.getString(11);
				
				for(int i = 0; i < SYS_FIELDS.length; i++) {
					// Añadir parametro a la lista
					params.add(new BasicNameValuePair(SYS_FIELDS[i], SYS_VALUES[i]));
				}

				try {
					// The local id is sent a second time under the name id_bd_cel, in addition to
					// the id field.
					params.add(new BasicNameValuePair("id_bd_cel", "" + c.getLong(0)));
					// This is reset for each row so a reply from the previous row cannot be read
					// as this row's reply.
					res = null;
					
					// Hacer parseo con la URL del servicio WEB y su lista de parametros
					if(func.isOnline()) {
						try {
							res = func.getJSONFromUrl("http://www.servicio-muestreo.example/android.php/simroca/guardaBroca", params);
							
							if(res != null) {
								if(res.has("success")) {
									if(!res.isNull("success")){
										// Only a present, non-null success equal to 1 marks the
										// row uploaded. Any other reply leaves it at status 2, so
										// it stays pending for a later run.
										if(res.getInt("success") == 1) {
	
											//MODIFICA
											List <NameValuePair> values = new ArrayList <NameValuePair>();
											values.add(new BasicNameValuePair("status", "1"));
											// Progress and the counter advance only when the local
											// update to status 1 succeeds.
											if(dbH.modificar((int)c.getLong(0), values)) {
												// Incrementar ProgressDialog
												publishProgress(1);
												
												RegInsertados++;
											}
										}
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							//MODIFICA
							List <NameValuePair> values = new ArrayList <NameValuePair>();
							// A malformed reply writes the row back to status 2, which keeps it in
							// the pending set.
							values.add(new BasicNameValuePair("status", "2"));
							if(dbH.modificar((int)c.getLong(0), values)) {
								func.alert("Hubo un error al subir los datos, intente de nuevo...");
								dialog.dismiss();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					
					// Modificar registro de acuerdo a su ID para hacerlo actualizable
					List <NameValuePair> values = new ArrayList <NameValuePair>();
					values.add(new BasicNameValuePair("status", "2"));
					// Any other exception is handled the same way, so the row is retried on a
					// later upload.
					if(dbH.modificar((int)c.getLong(0), values)) {
						func.alert("Hubo un error al subir los datos, intente de nuevo...");
						dialog.dismiss();
					}
				}
			} while(c.moveToNext());

			dialog.dismiss();
			// The cursor is closed here because fnCargarDatos leaves it open for the task.
			if(!c.isClosed())
				c.close();
			return null;
		}	
	}
	
	/**
	 * Create the menu
	 * @param menu - Menu object
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.sd_menu, menu);
	    return true;
	}
	
	/**
	 * On click event Menu items
	 * @param item - MenuItem object
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);		
		
		switch (item.getItemId()) {
		case R.id.optSubirArchivo:
			dbH = new DBHelper(this.getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
			SQLiteDatabase bd = dbH.getReadableDatabase();
			// Obtener ruta del archivo
			String Ruta = bd.getPath();
			bd.close();
			// Mandar llamar a la funcion		
			if(func.subirArchivo(Ruta, telephonyManager.getDeviceId().toString()))
				func.alert("Archivo subido correctamente.");
			else
				func.alert("Hubo un error al subir el archivo.");
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	public void updateLegend() {
		lblConteo = (TextView) findViewById(R.id.lblConteo);
		lblConteo.setText("Hay un total de " + NUM_REG + " registros sin subir");		
	}
	
	public void setDefaults() {
		// Both arrays are sized by Constants.SYS_PARAM_NUMBER, which must be at least 12 because
		// the upload writes indices 0 to 11.
		SYS_FIELDS = new String[Constants.SYS_PARAM_NUMBER];
		SYS_VALUES = new String[Constants.SYS_PARAM_NUMBER];

		SYS_FIELDS[0] = "id";
		SYS_FIELDS[1] = "imei";
		SYS_FIELDS[2] = "fecha";
		SYS_FIELDS[3] = "longitud";
		SYS_FIELDS[4] = "latitud";
		SYS_FIELDS[5] = "accuracy";
		SYS_FIELDS[6] = "status";
		SYS_FIELDS[7] = "updated";
		SYS_FIELDS[8] = "fecha_cel";
		SYS_FIELDS[9] = "trampa_id";
		SYS_FIELDS[10] = "captura";
		SYS_FIELDS[11] = "fenologia_id";
	}
}
