/*
 * Robolectric tests of the storage layer. They cover the upgrade of a version-2 database, an
 * article's add, update, history, archive and delete, ListArticoli filtering, date statistics and
 * sorting in memory, and a settings round trip. The articolo helper sets one price in all four
 * price fields. carica reloads the ListArticoli singleton from the database before each lookup, so
 * reads reflect what was saved, not earlier memory.
 */
package it.telvitec.prezzisottocontrollo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import it.telvitec.prezzisottocontrollo.struttura.Articolo;
import it.telvitec.prezzisottocontrollo.struttura.DBHelper;
import it.telvitec.prezzisottocontrollo.struttura.Impostazioni;
import it.telvitec.prezzisottocontrollo.struttura.ListArticoli;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    Application app = RuntimeEnvironment.getApplication();

    static Calendar alle(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    /**
     * stato decides the list: true puts the article among the monitored, false among the archived.
     * The flag, threshold and site are all 0.
     */
    static Articolo articolo(long id, String url, double prezzo, long inserito, long aggiornato, boolean stato) {
        return new Articolo(id, "Articolo " + id, url, prezzo, alle(inserito), prezzo, prezzo, prezzo, alle(aggiornato), 0, 0, 0, stato);
    }

    static Articolo carica(SQLiteDatabase db, long id) {
        ListArticoli.getInstance().load(db);
        // Returns null for an id no longer in the database, as the check after delete relies on.
        return ListArticoli.getInstance().getForId((int) id);
    }

    @Test
    public void unDatabaseDellaVersione2EAggiornatoAlla5() {
        // The old database is written at the very path DBHelper opens, so the helper finds version
        // 2 and upgrades it rather than creating a new one.
        File file = app.getDatabasePath(DBHelper.NOME_DB);
        file.getParentFile().mkdirs();
        SQLiteDatabase vecchio = SQLiteDatabase.openOrCreateDatabase(file, null);
        vecchio.execSQL(DBHelper.CREATE_TABLE_ARTICOLI);
        vecchio.execSQL(DBHelper.CREATE_TABLE_PREZZI);
        // This old settings table has eleven columns; the asserts below show the upgrade keeps the
        // 120 interval and fills a last-update time.
        vecchio.execSQL("CREATE TABLE impostazioni ( id_impostazione integer primary key autoincrement, stato INT, aggiorna_avvio INT,"
                + " aggiorna_background INT, intervallo INT, ordina_per INT, notifica INT, silente INT, silente_start TEXT, silente_stop TEXT, autobackup INT);");
        vecchio.execSQL("INSERT INTO impostazioni VALUES (0, 1, 0, 1, 120, 0, 0, 0, '22:30', '7:30', 0)");
        // Version 2 is what makes DBHelper run its upgrade up to VERSIONE_DB.
        vecchio.setVersion(2);
        vecchio.close();

        SQLiteDatabase db = new DBHelper(app).getWritableDatabase();
        assertEquals(DBHelper.VERSIONE_DB, db.getVersion());
        assertEquals(2, DatabaseUtils.queryNumEntries(db, toolbox.TABELLA));
        Impostazioni setup = Impostazioni.loadSetup(db);
        assertEquals(120, setup.getIntervallo());
        // The upgrade must set the last update to within two minutes (120000 ms) of now.
        assertTrue(Math.abs(setup.getLast_update().getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) < 120000);
        db.close();
    }

    @Test
    public void aggiuntaAggiornamentoEStoricoDiUnArticolo() {
        SQLiteDatabase db = new DBHelper(app).getWritableDatabase();
        long id = Articolo.add(db, articolo(0, "http://www.amazon.it/dp/B00ABCDE12", 10, 1000, 1000, true));
        Articolo letto = carica(db, id);
        // Adding an article also writes one history entry holding its first price.
        assertEquals(1, letto.getStorico().size());
        assertEquals(10, letto.getStorico().get(0).getPrezzo(), 0);
        // The URL is read back in https form while the stored column keeps the http form it was
        // saved with, as the query below shows.
        assertEquals("https://www.amazon.it/dp/B00ABCDE12", letto.getURL());
        Cursor riga = db.query(Articolo.TABELLA, new String[]{Articolo.URL_SITO}, null, null, null, null, null);
        riga.moveToFirst();
        assertEquals("http://www.amazon.it/dp/B00ABCDE12", riga.getString(0));
        riga.close();

        letto.setUltimo_prezzo(8);
        // An update with true adds a history entry for the new price of 8; the rename with false
        // does not, so the history ends with 2 entries.
        Articolo.update(db, letto, true);
        letto.setNome("Rinominato");
        Articolo.update(db, letto, false);
        Articolo riletto = carica(db, id);
        assertEquals(8, riletto.getUltimo_prezzo(), 0);
        assertEquals("Rinominato", riletto.getNome());
        assertEquals(2, riletto.getStorico().size());
        assertEquals(8, riletto.getStorico().get(1).getPrezzo(), 0);

        // Switching the state off moves the article from the monitored list to the archived list.
        Articolo.updateStato(db, (int) id, false);
        ListArticoli.getInstance().load(db);
        assertEquals(0, ListArticoli.getInstance().getSottoControllo().getSize());
        assertEquals(1, ListArticoli.getInstance().getArchiviati().getSize());
        assertTrue(Articolo.delete(db, id));
        assertNull(carica(db, id));
        // Deleting an article also removes its history rows.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "storico_prezzi"));
        db.close();
    }

    @Test
    public void filtriDateEOrdinamentoDellaLista() {
        // A new instance rather than the singleton, so this test needs no database.
        ListArticoli lista = new ListArticoli();
        lista.add(articolo(1, "a", 1, 2000, 1000, true));
        lista.add(articolo(2, "b", 1, 3000, 2000, true));
        lista.add(articolo(3, "c", 1, 1000, 4000, true));
        lista.add(articolo(4, "d", 1, 9000, 900000, false));
        assertEquals(3, lista.getSottoControllo().getSize());
        assertEquals(4, lista.getArchiviati().getForIndex(0).getId());
        assertEquals(3, lista.getForId(3).getId());
        assertNull(lista.getForId(9));
        // Date statistics come from the three monitored articles only: latest 4000, least 1000,
        // and mean (1000 + 2000 + 4000) / 3 = 7000 / 3, cut to 2333. The archived article's 900000
        // does not count.
        assertEquals(4000, lista.getMostUpdated().getTimeInMillis());
        assertEquals(2333, lista.getMediumUpdated().getTimeInMillis());
        assertEquals(1000, lista.getLeastUpdated().getTimeInMillis());
        // An empty list reports the current time as its latest update.
        assertTrue(Math.abs(new ListArticoli().getMostUpdated().getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) < 5000);

        // The sort covers archived articles too and orders by insertion time, newest first: 9000,
        // 3000, 2000, 1000 gives ids 4, 2, 1, 3.
        lista.sortPerData(lista);
        assertEquals(4, lista.getForIndex(0).getId());
        assertEquals(2, lista.getForIndex(1).getId());
        assertEquals(1, lista.getForIndex(2).getId());
        assertEquals(3, lista.getForIndex(3).getId());
    }

    @Test
    public void impostazioniSalvateERilette() {
        SQLiteDatabase db = new DBHelper(app).getWritableDatabase();
        // Full dates use the day-month-year_hour:minute form shown; the lite form holds only
        // hour:minute.
        Calendar ultimo = toolbox.stringDBToCalendar("01-02-2026_10:30");
        // Constructor order, matched by the asserts: premium, start-up update, background update,
        // interval, sort order, notification, silent mode, silent start, silent stop, auto backup,
        // last update.
        Impostazioni.update(db, new Impostazioni(true, true, false, 60, 1, 2, true,
                toolbox.stringLiteDBToCalendar("21:15"), toolbox.stringLiteDBToCalendar("06:45"), true, ultimo));
        Impostazioni letto = Impostazioni.loadSetup(db);
        assertTrue(letto.isPremium());
        assertTrue(letto.isAggiorna_avvio());
        assertFalse(letto.isAggiorna_background());
        assertEquals(60, letto.getIntervallo());
        assertEquals(1, letto.getOrdina_per());
        assertEquals(2, letto.getNotifica());
        assertTrue(letto.isSilente_mode());
        assertEquals("21:15", toolbox.CalendarToStringLiteForDB(letto.getStart_silente()));
        assertEquals("06:45", toolbox.CalendarToStringLiteForDB(letto.getStop_silente()));
        assertTrue(letto.isAuto_backup());
        assertEquals(ultimo.getTimeInMillis(), letto.getLast_update().getTimeInMillis());

        // updatePremium and updateLast change only their own value; the interval and start-up flag
        // read back unchanged.
        Impostazioni.updatePremium(db, false);
        Impostazioni.updateLast(db, toolbox.stringDBToCalendar("02-02-2026_11:00"));
        letto = Impostazioni.loadSetup(db);
        assertFalse(letto.isPremium());
        assertEquals("02-02-2026_11:00", toolbox.CalendarToStringForDB(letto.getLast_update()));
        assertEquals(60, letto.getIntervallo());
        assertTrue(letto.isAggiorna_avvio());
        db.close();
    }
}
