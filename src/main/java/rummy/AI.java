/*
 * Decision logic for a player in the rummy package. pesca chooses between drawing from the stock
 * and taking the top discard, and getDescarte picks the card to throw away. Both score a hand the
 * same way: orderCartasPorPontuacao asks OrderMao for candidate arrangements and keeps the one
 * with the lowest penalty, getPontosMao sums card points and groups, and isValid or
 * isValidUnordered judge whether cards form a run or a same-rank set. getCartaSobra rates loose
 * cards by how well they link with the others, and the least linked one is chosen. Throughout,
 * valor % 13 acts as the rank and valor / 13 as the suit group.
 */
package rummy;

import java.util.ArrayList;
import java.util.List;

public class AI {

    /**
     * Decides whether the player at pos draws from the stock (true) or takes the top discard
     * (false). An empty discard pile gives true.
     */
    public static boolean pesca(Jogo jogo,int pos) {
        if (jogo.getDescarte().getCartas().size() == 0) {
            return true;
        }
        // Works on a copy, because orderCartasPorPontuacao rewrites the list it is given into the
        // chosen order.
        List<Carta> mao = new ArrayList<Carta>(jogo.getMao(pos).getCartas());
        List<List<Carta>> listas = orderCartasPorPontuacao(mao);
        AiCalcule pontos_sem_descarte=null;
        // With more than one list, the first is the whole hand in arrangement order and the rest
        // are its groups; a single list means no arrangement was found, so the two-argument
        // getPontosMao searches for groups itself.
        if (listas.size() > 1) {
            List<Carta> lista = listas.remove(0);
            pontos_sem_descarte = getPontosMao(lista, true, listas);
        } else {
            List<Carta> lista = listas.remove(0);
            pontos_sem_descarte = getPontosMao(lista, true);
        }
        // Scores the same hand again with the top discard added.
        mao.add(jogo.getDescarte().getLast());
        listas = orderCartasPorPontuacao(mao);
        AiCalcule pontos_com_descarte=null;
        if (listas.size() > 1) {
            List<Carta> lista = listas.remove(0);
            pontos_com_descarte = getPontosMao(lista, true, listas);
        } else {
            List<Carta> lista = listas.remove(0);
            pontos_com_descarte = getPontosMao(lista, true);
        }
        // Leaves the discard when the penalty does not drop, and either it rises by more than the
        // card's own value or the partial score does not drop.
        if (pontos_com_descarte.getPontos() >= pontos_sem_descarte.getPontos() && 
                (pontos_com_descarte.getPontos() - pontos_sem_descarte.getPontos() > getPontoCarta(jogo.getDescarte().getLast()) ||
                 pontos_com_descarte.getPontosParciais() >= pontos_sem_descarte.getPontosParciais())) {
            // A card of exactly the same value is already held, so the discard is left at once.
            for (Carta c:jogo.getMao(pos).getCartas())
                if (c.getValor() == jogo.getDescarte().getLast().getValor()) {
                    return true;
                }
            List<Carta> sobra = new ArrayList<Carta>(jogo.getMao(pos).getCartas());
            // mao still holds the discard here, so this rescore and the groups it yields include
            // it; sobra below does not.
            listas = orderCartasPorPontuacao(mao);
            if (listas.size() > 1) {
                List<Carta> lista = listas.remove(0);
                pontos_sem_descarte = getPontosMao(lista, true, listas);            
            } else {
                List<Carta> lista = listas.remove(0);
                pontos_sem_descarte = getPontosMao(lista, true);            
            }

            // Leaves only the held cards that belong to no group.
            for (List<Carta> valido : pontos_sem_descarte.getValidos()) {
                sobra.removeAll(valido);
            }
            // The discard competes with these loose cards at priority 3. The last flag is true
            // when the two scores match, which lets same-rank pairs add to a card's rating.
            Carta sobraC = getCartaSobra(sobra, jogo.getDescarte().getLast() , 3, pontos_sem_descarte.getPontos() == pontos_sem_descarte.getPontosParciais());
            // The discard is judged the weakest card, so the player draws from the stock instead.
            if (sobraC == jogo.getDescarte().getLast()) {
                return true;
            }
        }
        // Otherwise the discard improves the hand enough to be taken.
        return false;
    }
    
