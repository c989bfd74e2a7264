/*
 * Replays scripted online rounds through Jogo.setDataOnlineGame and checks the resulting hands,
 * discard, stock, turn, clock and what the game writes back. replay writes the deck and move list
 * under partidas/ativas/p/0, then builds a fresh game for one seat and feeds it that snapshot. As
 * the assertions use them, j 0 draws from the stock, j 2 takes discard c, j 1 discards c, j 5
 * declares and j 6 sends an arrangement with its points.
 */
package rummy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.Arvore;
import testutil.Espera;

/**
 * Replay rules of an online round (Jogo.setDataOnlineGame), two seats, round 0 (seat 0 starts).
 * The deck is "0,1,...,107": seat 0 holds 0-12, seat 1 holds 13-25, 26 is the discard, 27 tops the stock.
 */
@RunWith(RobolectricTestRunner.class)
public class JogoOnlineTest {
    private final DatabaseReference rodada = FirebaseDatabase.getInstance().getReference("partidas/ativas/p/0");

    @Before
    public void setUp() {
        Espera.limpa();
    }

    @Test
    public void movesOutOfTurnAreIgnored() {
        Jogo jogo = replay(0,
                Map.of("j", 0, "quem", 1, "t", 1),
                Map.of("j", 1, "quem", 1, "c", 13, "t", 2),
                Map.of("j", 2, "quem", 0, "c", 26, "t", 3),
                Map.of("j", 1, "quem", 0, "c", 5, "t", 4));
        // Only the last two rows are seat 0's legal turn: it takes 26, making 14 cards, then
        // discards 5, back to 13 with the turn passed to seat 1; the first two rows are seat 1 out
        // of turn.
        assertEquals(1, jogo.getVez());
        assertEquals(13, jogo.getMao(0).getCartas().size());
        assertTrue(ids(jogo.getMao(0).getCartas()).contains(26));
        assertFalse(ids(jogo.getMao(0).getCartas()).contains(5));
        assertEquals(13, jogo.getMao(1).getCartas().size());
        assertEquals(5, jogo.getDescarte().getLast().getId());
        assertEquals(27, jogo.getBaralho().getCartas().get(0).getId());
        assertEquals(4, jogo.lastTime);
    }

    @Test
    public void theDiscardIsTakenOnlyByTheSeatOnTurn() {
        Jogo jogo = replay(0,
                Map.of("j", 2, "quem", 1, "c", 26, "t", 1),
                Map.of("j", 2, "quem", 0, "c", 27, "t", 2),
                Map.of("j", 2, "quem", 0, "c", 26, "t", 3),
                Map.of("j", 0, "quem", 0, "t", 4));
        // Seat 1 cannot take 26 out of turn and seat 0 cannot take 27, which is not on the
        // discard; after taking 26 a further draw is ignored, so 27 still tops the stock.
        assertEquals(13, jogo.getMao(1).getCartas().size());
        assertEquals(14, jogo.getMao(0).getCartas().size());
        assertTrue(ids(jogo.getMao(0).getCartas()).contains(26));
        assertNull(jogo.getDescarte().getLast());
        assertEquals(27, jogo.getBaralho().getCartas().get(0).getId());
    }

    @Test
    public void aDeclareTakesItsOrderAndTheLastArrangementEndsTheRound() {
        String ordem = "", dela = "";
        // ordem lists seat 0's cards as |12|11|...|0, and dela seat 1's as |13|...|25.
        for (int id = 12; id >= 0; id--) ordem += "|" + id;
        for (int id = 13; id <= 25; id++) dela += "|" + id;
        // Replayed as seat 1: its early declare is out of turn and ignored, while seat 0 draws 27,
        // declares with it as discard, and seat 1's arrangement worth 35 ends the round.
        Jogo jogo = replay(1,
                Map.of("j", 5, "quem", 1, "c", 13, "corder", "|14", "t", 1),
                Map.of("j", 0, "quem", 0, "t", 2),
                Map.of("j", 5, "quem", 0, "c", 27, "corder", ordem, "t", 3),
                Map.of("j", 6, "quem", 1, "p", 35, "corder", dela, "t", 4));
        assertTrue(jogo.bateu);
        assertEquals(0, jogo.quemBateu);
        assertEquals(27, jogo.getDescarte().getLast().getId());
        assertEquals(List.of(12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0), ids(jogo.getMao(0).getCartas()));
        assertEquals(13, jogo.getMao(1).getCartas().size());
        assertTrue(jogo.ajeitoubate);
        assertEquals(35, (int) jogo.pontosparcial[1]);
        // The round's end is written under b: who declared and each seat's points.
        DataSnapshot b = Arvore.snapshot(rodada.child("b"));
        assertEquals(0, (int) b.child("quem").getValue(Integer.class));
        assertEquals(35, (int) b.child("p/1").getValue(Integer.class));
    }

    @Test
    public void theRow999CarriesThePointsAndRestartsTheClockForPlayingForAnAbsentSeat() {
        // Row 999 carries the scores; the first -3 row, more than timeToPlay after it, plays for
        // seat 0, marking it absent and passing the turn without changing its 13 cards.
        Jogo jogo = replay(0,
                Map.of("j", 999, "t", 1000, "p", List.of(40, 120)),
                Map.of("j", -3, "quemp", 0, "quem", 1, "jj", 12, "t", 4000 + Jogo.timeToPlay),
                Map.of("j", -3, "quemp", 0, "quem", 1, "jj", 12, "t", 4001 + Jogo.timeToPlay));
        assertArrayEquals(new int[] {40, 120, 0, 0}, jogo.pontos);
        assertEquals(1, jogo.getVez());
        assertFalse(jogo.status[0]);
        assertEquals(4001 + Jogo.timeToPlay, jogo.lastTime);
        assertEquals(13, jogo.getMao(0).getCartas().size());
    }

    @Test
    public void aFinishIsAskedOnlyWhenNoOtherSeatMovedInTheLast30Seconds() {
        // Both moves are one time unit apart; seat 1 asking after seat 0's move writes nothing,
        // while seat 0 asking after its own move writes sender 0.
        replay(0, Map.of("j", 0, "quem", 0, "t", 1), Map.of("j", 100, "quem", 1, "t", 2));
        assertNull(Arvore.le("partidas/finalizar/p"));
        replay(0, Map.of("j", 0, "quem", 0, "t", 1), Map.of("j", 100, "quem", 0, "t", 2));
        assertEquals(0L, Arvore.le("partidas/finalizar/p/sender"));
    }

    /** The round as the server and the clients wrote it, replayed by a fresh game of the given seat. */
    @SafeVarargs
    private Jogo replay(int eu, Map<String, Object>... moves) {
        StringBuilder baralho = new StringBuilder("0");
        for (int i = 1; i < 108; i++) baralho.append(',').append(i);
        // setValue replaces the round, so each replay holds only this deck and these moves,
        // applied in list order.
        rodada.setValue(Map.of("baralho", baralho.toString(), "j", List.of(moves)));
        Jogo jogo = new Jogo(new boolean[] {false, false, false, false}, 0, 100, RuntimeEnvironment.getApplication(), true);
        jogo.setEu(eu);
        // Two seats, game p and round 0 match the path rodada points at.
        jogo.setDataOnlineGame(Arvore.snapshot(rodada), 2, "p", 0);
        return jogo;
    }

    private static List<Integer> ids(List<Carta> cartas) {
        List<Integer> out = new ArrayList<>();
        for (Carta c : cartas) out.add(c.getId());
        return out;
    }
}
