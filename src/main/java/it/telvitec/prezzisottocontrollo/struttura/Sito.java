/*
 * Declares a site's URL, id and static tag arrays, without methods.
 */
package it.telvitec.prezzisottocontrollo.struttura;

public class Sito {

    private static String[] TAGS_PREZZI;
    private static String[] TAGS_TITOLI;
    private String URL_SITO;
    private int ID_SITO;

}