    /**
     * Chooses the card to throw away. orderCartasPorPontuacao(jogo, pos) reorders the list
     * returned by getCartas, so mao is copied first; the group cards are then removed from the
     * copy to leave the loose cards.
     */
    public static Carta getDescarte(Jogo jogo,int pos)  {
        List<Carta> mao = new ArrayList<Carta>(jogo.getMao(pos).getCartas());
        List<List<Carta>> listas = orderCartasPorPontuacao(jogo, pos);
        AiCalcule pontos_mao;
        if (listas.size() > 1) {
            List<Carta> lista = listas.remove(0);
            pontos_mao = getPontosMao(lista, true, listas);
        } else {
            List<Carta> lista = listas.remove(0);
            pontos_mao = getPontosMao(lista, true);
        }
        for (List<Carta> valido : pontos_mao.getValidos()) {
            mao.removeAll(valido);
        }
        // When every card sits in a group, the first card of the first group that isValidUnordered
        // does not read as a run is given up, then the first card of any three-card group, and
        // failing both the first card of the hand.
        if (mao.size() == 0) {
            for(List<Carta> valido : pontos_mao.getValidos()) {
                if (!isValidUnordered(valido).isRun()) {
                    return valido.get(0);
                }                
            }
            for(List<Carta> valido : pontos_mao.getValidos()) {
                if (valido.size() == 3) {
                    return valido.get(0);
                }
            }
            return jogo.getMao(pos).getCartas().get(0);
        } else {
            // Otherwise the least linked loose card is chosen; no discard-pile card takes part.
            return getCartaSobra(mao, pontos_mao.getPontos() == pontos_mao.getPontosParciais());
        }
    }
    
    private static Carta getCartaSobra(List<Carta> mao, boolean is_trinca) {
        return getCartaSobra(mao, null, 0, is_trinca);
    }
    
    /**
     * Rates each card by how many others it could join in a group, with the missing third card
     * filled by a Carta built from 52, and returns the lowest-rated card that is not a coringa. A
     * non-coringa card sharing its valor with another card is returned at once. mao must not be
     * empty when descartada is null, since the first card is the fallback.
     */
    private static Carta getCartaSobra(List<Carta> mao, Carta descartada, int prioridade_descartada, boolean is_trinca) {        
        List<Carta> maoTemp = new ArrayList<Carta>(mao);
        if (descartada != null) {
            maoTemp.add(descartada);
        }
        Carta sobra = maoTemp.get(0);
        int sobra_valor = Integer.MAX_VALUE;
        for(Carta c:new ArrayList<Carta>(maoTemp)) {
            int valor = 0;
            for(Carta c2:new ArrayList<Carta>(maoTemp)) {
                if (c==c2) {
                    continue;
                } else if (c.getValor() == c2.getValor() && !c.isCoringa()) {
                    return c;
                } else {
                    List<Carta> trio = new ArrayList<Carta>();
                    trio.add(c);
                    trio.add(c2);
                    Carta coringa = new Carta(52);
                    trio.add(coringa);
                    AiSegmento segmento= isValid(trio);
                    // c, c2 and then the filler validate: a run adds 4, since c and c2 are then
                    // adjacent; a set adds 1 only when is_trinca.
                    if (segmento.isValid()) { //teste a -> ccc
                        if (segmento.isRun()) {//teste a -> run
                            valor+=4;
                        } else if (is_trinca){
                            valor+=1;
                        }
                    } else { //teste -> cc
                        // Otherwise the filler goes between them, so cards one step apart form a
                        // run worth 2; e.g. valor 3 and 5 in the same suit group.
                        trio.remove(coringa);
                        trio.add(1, coringa);
                        segmento= isValid(trio);
                        if (segmento.isValid()) {//teste b -> ccc
                            if (segmento.isRun()) { //teste b -> run
                                valor+=2;
                            } else if (is_trinca){
                                valor+=1;
                            }
                        }
                    }
                }
            }
            // Coringa cards are never picked. Ties keep the earlier card, since the comparison is
            // strict.
            if (c.isCoringa()) {
                
            } else if (valor < sobra_valor && c != descartada) {
                sobra = c;
                sobra_valor = valor;
            } else if (c == descartada && valor-prioridade_descartada < sobra_valor)  {
                sobra = c;
                sobra_valor = valor;
            }
        }
        return sobra;
    }

