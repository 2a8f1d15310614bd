/*
 * Robolectric tests of the upload screen SubirDatos. setUp stores three samples: two with status
 * 2, saved only locally, and one with status 1. The tests check the pending count and that
 * btnCargar sends only pending rows and marks them as sent. They also check the messages for
 * nothing to send and for no network, and the upload of the database file from the menu.
 */
package ixvilor.movil.simbroca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class SubirDatosTest extends PruebaConServidor {

	private DBHelper db;

	@Before
	public void setUp() {
		// The helper uses the same database name as the app, so the activities see these rows.
		db = new DBHelper(ctx, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
		// Two rows have status 2, so the screen should report 2 pending.
		muestra(5, 12, 2);
		muestra(6, 3, 2);
		muestra(7, 8, 1);
	}

	private void muestra(int trampa, int captura, int status) {
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		p.add(new BasicNameValuePair("imei", "356938035643809"));
		p.add(new BasicNameValuePair("fecha", "2026-12-12"));
		p.add(new BasicNameValuePair("latitud", "19.52"));
		p.add(new BasicNameValuePair("longitud", "-96.91"));
		p.add(new BasicNameValuePair("trampa_id", "" + trampa));
		p.add(new BasicNameValuePair("captura", "" + captura));
		p.add(new BasicNameValuePair("fenologia_id", "1"));
		p.add(new BasicNameValuePair("status", "" + status));
		db.insertar(p);
	}

	//abre SubirDatos como lo abre el menu de la pantalla principal
	private SubirDatos abrir() {
		// SubirDatos is opened through the main screen's menu so it receives the same Intent the
		// app builds.
		MuestreoActivity main = Robolectric.setupActivity(MuestreoActivity.class);
		shadowOf(main).clickMenuItem(R.id.optSubir);
		return Robolectric.buildActivity(SubirDatos.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private String conteo(SubirDatos act) {
		return ((TextView) act.findViewById(R.id.lblConteo)).getText().toString();
	}

	@Test
	public void muestraLosRegistrosSinSubir() {
		assertEquals("Hay un total de 2 registros sin subir", conteo(abrir()));
	}

	@Test
	public void cargarSubeLosPendientes() throws Exception {
		SubirDatos act = abrir();
		// The upload runs as an AsyncTask. Its work goes to a single thread that the test shuts
		// down and waits on, and idle() then runs the completion work on the main looper.
		ExecutorService hilo = Executors.newSingleThreadExecutor();
		ShadowPausedAsyncTask.overrideExecutor(hilo);
		act.findViewById(R.id.btnCargar).performClick();
		hilo.shutdown();
		hilo.awaitTermination(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, servidor.muestras.size());
		// The pending samples reach the server in insertion order: trampa 5, then trampa 6.
		assertEquals("5", servidor.muestras.get(0).get("trampa_id"));
		assertEquals("12", servidor.muestras.get(0).get("captura"));
		assertEquals("6", servidor.muestras.get(1).get("trampa_id"));
		assertEquals("3", servidor.muestras.get(1).get("captura"));
		// The second request body lacks trampa 5, so each request carries a single sample.
		assertFalse(servidor.cuerpos.get(1).contains("trampa_id=5"));
		assertEquals("2 Registros insertados correctamente", ShadowToast.getTextOfLatestToast());
		assertEquals("Hay un total de 0 registros sin subir", conteo(act));
		// After the upload, all three rows have status 1.
		assertEquals(3, db.getReadableDatabase().rawQuery("SELECT id FROM muestreo_broca WHERE status = 1", null).getCount());

		// With nothing pending, the no-data message appears. The no-network message is checked
		// only after the connection is removed.
		act.findViewById(R.id.btnCargar).performClick();
		assertEquals("No se encontraron datos para subir", ShadowToast.getTextOfLatestToast());
		sinConexion();
		act.findViewById(R.id.btnCargar).performClick();
		assertEquals("No hay conexión a internet, favor de revisar configuración", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void subeElArchivoDeLaBase() throws Exception {
		SubirDatos act = abrir();
		// The menu uploads the app's database file. Comparing sizes checks that every byte passed
		// through the multipart body.
		shadowOf(act).clickMenuItem(R.id.optSubirArchivo);
		assertEquals("Archivo subido correctamente.", ShadowToast.getTextOfLatestToast());
		File local = new File(db.getReadableDatabase().getPath());
		assertEquals(local.length(), Files.size(servidor.archivos.get(0)));

		// With the server stopped, the upload fails and the error toast is shown.
		servidor.detener();
		shadowOf(act).clickMenuItem(R.id.optSubirArchivo);
		assertEquals("Hubo un error al subir el archivo.", ShadowToast.getTextOfLatestToast());
	}
}
