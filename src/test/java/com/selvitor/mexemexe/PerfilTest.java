/*
 * Tests the profile screen and the profile card against records written into the database. The
 * main test opens Perfil from MainActivity and goes through its sections in order: stats, nickname
 * save, picture arrows, email and password linking, then the upload and buy buttons. Each step is
 * checked both on screen and in the stored record or the sent broadcasts. mostra compares the big
 * picture with a bitmap built from the stock drawable, and the second test builds a
 * util.ViewPerfil card for a player with no games.
 */
package com.selvitor.mexemexe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.view.*;
import android.widget.*;
import com.google.firebase.auth.FirebaseAuth;
import java.util.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import quanorel.Tools;
import testutil.Arvore;
import testutil.Espera;

@RunWith(RobolectricTestRunner.class)
public class PerfilTest {
    private final String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();

    @Before
    public void setUp() {
        Espera.limpa();
        Arvore.grava("users/" + uid, Arvore.mapa("id", uid, "nome", "Carla Dias", "fichas", 3400, "pontos", 120,
                "vitorias", 5, "partidas", 12, "pp", 13));
    }

    @Test
    public void statsNicknamePictureEmailAndPurchases() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_perfil).performClick();
        Intent abre = shadowOf(main).getNextStartedActivity();
        Perfil tela = Robolectric.buildActivity(Perfil.class, abre).setup().get();
        // The chip count is shown with a leading $; waiting for it means the user record has
        // reached the screen.
        Espera.ate(() -> "$3400".equals(text(tela, R.id.perfil_f)), 5000);
        assertEquals("120|5|12", text(tela, R.id.perfil_p) + "|" + text(tela, R.id.perfil_v) + "|" + text(tela, R.id.perfil_partidas));

        // Nickname: too short is refused, 6+ characters is saved.
        EditText nick = tela.findViewById(R.id.perfil_nick);
        // Five characters are refused with a toast; the eight-character nick is then saved to the
        // record and shown in the header.
        nick.setText("Carla");
        tela.findViewById(R.id.perfil_salva).performClick();
        assertEquals("Nick too short", ShadowToast.getTextOfLatestToast());
        nick.setText("Carlinha");
        tela.findViewById(R.id.perfil_salva).performClick();
        Espera.ate(() -> "Carlinha".equals(text(tela, R.id.headnomep)), 5000);
        assertEquals("Carlinha", Arvore.le("users/" + uid + "/nome"));

        // The arrows step through the stock pictures 0 to MAX_PP - 1 (0-13) and wrap; the picture follows.
        int[] esperado = {0, 1, 0, 13};
        // Starting from the seeded pp 13: forward wraps to 0, forward again gives 1, back gives 0,
        // and back again wraps to 13.
        int[] seta = {R.id.perfilsf, R.id.perfilsf, R.id.perfilsb, R.id.perfilsb};
        for (int i = 0; i < seta.length; i++) {
            tela.findViewById(seta[i]).performClick();
            assertEquals((long) esperado[i], Arvore.le("users/" + uid + "/pp"));
            mostra(tela, esperado[i]);
        }

        // Email and a password of more than 6 characters link the account and hide the panel.
        ((EditText) tela.findViewById(R.id.perfil_e)).setText("carla@example.com");
        ((EditText) tela.findViewById(R.id.perfil_s)).setText("123456");
        tela.findViewById(R.id.perfil_salva).performClick();
        // A six-character password does not link the account, so the email stays null; seven
        // characters do.
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        ((EditText) tela.findViewById(R.id.perfil_s)).setText("1234567");
        tela.findViewById(R.id.perfil_salva).performClick();
        Espera.ate(() -> tela.findViewById(R.id.emailsenhapanel).getVisibility() == View.GONE, 5000);
        assertEquals("carla@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());

        // Not a subscriber nor a photo buyer: upload asks for the subscription; buy chips asks for chips.
        tela.findViewById(R.id.perfil_upload).performClick();
        // Without a subscription or photo purchase, upload closes the screen, so a fresh Perfil is
        // built from the same intent to press buy.
        assertTrue(tela.isFinishing());
        Robolectric.buildActivity(Perfil.class, abre).setup().get().findViewById(R.id.perfil_compra).performClick();
        List<Intent> enviados = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last two broadcasts are buy_subs from the upload and buy_fichas from the buy button,
        // in that order.
        assertEquals("buy_subs", enviados.get(enviados.size() - 2).getAction());
        assertEquals("buy_fichas", enviados.get(enviados.size() - 1).getAction());
    }

    /** The profile card of a player who has played no games yet. */
    @Test
    public void profileCardOfAPlayerWithNoGames() {
        Arvore.grava("users/u2", Arvore.mapa("nome", "Davi", "fichas", 500, "pontos", 0, "partidas", 0, "pp", 2));
        View card = new util.ViewPerfil(Robolectric.buildActivity(android.app.Activity.class).setup().get(), "u2").getView();
        TextView partidas = card.findViewById(R.id.perfil_partidas);
        // The record has no vitorias key and 0 games, yet the card must still read 0 wins and 0%.
        Espera.ate(() -> partidas.getText().toString().equals("Partidas: 0\nVitorias: 0 (0%)"), 5000);
    }

    /** Waits until the big picture shows stock picture pp. */
    private static void mostra(Perfil tela, int pp) {
        int size = Tools.dip2px(tela, 96);
        // Stock picture pp is drawable a(pp + 1), so pp 13 is a14; it is scaled to a 96 dp square
        // without filtering, and sameAs then compares size, config and pixels.
        Bitmap quer = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(tela.getResources(),
                tela.getResources().getIdentifier("a" + (pp + 1), "drawable", tela.getPackageName())), size, size, false);
        ImageView im = tela.findViewById(R.id.perfilpp);
        Espera.ate(() -> ((BitmapDrawable) im.getDrawable()).getBitmap().sameAs(quer), 5000);
    }

    private static String text(Perfil tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }
}
