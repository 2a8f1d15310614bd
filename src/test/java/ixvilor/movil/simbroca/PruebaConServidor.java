/*
 * Base class for tests that need the server. Each test gets a new server on a free port, and the
 * server is closed after the test. The base class also provides a way to drop the network.
 */
package ixvilor.movil.simbroca;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ServidorSimroca;

//arranca el servidor stand-in, apunta la JVM a el y da el id del telefono
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaConServidor {

	protected ServidorSimroca servidor;
	protected Context ctx;

	@Before
	public void arrancaServidor() throws Exception {
		// Port 0 lets the system pick a free port, which puerto() reads back.
		servidor = new ServidorSimroca(0);
		// With these proxy properties, HttpURLConnection sends plain http requests for any host
		// through the local server, so the app's URLs reach it unchanged.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(servidor.puerto()));
		ctx = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		// These fields are static, so the last position is reset to keep values from leaking
		// between tests.
		Constants.lastLatitud = Constants.lastLongitud = Constants.lastAccuracy = -9999;
	}

	@After
	public void detieneServidor() {
		servidor.detener();
	}

	protected void sinConexion() {
		// A null active network makes isOnline return false.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}
}
