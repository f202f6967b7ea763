/*
 * Plain holder for one recorded price: its id, the owning article's id, the amount and when it was
 * recorded. These match the columns of DBHelper's storico_prezzi table. It has no logic, and each
 * getter returns exactly what was set.
 */
package it.telvitec.prezzisottocontrollo.struttura;

import java.util.Calendar;

public class Prezzi {

    private int id;
    private int id_articolo;
    private double prezzo;
    private Calendar data;

    public Prezzi() {
    }

    public Prezzi(int id, int id_articolo, double prezzo, Calendar data) {
        this.id = id;
        this.id_articolo = id_articolo;
        this.prezzo = prezzo;
        this.data = data;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId_articolo() {
        return id_articolo;
    }

    public void setId_articolo(int id_articolo) {
        this.id_articolo = id_articolo;
    }

    public double getPrezzo() {
        return prezzo;
    }

    public void setPrezzo(double prezzo) {
        this.prezzo = prezzo;
    }

    public Calendar getData() {
        return data;
    }

    public void setData(Calendar data) {
        this.data = data;
    }

}
