/*
 * Checks online play against the database. seed writes what a server would for match p1: two
 * seats, the round's shuffled deck, its first 999 row and a chat line. Each test opens
 * RummyIndiano in online mode and waits for the screen to show that data. The first test follows
 * MainActivity's match lookup, the moves written under the round's j list, the rival's replies,
 * the end-of-match dialog and the closed screen no longer hearing the match. The second starts a
 * round whose first player has already run out of time and checks what the player's client writes
 * for it.
 */
package com.selvitor.mexemexe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import quavoto.RummyView;
import rummy.Carta;
import rummy.Jogo;
import testutil.Arvore;
import testutil.Espera;

/** The server puts the player in a match; MainActivity opens it and it plays through the database. */
@RunWith(RobolectricTestRunner.class)
public class OnlineMatchTest {
    private final DatabaseReference db = FirebaseDatabase.getInstance().getReference();
    private RummyIndiano game;

    @Before
    public void setUp() {
        Espera.limpa();
    }

    @After
    public void tearDown() {
        if (game != null && game.view != null) {
            game.view.finish();
            // After finishing the view, the test holds for about 300 ms of wall time, with a 2 s
            // ceiling, before the next test starts.
            long fim = System.currentTimeMillis() + 300;
            Espera.ate(() -> System.currentTimeMillis() > fim, 2000);
        }
    }

