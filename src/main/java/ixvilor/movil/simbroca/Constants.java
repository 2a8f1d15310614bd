/*
 * Central shared settings: the local database name and version, server endpoints, the sample table
 * name, the GPS provider and accuracy threshold, plus mutable static state. Any class can read and
 * change the non-final fields, so they act as global variables shared across the app.
 */
package ixvilor.movil.simbroca;

import android.location.LocationManager;

public final class Constants {
	
	public static final String SQLITE_DB_NAME = "db_simroca";
	public static final int SQLITE_DB_VERSION = 9;
	
	public static final String SYS_APP_NAME = "simroca";
	public static final String SYS_URL = "http://app-server.example/android.php/simroca/guardaBroca";
    public static final String SYS_URL_UF = "http://app-server.example/android.php/simroca/uploadFile/broca";
	public static final String SYS_URL_UPDTABLE = "http://app-server.example/android.php/simroca/updateTable";
					
	public static final String SQLITE_TABLE_MUESTREO = "muestreo_broca";

	public static final int SYS_PARAM_NUMBER = 12;

	public static final Float MIN_ACCURACY = 20f;
	/**
	 * These four fields are not final, so their values can change at runtime; the coordinates and
	 * accuracy start at -9999.
	 */
	public static long mTimeInterval = 10000L;
	public static double lastLatitud = -9999;
	public static double lastLongitud = -9999;
	public static double lastAccuracy = -9999;
	
	public static final int SYS_PARAM_DEFAULT_NUMBER = 9;	
	/**
	 * Both arrays have SYS_PARAM_NUMBER (12) slots that start as null; the references are final
	 * but any code can overwrite the elements.
	 */
	public static final String[] SYS_FIELDS = new String[SYS_PARAM_NUMBER];
	public static final String[] SYS_VALUES = new String[SYS_PARAM_NUMBER];
	
	public static final String GPSProv = LocationManager.GPS_PROVIDER;
	
	//no crear instancias de esta clase
	private Constants() {}

}
