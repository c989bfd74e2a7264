/*
 * The main menu screen. Once created, it listens to the player's record under users/<uid> and to
 * partidas/users/<uid>, shows the name, points and picture, and opens the offline game, online
 * lobby, wall, profile and settings screens. If the record is missing it writes a starting one,
 * and Firebase then calls the listener again with that record. A broadcast receiver redraws the
 * picture on "refresh_img" and reports the result of each listed purchase action. When a new match
 * id appears, it starts the online game. onDestroy undoes each registration made in onCreate.
 */
package com.selvitor.mexemexe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

import billing.Loja;
import quanorel.Tools;
import quanorel.User;
import util.NotificationService;

public class MainActivity extends AppCompatActivity {
    /** The table background of every screen, built from the saved "mesa" setting. */
    public static Drawable fundo;
    /** Glide signature of the profile pictures; Perfil renews it after an upload. */
    public static String strKey = "" + System.currentTimeMillis();

    /**
     * Indexed directly by the saved "mesa" setting in onResume, so that setting must be 0, 1 or 2;
     * with no saved value the index is 0, giving mesa1.
     */
    private static final int[] MESAS = {R.drawable.mesa1, R.drawable.mesa2, R.drawable.mesa3};
    /**
     * Purchase actions added to the receiver's filter; each one that arrives is passed to
     * Loja.compra.
     */
    private static final String[] COMPRAS = {"buy_f1", "buy_f5", "buy_f10", "buy_f50", "buy_subs", "buy_fichas"};

    private FirebaseUser fUser;
    private DatabaseReference mDatabase;
    /**
     * Starts as an empty User so a click before the first snapshot reads a null name and picture 0
     * instead of failing on null.
     */
    private User user = new User();
    /**
     * Id of the last match this screen opened; a repeated snapshot of the same match must not
     * start a second game.
     */
    private String partidaAberta;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Given the filter, any action other than "refresh_img" is one of COMPRAS, and the
            // boolean from Loja.compra picks the toast.
            if (intent.getAction().equals("refresh_img")) {
                mostraUser();
            } else {
                Toast.makeText(MainActivity.this, Loja.compra(intent.getAction())
                        ? "Purchase completed" : "Purchase not completed", Toast.LENGTH_LONG).show();
            }
        }
    };

    private final ValueEventListener vuser = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            // First login: a record with 1000 chips is written and nothing is shown yet. The write
            // changes the node, so onDataChange runs again with the record, and that call fills
            // user. For example, a uid starting "abcd" gives the jogador string followed by "
            // abcd". The uid must have at least four characters for substring.
            if (!dataSnapshot.exists()) {
                Map<String, Object> novo = new HashMap<>();
                novo.put("id", fUser.getUid());
                novo.put("nome", getString(R.string.jogador) + " " + fUser.getUid().substring(0, 4));
                novo.put("fichas", 1000);
                novo.put("pontos", 0);
                novo.put("pp", 0);
                mDatabase.child("users").child(fUser.getUid()).setValue(novo);
                return;
            }
            user = dataSnapshot.getValue(User.class);
            mostraUser();
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
        }
    };

    /** The game's server writes partidas/users/<uid> when it puts the player in a match. */
    private final ValueEventListener vpartida = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            // A missing id means there is no match entry; an id equal to partidaAberta means the
            // game for it is already open.
            String id = dataSnapshot.child("id").getValue(String.class);
            if (id == null || id.equals(partidaAberta)) {
                return;
            }
            partidaAberta = id;
            sendBroadcast(new Intent("finish_activity"));
            Intent intent = new Intent(MainActivity.this, RummyIndiano.class);
            intent.putExtra("online", true);
            intent.putExtra("meuid", fUser.getUid());
            intent.putExtra("partidaid", id);
            intent.putExtra("apostas", dataSnapshot.child("aposta").getValue(Integer.class));
            intent.putExtra("nome", user.getNome());
            intent.putExtra("pp", user.getPp());
            startActivity(intent);
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // A signed-in user is a precondition: fUser is dereferenced below without a null check.
        fUser = FirebaseAuth.getInstance().getCurrentUser();
        mDatabase = FirebaseDatabase.getInstance().getReference();

        // Name, picture and subscription flag are read at click time, so they come from the latest
        // snapshot.
        findViewById(R.id.main_jogar).setOnClickListener(v -> {
            Intent intent = new Intent(this, RummyIndiano.class);
            intent.putExtra("nome", user.getNome());
            intent.putExtra("pp", user.getPp());
            intent.putExtra("dobro", user.isSubs());
            startActivity(intent);
        });
        findViewById(R.id.main_online).setOnClickListener(v ->
                startActivity(new Intent(this, Escolhe_Online.class).putExtra("id", fUser.getUid())));
        findViewById(R.id.main_mural).setOnClickListener(v -> startActivity(new Intent(this, Mural.class)));
        findViewById(R.id.main_perfil).setOnClickListener(v -> startActivity(new Intent(this, Perfil.class)));
        findViewById(R.id.main_config).setOnClickListener(v -> startActivity(new Intent(this, ConfigActivity.class)));

        IntentFilter filter = new IntentFilter("refresh_img");
        for (String compra : COMPRAS) {
            filter.addAction(compra);
        }
        registerReceiver(receiver, filter);

        // Both listeners are keyed by the uid, and onDestroy removes them from the same paths.
        mDatabase.child("users").child(fUser.getUid()).addValueEventListener(vuser);
        mDatabase.child("partidas").child("users").child(fUser.getUid()).addValueEventListener(vpartida);
        // The launch intent is checked here; onNewIntent covers an invite that arrives while this
        // activity already exists.
        abreConvite(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        abreConvite(intent);
    }

    /** The invite's "Aceitar" opens the waiting room of that table and bet. */
    private void abreConvite(Intent intent) {
        // Only intents carrying START_MODO_ONLINE set to true open the room; the bet defaults to 0
        // when the extra is missing.
        if (intent.getBooleanExtra(NotificationService.START_MODO_ONLINE, false)) {
            Intent modo = new Intent(this, Modo_online.class);
            modo.putExtra("id", intent.getStringExtra("id"));
            modo.putExtra("apostas", intent.getIntExtra("apostas", 0));
            startActivity(modo);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The table is rebuilt on every resume, so a choice made in settings shows when the player
        // returns. It is stored in the static field so other screens can use the same drawable.
        fundo = ContextCompat.getDrawable(this, MESAS[getSharedPreferences("PREFS_PRIVATE", MODE_PRIVATE).getInt("mesa", 0)]);
        findViewById(R.id.main_tudo).setBackground(fundo);
    }

    private void mostraUser() {
        ((TextView) findViewById(R.id.main_nome)).setText(user.getNome());
        ((TextView) findViewById(R.id.main_pontos)).setText(user.getPontos() + " points");
        Tools.getPP(user.getPp(), user.getId(), Tools.dip2px(this, 64), (ImageView) findViewById(R.id.main_pp), this);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        mDatabase.child("users").child(fUser.getUid()).removeEventListener(vuser);
        mDatabase.child("partidas").child("users").child(fUser.getUid()).removeEventListener(vpartida);
        super.onDestroy();
    }
}
