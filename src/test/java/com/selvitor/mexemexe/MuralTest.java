/*
 * Drives the message board screen against a seeded database. setUp writes the signed-in user's
 * record and 51 board entries. The single test opens the board from MainActivity, checks that only
 * the newest 50 rows are listed, posts one message, and then checks that a second post sent right
 * after it is refused. Rows are read through texto, which expects each row to be a ViewGroup whose
 * second child holds the name and the text.
 */
package com.selvitor.mexemexe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Arvore.grava;
import static testutil.Arvore.mapa;
import android.view.*;
import android.widget.*;
import com.google.firebase.auth.FirebaseAuth;
import java.util.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import testutil.Arvore;
import testutil.Espera;

@RunWith(RobolectricTestRunner.class)
public class MuralTest {
    private final String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();

    @Before
    public void setUp() {
        Espera.limpa();
        grava("users/" + uid, mapa("id", uid, "nome", "Carla Dias", "fichas", 1000, "pp", 4));
        // Keys -Mural000 to -Mural050 are zero-padded so their text order matches i; with 51
        // entries the oldest, Jogador 0, falls outside the 50 shown.
        for (int i = 0; i < 51; i++) {
            grava(String.format("mural/-Mural%03d", i), mapa("pp", i % 15, "n", "Jogador " + i, "t", "mensagem " + i));
        }
    }

    @Test
    public void showsTheLast50AndSendsOnePer5Seconds() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_mural).performClick();
        Mural tela = Robolectric.buildActivity(Mural.class, shadowOf(main).getNextStartedActivity()).setup().get();
        LinearLayout lista = tela.findViewById(R.id.mural_txt);
        Espera.ate(() -> lista.getChildCount() == 50, 5000);
        assertEquals("Jogador 1\nmensagem 1", texto(lista, 0));
        assertEquals("Jogador 50\nmensagem 50", texto(lista, 49));

        EditText edit = tela.findViewById(R.id.mural_edit);
        // Pressing send while the field is still empty writes nothing: the count of 52 at the end
        // is the 51 seeded entries plus the one real post.
        tela.findViewById(R.id.mural_enviar).performClick();
        edit.setText("Quem joga <agora>?");
        tela.findViewById(R.id.mural_enviar).performClick();
        Espera.ate(() -> texto(lista, 49).equals("Carla Dias\nQuem joga <agora>?"), 5000);
        assertEquals("Jogador 2\nmensagem 2", texto(lista, 0));
        assertEquals("", edit.getText().toString());

        // Too soon after the last one: refused, nothing written.
        edit.setText("Outra");
        tela.findViewById(R.id.mural_enviar).performClick();
        assertEquals("Você não pode enviar mensagens tão seguidas", ShadowToast.getTextOfLatestToast());
        assertEquals(52, ((Map<?, ?>) Arvore.le("mural")).size());
    }

    private static String texto(LinearLayout lista, int i) {
        return ((TextView) ((ViewGroup) lista.getChildAt(i)).getChildAt(1)).getText().toString();
    }
}
