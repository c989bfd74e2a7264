/*
 * Discard pile kept as a list whose last element is the top card; getLast only reads it.
 */
package rummy;

import java.util.ArrayList;
import java.util.List;

public class Descarte {
    private List<Carta> cartas = new ArrayList<Carta>();

    public void addCarta(Carta c) {
        cartas.add(c);
    }

    public Carta getLast() {
        if (cartas.size() > 0) {
            return cartas.get(cartas.size() - 1);
        } else {
            return null;
        }
    }

    /**
     * Takes back the top card after calling setNoDescarte(false) on it; null when the pile is
     * empty.
     */
    public Carta resgata() {
        if (cartas.size() > 0) {
            cartas.get(cartas.size() - 1).setNoDescarte(false);
            return cartas.remove(cartas.size() - 1);
        } else {
            return null;
        }
    }

    public List<Carta> getCartas() {
        return cartas;
    }
}
