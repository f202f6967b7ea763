package it.telvitec.prezzisottocontrollo.struttura;

/**
 * One app of the "other apps" list: its name, details, icon (a drawable id) and package.
 */
public class Applicazione {

    private String nome;
    private String dettagli;
    private int icona;
    private String pacchetto;

    public Applicazione(String nome, String dettagli, int icona, String pacchetto) {
        this.nome = nome;
        this.dettagli = dettagli;
        this.icona = icona;
        this.pacchetto = pacchetto;
    }

    public String getNome() {
        return nome;
    }

    public String getDettagli() {
        return dettagli;
    }

    public int getIcona() {
        return icona;
    }

    public String getPacchetto() {
        return pacchetto;
    }
}
