/*
 * Plays the offline table through the real screens. Each test opens MainActivity, presses play,
 * builds RummyIndiano from the started intent, and then drives the game with synthetic touch
 * events on the card views. Those views are found by reflection through RummyView's private map
 * field. arruma swaps chosen card values into a hand or the stock so that a round can be forced to
 * end. Waits rely on the game's own state, such as podePescar for the player's turn and bateu for
 * a finished round, and tearDown finishes the view between tests.
 */
package com.selvitor.mexemexe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import quavoto.RummyView;
import rummy.Carta;
import rummy.Jogo;
import rummy.Mao;
import testutil.Espera;

@RunWith(RobolectricTestRunner.class)
public class OfflineGameTest {
    private RummyIndiano mesa;

    @Before
    public void setUp() {
        Espera.limpa();
        // the fastest game speed makes the robots quick
        RuntimeEnvironment.getApplication().getSharedPreferences("PREFS_PRIVATE", 0).edit().putInt("games", 4).commit();
    }

    @After
    public void tearDown() {
        if (mesa != null && mesa.view != null) {
            mesa.view.finish();   // stops the game's threads
        }
    }

    /** Opens the offline table as MainActivity's play button does. */
    private Jogo abreMesa() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Espera.ate(() -> ((TextView) main.findViewById(R.id.main_nome)).getText().length() > 0, 5000);
        main.findViewById(R.id.main_jogar).performClick();
        mesa = Robolectric.buildActivity(RummyIndiano.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Espera.ate(() -> mesa.view != null, 5000);
        return mesa.view.getJogo();
    }

    private Object campo(String nome) throws Exception {
        Field f = RummyView.class.getDeclaredField(nome);
        f.setAccessible(true);
        return f.get(mesa.view);
    }

    @SuppressWarnings("unchecked")
    private View vista(Carta carta) throws Exception {
        return ((Map<Carta, View>) campo("map")).get(carta);
    }

