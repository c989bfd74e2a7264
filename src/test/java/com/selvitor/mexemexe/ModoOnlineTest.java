/*
 * Robolectric tests of the waiting room, Modo_online. The first covers the public queue for a 1000
 * bet: the player list, the start countdown, the chat and its send limit, invites to recent
 * players or found by name, and leaving. The second covers a private table, which the player joins
 * under mesas instead of the queue. setUp seeds three players (Ana already waiting, Bruno as a
 * recent player), and one chat message in SALA.
 */
package com.selvitor.mexemexe;

import static org.junit.Assert.*;
import static testutil.Arvore.grava;
import static testutil.Arvore.le;
import static testutil.Arvore.mapa;
import android.app.*;
import android.content.*;
import android.view.*;
import android.widget.*;
import com.google.firebase.auth.FirebaseAuth;
import java.util.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;
import testutil.Espera;

@RunWith(RobolectricTestRunner.class)
public class ModoOnlineTest {
    /**
     * The chat room that the public 1000-bet queue shows; the seeded message must appear there.
     */
    private static final String SALA = "partidas/chats/-LcmlbmFlhhANlfZVmZD";
    private final String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();

    @Before
    public void setUp() {
        Espera.limpa();
        // Each player gets a lowercase "n" alongside the name; Bruno's 800 chips are below the
        // 1000 bet.
        String[][] jogadores = {{uid, "Carla Dias", "3000"}, {"ana00001", "Ana Souza", "2500"}, {"bruno001", "Bruno Lima", "800"}};
        for (String[] j : jogadores) {
            grava("users/" + j[0], mapa("id", j[0], "nome", j[1], "n", j[1].toLowerCase(), "fichas", Integer.parseInt(j[2]), "pontos", 70, "pp", 1));
        }
        grava("partidas/espera/1000/u/ana00001", true);
        grava("partidasrecentes/1000/-Rec01", "bruno001");
        grava(SALA + "/-Msg01", mapa("pp", 2, "n", "Ana Souza", "id", "ana00001", "t", "<b>(1000) </b>Bom dia"));
    }

    /**
     * Points the given intent at Modo_online and runs create, start and resume.
     */
    private ActivityController<Modo_online> abre(Intent intent) {
        return Robolectric.buildActivity(Modo_online.class, intent.setClass(RuntimeEnvironment.getApplication(), Modo_online.class)).setup();
    }

