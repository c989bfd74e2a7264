/*
 * Draw pile: povoa adds 108 cards built from 0 to 107 and shuffles them, and pesca takes cards
 * from the front of the list.
 */
package rummy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Baralho {
    
    private List<Carta> cartas;

    public Baralho() {
        cartas = new ArrayList<Carta>();
    }

    public void povoa() {
        for (int i = 0; i < 108; i++) {
            cartas.add(new Carta(i));
        }
        Collections.shuffle(cartas);
    }

    /**
     * Returns null once the pile is empty.
     */
    public Carta pesca() {
        Carta c = null;
        if (cartas.size() > 0) {
            c = cartas.remove(0);
        }
        return c;
    }

    /**
     * Keeps its own copy, so later changes to the caller's list do not reach the pile.
     */
    public void setCartas(List<Carta> cartas) {
        this.cartas = new ArrayList<Carta>(cartas);
    }

    public void embaralha() {
        Collections.shuffle(cartas);
    }

    public List<Carta> getCartas() {
        return cartas;
    }
    
}
