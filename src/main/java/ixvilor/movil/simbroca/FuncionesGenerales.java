/*
 * Shared helpers for the app's screens: a network check, a long toast that can be raised from any
 * thread, and two POST calls whose answers are parsed as JSON. getJSONFromUrl builds a
 * form-encoded body and subirArchivo builds a multipart body holding the imei and a file. Both
 * build the whole body in memory and pass it to enviar, which does the HTTP exchange. The Context
 * given at construction supplies the system service and the toasts.
 */
package ixvilor.movil.simbroca;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Funciones comunes a las pantallas: conexion, mensajes y llamadas al servidor.
 */
public class FuncionesGenerales {

	private Context context;

	public FuncionesGenerales(Context context) {
		this.context = context;
	}

	//regresa true si hay una red activa y conectada
	public boolean isOnline() {
		// getActiveNetworkInfo gives null when there is no default network, and the null check
		// turns that into false.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo red = cm.getActiveNetworkInfo();
		return red != null && red.isConnected();
	}

	//muestra un mensaje, tambien desde un hilo secundario
	public void alert(final String msg) {
		Runnable mostrar = new Runnable() {
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
			}
		};
		// Toast needs a thread with a Looper, so a call from a worker thread is posted to the main
		// looper instead of run in place.
		if (Looper.myLooper() == Looper.getMainLooper())
			mostrar.run();
		else
			new Handler(Looper.getMainLooper()).post(mostrar);
	}

	//manda los parametros por POST y regresa la respuesta como JSON, null si falla
	public JSONObject getJSONFromUrl(String url, List<NameValuePair> params) {
		// The body has the form "a=1&b=2", with each name and value URL-encoded as UTF-8. A null
		// value is sent as "a=", and a space becomes "+".
		StringBuilder cuerpo = new StringBuilder();
		try {
			for (NameValuePair p : params) {
				if (cuerpo.length() > 0)
					cuerpo.append('&');
				cuerpo.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
			}
			return enviar(url, "application/x-www-form-urlencoded", cuerpo.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	//sube el archivo de la ruta con el imei; true si el servidor responde success 1
	public boolean subirArchivo(String ruta, String imei) {
		// The boundary includes the current time so that it is unlikely to occur inside the file.
		// It is sent again in the Content-Type header so the server can split the parts.
		String limite = "----simroca" + System.currentTimeMillis();
		try {
			File archivo = new File(ruta);
			ByteArrayOutputStream cuerpo = new ByteArrayOutputStream();
			cuerpo.write(("--" + limite + "\r\nContent-Disposition: form-data; name=\"imei\"\r\n\r\n"
					+ imei + "\r\n--" + limite + "\r\nContent-Disposition: form-data; name=\"archivo\"; filename=\""
					+ archivo.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			// The whole file is read into memory. A missing or unreadable file throws here, and
			// the method returns false.
			cuerpo.write(Files.readAllBytes(archivo.toPath()));
			cuerpo.write(("\r\n--" + limite + "--\r\n").getBytes("UTF-8"));
			JSONObject res = enviar(Constants.SYS_URL_UF, "multipart/form-data; boundary=" + limite, cuerpo.toByteArray());
			// optInt gives 0 when success is absent or not a number, so anything but 1 counts as
			// failure.
			return res.optInt("success") == 1;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Sends the body as a POST with the given content type and reads the whole reply. It parses
	 * the reply as a JSON object and never returns null, because every failure is thrown to the
	 * caller.
	 */
	private JSONObject enviar(String url, String tipo, byte[] cuerpo) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", tipo);
			OutputStream os = con.getOutputStream();
			os.write(cuerpo);
			os.close();
			InputStream is = con.getInputStream();
			ByteArrayOutputStream resp = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Copies the reply in chunks of up to 4096 bytes until read reports the end of the
			// stream.
			for (int n; (n = is.read(buf)) > 0; )
				resp.write(buf, 0, n);
			is.close();
			return new JSONObject(resp.toString("UTF-8"));
		} finally {
			// Runs even when writing, reading or parsing throws, so the connection is always
			// released.
			con.disconnect();
		}
	}
}
