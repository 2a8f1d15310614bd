/*
 * Robolectric tests of DBHelper. modificar and eliminar must return true only when a row with that
 * id exists, and eliminar must return false the second time for the same id. onUpgrade must leave
 * fenologias and muestreo_broca empty and still open to new inserts.
 */
package ixvilor.movil.simbroca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

	private final DBHelper db = new DBHelper(RuntimeEnvironment.getApplication(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);

	private List<NameValuePair> status(String s) {
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		p.add(new BasicNameValuePair("status", s));
		return p;
	}

	@Test
	public void modificarYEliminarSoloConUnaFila() {
		// insertar returns the new row id. The row is the last one inserted, so id + 1 names no
		// row.
		int id = (int) db.insertar(status("2"));
		assertTrue(db.modificar(id, status("1")));
		assertFalse(db.modificar(id + 1, status("1")));
		assertFalse(db.eliminar(id + 1));
		assertTrue(db.eliminar(id));
		assertFalse(db.eliminar(id));
	}

	@Test
	public void onUpgradeDejaLasTablasVaciasYUsables() {
		db.insertar(status("2"));
		db.execute("INSERT INTO fenologias (id, name) VALUES (1, 'Floración')");
		// The test calls onUpgrade directly with versions 9 to 10 to copy a schema bump without
		// reopening the database.
		db.onUpgrade(db.getWritableDatabase(), 9, 10);
		assertEquals(0, db.selectFromTable("fenologias").getCount());
		assertEquals(0, db.getReadableDatabase().rawQuery("SELECT id FROM muestreo_broca", null).getCount());
		assertTrue(db.insertar(status("2")) > 0);
		assertTrue(db.execute("INSERT INTO fenologias (id, name) VALUES (1, 'Floración')"));
	}
}
