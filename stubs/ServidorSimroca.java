/*
 * Stand-in del servidor del programa (android.php/simroca/...): no es el servidor real.
 * Atiende peticiones en forma de proxy para cualquier host y distingue por el final de la ruta:
 * guardaBroca guarda la muestra, updateTable regresa un INSERT con las filas de la tabla pedida
 * (fenologias, de fenologias.csv a su lado) y uploadFile/broca guarda el archivo en el dir temporal.
 * Uso: java stubs/ServidorSimroca.java PUERTO; la app llega con -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PUERTO.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServidorSimroca {

	public final List<Map<String, String>> muestras = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	public final List<String> cuerpos = Collections.synchronizedList(new ArrayList<String>());
	public final List<Path> archivos = Collections.synchronizedList(new ArrayList<Path>());
	private final HttpServer server;

	public ServidorSimroca(int puerto) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
		server.createContext("/", this::atender);
		server.start();
	}

	public int puerto() {
		return server.getAddress().getPort();
	}

	public void detener() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		ServidorSimroca s = new ServidorSimroca(Integer.parseInt(args[0]));
		System.out.println("Servidor simroca en 127.0.0.1:" + s.puerto());
	}

	private void atender(HttpExchange ex) throws IOException {
		String ruta = ex.getRequestURI().getPath();
		byte[] cuerpo = ex.getRequestBody().readAllBytes();
		String resp;
		if (ruta.endsWith("/guardaBroca"))
			resp = guardaBroca(new String(cuerpo, StandardCharsets.UTF_8));
		else if (ruta.endsWith("/updateTable"))
			resp = updateTable(formulario(new String(cuerpo, StandardCharsets.UTF_8)));
		else if (ruta.endsWith("/uploadFile/broca"))
			resp = uploadFile(ex.getRequestHeaders().getFirst("Content-Type"), cuerpo);
		else {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] salida = resp.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, salida.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(salida);
		}
	}

	//un nombre repetido conserva su ultimo valor, como en PHP
	private static Map<String, String> formulario(String cuerpo) {
		Map<String, String> campos = new LinkedHashMap<>();
		for (String par : cuerpo.split("&")) {
			if (par.isEmpty())
				continue;
			int i = par.indexOf('=');
			String nombre = i < 0 ? par : par.substring(0, i);
			String valor = i < 0 ? "" : par.substring(i + 1);
			campos.put(URLDecoder.decode(nombre, StandardCharsets.UTF_8), URLDecoder.decode(valor, StandardCharsets.UTF_8));
		}
		return campos;
	}

	private String guardaBroca(String cuerpo) {
		Map<String, String> campos = formulario(cuerpo);
		if (campos.getOrDefault("trampa_id", "").isEmpty() || campos.getOrDefault("imei", "").isEmpty())
			return respuesta(0, "Faltan trampa_id o imei");
		muestras.add(campos);
		cuerpos.add(cuerpo);
		System.out.println("Muestra guardada: " + campos);
		return respuesta(1, "Insertado");
	}

	private String updateTable(Map<String, String> campos) throws IOException {
		String tabla = campos.getOrDefault("tabla", "");
		Path datos = Paths.get("stubs", tabla + ".csv");
		if (!tabla.equals("fenologias") || !Files.exists(datos))
			return respuesta(0, "Tabla desconocida: " + tabla);
		List<String> filas = new ArrayList<>();
		for (String linea : Files.readAllLines(datos, StandardCharsets.UTF_8)) {
			int i = linea.indexOf(',');
			if (i > 0)
				filas.add("(" + Integer.parseInt(linea.substring(0, i).trim()) + ", '"
						+ linea.substring(i + 1).trim().replace("'", "''") + "')");
		}
		String qry = "INSERT INTO " + tabla + " (id, name) VALUES " + String.join(", ", filas);
		System.out.println("Tabla enviada: " + tabla + " (" + filas.size() + " filas)");
		return "{\"success\":1,\"msg\":\"OK\",\"qry\":\"" + json(qry) + "\"}";
	}

	private String uploadFile(String tipo, byte[] cuerpo) throws IOException {
		int b = tipo == null ? -1 : tipo.indexOf("boundary=");
		if (b < 0)
			return respuesta(0, "No se recibio archivo");
		String limite = "--" + tipo.substring(b + 9);
		//ISO-8859-1 conserva cada byte del archivo
		String texto = new String(cuerpo, StandardCharsets.ISO_8859_1);
		String imei = "", contenido = null;
		for (String parte : texto.split(limite)) {
			int fin = parte.indexOf("\r\n\r\n");
			if (fin < 0 || !parte.endsWith("\r\n"))
				continue;
			String cabecera = parte.substring(0, fin);
			String valor = parte.substring(fin + 4, parte.length() - 2);
			if (cabecera.contains("filename="))
				contenido = valor;
			else if (cabecera.contains("name=\"imei\""))
				imei = valor;
		}
		if (contenido == null)
			return respuesta(0, "No se recibio archivo");
		Path destino = Paths.get(System.getProperty("java.io.tmpdir"), "simroca_" + imei.replaceAll("\\W", "_") + ".db");
		Files.write(destino, contenido.getBytes(StandardCharsets.ISO_8859_1));
		archivos.add(destino);
		System.out.println("Archivo guardado: " + destino + " (" + Files.size(destino) + " bytes)");
		return respuesta(1, "Archivo subido");
	}

	private static String respuesta(int success, String msg) {
		return "{\"success\":" + success + ",\"msg\":\"" + json(msg) + "\"}";
	}

	private static String json(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
