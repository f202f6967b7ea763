package it.telvitec.prezzisottocontrollo.struttura;

/**
 * Title and price read from a product page. The price follows findPrezzo: -1 none, -2 several.
 */
public class InfoFromURL {

    private String titolo;
    private double prezzo;

    public InfoFromURL(String titolo, double prezzo) {
        this.titolo = titolo;
        this.prezzo = prezzo;
    }

    public String getTitolo() {
        return titolo;
    }

    public double getPrezzo() {
        return prezzo;
    }
}
