/*
 * Turns incoming Firebase Cloud Messaging data payloads into local notifications. On each message
 * it registers three channels on Android O and later, then switches on the data key t. Type 1
 * posts an invite with an Aceitar action that reopens MainActivity carrying the message's id and
 * aposta values, while types 2 and 3 post plain alerts on the game and general channels. The REQ_
 * constants serve both as PendingIntent request codes and as notification ids, and
 * START_MODO_ONLINE names the boolean extra that the invite action sets.
 */
package util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.selvitor.mexemexe.MainActivity;
import com.selvitor.mexemexe.R;

public class NotificationService extends FirebaseMessagingService {
    /**
     * Each notification type posts under its own fixed id, so a new message of a type replaces one
     * of that type still on screen.
     */
    public static final int
            REQ_ACCEPT = 3493568,
            REQ_PARTIDA = 234985742,
            REQ_ACABA = 13254372;

    /**
     * Key of the boolean extra set to true on the invite's accept intent.
     */
    public static final String
            START_MODO_ONLINE = "asuhfgyudlfs";

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels are registered on every message; registering an existing channel id again
        // creates no duplicate, and IMPORTANCE_HIGH lets these alerts appear as heads-up
        // notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel invitesChannel =
                    new NotificationChannel("INVITES", "Invites",
                            NotificationManager.IMPORTANCE_HIGH);

            invitesChannel.setDescription("Invites from players");
            mNotificationManager.createNotificationChannel(invitesChannel);

            NotificationChannel partidaChannel =
                    new NotificationChannel("PARTIDA", "Game",
                            NotificationManager.IMPORTANCE_HIGH);

            partidaChannel.setDescription("Game alerts");
            mNotificationManager.createNotificationChannel(partidaChannel);

            NotificationChannel geralChannel =
                    new NotificationChannel("GERAL", "General",
                            NotificationManager.IMPORTANCE_HIGH);

            geralChannel.setDescription("General alerts");
            mNotificationManager.createNotificationChannel(geralChannel);
        }
        // Only the data map is read; a message whose t is missing or not 1, 2 or 3 posts nothing.
        if (remoteMessage.getData()!=null) {
            if ("1".equals(remoteMessage.getData().get("t"))) {

                try {
                    Intent notificationIntent = new Intent(this, MainActivity.class);
                    // NEW_TASK lets the activity start outside an activity context, and CLEAR_TASK
                    // clears the existing task so MainActivity starts at its root.
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    //clicar no botão aceitar
                    notificationIntent.putExtra("id", remoteMessage.getData().get("id"));
                    // parseInt throws when aposta is missing or not numeric, and the catch below
                    // then drops the invite.
                    notificationIntent.putExtra("apostas", Integer.parseInt(remoteMessage.getData().get("aposta")));
                    notificationIntent.putExtra(START_MODO_ONLINE, true);

                    // FLAG_CANCEL_CURRENT discards an earlier pending intent with the same request
                    // code, so Aceitar always carries the newest invite's extras.
                    PendingIntent pendingIntent = PendingIntent.getActivity(this,
                            REQ_ACCEPT, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                    // The invite removes itself after 120000 ms, two minutes, and its action has
                    // no icon.
                    mNotificationManager.notify(REQ_ACCEPT, new NotificationCompat.Builder(getApplicationContext(), "INVITES")
                            .setContentTitle(remoteMessage.getData().get("title"))
                            .setContentText(remoteMessage.getData().get("body"))
                            .setSmallIcon(R.drawable.icone)
                            .setTimeoutAfter(120000)
                            .addAction(0, "Aceitar", pendingIntent)
                            .build());
                } catch (Exception e) {
                    // Any failure while building or posting is only printed, and that message
                    // shows nothing.
                    e.printStackTrace();
                }
            } else if ("2".equals(remoteMessage.getData().get("t"))) {
                try {
                    Intent notificationIntent = new Intent(this, MainActivity.class);
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    // Game alerts remove themselves after 30000 ms, thirty seconds.
                    mNotificationManager.notify(REQ_PARTIDA, new NotificationCompat.Builder(getApplicationContext(), "PARTIDA")
                            .setContentTitle(remoteMessage.getData().get("title"))
                            .setContentText(remoteMessage.getData().get("body"))
                            .setSmallIcon(R.drawable.icone)
                            .setTimeoutAfter(30000)
                            .build());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("3".equals(remoteMessage.getData().get("t"))) {
                try {
                    Intent notificationIntent = new Intent(this, MainActivity.class);
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    // General alerts use the same thirty-second timeout on the GERAL channel.
                    mNotificationManager.notify(REQ_ACABA, new NotificationCompat.Builder(getApplicationContext(), "GERAL")
                            .setContentTitle(remoteMessage.getData().get("title"))
                            .setContentText(remoteMessage.getData().get("body"))
                            .setSmallIcon(R.drawable.icone)
                            .setTimeoutAfter(30000)
                            .build());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
