/*
 * Result of getPontosMao: the groups counted, the full penalty pontos and the partial score
 * pontosParciais. The constructor does not set duplas, so getDuplas returns Java's default 0.
 */
package rummy;

import java.util.List;

public class AiCalcule {
    private int duplas;
    private int pontos;
    private int pontosParciais;
    private List<List<Carta>> validos;

    public AiCalcule(List<List<Carta>> validos, int pontos, int parciais) {
        this.pontos = pontos;
        this.pontosParciais = parciais;
        this.validos = validos;
    }

    public int getPontos() {
        return pontos;
    }

    public int getPontosParciais() {
        return pontosParciais;
    }

    public int getDuplas() {
        return duplas;
    }
    
    public List<List<Carta>> getValidos() {
        return validos;
    }
    
}
