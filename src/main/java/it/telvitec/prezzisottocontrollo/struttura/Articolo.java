/*
 * Models one tracked product: its current, previous, minimum and maximum price, insertion and
 * update dates, notification rule, threshold, site and on/off state. It maps that product to the
 * "articoli" table and its price history to "storico_prezzi". load reads every product, attaches
 * its history and appends it to the ListArticoli singleton. add inserts a product together with
 * its first history row, update rewrites every column and appends history only when told the price
 * changed, and delete removes the history before the product. Dates are stored as strings and
 * booleans as ints, converted through toolbox in both directions.
 */
package it.telvitec.prezzisottocontrollo.struttura;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.telvitec.prezzisottocontrollo.toolbox;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Articolo {
	public static String TAGS_IMG_AMAZON = "data-old-hires";
	private long id;
	private String nome;
	private List<Prezzi> storico;
	private double ultimo_prezzo;
	private Calendar data_inserimento;
	private double prezzo_precedente;
	private double prezzo_min;
	private double prezzo_max;
	private Calendar last_update;
	private String URL;
	private int flag_notifica_quando;
	/**
	 * Values stored in flag_notifica_quando and its FLAG_NOTIFICA column: 0, 1 or 2.
	 */
	public static final int FLAG_NOTICAMI_TUTTO = 0;
	public static final int FLAG_NOTICAMI_RIBASSI = 1;
	public static final int FLAG_NOTICAMI_SOGLIA = 2;
	/**
	 * Notification type values. Their order matches the label array the settings adapter indexes
	 * with getNotifica.
	 */
	public static final int FLAG_NOTITYPE_NOTIFICA = 0;
	public static final int FLAG_NOTITYPE_NOTI_VIBRA = 1;
	public static final int FLAG_NOTITYPE_NOTI_SUONA = 2;
	private int soglia;
	private int sito_id;
	private boolean stato;
	
	public final static String TABELLA = "articoli";
	public final static String ID = "id_articolo";
	public final static String NOME = "nome";
	public final static String ULTIMO_PREZZO = "ultimo_prezzo";
	public final static String DATA = "data";
	public final static String PREZZO_PRECEDENTE = "prezzo_precedente";
	public final static String PREZZO_MIN = "prezzo_min";
	public final static String PREZZO_MAX = "prezzo_max";
	public final static String DATA_UPDATE = "data_update";
	public final static String URL_SITO = "url";
	public final static String FLAG_NOTIFICA = "flag_notifica";
	public final static String SOGLIA = "soglia";
	public final static String SITO = "sito";
	public final static String STATO = "stato";
    /**
     * The order of this array fixes the cursor indexes load reads, from 0 for ID to 12 for STATO.
     * Reordering it without changing load would shift every field.
     */
    public static final String[] COLONNE = new String[]{ID, NOME, URL_SITO, ULTIMO_PREZZO, DATA, PREZZO_PRECEDENTE, PREZZO_MIN, PREZZO_MAX, DATA_UPDATE, FLAG_NOTIFICA, SOGLIA, SITO , STATO};
	
	/**
	 * A lazily created shared instance, returned on every later call. It is separate from the
	 * objects built by the constructors.
	 */
	private static Articolo instance = null;
	public static Articolo getInstance() {
		if(instance == null)
			instance = new Articolo();
		return instance;
	}

	public Articolo(){}
	
	/**
	 * storico is not set here and stays null until setStorico is called, as load does.
	 */
	public Articolo(long id,
					String nome,
					String URL,
					double ultimo_prezzo,
					Calendar data_inserimento,
					double prezzo_precedente,
					double prezzo_min,
					double prezzo_max,
					Calendar last_update,
					int flag_notifica_quando,
					int soglia,
					int sito_id,
					boolean stato
					){
		this.id = id;
		this.nome = nome;
		this.URL = URL;
		this.ultimo_prezzo = ultimo_prezzo;
		this.data_inserimento = data_inserimento;
		this.prezzo_precedente = prezzo_precedente;
		this.prezzo_min = prezzo_min;
		this.prezzo_max = prezzo_max;
		this.last_update = last_update;
		this.soglia = soglia;
		this.flag_notifica_quando = flag_notifica_quando;
		this.sito_id = sito_id;
		this.stato = stato;
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}

	public List<Prezzi> getStorico() {
		return storico;
	}
	public void setStorico(List<Prezzi> storico) {
		this.storico = storico;
	}

	public String getNome() {
		return nome;
	}
	public void setNome(String nome) {
		this.nome = nome;
	}
	
	public double getPrezzo_precedente() {
		return prezzo_precedente;
	}
	public void setPrezzo_precedente(double prezzo_precedente) {
		this.prezzo_precedente = prezzo_precedente;
	}
	
	public double getUltimo_prezzo() {
		return ultimo_prezzo;
	}
	public void setUltimo_prezzo(double ultimo_prezzo) {
		this.ultimo_prezzo = ultimo_prezzo;
	}
	
	public int getSoglia() {
		return soglia;
	}

	public void setSoglia(int soglia) {
		this.soglia = soglia;
	}

	public Calendar getData_inserimento() {
		return data_inserimento;
	}

	public void setData_inserimento(Calendar data_inserimento) {
		this.data_inserimento = data_inserimento;
	}

	public Calendar getData_update() {
		return last_update;
	}

	public String getURL() {
		return URL;
	}

	public void setURL(String uRL) {
		URL = uRL;
	}

	public int getFlag_notifica_quando() {
		return flag_notifica_quando;
	}

	public void setFlag_notifica_quando(int flag_notifica_quando) {
		this.flag_notifica_quando = flag_notifica_quando;
	}

	public void setData_update(Calendar last_update) {
		this.last_update = last_update;
	}

	public double getPrezzo_min() {
		return prezzo_min;
	}

	public void setPrezzo_min(double prezzo_min) {
		this.prezzo_min = prezzo_min;
	}

	public double getPrezzo_max() {
		return prezzo_max;
	}

	public void setPrezzo_max(double prezzo_max) {
		this.prezzo_max = prezzo_max;
	}

	public int getSito_id() {
		return sito_id;
	}

	public void setSito_id(int sito_id) {
		this.sito_id = sito_id;
	}

	public boolean isStato() {
		return stato;
	}

	public void setStato(boolean stato) {
		this.stato = stato;
	}


    /**
     * Reads every row of the products table. It appends each product to the ListArticoli singleton
     * rather than returning it, and returns true in every case that does not throw.
     */
    public boolean load(SQLiteDatabase db){
        ListArticoli articoli = ListArticoli.getInstance();
        Articolo this_articolo;
		String url;

        Cursor result = db.query(Articolo.TABELLA, Articolo.COLONNE, null, null, null, null,
                null);
        while(result.moveToNext()) {
			// Previous, minimum and maximum prices and history prices pass through
			// toolbox.formatta_double2, while the last price is taken as stored. The date strings
			// are parsed with toolbox.stringDBToCalendar.
			this_articolo = new Articolo(result.getInt(0), //id
					result.getString(1), //nome
					result.getString(2), //URL_SITO
					result.getDouble(3), //ULTIMO_PREZZO
					toolbox.stringDBToCalendar(result.getString(4)), //DATA
					toolbox.formatta_double2(result.getDouble(5)), //PREZZO_PRECEDENTE
					toolbox.formatta_double2(result.getDouble(6)), //PREZZO_MIN
					toolbox.formatta_double2(result.getDouble(7)), //PREZZO MAX
					toolbox.stringDBToCalendar(result.getString(8)), //DATA_UPDATE
					result.getInt(9), //FLAG_NOTIFICA
					result.getInt(10), //SOGLIA
					result.getInt(11), //SITO
					toolbox.intToBoolean(result.getInt(12)));//STATO

			//UPDATE AMAZON URL
			url = this_articolo.getURL();
			// Plain-http Amazon links are rewritten to https only on the object in memory. The
			// database keeps the old URL until the product is saved through update.
			if(url != null) {
				this_articolo.setURL(url.replace("http://www.amazon.", "https://www.amazon."));
			}

			// Runs one history query per product, filtering on the numeric id joined into the
			// where string. The cursor is closed before moving to the next product.
			Cursor result_prezzi = db.query("storico_prezzi", new String []{"id_prezzo", "id_articolo", "prezzo", "data"}, "id_articolo" + "=" + this_articolo.id, null, null, null, null);
			List<Prezzi> storico = new ArrayList<Prezzi>();
			while(result_prezzi.moveToNext()){
				storico.add(new Prezzi(result_prezzi.getInt(0), result_prezzi.getInt(1), toolbox.formatta_double2(result_prezzi.getDouble(2)), toolbox.stringDBToCalendar(result_prezzi.getString(3))));
			}
			result_prezzi.close();
			this_articolo.setStorico(storico);
			articoli.add(this_articolo);
		}
		if(result != null) {
			result.close();
		}
        return true;
    }

	/**
	 * Aggiunge il nuovo articolo nel db locale
	 */
	public static long add(SQLiteDatabase db, Articolo new_articolo){
    	// A null product returns 0 and writes nothing. Otherwise the id column is left out, so the
    	// database assigns it, and the value returned is the row id from SQLiteDatabase.insert.
    	if(new_articolo == null){
    		return 0;
    	}else{
    		ContentValues v = new ContentValues();
        	v.put(Articolo.NOME, new_articolo.nome);
        	v.put(Articolo.URL_SITO, new_articolo.URL);
        	v.put(Articolo.ULTIMO_PREZZO, new_articolo.ultimo_prezzo);
        	v.put(Articolo.DATA, toolbox.CalendarToStringForDB(new_articolo.data_inserimento));
        	v.put(Articolo.PREZZO_PRECEDENTE, new_articolo.prezzo_precedente);
        	v.put(Articolo.PREZZO_MIN, new_articolo.prezzo_min);
        	v.put(Articolo.PREZZO_MAX, new_articolo.prezzo_max);
        	v.put(Articolo.DATA_UPDATE,toolbox.CalendarToStringForDB(new_articolo.last_update));
        	v.put(Articolo.FLAG_NOTIFICA, new_articolo.flag_notifica_quando);
        	v.put(Articolo.SOGLIA, new_articolo.soglia);
        	v.put(Articolo.SITO, new_articolo.sito_id);
        	v.put(Articolo.STATO, toolbox.booleanToInt(new_articolo.stato));
        	long id = db.insert(Articolo.TABELLA, null, v);

        	//inserisco anche il primo prezzo
			ContentValues v1 = new ContentValues();
			// The first history row links to the new id and records the current price with the
			// insertion date.
			v1.put("id_articolo", id);
			v1.put("prezzo", new_articolo.ultimo_prezzo);
			v1.put("data", toolbox.CalendarToStringForDB(new_articolo.data_inserimento));
			db.insert("storico_prezzi", null, v1);

        	return id;
    	}
	}
	
	/**
	 * Aggiorna i valori dell'articolo
	 */
	public static boolean update(SQLiteDatabase db, Articolo update_articolo, boolean prezzo_cambiato) {
		// Every column except the id is overwritten from the object, and the row is matched on the
		// object's id.
		ContentValues v = new ContentValues();
		v.put(Articolo.NOME, update_articolo.nome);
		v.put(Articolo.URL_SITO, update_articolo.URL);
		v.put(Articolo.ULTIMO_PREZZO, update_articolo.ultimo_prezzo);
		v.put(Articolo.DATA, toolbox.CalendarToStringForDB(update_articolo.data_inserimento));
		v.put(Articolo.PREZZO_PRECEDENTE, update_articolo.prezzo_precedente);
		v.put(Articolo.PREZZO_MIN, update_articolo.prezzo_min);
		v.put(Articolo.PREZZO_MAX, update_articolo.prezzo_max);
		v.put(Articolo.DATA_UPDATE,toolbox.CalendarToStringForDB(update_articolo.last_update));
		v.put(Articolo.FLAG_NOTIFICA, update_articolo.flag_notifica_quando);
		v.put(Articolo.SOGLIA, update_articolo.soglia);
		v.put(Articolo.SITO, update_articolo.sito_id);
		v.put(Articolo.STATO, toolbox.booleanToInt(update_articolo.stato));
		db.update(Articolo.TABELLA, v, Articolo.ID+"="+update_articolo.id, null);

		//se il prezzo è cambiato lo aggiungo anche allo storico
		if(prezzo_cambiato) {
			ContentValues v1 = new ContentValues();
			v1.put("id_articolo", update_articolo.id);
			v1.put("prezzo", update_articolo.ultimo_prezzo);
			v1.put("data", toolbox.CalendarToStringForDB(update_articolo.last_update));
			db.insert("storico_prezzi", null, v1);
		}
		return true;
	}
	
	/**
	 * Changes only the state column of one product, leaving every other field untouched.
	 */
	public static boolean updateStato(SQLiteDatabase db, int articolo_id, boolean stato) {
    	//UPDATE
    	ContentValues v = new ContentValues();
    	v.put(Articolo.STATO, toolbox.booleanToInt(stato));
    	db.update(Articolo.TABELLA, v, Articolo.ID+"="+articolo_id, null);
    	return true;
    }
	
	/**
	 * Removes the product's history rows first, then the product. It returns true only if a
	 * product row was actually deleted, so an unknown id gives false.
	 */
	public static boolean delete(SQLiteDatabase db, long id){
		//elimina lo storico prezzi
		db.delete("storico_prezzi", "id_articolo" +"="+id, null);
		return (db.delete(Articolo.TABELLA, Articolo.ID+"="+id, null)>0);
	}
}
