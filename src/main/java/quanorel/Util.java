/*
 * Sorts card lists in place, either by getValor() or by getValor() modulo 13.
 */
package quanorel;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rummy.Carta;

public class Util {

    /**
     * Ascending by getValor(), and stable for equal values.
     */
    public static void orderCardByValue(List<Carta> cartas){
        Collections.sort(cartas, new Comparator<Carta>() {
            @Override
            public int compare(Carta t, Carta t1) {
                if(t.getValor() > t1.getValor()){
                    return 1;
                }
                return t.getValor() == t1.getValor() ? 0 : -1;
            }
        });
    }

    public static void orderCardByValueVisual(List<Carta> cartas){
        orderCardByValue(cartas);
        //Se tem Ás e Rei nas pontas, põem o ás na última posição
        if(cartas.size() > 0 && (cartas.get(0).getValor()%13 == 0) && (cartas.get(cartas.size() - 1).getValor()%13 == 12)){
            cartas.add(cartas.remove(0));
        }
    }


    public static void orderByTrinca(List<Carta> cartas) {
        // Compares getValor() modulo 13, so 1 and 14 count as equal and keep their prior order.
        Collections.sort(cartas, new Comparator<Carta>() {
            @Override
            public int compare(Carta t, Carta t1) {
                if((t.getValor()%13) > (t1.getValor()%13)){
                    return 1;
                }
                return (t.getValor()%13) == (t1.getValor()%13) ? 0 : -1;
            }
        });
    }
}
