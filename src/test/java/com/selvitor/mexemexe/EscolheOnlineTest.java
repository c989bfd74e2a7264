/*
 * Robolectric tests of the online lobby, Escolhe_Online, against a database tree written with
 * Arvore.grava and read back with Arvore.le. They cover the bet buttons, the daily chip reward,
 * the starting-table and purchase dialogs, and the password of a private table. They also check
 * that a destroyed screen ignores later chip changes, and that a late user record and a restart
 * leave each table listed once. setUp clears pending waits and seeds a player with 1500 chips,
 * three bet values, three players waiting at 1000 and one password-protected table.
 */
package com.selvitor.mexemexe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Arvore.grava;
import static testutil.Arvore.mapa;
import android.app.*;
import android.content.*;
import android.widget.*;
import com.google.firebase.auth.FirebaseAuth;
import java.util.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;
import testutil.Arvore;
import testutil.Espera;

@RunWith(RobolectricTestRunner.class)
public class EscolheOnlineTest {
    /**
     * The test environment supplies a signed-in user; its uid keys every path the tests write.
     */
    private final String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
    private final String mesaId = "-MesaAmigos000000001";

    @Before
    public void setUp() {
        Espera.limpa();
        grava("users/" + uid, mapa("id", uid, "nome", "Carla Dias", "fichas", 1500, "pontos", 40, "pp", 3));
        grava("partidas/data/valores", Arrays.asList(500, 1000, 5000));
        grava("partidas/espera/1000/c", 3);
        grava("mesas/" + mesaId, mapa("nome", "Amigos", "aposta", 1000, "c", 1, "senha", "segredo", "u", mapa("host0001", true)));
    }

