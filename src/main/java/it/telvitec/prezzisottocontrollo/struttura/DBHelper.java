/*
 * Creates and migrates the app's SQLite database. onCreate builds four tables (articles, settings,
 * price history and exchange rates), then setup seeds one settings row and two exchange-rate rows.
 * onUpgrade runs cumulative steps chosen by the old schema version, so a database several versions
 * behind runs every later step in order. The settings table takes its column names from the
 * constants in Impostazioni, which keeps this schema aligned with the code that reads and writes
 * settings.
 */
package it.telvitec.prezzisottocontrollo.struttura;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import it.telvitec.prezzisottocontrollo.toolbox;

import java.util.Calendar;

public class DBHelper extends SQLiteOpenHelper {

    public static final String NOME_DB = "priceadviser";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases. onCreate
     * runs only when no database exists yet.
     */
    public static final int VERSIONE_DB = 5;

    public static final String CREATE_TABLE_ARTICOLI =  "CREATE TABLE IF NOT EXISTS articoli ( " +
                    "id_articolo integer primary key autoincrement, " +
                    "nome TEXT," +
                    "url TEXT," +
                    "ultimo_prezzo DOUBLE," +
                    "data TEXT," +
                    "prezzo_precedente DOUBLE," +
                    "prezzo_min DOUBLE," +
                    "prezzo_max DOUBLE," +
                    "data_update TEXT," +
                    "flag_notifica INT, " +
                    "soglia INT, " +
                    "sito INT, " +
                    "stato INT );";

    /**
     * Built from Impostazioni's column constants, so this schema matches the COLONNE projection
     * that Impostazioni.loadSetup queries.
     */
    public static final String CREATE_TABLE_IMPOSTAZIONI =  "CREATE TABLE IF NOT EXISTS " + Impostazioni.TABELLA + " ( " +
                    Impostazioni.ID + " integer primary key autoincrement, " +
                    Impostazioni.STATO + " INT," +
                    Impostazioni.AGGIORNA_AVVIO + " INT," +
                    Impostazioni.AGGIORNA_BACKGROUND + " INT," +
                    Impostazioni.INTERVALLO + " INT," +
                    Impostazioni.ORDINA_PER + " INT," +
                    Impostazioni.NOTIFICA + " INT," +
                    Impostazioni.SILENTE + " INT," +
                    Impostazioni.SILENTE_START + " TEXT," +
                    Impostazioni.SILENTE_STOP + " TEXT," +
                    Impostazioni.AUTOBACKUP + " INT," +
                    Impostazioni.LASTUPDATE + " TEXT );";

    /**
     * Each row records one price of an article, linked to articoli by id_articolo. No foreign key
     * enforces that link.
     */
    public static final String CREATE_TABLE_PREZZI =  "CREATE TABLE IF NOT EXISTS storico_prezzi ( " +
            "id_prezzo integer primary key autoincrement, " +
            "id_articolo INT," +
            "prezzo DOUBLE," +
            "data TEXT);";

    public static final String CREATE_TABLE_CAMBI =  "CREATE TABLE IF NOT EXISTS tassi_di_cambio ( " +
            "id_cambio integer primary key autoincrement, " +
            "valuta STRING," +
            "tasso DOUBLE," +
            " data_update STRING " +
            " );";

    /**
     * Both setup and onUpgrade use these default rates, so fresh and upgraded databases seed
     * identical exchange-rate rows.
     */
    double GBL_default = 0.709495;
    double USD_default = 1.10587;

