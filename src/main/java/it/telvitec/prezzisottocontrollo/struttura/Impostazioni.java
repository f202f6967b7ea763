/*
 * Models the app's settings and maps them to the one row of the settings table. The static
 * loadSetup reads that row into an instance, turning integer flags into booleans and stored time
 * strings into Calendar values through toolbox helpers. update, updatePremium and updateLast write
 * a whole instance or single fields back, always to every row of the table. DBHelper shares the
 * column-name constants, creates the table and inserts its row. getImpostazioniList supplies
 * localized title and subtitle pairs that do not depend on the stored values.
 */
package it.telvitec.prezzisottocontrollo.struttura;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.telvitec.prezzisottocontrollo.R;
import it.telvitec.prezzisottocontrollo.toolbox;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Impostazioni {

    /**
     * DBHelper's CREATE statement and every query here use these names, so renaming a constant
     * changes both the schema and the queries.
     */
    public static final String TABELLA = "impostazioni";

    public static final String ID = "id_impostazione";
    public static final String STATO = "stato";
    public static final String AGGIORNA_AVVIO = "aggiorna_avvio";
    public static final String AGGIORNA_BACKGROUND = "aggiorna_background";
    public static final String INTERVALLO = "intervallo";
    public static final String ORDINA_PER = "ordina_per";
    public static final String NOTIFICA = "notifica";
    public static final String SILENTE = "silente";
    public static final String SILENTE_START = "silente_start";
    public static final String SILENTE_STOP = "silente_stop";
    public static final String AUTOBACKUP = "autobackup";
    public static final String LASTUPDATE = "last_update";

    /**
     * Projection for loadSetup. It must include every column that method requests by name.
     */
    public static final String[] COLONNE = { ID,STATO,AGGIORNA_AVVIO,AGGIORNA_BACKGROUND,INTERVALLO,ORDINA_PER,NOTIFICA,SILENTE,SILENTE_START,SILENTE_STOP,AUTOBACKUP,LASTUPDATE };

    /**
     * Stored in the STATO column. Likewise silente_mode, auto_backup, start_silente, stop_silente
     * and last_update map to SILENTE, AUTOBACKUP, SILENTE_START, SILENTE_STOP and LASTUPDATE.
     */
    private boolean premium;
    private boolean aggiorna_avvio;
    private boolean aggiorna_background;
    private int ordina_per;
    private int notifica;
    private boolean silente_mode;
    private boolean auto_backup;

    private int intervallo;

    /**
     * Written and read with toolbox's Lite conversion pair, unlike last_update, which uses the
     * full pair.
     */
    private Calendar start_silente;
    private Calendar stop_silente;

    private Calendar last_update;

    /**
     * Sets only premium and the interval. The booleans stay false, the other ints stay 0 and the
     * three Calendar fields stay null.
     */
    public Impostazioni(boolean premium, int intervallo) {
        this.premium = premium;
        this.intervallo = intervallo;
    }

    /**
     * Parameter order must match the positional reads in loadSetup, which calls this constructor.
     */
    public Impostazioni(boolean premium, boolean aggiorna_avvio, boolean aggiorna_background, int intervallo, int ordina_per, int notifica, boolean silente_mode, Calendar start_silente, Calendar stop_silente, boolean auto_backup, Calendar last_update) {
        this.premium = premium;
        this.aggiorna_avvio = aggiorna_avvio;
        this.aggiorna_background = aggiorna_background;
        this.intervallo = intervallo;
        this.ordina_per = ordina_per;
        this.notifica = notifica;
        this.silente_mode = silente_mode;
        this.start_silente = start_silente;
        this.stop_silente = stop_silente;
        this.auto_backup = auto_backup;
        this.last_update = last_update;
    }

    public Impostazioni() { }

    public int getIntervallo() {
        return this.intervallo;
    }

    public void setIntervallo(int intervallo) {
        this.intervallo = intervallo;
    }

    public boolean isAggiorna_avvio() {
        return aggiorna_avvio;
    }

    public void setAggiorna_avvio(boolean aggiorna_avvio) {
        this.aggiorna_avvio = aggiorna_avvio;
    }

    public boolean isAggiorna_background() {
        return aggiorna_background;
    }

    public void setAggiorna_background(boolean aggiorna_background) {
        this.aggiorna_background = aggiorna_background;
    }

    public int getOrdina_per() {
        return ordina_per;
    }

    public void setOrdina_per(int ordina_per) {
        this.ordina_per = ordina_per;
    }

    public int getNotifica() {
        return notifica;
    }

    public void setNotifica(int notifica) {
        this.notifica = notifica;
    }

    public boolean isSilente_mode() {
        return silente_mode;
    }

    public void setSilente_mode(boolean silente_mode) {
        this.silente_mode = silente_mode;
    }

    public Calendar getStart_silente() {
        return start_silente;
    }

    public void setStart_silente(Calendar start_silente) {
        this.start_silente = start_silente;
    }

    public Calendar getStop_silente() {
        return stop_silente;
    }

    public void setStop_silente(Calendar stop_silente) {
        this.stop_silente = stop_silente;
    }

    public boolean isAuto_backup() {
        return auto_backup;
    }

    public void setAuto_backup(boolean auto_backup) {
        this.auto_backup = auto_backup;
    }

    public Calendar getLast_update() {
        return last_update;
    }

    public void setLast_update(Calendar last_update) {
        this.last_update = last_update;
    }

    /**
     * Reads only the first row of the settings table, the one DBHelper.setup inserts, and ignores
     * any further rows. STATO becomes premium. The silence bounds and last_update go through
     * different toolbox parsers because they are stored in different string forms: for example,
     * setup writes the silence start as 22:30 but last_update as a full timestamp.
     */
    public static Impostazioni loadSetup(SQLiteDatabase db) {
        Cursor result = db.query(Impostazioni.TABELLA, Impostazioni.COLONNE, null, null, null, null, null);
        result.moveToFirst();

        Impostazioni sett = new Impostazioni(toolbox.getBooleanForName(result,Impostazioni.STATO),
                toolbox.getBooleanForName(result,Impostazioni.AGGIORNA_AVVIO),
                toolbox.getBooleanForName(result,Impostazioni.AGGIORNA_BACKGROUND),
                toolbox.getIntForName(result,Impostazioni.INTERVALLO),
                toolbox.getIntForName(result,Impostazioni.ORDINA_PER),
                toolbox.getIntForName(result,Impostazioni.NOTIFICA),
                toolbox.getBooleanForName(result,Impostazioni.SILENTE),
                toolbox.stringLiteDBToCalendar(toolbox.getStringForName(result,Impostazioni.SILENTE_START)),
                toolbox.stringLiteDBToCalendar(toolbox.getStringForName(result,Impostazioni.SILENTE_STOP)),
                toolbox.getBooleanForName(result,Impostazioni.AUTOBACKUP),
                toolbox.stringDBToCalendar(toolbox.getStringForName(result, Impostazioni.LASTUPDATE)));

        if(result != null)
            result.close();

        return sett;
    }

    /**
     * Builds fourteen two-element arrays of title and subtitle from string resources, in three
     * groups: update options, notifications with the silence window, and backup and restore.
     * Entries without a subtitle carry an empty string rather than null. The result ignores this
     * instance's fields, and inserting or reordering an entry shifts the position of every later
     * one.
     */
    public List<String[]> getImpostazioniList(Context ctx) {
        List<String[]> set_option = new ArrayList<String[]>();

        String[] aggiornamento = {ctx.getString(R.string.aggiornamento),""};
        set_option.add(aggiornamento);
        String[] aggiornaAvvio = {ctx.getString(R.string.aggiorna_avvio),ctx.getString(R.string.aggiorna_avvio_sub)};
        set_option.add(aggiornaAvvio);
        String[] aggiornaAuto = {ctx.getString(R.string.aggiorna_auto),ctx.getString(R.string.aggiorna_auto_sub)};
        set_option.add(aggiornaAuto);
        String[] intAggiorna = {ctx.getString(R.string.int_aggiorna),""};
        set_option.add(intAggiorna);
        String[] aggiornaTassi = {ctx.getString(R.string.aggiorna_tassi),ctx.getString(R.string.aggiorna_tassi_sub)};
        set_option.add(aggiornaTassi);

        String[] notifiche = {ctx.getString(R.string.notifiche),""};
        set_option.add(notifiche);
        String[] tipoNotifiche = {ctx.getString(R.string.tipo_notifiche),""};
        set_option.add(tipoNotifiche);
        String[] sileMode = {ctx.getString(R.string.sile_mode),ctx.getString(R.string.sile_mode_sub)};
        set_option.add(sileMode);
        String[] inizioSile = {ctx.getString(R.string.inizio_sile),""};
        set_option.add(inizioSile);
        String[] fineSile = {ctx.getString(R.string.fine_sile),""};
        set_option.add(fineSile);

        String[] backupRipristino = {ctx.getString(R.string.backup_ripristino),""};
        set_option.add(backupRipristino);
        String[] backup = {ctx.getString(R.string.backup),ctx.getString(R.string.backup_sub)};
        set_option.add(backup);
        String[] ripristina = {ctx.getString(R.string.ripristina),ctx.getString(R.string.ripristina_sub)};
        set_option.add(ripristina);
        String[] autoBackup = {ctx.getString(R.string.auto_backup),ctx.getString(R.string.auto_backup_sub)};
        set_option.add(autoBackup);

        return set_option;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    /**
     * Changes only STATO and leaves the other settings as stored. The null where clause applies
     * the change to every row, and the method returns true whatever the update affected.
     */
    public static boolean updatePremium(SQLiteDatabase db, boolean premium) {
        ContentValues v = new ContentValues();
        v.put(Impostazioni.STATO,toolbox.booleanToInt(premium));
        db.update(Impostazioni.TABELLA,v,null,null);

        return true;
    }

    /**
     * Overwrites every settings column on all rows with update_set's fields. An instance built
     * with the two-argument constructor therefore also writes its default values over the other
     * columns. Booleans pass through booleanToInt, and each Calendar uses the formatter paired
     * with the parser loadSetup applies to that column.
     */
    public static boolean update(SQLiteDatabase db, Impostazioni update_set) {
        ContentValues v = new ContentValues();
        v.put(Impostazioni.STATO,toolbox.booleanToInt(update_set.premium));
        v.put(Impostazioni.AGGIORNA_AVVIO,toolbox.booleanToInt(update_set.aggiorna_avvio));
        v.put(Impostazioni.AGGIORNA_BACKGROUND,toolbox.booleanToInt(update_set.aggiorna_background));
        v.put(Impostazioni.INTERVALLO,update_set.intervallo);
        v.put(Impostazioni.ORDINA_PER,update_set.ordina_per);
        v.put(Impostazioni.NOTIFICA,update_set.notifica);
        v.put(Impostazioni.SILENTE,toolbox.booleanToInt(update_set.silente_mode));
        v.put(Impostazioni.SILENTE_START,toolbox.CalendarToStringLiteForDB(update_set.start_silente));
        v.put(Impostazioni.SILENTE_STOP,toolbox.CalendarToStringLiteForDB(update_set.stop_silente));
        v.put(Impostazioni.AUTOBACKUP,toolbox.booleanToInt(update_set.auto_backup));
        v.put(Impostazioni.LASTUPDATE,toolbox.CalendarToStringForDB(update_set.last_update));
        db.update(Impostazioni.TABELLA,v,null,null);
        return true;
    }
    /**
     * Writes only last_update, in the full format that loadSetup parses with stringDBToCalendar.
     * Returns true unconditionally.
     */
    public static boolean updateLast(SQLiteDatabase db, Calendar last) {
        ContentValues v = new ContentValues();
        v.put(Impostazioni.LASTUPDATE,toolbox.CalendarToStringForDB(last));
        db.update(Impostazioni.TABELLA,v,null,null);
        return true;
    }
}