    /**
     * Finds groups greedily from left to right in the given order: from each start it keeps the
     * longest window of three or more cards that validates, records it and resumes after it. The
     * windows are subList views of cartas, not copies.
     */
    public static AiCalcule getPontosMao(List<Carta> cartas, boolean is_ordenado) {
        List<List<Carta>> validos = new ArrayList<List<Carta>>();
        for(int i=0;i<cartas.size();i++) {
            List<Carta> possibilidade = new ArrayList<Carta>();
            for(int f=i+2;f<cartas.size();f++) {
                List<Carta> sublista=cartas.subList(i, f+1);
                AiSegmento segmento=null;
                if (is_ordenado) {
                    segmento=isValid(sublista);
                } else {
                    segmento=isValidUnordered(sublista);
                }
                if (segmento.isValid()) {
                    possibilidade = sublista;
                }
            }
            if (possibilidade.size() >= 3) {
                validos.add(possibilidade);
                // Skips the window's cards; e.g. a four-card window at index 0 moves i to 3, and
                // the loop increment to 4.
                i+=possibilidade.size() -1;
            }
        }
        return getPontosMao(cartas, is_ordenado, validos);
    }
    
    /**
     * Scores a hand against given groups. Lists with fewer than three cards are ignored; every
     * other list is recorded as a group and its cards leave sobra. The four flags test for a run,
     * a second run or any run longer than six, a run longer than three, and a run without a
     * coringa.
     */
    public static AiCalcule getPontosMao(List<Carta> cartas, boolean is_ordenado, List<List<Carta>> lista_com_listas) {
        List<List<Carta>> validos = new ArrayList<List<Carta>>();
        List<Carta> sobra = new ArrayList<Carta>(cartas);
        int pontos = 0;
        boolean tem_por_baixo_um_run = false;
        boolean tem_dois_run = false;
        boolean tem_um_run_com_mais_4 = false;
        boolean tem_um_run_sem_coringa = false;
        for(List<Carta> l : lista_com_listas) {
            if (l.size() < 3) {
                
            } else {
                AiSegmento segmento=null;
                if (is_ordenado) {
                    segmento=isValid(l);
                } else {
                    segmento=isValidUnordered(l);
                }
                if (segmento.isRun()) {
                    if (tem_por_baixo_um_run) {
                        tem_dois_run = true;
                    } else {
                        tem_por_baixo_um_run = true;
                    }
                    if (!segmento.isHascoringa()){
                        tem_um_run_sem_coringa=true;
                    }
                    if (l.size() > 3) {
                        // A run of seven or more meets the two-run, long-run and coringa-free
                        // conditions by itself.
                        if (l.size() > 6) {
                            tem_dois_run = true;
                            tem_um_run_com_mais_4 = true;
                            tem_um_run_sem_coringa=true;
                        } else {
                            tem_um_run_com_mais_4 = true;
                        }
                    }
                }
                sobra.removeAll(l);
                validos.add(l);
            }
        }
        int ponto_parcial = 0;
        // With all four conditions met, both scores are the points of the cards outside the
        // groups; e.g. a leftover valor 4 (5 points) and a rank-12 card (10) give 15.
        if (tem_por_baixo_um_run && tem_dois_run && tem_um_run_com_mais_4 && tem_um_run_sem_coringa) {
            for (Carta c : sobra) {
                if (c != null) {
                    pontos+=getPontoCarta(c);
                    ponto_parcial+=getPontoCarta(c);
                }
            }
        } else {
            // Otherwise pontos is the whole hand's points, and the partial score removes every run
            // card's points and 1 per other group; e.g. a 50-point hand with a run worth 9 and one
            // set gives 50 and 40.
            for (Carta c : cartas) {
                pontos+=getPontoCarta(c);
                ponto_parcial+=getPontoCarta(c);
            }
            for(List<Carta> l : validos) {
                // Runs are rechecked with the ordered isValid whatever is_ordenado says.
                if (isValid(l).isRun()) {
                    for(Carta c:l) {
                        ponto_parcial-=getPontoCarta(c);
                    }
                } else {
                    ponto_parcial--;
                }
            }        
        }
        return new AiCalcule(validos, pontos, ponto_parcial);
    }
    
    /**
     * Scores the player's hand through its best arrangement, rewriting the list returned by
     * getMao(pos).getCartas() into that order.
     */
    public static AiCalcule getPontosMao(Jogo jogo, int pos) {
        List<List<Carta>> listas = orderCartasPorPontuacao(jogo, pos);
        if (listas.size() > 1) {
            List<Carta> lista = listas.remove(0);
            return getPontosMao(lista, true, listas);
        } else {
            List<Carta> lista = listas.remove(0);
            return getPontosMao(lista, true);
        }
    }
    
    public static List<List<Carta>> orderCartasPorPontuacao(Jogo jogo, int pos) {
        return orderCartasPorPontuacao(jogo.getMao(pos).getCartas());
    }