    @Test
    public void betsChipsRewardAndPrivateTablePassword() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_online).performClick();
        Escolhe_Online tela = Robolectric.buildActivity(Escolhe_Online.class, shadowOf(main).getNextStartedActivity()).setup().get();
        LinearLayout apostas = tela.findViewById(R.id.linear_online);
        LinearLayout mesas = tela.findViewById(R.id.linear_mesas);
        // First visit of the day: 100 chips of daily reward, credited once.
        Espera.ate(() -> apostas.getChildCount() == 3 && mesas.getChildCount() == 1
                && "1600 CHIPS".equals(((TextView) tela.findViewById(R.id.txt_fichas_online)).getText().toString()), 5000);
        assertEquals(1600L, Arvore.le("users/" + uid + "/fichas"));
        StringBuilder botoes = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            Button b = (Button) apostas.getChildAt(i);
            botoes.append(b.getText()).append(b.isEnabled() ? " on|" : " off|");
        }
        // With 1600 chips the 500 and 1000 bets are on and 5000 is off; the "3 online" comes from
        // partidas/espera/1000/c.
        assertEquals("bet: 500 - 0 online on|bet: 1000 - 3 online on|bet: 5000 - 0 online off|", botoes.toString());

        // Under 2000 chips the starting table is offered; the reward dialog counts down.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && ((AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).getText().toString().contains("Play")));
        Dialog recompensa = ShadowDialog.getLatestDialog();
        TextView falta = recompensa.findViewById(R.id.recompensas_time);
        // The reward was just credited, so the countdown to the next one starts just under 24
        // hours, at 23:59.
        Espera.ate(() -> falta.getText().toString().startsWith("Next in:\n23:59:"), 5000);
        recompensa.findViewById(R.id.recompensa_ok).performClick();

        tela.findViewById(R.id.videoficha).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.compra1));

        // A private table asks its password: a wrong one is refused, the right one enters.
        Button mesa = (Button) mesas.getChildAt(0);
        // A private table's row shows its name in quotes, then its bet and its player count from
        // "c".
        assertTrue(mesa.getText().toString().startsWith("\"Amigos\": bet: 1000 - 1 online"));
        mesa.performClick();
        Dialog senha = ShadowDialog.getLatestDialog();
        EditText campo = senha.findViewById(R.id.senha_senha);
        campo.setText("errada");
        senha.findViewById(R.id.senha_ok).performClick();
        // A wrong password gives a toast and starts nothing; the right one opens the waiting room
        // with the table id and bet.
        assertEquals("Senha incorreta", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tela).getNextStartedActivity());
        campo.setText("segredo");
        senha.findViewById(R.id.senha_ok).performClick();
        Intent modo = shadowOf(tela).getNextStartedActivity();
        assertEquals(Modo_online.class.getName(), modo.getComponent().getClassName());
        assertEquals(mesaId, modo.getStringExtra("id"));
        assertEquals(1000, modo.getIntExtra("apostas", 0));
    }

    @Test
    public void leftScreenNoLongerReactsToTheChips() {
        // With 2500 chips and a reward timestamp of now, opening the screen shows neither the
        // reward nor the starting-table dialog.
        grava("users/" + uid + "/fichas", 2500);
        RuntimeEnvironment.getApplication().getSharedPreferences("PREFS_PRIVATE", 0).edit()
                .putLong("recompensa_last", System.currentTimeMillis()).commit();
        Intent abre = new Intent(RuntimeEnvironment.getApplication(), Escolhe_Online.class).putExtra("id", uid);
        ActivityController<Escolhe_Online> c = Robolectric.buildActivity(Escolhe_Online.class, abre).setup();
        LinearLayout apostas = c.get().findViewById(R.id.linear_online);
        Espera.ate(() -> apostas.getChildCount() == 3, 5000);
        // The second button is the 1000 bet, which 2500 chips cover.
        apostas.getChildAt(1).performClick();
        assertEquals(1000, shadowOf(c.get()).getNextStartedActivity().getIntExtra("apostas", 0));
        c.pause().stop().destroy();
        // Chips lost in the match: the closed screen must not open its starting-table dialog.
        grava("users/" + uid + "/fichas", 1500);
        Espera.ate(() -> true, 0);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void listsBeforeTheUserRecordThenARestartShowEachTableOnce() {
        // Removing the record makes the lists load before any user data exists.
        grava("users/" + uid, null);
        RuntimeEnvironment.getApplication().getSharedPreferences("PREFS_PRIVATE", 0).edit()
                .putLong("recompensa_last", System.currentTimeMillis()).commit();
        Intent abre = new Intent(RuntimeEnvironment.getApplication(), Escolhe_Online.class).putExtra("id", uid);
        ActivityController<Escolhe_Online> c = Robolectric.buildActivity(Escolhe_Online.class, abre).setup();
        LinearLayout apostas = c.get().findViewById(R.id.linear_online);
        LinearLayout mesas = c.get().findViewById(R.id.linear_mesas);
        Espera.ate(() -> apostas.getChildCount() == 3 && mesas.getChildCount() == 1, 5000);
        // With no record there are no chips to cover even the smallest bet, so the 500 button
        // stays off.
        assertFalse(apostas.getChildAt(0).isEnabled());
        // The record comes late: the bets its chips cover open.
        grava("users/" + uid, mapa("id", uid, "nome", "Carla Dias", "fichas", 2500, "pontos", 40, "pp", 3));
        // Once 2500 chips arrive, the 1000 bet opens and 5000 stays off.
        Espera.ate(() -> apostas.getChildAt(1).isEnabled() && !apostas.getChildAt(2).isEnabled(), 5000);
        // Away and back, then a new table: each table is listed once.
        c.pause().stop().restart().resume();
        grava("mesas/-MesaNova0000000001", mapa("nome", "Nova", "aposta", 500, "c", 2, "u", mapa("host0002", true)));
        Espera.ate(() -> mesas.getChildCount() >= 2, 5000);
        Espera.ate(() -> true, 0);
        // Exactly two rows: the seeded table and the new one, each once.
        assertEquals(2, mesas.getChildCount());
    }
}
