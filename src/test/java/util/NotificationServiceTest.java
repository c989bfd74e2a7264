/*
 * Feeds data messages to NotificationService by hand and checks the notifications it posts:
 * channel, title, text and action of each kind, which messages are dropped, and where accepting an
 * invite leads. recebe builds each message from a Bundle of string fields and delivers it to a
 * freshly created service. setUp keeps the shadow notification manager, which records posted
 * notifications by id.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.selvitor.mexemexe.MainActivity;
import com.selvitor.mexemexe.Modo_online;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import testutil.Espera;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private ShadowNotificationManager notificacoes;

    @Before
    public void setUp() {
        Espera.limpa();
        notificacoes = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** An invite's "Aceitar" opens MainActivity, which opens the waiting room of that table and bet. */
    @Test
    public void inviteAcceptOpensTheWaitingRoom() throws Exception {
        recebe("1", "Convite", "Ana te convidou", "mesa42", "500");

        // Notifications are looked up by the request codes the service exposes, so each kind has
        // its own id.
        Notification convite = notificacoes.getNotification(NotificationService.REQ_ACCEPT);
        assertEquals("INVITES", convite.getChannelId());
        assertEquals("Convite", convite.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ana te convidou", convite.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Aceitar", convite.actions[0].title.toString());

        // Sending the action's PendingIntent records the started activity on the application's
        // shadow instead of opening it.
        convite.actions[0].actionIntent.send();
        Intent aberto = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), aberto.getComponent().getClassName());
        assertTrue(aberto.getBooleanExtra(NotificationService.START_MODO_ONLINE, false));

        // MainActivity is built with that intent so it sees the START_MODO_ONLINE flag and
        // forwards the table id and the bet, sent as the string 500 and read as an int, to
        // Modo_online.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, aberto).setup().get();
        Intent sala = shadowOf(main).getNextStartedActivity();
        assertEquals(Modo_online.class.getName(), sala.getComponent().getClassName());
        assertEquals("mesa42", sala.getStringExtra("id"));
        assertEquals(500, sala.getIntExtra("apostas", 0));
    }

    /** Game and general alerts go on their channels; an invite without a numeric bet and a message without a type are dropped. */
    @Test
    public void alertsPostOnTheirChannels() {
        recebe("1", "Convite", "sem aposta", "mesa42", "abc");
        recebe(null, "Sem tipo", "nada", null, null);
        recebe("2", "Partida", "Sua vez", null, null);
        recebe("3", "Aviso", "Novidades", null, null);

        assertNull(notificacoes.getNotification(NotificationService.REQ_ACCEPT));
        Notification partida = notificacoes.getNotification(NotificationService.REQ_PARTIDA);
        assertEquals("PARTIDA", partida.getChannelId());
        assertEquals("Sua vez", partida.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Notification geral = notificacoes.getNotification(NotificationService.REQ_ACABA);
        assertEquals("GERAL", geral.getChannelId());
        assertEquals("Aviso", geral.extras.getString(Notification.EXTRA_TITLE));
        // Two notifications in all: only types 2 and 3 posted anything.
        assertEquals(2, notificacoes.size());
    }

    /**
     * Every field is put even when null, so a missing type or id arrives as null; each call builds
     * a new service through create.
     */
    private static void recebe(String t, String title, String body, String id, String aposta) {
        Bundle dados = new Bundle();
        dados.putString("t", t);
        dados.putString("title", title);
        dados.putString("body", body);
        dados.putString("id", id);
        dados.putString("aposta", aposta);
        Robolectric.buildService(NotificationService.class).create().get().onMessageReceived(new RemoteMessage(dados));
    }
}