    /**
     * Each arrangement from OrderMao.getOrders is read as the hand in some order followed by its
     * groups. The lowest pontos wins, ties go to the lower partial score, and a zero score stops
     * the search. mao is then cleared and refilled in the winning order, and the winning
     * arrangement itself is returned; callers remove its first list.
     */
    public static List<List<Carta>> orderCartasPorPontuacao(List<Carta> mao) {
        List<List<Carta>> saida = new ArrayList<List<Carta>>();
        List<List<List<Carta>>> arranjos = OrderMao.getOrders(mao);
        // With no arrangement, the hand alone is returned in its given order.
        if (arranjos.size() == 0) {
            saida.add(mao);
            return saida;
        }
        int hit_pontos = Integer.MAX_VALUE;        
        int hit_ponto_falta = Integer.MAX_VALUE;
        int arranjo_index = 0;
        for (List<List<Carta>> listas : arranjos) {
            // Copied so that dropping the leading hand list leaves the arrangement intact for the
            // return.
            List<List<Carta>> myClone = new ArrayList<List<Carta>>(listas);
            myClone.remove(0);
            AiCalcule pontos_mao = getPontosMao(listas.get(0), true, myClone);
            if (pontos_mao.getPontos() == 0) {
                arranjo_index = arranjos.indexOf(listas);
                break;
            } else if (pontos_mao.getPontos() < hit_pontos || (pontos_mao.getPontos() == hit_pontos && pontos_mao.getPontosParciais() < hit_ponto_falta)) {
                hit_pontos = pontos_mao.getPontos();
                hit_ponto_falta = pontos_mao.getPontosParciais();
                arranjo_index = arranjos.indexOf(listas);
            }
        }
        mao.clear();
        mao.addAll(arranjos.get(arranjo_index).get(0));
        return arranjos.get(arranjo_index);
    }
    
    /**
     * Returns a card from mao that keeps valido valid when put at its start (is_inicio) or end.
     * Non-coringa cards are preferred: coringas are moved to the back of the scan and one is
     * returned only when no other card fits; null when nothing fits.
     */
    public static Carta hasAdd(List<Carta> valido, List<Carta> mao, boolean is_inicio) {
        List<Carta> maoTemp = new ArrayList<Carta>(mao);
        for (Carta c : new ArrayList<Carta>(maoTemp)) {
            if (c.isCoringa()) {
                maoTemp.remove(c);
                maoTemp.add(c);
            }
        }
        Carta coringa = null;
        for (Carta c : maoTemp) {
            List<Carta> teste = new ArrayList<Carta>(valido);
            if (is_inicio) {
                teste.add(0, c);
            } else {
                teste.add(c);
            }
            if (isValid(teste).isValid()) {
                if (c.isCoringa()) {
                    coringa = c;
                } else {
                    return c;
                }
            }
        }
        return coringa;
    }

    /**
     * Checks cards in the given order as a run, consecutive valor within one suit group, or a set,
     * same rank with distinct valor. Each adjacent pair must pass, and the first failure returns
     * invalid with the is_run reached so far. Rank 0 may follow rank 12, after which a rank-0 card
     * may not lead on: valor 11, 12, 0 pass, while 12, 0, 1 fail. Two coringas make the result
     * invalid even when every pair passes.
     */
    public static AiSegmento isValid(List<Carta> mao) {
        boolean tem_coringa = false;
        boolean dois_coringa = false;
        for (Carta c : mao) {
            if (c.isCoringa()) {
                if (tem_coringa) {
                    dois_coringa = true;
                }
                tem_coringa= true;
            }
        }
        boolean notAssEncountered = true;
        boolean is_run= true;
        for (int i = 1; i < mao.size(); i++) {
            boolean good = false;
            Carta ca = mao.get(i-1);
            Carta cb = mao.get(i);
            if (ca.isCoringa()) {
                if (i-1 == 0) {
                    good=true;
                } else if (!is_run) {
                
                } else {
                    Carta cc = mao.get(i-2);
                    // The coringa fills a one-step gap, e.g. valor 3, coringa, 5.
                    if (cc.getValor()+2 == cb.getValor() && cc.getValor() / 13 == cb.getValor() / 13 && (notAssEncountered || cc.getValor() % 13 != 0)) {
                        good = true;
                    } else if (cc.getValor() / 13 == cb.getValor() / 13 && cc.getValor() % 13 == 11 && cb.getValor() % 13 == 0) {
                        notAssEncountered = false;
                        good = true;
                    } else if (cc.getValor() != cb.getValor() && cc.getValor() % 13 == cb.getValor() % 13) {
                        good = true;
                        for(int f=0;f<i;f++) {
                            Carta cd = mao.get(f);
                            if (!cd.isCoringa() && (cd.getValor()==cb.getValor() || cd.getValor()%13!=cb.getValor()%13)) {
                                good=false;
                            }
                        }
                        if (good) {
                            is_run = false;
                        }
                    }
                } 
            } else if (cb.isCoringa()) {
                good =true;
            } else if (!is_run) {
                good = true;
                for(int f=0;f<i;f++) {
                    Carta cd = mao.get(f);
                    if (cb.getValor() == cd.getValor() || ((!cd.isCoringa()) && cb.getValor() % 13 != cd.getValor() % 13)) {
                        good = false;
                    }

                }
            } else if (ca.getValor() + 1 == cb.getValor() && ca.getValor() / 13 == cb.getValor() / 13 && (notAssEncountered || ca.getValor() % 13 != 0)) {
                good = true;
            } else if (ca.getValor() / 13 == cb.getValor() / 13 && ca.getValor() % 13 == 12 && cb.getValor() % 13 == 0) {
                notAssEncountered = false;
                good = true;
            } else if (i == 1 || (i == 2 && tem_coringa)) {
                if (ca.getValor() % 13 == cb.getValor() % 13 && ca.getValor() != cb.getValor()) {
                    is_run = false;
                    good = true;
                }
            }
            
            if (!good) {
                return new AiSegmento(is_run, tem_coringa, false);
            }
        }
        // An empty or one-card list counts as a valid run.
        return new AiSegmento(is_run, tem_coringa, !dois_coringa);
    }