    /** The server's writes: both players' records, the match data, round pa's deck and 999 row, a chat line. */
    private List<Integer> seed(String uid, int pa, long inicio) {
        db.child("users/" + uid).setValue(Map.of("id", uid, "nome", "Ana", "fichas", 1000, "pontos", 0, "pp", 3));
        db.child("users/rival").setValue(Map.of("id", "rival", "nome", "Bia", "pp", 5));
        db.child("partidas/ativas/p1/d").setValue(Map.of("chat", "c1", "pa", pa, "pote", 200, "users", List.of(
                Map.of("id", uid, "pts", 10, "online", true), Map.of("id", "rival", "pts", 30, "online", true))));
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < 108; i++) ids.add(i);
        // A fixed Random seed gives the same shuffle every run, so tests can name cards by
        // position, such as ids.get(27) for the expected stock top.
        Collections.shuffle(ids, new Random(6));
        // List.toString gives "[a, b, c]"; stripping brackets and spaces leaves the
        // comma-separated "a,b,c" that is stored as the deck.
        db.child("partidas/ativas/p1/" + pa + "/baralho").setValue(ids.toString().replaceAll("[\\[\\] ]", ""));
        db.child("partidas/ativas/p1/" + pa + "/j").push().setValue(Map.of("j", 999, "t", inicio, "p", List.of(10, 30)));
        db.child("partidas/chatsp/c1").push().setValue(Map.of("t", "oi!", "quem", 1));
        return ids;
    }

    @Test
    public void theServersMatchOpensAndThePlayersMovesLandUnderJ() throws Exception {
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        List<Integer> ids = seed(uid, 0, System.currentTimeMillis());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Written after MainActivity is up; the test then expects MainActivity to start
        // RummyIndiano by itself, with the bet of 100 and the user's pp of 3 as extras.
        db.child("partidas/users/" + uid).setValue(Map.of("id", "p1", "aposta", 100));
        Espera.ate(() -> shadowOf(main).peekNextStartedActivity() != null, 20000);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RummyIndiano.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("online", false));
        assertEquals(100, intent.getIntExtra("apostas", 0));
        assertEquals(3, intent.getIntExtra("pp", 0));

        ActivityController<RummyIndiano> tela = Robolectric.buildActivity(RummyIndiano.class, intent).setup();
        game = tela.get();
        // Up to 30 s for both names, both point totals, the chat line and the pot text to be
        // visible.
        Espera.ate(() -> game.view != null && game.view.getView().getParent() != null
                && shown("Ana") && shown("Bia") && shown("30 pontos") && shown("10 pontos") && shown("oi!")
                && shown("Pote: $200\nUp to 200 points"), 30000);
        Jogo jogo = game.view.getJogo();
        assertEquals(0, jogo.getEu());
        assertEquals(0, jogo.getVez());
        assertEquals(13, jogo.getMao(0).getCartas().size());

        // The player touches the stock, then drags the drawn card up.
        Carta topo = jogo.getBaralho().getCartas().get(0);
        assertEquals((int) ids.get(27), topo.getId());
        touch(topo, 0);
        // last_push_id going back to null is what the test waits on before making its next move.
        Espera.ate(() -> jogo.getMao(0).getCartas().size() == 14 && jogo.last_push_id == null, 20000);
        assertTrue(jogo.getMao(0).getCartas().contains(topo));
        // The same card, touched again and released 2000 px up, is discarded, which passes the
        // turn to seat 1.
        touch(topo, -2000);
        Espera.ate(() -> jogo.getVez() == 1 && jogo.last_push_id == null, 20000);
        assertEquals(13, jogo.getMao(0).getCartas().size());
        assertEquals(topo, jogo.getDescarte().getLast());
        // The rival's turn bar (top slot) counts down; the player's is empty.
        Espera.ate(() -> barra(2) > 50 && barra(0) == 0, 20000);
        // In baras, slot 2 is the rival's bar and slot 0 the player's; each bar's layout weight is
        // its remaining share, so a later, smaller weight shows the countdown running.
        float antes = barra(2);
        Espera.ate(() -> barra(2) < antes, 20000);

        // The rival's client: its discard gets the earlier push key but the later time.
        long t = System.currentTimeMillis();
        DatabaseReference jota = db.child("partidas/ativas/p1/0/j");
        int dela = ids.get(13);
        // The discard is pushed first and so gets the earlier push key, but its t is 500 ms later
        // than the draw's, so key order and time order disagree.
        jota.push().setValue(Map.of("j", 1, "quem", 1, "c", dela, "t", t + 1000));
        jota.push().setValue(Map.of("j", 0, "quem", 1, "t", t + 500));
        Espera.ate(() -> jogo.getVez() == 0 && jogo.getDescarte().getLast().getId() == dela, 20000);

        // In time order, leaving out any j=-3 the turn timer may send before the round arrives.
        List<DataSnapshot> moves = new ArrayList<>();
        Arvore.snapshot(jota).getChildren().forEach(moves::add);
        // Sorted by t instead of by push key, so the rival's draw comes before its discard.
        Collections.sort(moves, Comparator.comparing(m -> m.child("t").getValue(Long.class)));
        List<String> played = new ArrayList<>();
        for (DataSnapshot m : moves) {
            if (m.child("j").getValue(Integer.class) != -3) {
                // Each row becomes j, then /quem and /c when present; for example, a row with j 1,
                // quem 0 and c 42 reads "1/0/42".
                played.add(m.child("j").getValue(Integer.class) + (m.hasChild("quem") ? "/" + m.child("quem").getValue(Integer.class) : "")
                        + (m.hasChild("c") ? "/" + m.child("c").getValue(Integer.class) : ""));
            }
        }
        // Expected order: the seeded 999, the player's draw and discard, then the rival's draw and
        // discard of dela.
        assertEquals(List.of("999", "0/0", "1/0/" + topo.getId(), "0/1", "1/1/" + dela), played);

        // The server scores the rival past half of MAX_PONTOS: the player has the fewest points and wins.
        db.child("partidas/ativas/p1/d/users/1/pts").setValue(210);
        Espera.ate(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 30000);
        AlertDialog fim = (AlertDialog) ShadowDialog.getLatestDialog();
        String texto = ((ShadowAlertDialog) shadowOf(fim)).getMessage().toString();
        assertTrue(texto, texto.startsWith("You won this match!") && texto.endsWith("You earned 100 chips in this match."));
        fim.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Espera.ate(game::isFinishing, 20000);
        // "Go back" closed the screen: its game stops and plays no more for the match.
        tela.pause().stop().destroy();
        // Once the controller has been paused, stopped and destroyed, the game must no longer be
        // running.
        assertFalse(jogo.isRunning);
        // Nor does it hear the match's data any more.
        int pote = jogo.pote;
        db.child("partidas/ativas/p1/d/pote").setValue(pote + 100);
        Espera.ate(() -> true, 0);
        // The pot write above must not reach the closed game, so pote keeps its old value.
        assertEquals(pote, jogo.pote);
    }

    private void touch(Carta carta, int dy) throws Exception {
        Field f = RummyView.class.getDeclaredField("map");
        f.setAccessible(true);
        ImageView im = (ImageView) ((Map<?, ?>) f.get(game.view)).get(carta);
        // Only down and up are sent, with the up's y set to dy: dy 0 touches the card where it
        // lies, and dy -2000 ends the gesture far above it.
        im.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        im.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, dy, 0));
    }

    @Test
    public void whenTheRivalsTimeRunsOutThePlayersClientPlaysForIt() {
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Round 1: seat 1 starts, and its time ran out before the player's client saw the round.
        List<Integer> ids = seed(uid, 1, System.currentTimeMillis() - 3000 - Jogo.timeToPlay - 2000);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RummyIndiano.class).putExtra("online", true)
                .putExtra("meuid", uid).putExtra("partidaid", "p1").putExtra("apostas", 100).putExtra("nome", "Ana").putExtra("pp", 3);
        game = Robolectric.buildActivity(RummyIndiano.class, intent).setup().get();
        Espera.ate(() -> game.view != null && game.view.getView().getParent() != null && game.view.getJogo().getVez() == 0
                && shown("off\nline"), 30000);
        Jogo jogo = game.view.getJogo();
        assertFalse(jogo.status[1]);
        assertEquals(13, jogo.getMao(1).getCartas().size());
        // The stock top is still ids.get(27), because the timed-out seat drew no card.
        assertEquals((int) ids.get(27), jogo.getBaralho().getCartas().get(0).getId());
        DataSnapshot pula = null;
        for (DataSnapshot m : Arvore.snapshot(db.child("partidas/ativas/p1/1/j")).getChildren()) {
            // Keeps the last j = -3 row found; it must name seat 1 in quemp, the player's seat 0
            // in quem, and jj 12.
            if (m.child("j").getValue(Integer.class) == -3) pula = m;
        }
        assertEquals(1, (int) pula.child("quemp").getValue(Integer.class));
        assertEquals(0, (int) pula.child("quem").getValue(Integer.class));
        assertEquals(12, (int) pula.child("jj").getValue(Integer.class));
        assertEquals(false, Arvore.snapshot(db.child("partidas/ativas/p1/d/users/1/online")).getValue(Boolean.class));
        // No other seat is online: the player is told the match is theirs in 30 s unless someone comes back.
        Espera.ate(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000);
        assertEquals("Todos os jogadores sa\u00edram", ((ShadowAlertDialog) shadowOf(ShadowDialog.getLatestDialog())).getTitle());

        // The rival comes back (its client sends j=483 and sets itself online): the countdown closes.
        db.child("partidas/ativas/p1/1/j").push().setValue(Map.of("j", 483, "quem", 1, "t", System.currentTimeMillis()));
        // Together with the j 483 row pushed just above, setting online to true stands for the
        // rival's client coming back.
        db.child("partidas/ativas/p1/d/users/1/online").setValue(true);
        Espera.ate(() -> jogo.status[1] && !ShadowDialog.getLatestDialog().isShowing() && !shown("off\nline"), 20000);
    }

    private float barra(int slot) {
        try {
            Field f = RummyView.class.getDeclaredField("baras");
            f.setAccessible(true);
            // The bar's LinearLayout weight is the value read for that slot; reflection errors
            // become an AssertionError, so the wait that calls this fails at once.
            return ((LinearLayout.LayoutParams) ((View[]) f.get(game.view))[slot].getLayoutParams()).weight;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private boolean shown(String text) {
        return shown(game.view.getView(), text);
    }

    private static boolean shown(View v, String text) {
        // Matches only exact text on a TextView whose own visibility is VISIBLE; a parent's
        // visibility is not checked.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shown(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
