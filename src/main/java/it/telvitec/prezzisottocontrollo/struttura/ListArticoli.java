/*
 * Holds an in-memory list of Articolo objects, normally reached through the lazily created shared
 * instance from getInstance. The filter methods return new ListArticoli objects that reference the
 * same Articolo objects, so a change to an article shows in every list that holds it. The date
 * methods summarize data_update over the articles whose stato is true. sortPerData reorders a
 * given list in place by insertion date.
 */
package it.telvitec.prezzisottocontrollo.struttura;

import android.database.sqlite.SQLiteDatabase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ListArticoli {

    private static ListArticoli instance;

    private List<Articolo> articoli;

    public ListArticoli() {
        articoli = new ArrayList<Articolo>();
    }

    /**
     * Created on the first call and shared afterwards. The public constructor still allows
     * independent lists, which the filter methods rely on.
     */
    public static ListArticoli getInstance() {
        if (instance == null) {
            instance = new ListArticoli();
        }
        return instance;
    }

    public List<Articolo> getListArticoli() {
        return articoli;
    }

    public void add(Articolo articolo) {
        this.articoli.add(articolo);
    }

    public Articolo getForIndex(int index) {
        return articoli.get(index);
    }

    /**
     * Linear scan that returns the first article with the matching id, or null when none matches.
     */
    public Articolo getForId(int id) {
        for(int i = 0; i < this.getSize(); i++) {
            Articolo a = this.getForIndex(i);
            if (a.getId() == id)
                return a;
        }
        return null;
    }

    public int getSize() {
        return articoli.size();
    }

    public int getIndexOf(Articolo articolo) {
        return articoli.indexOf(articolo);
    }

    public void set(int index, Articolo articolo) {
        articoli.set(index, articolo);
    }

    /**
     * Empties this list before delegating to Articolo's shared instance, and always returns true.
     */
    public boolean load(SQLiteDatabase db) {
        articoli.clear();
        Articolo.getInstance().load(db);
        return true;
    }

    public void clear() {
        this.articoli.clear();
    }

    /**
     * Keeps articles whose stato is true, in their current order. getArchiviati is its complement.
     */
    public ListArticoli getSottoControllo() {
        ListArticoli art = new ListArticoli();
        for (int i = 0; i < articoli.size(); i++) {
            if (articoli.get(i).isStato())
                art.add(articoli.get(i));
        }
        return art;
    }

    /**
     * Starts from the first tracked article and keeps any later data_update. With no tracked
     * articles it returns the current time, not null.
     */
    public Calendar getMostUpdated() {
        ListArticoli articoli = this.getSottoControllo();
        Calendar data_update;

        if (articoli.getSize() > 0) {
            data_update = articoli.getForIndex(0).getData_update();

            for (int i = 0; i < articoli.getSize(); i++) {
                Calendar mCal = articoli.getForIndex(i).getData_update();
                if (mCal.after(data_update))
                    data_update = mCal;
            }
        } else {
            data_update = Calendar.getInstance();
        }
        return data_update;
    }

    public Calendar getMediumUpdated() {
        ListArticoli articoli = this.getSottoControllo();
        Calendar data_update;

        if (articoli.getSize() > 0) {

            // BigInteger keeps the sum of many epoch-millisecond values from overflowing a long.
            // For example, 1000 and 3000 sum to 4000 and divide by 2 to give 2000. The division
            // truncates any remainder.
            BigInteger total = BigInteger.ZERO;

            for (int i = 0; i < articoli.getSize(); i++) {
                total = total.add(BigInteger.valueOf(articoli.getForIndex(i).getData_update().getTimeInMillis()));
            }
            BigInteger averageMillis = total.divide(BigInteger.valueOf(articoli.getSize()));
            data_update = Calendar.getInstance();
            data_update.setTimeInMillis(averageMillis.longValue());

        } else {
            data_update = Calendar.getInstance();
        }
        return data_update;
    }

    /**
     * Same scan as getMostUpdated, but keeps the earliest data_update, again falling back to the
     * current time when the list is empty.
     */
    public Calendar getLeastUpdated() {
        ListArticoli articoli = this.getSottoControllo();
        Calendar data_update;

        if (articoli.getSize() > 0) {
            data_update = articoli.getForIndex(0).getData_update();

            for (int i = 0; i < articoli.getSize(); i++) {
                Calendar mCal = articoli.getForIndex(i).getData_update();
                if (mCal.before(data_update))
                    data_update = mCal;
            }
        } else {
            data_update = Calendar.getInstance();
        }
        return data_update;
    }

    public ListArticoli getArchiviati() {
        ListArticoli art = new ListArticoli();
        for (int i = 0; i < articoli.size(); i++) {
            if (!articoli.get(i).isStato())
                art.add(articoli.get(i));
        }
        return art;
    }

    /**
     * Bubble sort over the list passed in, not this one, putting the newest data_inserimento
     * first. ultimo records the position of the last swap, so the next pass stops there, and a
     * pass with no swaps leaves -1 and ends the loop. For times t1<t2<t3 in the order t1,t3,t2,
     * the first pass yields t3,t2,t1 with ultimo 1, and the second pass makes no swap.
     */
    public void sortPerData(ListArticoli list_articoli) {
        Articolo articolo_temp = new Articolo();
        for (int alto = list_articoli.getSize() - 1; alto >= 0; ) {
            int ultimo = -1;
            for (int i = 0; i < alto; i++) {
                Calendar date_1 = list_articoli.getForIndex(i).getData_inserimento();
                Calendar date_2 = list_articoli.getForIndex(i + 1).getData_inserimento();
                if (date_1.before(date_2)) {
                    // Scambia elemento(i) con elemento(i+1)
                    articolo_temp = list_articoli.getForIndex(i);
                    list_articoli.set(i,list_articoli.getForIndex(i+1));
                    list_articoli.set(i + 1,articolo_temp);
                    ultimo = i;
                }
            }
            alto = ultimo;
        }
    }

}