    /**
     * Puts cards into an order before calling isValid: the first coringa is held back, the first
     * remaining card seeds the sequence, and hasAdd grows it at the front, then the end, until
     * nothing fits. The held coringa goes at the end if some card can follow it, otherwise at the
     * front with more cards added before it; leftovers are appended for isValid to judge. At least
     * one card besides the first coringa is required.
     */
    public static AiSegmento isValidUnordered(List<Carta> cartas) {
        List<Carta> copy = null;
        try {
            copy = new ArrayList<Carta>(cartas);
        } catch(Exception e) {
            
        }
        if (copy == null) {
            copy = new ArrayList<Carta>(cartas);
        }
        List<Carta> ordered = new ArrayList<Carta>();

        Carta coringa = null;
        for (Carta c : new ArrayList<Carta>(copy)) {
            if (c.isCoringa()) {
                copy.remove(c);
                coringa = c;
                break;
            }
        }
        // The next card is another coringa, so the cards are checked in their given order, where
        // two coringas make isValid return invalid.
        if (copy.get(0).isCoringa()) {
            return isValid(cartas);
        } else {


            ordered.add(copy.remove(0));

            Carta beginCartaAdd = hasAdd(ordered, copy, true);
            Carta endCartaAdd = hasAdd(ordered, copy,false);
            while (beginCartaAdd != null || endCartaAdd != null) {
                if (beginCartaAdd != null) {
                    copy.remove(beginCartaAdd);
                    ordered.add(0, beginCartaAdd);
                } else {
                    copy.remove(endCartaAdd);
                    ordered.add(endCartaAdd);
                }
                beginCartaAdd = hasAdd(ordered, copy,true);
                endCartaAdd = hasAdd(ordered, copy,false);
            }
            if (coringa != null) {
                ordered.add(coringa);


                Carta addAfter = hasAdd(ordered, copy,false);
                if (addAfter == null) {
                    ordered.remove(coringa);
                    ordered.add(0, coringa);

                    Carta addBefore = hasAdd(ordered, copy,true);
                    while (addBefore != null) {
                        copy.remove(addBefore);
                        ordered.add(0, addBefore);
                        addBefore = hasAdd(ordered, copy,true);
                    }
                } else {
                    while (addAfter != null) {
                        copy.remove(addAfter);
                        ordered.add(addAfter);
                        addAfter = hasAdd(ordered, copy,false);
                    }
                }
            }


            ordered.addAll(copy);
            return isValid(ordered);
        }
    }
    /**
     * Penalty points per card: null and coringa score 0, ranks 10 to 12 score 10, others rank plus
     * 1; e.g. valor 14 has rank 1 and scores 2.
     */
    private static int getPontoCarta(Carta c) {
        if (c == null) {
            return 0;
        }
        if (c.isCoringa()) {
            return 0;
        }
        switch (c.getValor() % 13) {
            case 10:case 11:case 12:
                return 10;
            default:
                return c.getValor()%13 + 1;
        }
    }

    
    
}