    private static void toca(View v, int acao, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // The last argument is the meta state; the event is recycled after dispatch because obtain
        // takes it from a shared pool.
        MotionEvent e = MotionEvent.obtain(t, t, acao, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Drags a card by (dx, dy) once it has reached its place on the table. */
    private void arrasta(Carta carta, float dx, float dy) throws Exception {
        View v = vista(carta);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        // The drag starts only once the view's margins equal the card's x and y, that is, once any
        // movement toward its place has ended.
        Espera.ate(() -> lp.leftMargin == carta.getX() && lp.topMargin == carta.getY(), 10000);
        toca(v, MotionEvent.ACTION_DOWN, 0, 0);
        toca(v, MotionEvent.ACTION_MOVE, dx, dy);
        toca(v, MotionEvent.ACTION_UP, dx, dy);
    }

    @Test
    public void playerDrawsReordersAndDiscardsByTouchAndRobotsPlayBack() throws Exception {
        Jogo jogo = abreMesa();
        Espera.ate(jogo::podePescar, 60000);
        Carta topo = jogo.getBaralho().getCartas().get(0);
        // A single down event on the stock's top card is what draws it, taking the hand from 13 to
        // 14.
        toca(vista(topo), MotionEvent.ACTION_DOWN, 0, 0);
        List<Carta> mao = jogo.getMao(0).getCartas();
        assertTrue(mao.size() == 14 && mao.contains(topo));

        Carta carta = mao.get(0);
        arrasta(carta, 5000, 0);                 // sideways in the bottom band: moves to the end
        assertTrue(mao.size() == 14 && mao.get(13) == carta);
        arrasta(carta, 0, -5000);                // up: discards
        assertTrue(mao.size() == 13 && jogo.getDescarte().getLast() == carta);
        assertEquals(1, jogo.getVez());

        // vez only moves forward, so the player's turn again means robots 1, 2 and 3 each played
        Espera.ate(jogo::podePescar, 60000);
        topo = jogo.getDescarte().getLast();
        toca(vista(topo), MotionEvent.ACTION_DOWN, 0, 0);
        // Touching the discard pile's top card takes it, after which the player must discard
        // again.
        assertTrue(mao.size() == 14 && mao.contains(topo) && jogo.podeDescartar());
    }

    /** Puts cards of these values at the front of destino, swapping them with cards from the table. */
    private static void arruma(Jogo jogo, List<Carta> destino, int... valores) {
        // Wrapped in a new ArrayList because Arrays.asList is fixed-size and the hands are
        // appended next; the order stock, discard, then hands is also the search order.
        List<List<Carta>> listas = new ArrayList<>(Arrays.asList(jogo.getBaralho().getCartas(), jogo.getDescarte().getCartas()));
        jogo.getMaos().forEach(m -> listas.add(m.getCartas()));
        for (int k = 0; k < valores.length; k++) {
            achou:
            for (List<Carta> l : listas) {
                // When scanning destino itself, the search starts at k so that cards already
                // placed at positions 0 to k-1 are not swapped back out; if no list holds the
                // value, destino[k] stays as it was.
                for (int j = l == destino ? k : 0; j < l.size(); j++) {
                    if (l.get(j).getValor() == valores[k]) {
                        Carta c = l.get(j);
                        // Swapping instead of moving keeps every list's size, so hand and stock
                        // counts do not change.
                        l.set(j, destino.get(k));
                        destino.set(k, c);
                        break achou;
                    }
                }
            }
        }
    }

    private static AlertDialog dialogo(String trecho) {
        // Waits up to 30 s for the newest dialog to be a showing AlertDialog whose message
        // contains trecho; earlier dialogs are ignored.
        Espera.ate(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && mensagem((AlertDialog) ShadowDialog.getLatestDialog()).contains(trecho), 30000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String mensagem(AlertDialog d) {
        TextView t = d.findViewById(android.R.id.message);
        // Returns an empty string when the dialog has no message view, so contains checks fail
        // instead of throwing.
        return t == null ? "" : t.getText().toString();
    }

    // a winning hand: pure run of four, run of three, two sets of three
    private static final int[] GANHA = {0, 1, 2, 3, 17, 18, 19, 8, 21, 34, 12, 25, 38};

    @Test
    public void roundsEndWithTheRoundDialogAndTheMatchAtFourHundred() throws Exception {
        Jogo jogo = abreMesa();
        Espera.ate(jogo::podePescar, 60000);
        List<Carta> mao = jogo.getMao(0).getCartas();
        arruma(jogo, mao, GANHA);
        // After arruma, the first 13 hand slots hold GANHA; drawing puts the stock card at index
        // 13, and that is the card discarded to go out.
        toca(vista(jogo.getBaralho().getCartas().get(0)), MotionEvent.ACTION_DOWN, 0, 0);
        arrasta(mao.get(13), 0, -5000);
        assertTrue(jogo.bateu);

        // partial and total points: the player 0, the robots what their hands held
        AlertDialog rodada = dialogo("This round");
        int[] p = jogo.pontos;
        String pontos = "You: 0\nPlayer 1: " + p[1] + "\nPlayer 2: " + p[2] + "\nPlayer 3: " + p[3];
        assertEquals("This round\n" + pontos + "\n\nTotal:\n" + pontos, mensagem(rodada));
        assertTrue(p[1] > 0 && p[2] > 0 && p[3] > 0);
        rodada.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Espera.ate(() -> !jogo.bateu, 5000);
        // a new round is dealt; the totals stay
        assertTrue(jogo.getBaralho().getCartas().size() == 55 && jogo.getDescarte().getCartas().size() == 1);
        // With 55 in the stock and 1 discard, four hands of 13 make 108 cards, a full fresh deal.
        for (Mao m : jogo.getMaos()) {
            assertEquals(13, m.getCartas().size());
        }
        // The same array instance, not a new one: totals carry over into the next round.
        assertTrue(jogo.pontos == p && p[1] > 0);

        // round 2: robot 1 goes out (the stock's top cards fit none of its melds); robot 2 is at 400
        p[2] = 400;
        Espera.ate(jogo::podePescar, 60000);
        // Robot 1's hand gets the winning values, while p[2], written just above into the shared
        // pontos array, already puts robot 2 at 400.
        arruma(jogo, jogo.getMao(1).getCartas(), GANHA);
        // Values 32 and 48 go to the top two stock places; the player draws the first and discards
        // it at once, index 13 again being the drawn card.
        arruma(jogo, jogo.getBaralho().getCartas(), 32, 48);
        toca(vista(jogo.getBaralho().getCartas().get(0)), MotionEvent.ACTION_DOWN, 0, 0);
        arrasta(jogo.getMao(0).getCartas().get(13), 0, -5000);
        Espera.ate(() -> jogo.bateu, 30000);
        assertEquals(1, jogo.getVez());
        // Index 2 of the private layoutajeita group is taken as its Ok button; the test waits for
        // it to be shown and presses it before the round dialog appears.
        View ok = ((ViewGroup) campo("layoutajeita")).getChildAt(2);   // "order your cards" Ok
        Espera.ate(ok::isShown, 10000);
        ok.performClick();
        rodada = dialogo("This round");
        assertTrue(mensagem(rodada).contains("Player 1: 0"));
        rodada.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog estatisticas = dialogo("Wins");
        estatisticas.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Espera.ate(() -> !jogo.bateu, 5000);
        assertTrue(Arrays.equals(new int[4], jogo.pontos));
        // the new game counts the player's round wins from zero
        assertEquals(0, mesa.vitoriasnesta);
    }

    @Test
    public void backAsksWhetherToLeave() {
        abreMesa();
        // Back goes through the OnBackPressedDispatcher, so the activity's registered callback
        // handles it.
        mesa.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog sair = dialogo("Do you want to leave the game?");
        sair.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the button posted before isFinishing and isRunning
        // are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(!mesa.isFinishing() && mesa.view.getJogo().isRunning);
        mesa.getOnBackPressedDispatcher().onBackPressed();
        sair = dialogo("Do you want to leave the game?");
        sair.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The negative button is the one that leaves: it both finishes the activity and stops the
        // game.
        assertTrue(mesa.isFinishing() && !mesa.view.getJogo().isRunning);
    }

    @Test
    public void theDiscardTakenByATapStaysInTheHand() throws Exception {
        Jogo jogo = abreMesa();
        Espera.ate(jogo::podePescar, 60000);
        Carta topo = jogo.getDescarte().getLast();
        // A down and up at the same point with no move acts as a tap: the discard's top card is
        // taken and the turn stays with the player.
        arrasta(topo, 0, 0);                     // touch and lift where it lies
        List<Carta> mao = jogo.getMao(0).getCartas();
        assertTrue(mao.size() == 14 && mao.contains(topo) && jogo.getVez() == 0);
    }
}
