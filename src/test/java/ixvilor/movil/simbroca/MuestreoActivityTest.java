/*
 * Robolectric tests of the sampling screen MuestreoActivity, which talks to the local server
 * started by PruebaConServidor. Helper methods feed a GPS fix, play back a QR scan through the
 * scanner intent, read label text and fetch the stored muestreo_broca row. The tests cover the
 * fenologias download at start, how GPS accuracy and the QR read enable btnStart, sending with and
 * without network, the timed automatic save and the menu actions.
 */
package ixvilor.movil.simbroca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class MuestreoActivityTest extends PruebaConServidor {

	private MuestreoActivity act;

	/**
	 * simulateLocation passes the fix to the registered listeners. idle() then runs the pending
	 * main-looper work so the activity has updated its views before the asserts.
	 */
	private void fijaGps(double lat, double lon, float precision) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAccuracy(precision);
		loc.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks that btnLeer starts the zxing SCAN intent for a result, then returns RESULT_OK with
	 * SCAN_RESULT as the scanner app would. The payload fields are separated by '&'.
	 */
	private void leeQR(String contenido) {
		act.findViewById(R.id.btnLeer).performClick();
		Intent scan = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		shadowOf(act).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contenido));
	}

	private String texto(int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	/**
	 * The columns come back in a fixed order: 0 trampa_id, 1 captura, 2 fenologia_id, 3 latitud, 4
	 * longitud, 5 accuracy, 6 status. The cursor is already on the first row.
	 */
	private Cursor muestras() {
		Cursor c = new DBHelper(ctx, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION).getReadableDatabase().rawQuery(
				"SELECT trampa_id, captura, fenologia_id, latitud, longitud, accuracy, status FROM muestreo_broca", null);
		c.moveToFirst();
		return c;
	}

	@Test
	public void alIniciarDescargaYMuestraLasFenologias() {
		act = Robolectric.setupActivity(MuestreoActivity.class);
		Spinner cbo = act.findViewById(R.id.cboFenologias);
		// The four entries are the rows the server returns for the fenologias table. They are also
		// stored locally, as the next line checks.
		assertEquals(4, cbo.getCount());
		assertEquals("Floración", cbo.getItemAtPosition(0));
		assertEquals(4, new DBHelper(ctx, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION).selectFromTable("fenologias").getCount());
	}

	@Test
	public void sinConexionYTablaVaciaLoAvisa() {
		// The network is removed before setup, so the activity sees no connection while it is
		// being created.
		sinConexion();
		act = Robolectric.setupActivity(MuestreoActivity.class);
		assertEquals(0, ((Spinner) act.findViewById(R.id.cboFenologias)).getCount());
		assertEquals("Por favor compruebe su conexion a Internet, y actualice la tabla (fenologias)", ShadowToast.getTextOfLatestToast());
		assertEquals("Esperando lectura QR", texto(R.id.lblInfo));
	}

	@Test
	public void elGpsMuestraLaPosicionYHabilitaEnviarSoloConPrecisionYQR() {
		act = Robolectric.setupActivity(MuestreoActivity.class);
		Button btnStart = act.findViewById(R.id.btnStart);
		fijaGps(19.52, -96.91, 5);
		assertEquals("19.52", texto(R.id.txtLat));
		assertEquals("-96.91", texto(R.id.txtLon));
		assertEquals("5", texto(R.id.txtPrec));
		// A good fix alone does not enable sending while no QR has been read.
		assertFalse(btnStart.isEnabled());

		// With a QR read but an accuracy of 50, sending stays disabled and the label asks for
		// better precision. So the required accuracy lies between 5 and 50.
		fijaGps(19.52, -96.91, 50);
		leeQR("17&x&T-17&a&b&c&Finca");
		fijaGps(19.52, -96.91, 50);
		assertFalse(btnStart.isEnabled());
		assertTrue(texto(R.id.lblInfo).startsWith("Esperando mayor precisi"));

		// Turning the GPS provider off reaches the activity after the looper is idled, and sending
		// becomes disabled again.
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(btnStart.isEnabled());
		assertEquals("Habilitar GPS", texto(R.id.lblInfo));
	}

	@Test
	public void laLecturaQRMuestraCampoYTrampa() {
		act = Robolectric.setupActivity(MuestreoActivity.class);
		fijaGps(19.52, -96.91, 5);
		leeQR("17&x&T-17&a&b&c&Finca");
		assertEquals("Campo: Finca\nTrampa: T-17", texto(R.id.lblNames));
		assertTrue(act.findViewById(R.id.btnStart).isEnabled());
		assertEquals("Listo para enviar...", texto(R.id.lblInfo));

		// A payload with only three fields leaves the earlier campo and trampa shown.
		leeQR("18&x&T-18");
		assertEquals("Campo: Finca\nTrampa: T-17", texto(R.id.lblNames));
	}

	@Test
	public void enviarGuardaLocalYEnElServidor() {
		act = Robolectric.setupActivity(MuestreoActivity.class);
		fijaGps(19.52, -96.91, 5);
		leeQR("17&x&T-17&a&b&c&Finca");
		((EditText) act.findViewById(R.id.txtCapturas)).setText("12");
		((Spinner) act.findViewById(R.id.cboFenologias)).setSelection(1);
		act.findViewById(R.id.btnStart).performClick();

		Cursor c = muestras();
		assertEquals(1, c.getCount());
		assertEquals(17, c.getInt(0));
		assertEquals(12, c.getInt(1));
		assertEquals("3", c.getString(2));
		assertEquals(19.52, c.getDouble(3), 1e-9);
		assertEquals(-96.91, c.getDouble(4), 1e-9);
		assertEquals(5, c.getDouble(5), 1e-9);
		// Status 1 marks a sample that the server also accepted. The label then returns to waiting
		// for a new QR.
		assertEquals(1, c.getInt(6));
		Map<String, String> m = servidor.muestras.get(0);
		assertEquals("17", m.get("trampa_id"));
		assertEquals("12", m.get("captura"));
		assertEquals("3", m.get("fenologia_id"));
		assertEquals("Esperando lectura QR", texto(R.id.lblInfo));
	}

	@Test
	public void sinConexionGuardaSoloLocal() {
		sinConexion();
		act = Robolectric.setupActivity(MuestreoActivity.class);
		fijaGps(19.52, -96.91, 5);
		leeQR("17&x&T-17&a&b&c&Finca");
		act.findViewById(R.id.btnStart).performClick();
		Cursor c = muestras();
		assertEquals(1, c.getCount());
		// Status 2 marks a sample saved only on the device. fenologia_id is empty because nothing
		// was downloaded into the spinner.
		assertEquals(2, c.getInt(6));
		assertEquals("", c.getString(2));
		assertEquals("Insertado local.", texto(R.id.lblInfo));
		assertTrue(servidor.muestras.isEmpty());

		// A new fix and a full save interval after the manual save add no further row.
		fijaGps(19.53, -96.92, 5);
		shadowOf(Looper.getMainLooper()).idleFor(Constants.mTimeInterval, TimeUnit.MILLISECONDS);
		assertEquals(1, muestras().getCount());
	}

	@Test
	public void guardaSoloCadaIntervaloMientrasHayGps() {
		// buildActivity().setup() keeps the controller so the test can destroy the activity later.
		ActivityController<MuestreoActivity> ctl = Robolectric.buildActivity(MuestreoActivity.class).setup();
		act = ctl.get();
		leeQR("17&x&T-17&a&b&c&Finca");
		fijaGps(19.53, -96.92, 4);
		// With a QR read and an accurate fix, one interval saves and sends a sample without
		// pressing btnStart.
		shadowOf(Looper.getMainLooper()).idleFor(Constants.mTimeInterval, TimeUnit.MILLISECONDS);
		assertEquals(1, muestras().getCount());
		assertEquals(1, servidor.muestras.size());

		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		// Toggling the provider off and on, then a new QR and fix, lead to a second saved row
		// after another interval.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		leeQR("18&x&T-18&a&b&c&Finca");
		fijaGps(19.54, -96.93, 4);
		shadowOf(Looper.getMainLooper()).idleFor(Constants.mTimeInterval, TimeUnit.MILLISECONDS);
		assertEquals(2, muestras().getCount());

		ctl.destroy();
		// Destroying the activity removes its location listener. A further interval then leaves
		// the label on its waiting text.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Constants.mTimeInterval, TimeUnit.MILLISECONDS);
		assertEquals("Esperando lectura QR", texto(R.id.lblInfo));
	}

	@Test
	public void actualizarFenologiasReemplazaLaTabla() {
		DBHelper db = new DBHelper(ctx, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
		// A row inserted before start makes the table non-empty, so the activity uses it as is and
		// the spinner shows only that row.
		db.execute("INSERT INTO fenologias (id, name) VALUES (9, 'Vieja')");
		act = Robolectric.setupActivity(MuestreoActivity.class);
		Spinner cbo = act.findViewById(R.id.cboFenologias);
		assertEquals(1, cbo.getCount());
		// The optSintomas menu item replaces the table with the server's four rows, so the old row
		// 9 is gone.
		shadowOf(act).clickMenuItem(R.id.optSintomas);
		assertEquals(4, cbo.getCount());
		assertEquals("Floración", cbo.getItemAtPosition(0));
		Cursor c = db.selectFromTable("fenologias");
		assertEquals(4, c.getCount());
		c.moveToFirst();
		assertEquals("Floración", c.getString(1));
		assertEquals("Tabla: fenologias actualizada", texto(R.id.lblInfo));

		// With the server stopped, the refresh reports an error and keeps the table. The table
		// then holds the four rows plus the one inserted again, five in all.
		servidor.detener();
		db.execute("INSERT INTO fenologias (id, name) VALUES (9, 'Vieja')");
		shadowOf(act).clickMenuItem(R.id.optSintomas);
		assertEquals("Hubo un error al obtener los datos, intente de nuevo", texto(R.id.lblInfo));
		assertEquals(5, db.selectFromTable("fenologias").getCount());
	}

	@Test
	public void menuSubirAbreSubirDatosYSalirTermina() {
		act = Robolectric.setupActivity(MuestreoActivity.class);
		shadowOf(act).clickMenuItem(R.id.optSubir);
		assertEquals(SubirDatos.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		shadowOf(act).clickMenuItem(R.id.optSalir);
		assertTrue(act.isFinishing());
		// optSalir finishes the activity and kills the process, which ShadowProcess records
		// instead of performing.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
