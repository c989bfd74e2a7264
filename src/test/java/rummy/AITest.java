package rummy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quanorel.Util;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class AITest {
    // values: suit * 13 + rank, rank 0 the ace; ids 0-53 are the first deck, 54-107 the second
    private static final int C = 0, H = 13, S = 26, D = 39, JOKER = 52;

    private static List<Carta> cartas(int... ids) {
        List<Carta> l = new ArrayList<>();
        for (int id : ids) {
            l.add(new Carta(id));
        }
        return l;
    }

    private static AiSegmento valida(int... ids) {
        return AI.isValid(cartas(ids));
    }

    @Test
    public void isValidChecksRunsSetsJokersAndTheAceAfterTheKing() {
        // Each id is a suit offset plus a rank, so H + 2 is the 3 of hearts.
        AiSegmento run = valida(H + 2, H + 3, H + 4);
        assertTrue(run.isValid() && run.isRun() && !run.isHascoringa());
        assertFalse(valida(H + 2, C + 3, H + 4).isValid());      // two suits
        assertFalse(valida(H + 2, H + 4, H + 5).isValid());      // a gap
        assertFalse(valida(H + 4, H + 3, H + 2).isValid());      // descending

        AiSegmento set = valida(C + 8, H + 8, S + 8, D + 8);
        assertTrue(set.isValid() && !set.isRun());
        // The same card from both decks cannot appear twice in one set.
        assertFalse(valida(C + 8, 54 + C + 8, H + 8).isValid()); // the same card twice
        assertFalse(valida(C + 8, H + 8, S + 9).isValid());

        AiSegmento gap = valida(H + 2, JOKER, H + 4);
        assertTrue(gap.isValid() && gap.isRun() && gap.isHascoringa());
        assertTrue(valida(JOKER, H + 2, H + 3).isValid() && valida(H + 2, H + 3, JOKER).isValid());
        // One joker can fill a gap of only one card.
        assertFalse(valida(H + 2, JOKER, H + 5).isValid());
        AiSegmento setJ = valida(C + 8, JOKER, H + 8);
        assertTrue(setJ.isValid() && !setJ.isRun());

        // At most one joker is allowed per meld, and id 53 counts as a joker too.
        assertFalse(valida(H + 2, JOKER, 53).isValid());
        assertFalse(valida(H + 2, H + 3, JOKER, 54 + JOKER).isValid());

        // The ace goes low (A 2 3) or after the king (J Q K A), never both at once.
        assertTrue(valida(H + 10, H + 11, H + 12, H).isRun());   // J Q K A
        assertTrue(valida(H + 11, JOKER, H).isValid());
        assertTrue(valida(H, H + 1, H + 2).isValid());
        assertFalse(valida(H + 12, H, H + 1).isValid());         // K A 2 does not wrap
    }

    @Test
    public void aShuffledDoubleDeckSortsByRank() {
        // Fixed seeds keep every shuffle reproducible.
        for (int seed = 0; seed < 20; seed++) {
            List<Carta> baralho = new ArrayList<>();
            for (int id = 0; id < 108; id++) {
                baralho.add(new Carta(id));
            }
            Collections.shuffle(baralho, new Random(seed));
            Util.orderByTrinca(baralho);
            for (int i = 1; i < baralho.size(); i++) {
                assertTrue(baralho.get(i - 1).getValor() % 13 <= baralho.get(i).getValor() % 13);
            }
        }
    }

    private static int pontos(List<Carta> mao, List<List<Carta>> jogos) {
        return AI.getPontosMao(mao, true, jogos).getPontos();
    }

    private static List<Carta> junta(List<Carta>... partes) {
        List<Carta> l = new ArrayList<>();
        for (List<Carta> p : partes) {
            l.addAll(p);
        }
        return l;
    }

    @Test
    public void getPontosMaoCountsOnlyTheLeftoverWithTwoRunsOneLongOnePure() {
        // An ace counts 1 and a card its rank, with K counting 10. The whole hand is 10 + 18 + 27
        // + 12 = 67.
        List<Carta> run4 = cartas(C, C + 1, C + 2, C + 3);            // A-4 clubs: 10 points
        List<Carta> run3 = cartas(H + 4, H + 5, H + 6);               // 5-7 hearts: 18
        List<Carta> set = cartas(C + 8, H + 8, S + 8);                // three 9s: 27
        List<Carta> resto = cartas(S + 12, D + 1);                    // K, 2: 12
        List<Carta> mao = junta(run4, run3, set, resto);
        assertEquals(12, pontos(mao, Arrays.asList(run4, run3, set)));
        // Fewer than two runs means no meld counts, so all 67 points stay.
        assertEquals(67, pontos(mao, Arrays.asList(run4, set)));                     // one run
        assertEquals(67, pontos(mao, Arrays.asList(run4.subList(0, 3), run3, set))); // none over three

        List<Carta> run4j = cartas(C, JOKER, C + 2, C + 3);           // 8 points
        List<Carta> run3j = cartas(H + 4, 53, H + 6);                 // 12
        // A joker counts 0 points. With no pure run, every card counts: 8 + 12 + 12 = 32.
        assertEquals(8 + 12 + 12, pontos(junta(run4j, run3j, resto), Arrays.asList(run4j, run3j))); // none pure
        assertEquals(12, pontos(junta(run4j, run3, resto), Arrays.asList(run4j, run3)));

        List<Carta> run7 = cartas(D, D + 1, D + 2, D + 3, D + 4, D + 5, D + 6);      // enough alone
        // A single run of seven is enough; only the K and the 2 count.
        assertEquals(12, pontos(junta(run7, resto), Arrays.asList(run7)));
    }

    @Test
    public void orderCartasPorPontuacaoFindsAZeroPointArrangement() {
        for (int seed = 0; seed < 5; seed++) {
            List<Carta> mao = cartas(C, C + 1, C + 2, C + 3, H + 4, JOKER, H + 6, C + 8, H + 8, S + 8, C + 12, H + 12, S + 12);
            Collections.shuffle(mao, new Random(seed));
            List<List<Carta>> arranjo = AI.orderCartasPorPontuacao(mao);
            // The first list is scored as the hand and the remaining lists as its melds.
            assertEquals(0, AI.getPontosMao(arranjo.get(0), true, arranjo.subList(1, arranjo.size())).getPontos());
            // the hand is left in that order, which scores 0 as the player's order too
            assertEquals(0, AI.getPontosMao(mao, false).getPontos());
        }
        // clubs A-6 with a second 4 and 5 (A-5 and 4-6), hearts 2 3 joker 5 6: a meld tried
        // before must not keep 4-6 out
        List<Carta> mao = cartas(H + 4, 54 + C + 4, 54 + 53, H + 1, C + 1, C + 4, C + 2, 54 + C, 54 + C + 3, C + 3, H + 2, 54 + C + 5, 54 + H + 5);
        List<List<Carta>> arranjo = AI.orderCartasPorPontuacao(mao);
        assertEquals(0, AI.getPontosMao(arranjo.get(0), true, arranjo.subList(1, arranjo.size())).getPontos());
    }

    @Test
    public void getPontosScoresEachHandOfTheRound() {
        Jogo jogo = new Jogo(new boolean[] {false, true, true, true}, 0, 100, null, false);
        int[] vence = {C, C + 1, C + 2, C + 3, H + 4, H + 5, H + 6, C + 8, H + 8, S + 8, C + 12, H + 12, S + 12};
        // A permutation of 0-12, so each robot's hand arrives out of order.
        int[] mistura = {12, 2, 8, 0, 6, 11, 1, 4, 9, 3, 10, 5, 7};
        for (int i = 0; i < 4; i++) {
            List<Carta> mao = jogo.getMao(i).getCartas();
            mao.clear();
            for (int k = 0; k < 13; k++) {
                mao.add(new Carta(vence[i == 0 ? k : mistura[k]]));
            }
        }
        // the player's hand counts in the player's order: a king splits the run of four
        jogo.getMao(0).getCartas().add(2, jogo.getMao(0).getCartas().remove(12));
        // the robots' hands are arranged at their best: robot 1 wins; robot 2 holds 10 of
        // diamonds for the 9 of clubs (9 + 9 + 10 left); robot 3 the 2 of diamonds for the 4 of
        // clubs (no run over three: every card counts)
        jogo.getMao(2).getCartas().set(12, new Carta(D + 9));
        jogo.getMao(3).getCartas().set(9, new Carta(D + 1));
        // Player: the king breaks A-4, so all cards count: 10 + 18 + 27 + 30 = 85. Robot 3: 85 - 4
        // + 2 = 83.
        assertArrayEquals(new int[] {85, 0, 28, 83}, jogo.getPontos());
    }

    @Test
    public void resetDealsANewRoundWithANewOpeningDiscard() {
        Jogo jogo = new Jogo(new boolean[] {false, true, true, true}, 0, 100, null, false);
        Carta velha = jogo.getDescarte().getLast();
        jogo.reset();
        // 108 cards: four hands of 13, the opening discard of the new deck and 55 to draw
        assertEquals(55, jogo.getBaralho().getCartas().size());
        assertEquals(1, jogo.getDescarte().getCartas().size());
        // Compared by identity: the new round deals new Carta objects.
        assertTrue(jogo.getDescarte().getLast() != velha);
    }
}