    @Test
    public void queueListsCountsDownChatsInvitesAndLeaves() {
        ActivityController<Modo_online> c = abre(new Intent().putExtra("apostas", 1000));
        Modo_online tela = c.get();
        LinearLayout lista = tela.findViewById(R.id.online_showids);
        LinearLayout chat = tela.findViewById(R.id.espera_txt);
        // Each row is name, then chips and points; the player's own row appears because entering
        // writes the uid to the queue.
        Espera.ate(() -> linhas(lista).contains("Ana Souza|$2500 fichas\n70 pontos")
                && linhas(lista).contains("Carla Dias|$3000 fichas\n70 pontos") && chat.getChildCount() == 1, 5000);
        assertEquals(true, le("partidas/espera/1000/u/" + uid));
        assertTrue(linhas(chat).get(0).contains("Bom dia"));
        TextView info = tela.findViewById(R.id.modo_online_info);
        assertEquals("Waiting players...", info.getText().toString());
        // Writing a start time under t/start switches the info text to a seconds countdown.
        grava("partidas/espera/1000/t/start", System.currentTimeMillis());
        Espera.ate(() -> info.getText().toString().matches("Starting in \\d+s\\.\\.\\."), 5000);

        // Chat: an empty message is not sent, one is, and another within 10 s is refused.
        EditText edit = tela.findViewById(R.id.espera_edit);
        // The field is still empty here, so nothing is sent and the chat stays at one line until
        // the next send.
        tela.findViewById(R.id.espera_enviar).performClick();
        edit.setText("Vamos jogar");
        tela.findViewById(R.id.espera_enviar).performClick();
        Espera.ate(() -> chat.getChildCount() == 2, 5000);
        // The sent text carries the bet prefix "(1000) ".
        assertTrue(linhas(chat).get(1).contains("(1000) Vamos jogar"));
        edit.setText("De novo");
        tela.findViewById(R.id.espera_enviar).performClick();
        // A second message within 10 s is refused with a toast, and SALA keeps exactly two
        // entries.
        assertEquals("Wait to send another message", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((Map<?, ?>) le(SALA)).size());

        // Invite: recent players not in a match, and a name search; the invite lands in convites/<uid>.
        tela.findViewById(R.id.espera_convidar).performClick();
        Dialog convite = ShadowDialog.getLatestDialog();
        LinearLayout recentes = convite.findViewById(R.id.convidar_recomendado);
        LinearLayout busca = convite.findViewById(R.id.convidar_busca);
        // Only Bruno, the recent player, is recommended, labelled "s/ fichas"; his 800 chips are
        // below the bet.
        Espera.ate(() -> linhas(recentes).equals(List.of("Bruno Lima|s/ fichas")), 5000);
        ((EditText) convite.findViewById(R.id.convidar_b)).setText("Ana");
        // Searching by name can take longer, so this wait allows 8 s.
        Espera.ate(() -> linhas(busca).equals(List.of("Ana Souza|Invite")), 8000);
        ((ViewGroup) busca.getChildAt(0)).getChildAt(2).performClick();
        // The single invite under convites/ana00001 records the sender's name and the bet.
        Map<?, ?> enviado = (Map<?, ?>) ((Map<?, ?>) le("convites/ana00001")).values().iterator().next();
        assertEquals("Carla Dias|1000", enviado.get("from") + "|" + enviado.get("qnt"));

        tela.findViewById(R.id.voltamodo).performClick();
        assertTrue(tela.isFinishing());
        c.pause().stop().destroy();
        // Leaving and destroying removes the player from the queue.
        assertNull(le("partidas/espera/1000/u/" + uid));
        // The closed screen no longer hears the queue's start time.
        grava("partidas/espera/1000/t/start", 12345L);
        Espera.ate(() -> true, 0);
        // The write after destroy must not reach timeStart.
        assertNotEquals(12345L, tela.timeStart);
    }

    @Test
    public void privateTableJoinsUnderMesas() {
        String mesa = "mesas/-MesaAmigos000000001";
        grava(mesa, mapa("nome", "Amigos", "aposta", 1000, "chat", "-ChatAmigos", "u", mapa("ana00001", true)));
        // An "id" extra makes the room a private table: the player joins mesas/<id>/u and not the
        // public queue.
        ActivityController<Modo_online> c = abre(new Intent().putExtra("apostas", 1000).putExtra("id", "-MesaAmigos000000001"));
        LinearLayout lista = c.get().findViewById(R.id.online_showids);
        // Two rows: Ana, from the table's u, and the player.
        Espera.ate(() -> lista.getChildCount() == 2, 5000);
        assertEquals(true, le(mesa + "/u/" + uid));
        assertNull(le("partidas/espera/1000/u/" + uid));
        ((EditText) c.get().findViewById(R.id.espera_edit)).setText("Oi");
        c.get().findViewById(R.id.espera_enviar).performClick();
        // Private messages go to the table's own chat room and carry no bet prefix, so the stored
        // text is just "Oi".
        assertEquals("Oi", ((Map<?, ?>) ((Map<?, ?>) le("partidas/chats/-ChatAmigos")).values().iterator().next()).get("t"));
        c.pause().stop().destroy();
        assertNull(le(mesa + "/u/" + uid));
    }

    /** Each row's TextView texts joined with "|". */
    private static List<String> linhas(LinearLayout lista) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            StringBuilder sb = new StringBuilder();
            ViewGroup row = (ViewGroup) lista.getChildAt(i);
            for (int k = 0; k < row.getChildCount(); k++) {
                View v = row.getChildAt(k);
                if (v instanceof TextView) sb.append(sb.length() > 0 ? "|" : "").append(((TextView) v).getText());
            }
            out.add(sb.toString());
        }
        return out;
    }
}