    public DBHelper(Context context) {
        super(context, NOME_DB, null, VERSIONE_DB);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_ARTICOLI);
        db.execSQL(CREATE_TABLE_IMPOSTAZIONI);
        db.execSQL(CREATE_TABLE_PREZZI);
        db.execSQL(CREATE_TABLE_CAMBI);
        // Seeding must come after table creation, because setup inserts into the settings and
        // exchange-rate tables.
        setup(db);
    }

    /**
     * Inserts the single settings row that Impostazioni reads and updates, with id 0, background
     * update on and the other flags off. It also inserts two rate rows with ids 0 and 1. Calling
     * it again on a seeded database makes each insert hit an existing primary key, and insert then
     * returns -1 instead of adding rows.
     */
    public void setup(SQLiteDatabase db) {
        ContentValues v = new ContentValues();
        v.put(Impostazioni.ID, 0);
        v.put(Impostazioni.STATO, 0);
        v.put(Impostazioni.AGGIORNA_AVVIO, 0);
        v.put(Impostazioni.AGGIORNA_BACKGROUND, 1);
        v.put(Impostazioni.INTERVALLO, 240);
        v.put(Impostazioni.ORDINA_PER, 0);
        v.put(Impostazioni.NOTIFICA, 0);
        v.put(Impostazioni.SILENTE, 0);
        v.put(Impostazioni.SILENTE_START, "22:30");
        v.put(Impostazioni.SILENTE_STOP, "7:30");
        v.put(Impostazioni.AUTOBACKUP, 0);
        // Uses the same full format that Impostazioni.loadSetup parses back with
        // stringDBToCalendar.
        v.put(Impostazioni.LASTUPDATE, toolbox.CalendarToStringForDB(Calendar.getInstance()));
        db.insert(Impostazioni.TABELLA, null, v);

        ContentValues valutaUsd = new ContentValues();
        valutaUsd.put("id_cambio", 0);
        valutaUsd.put("valuta", "EUR_USD");
        valutaUsd.put("tasso", USD_default);
        valutaUsd.put("data_update", toolbox.CalendarToStringForDB(Calendar.getInstance()));
        db.insert("tassi_di_cambio", null, valutaUsd);

        ContentValues valutaGbl = new ContentValues();
        valutaGbl.put("id_cambio", 1);
        valutaGbl.put("valuta", "EUR_GBL");
        valutaGbl.put("tasso", GBL_default);
        valutaGbl.put("data_update", toolbox.CalendarToStringForDB(Calendar.getInstance()));
        db.insert("tassi_di_cambio", null, valutaGbl);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The steps are separate if blocks, not else-if, so they accumulate. From version 2, every
        // step runs. From version 3, only the EUR_GBL row, the column addition and the final check
        // run.
        if (oldVersion < 3) {
            db.execSQL(CREATE_TABLE_CAMBI);
            ContentValues v = new ContentValues();
            v.put("id_cambio", 0);
            v.put("valuta", "EUR_USD");
            v.put("tasso", USD_default);
            v.put("data_update", toolbox.CalendarToStringForDB(Calendar.getInstance()));
            db.insert("tassi_di_cambio", null, v);
        }

        if (oldVersion < 4) {
            ContentValues v = new ContentValues();
            v.put("id_cambio", 1);
            v.put("valuta", "EUR_GBL");
            v.put("tasso", GBL_default);
            v.put("data_update", toolbox.CalendarToStringForDB(Calendar.getInstance()));
            db.insert("tassi_di_cambio", null, v);
        }

        if (oldVersion < 5) {
            // The DEFAULT literal is fixed here, once, so every existing settings row receives the
            // moment of the upgrade as its last_update.
            String upgradeScript = "ALTER TABLE " + Impostazioni.TABELLA + " ADD COLUMN " + Impostazioni.LASTUPDATE + " TEXT DEFAULT '" + toolbox.CalendarToStringForDB(Calendar.getInstance()) + "'";
            db.execSQL(upgradeScript);
        }

        if (oldVersion < 6) {
            // add the last_update column only if it is still missing
            Cursor cursor = db.rawQuery("SELECT * FROM " + Impostazioni.TABELLA,null);
            int lastUpdateColumnIndex = cursor.getColumnIndex(Impostazioni.LASTUPDATE);
            cursor.close();
            if (lastUpdateColumnIndex < 0) {
                db.execSQL("ALTER TABLE " + Impostazioni.TABELLA + " ADD COLUMN " + Impostazioni.LASTUPDATE + " TEXT;");

                ContentValues v = new ContentValues();
                v.put(Impostazioni.LASTUPDATE, toolbox.CalendarToStringForDB(Calendar.getInstance()));
                // A null where clause stamps every settings row, filling the column that was just
                // added empty.
                db.update(Impostazioni.TABELLA, v, null, null);
            }
        }
    }
}
