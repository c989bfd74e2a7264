/*
 * Runs an online waiting room for the card game, either a public queue keyed by the bet amount
 * (`apostas`) or a private table (`mesa_id`), and keeps its widgets in sync with the Realtime
 * Database. `onCreate` picks the mode and attaches `vespera` (player list), `vtime` plus the
 * `ttimer` thread (public countdown) and `vchat` or `vchatstr` (chat). `onStart` loads the
 * signed-in `User` and calls `add()` to register the player. `onDestroy` detaches those listeners,
 * stops the timer loop and deletes the player's entry. `convidar()` and `convida_add()` build an
 * invite dialog, and database callbacks funnel their UI work through `handler`.
 */
package com.selvitor.mexemexe;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import quanorel.Tools;
import quanorel.User;

public class Modo_online extends AppCompatActivity {

    /**
     * Key of the chat node under partidas/chats that `vchat` listens to; public rooms keep this
     * value, while `vchatstr` swaps it for the table's own chat key in private mode.
     */
    String chat_str = "-LcmlbmFlhhANlfZVmZD";
    /**
     * Fifty colours filled at random in `onCreate` and indexed by a chat author's `pp` value, so
     * every author with the same `pp` gets the same name colour during this screen's lifetime.
     */
    int[] colors = new int[50];
    FirebaseUser Fuser;
    /**
     * Bet amount taken from the intent extra (default 0); it names the public waiting node
     * partidas/espera/<apostas>, the recent-matches list, and the chip threshold used when
     * inviting.
     */
    int apostas;
    BroadcastReceiver broadcastReceiver;
    Handler handler;
    /**
     * When true and a table id is present, the start button is shown to this player.
     */
    boolean host;
    /**
     * Private table id from the intent; `onCreate` resets any value of five characters or fewer to
     * null, which selects the public queue instead.
     */
    String mesa_id;
    private View mDecorView;
    /**
     * Time of the last chat message sent; starting at 0 lets the first message through the
     * 10-second limit.
     */
    long lastTime = 0;
    /**
     * Number of players in the room, refreshed by `vespera`; the host's start button needs more
     * than one.
     */
    int users = 0;
    boolean adLoaded = false;
    /**
     * Ids already invited here, so rows rebuilt by later searches keep showing them as invited.
     */
    List<String> convidados = new ArrayList<>();
    TextView txttime;
    LinearLayout showIds;
    /**
     * One-shot listener on mesas/<id>/chat: when the table stores a chat key, it moves `vchat`
     * from the current `chat_str` node to that key. The old listener is removed before `chat_str`
     * is reassigned, because removal needs the old path.
     */
    private ValueEventListener vchatstr = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            if (snapshot.exists()){
                FirebaseDatabase.getInstance().getReference().child("partidas").child("chats").child(chat_str).removeEventListener(vchat);
                chat_str = snapshot.getValue(String.class);
                FirebaseDatabase.getInstance().getReference().child("partidas").child("chats").child(chat_str).addValueEventListener(vchat);
            }
        }

        @Override
        public void onCancelled(DatabaseError e) {

        }
    };

    /**
     * Rebuilds the whole chat list on every change of the chat node, one row per message child
     * holding `pp`, `n`, optional `id` and `t`.
     */
    private ValueEventListener vchat = new ValueEventListener() {
        @Override
        public void onDataChange(final DataSnapshot dataSnapshot) {
            if (dataSnapshot.exists()) {
                // The snapshot is captured as final and the rebuild is posted to `handler`, so the
                // view changes run on the thread that created the handler in `onCreate`.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((LinearLayout) findViewById(R.id.espera_txt)).removeAllViews();
                        for (DataSnapshot n : dataSnapshot.getChildren()) {
                            LinearLayout ll = new LinearLayout(getApplicationContext());
                            ll.setGravity(Gravity.CENTER_VERTICAL);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(dip2px(getApplicationContext(), 4), dip2px(getApplicationContext(), 4), dip2px(getApplicationContext(), 4), dip2px(getApplicationContext(), 4));
                            ll.setLayoutParams(layoutParams);

                            ImageView imageView = new ImageView(getApplicationContext());
                            imageView.setMaxWidth(dip2px(getApplicationContext(), 36));
                            imageView.setAdjustViewBounds(true);

                            // `id` is optional in a message, so `getPP` may get a null user id and
                            // work only from the `pp` number.
                            String userId = null;
                            if (n.hasChild("id")){
                                userId = n.child("id").getValue(String.class);
                            }
                            Tools.getPP(n.child("pp").getValue(Integer.class), userId, dip2px(Modo_online.this, 36), imageView, Modo_online.this);
                            ll.addView(imageView);

                            TextView textView = new TextView(getApplicationContext());
                            textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
                            textView.setBackground(getResources().getDrawable(R.drawable.chat_balao));
                            textView.setGravity(Gravity.CENTER_HORIZONTAL);
                            int padding = dip2px(getApplicationContext(), 4);
                            textView.setPadding(padding, 0, padding, padding);

                            int pp = n.child("pp").getValue(Integer.class);
                            // Guards the array index: a `pp` of 7 uses `colors[7]`, while -1 or 50
                            // falls back to `colors[0]`.
                            int color = pp >= 0 && pp < colors.length ? colors[pp] : colors[0];
                            String nome = n.child("n").getValue(String.class);
                            // Masking with 0xFFFFFF drops the alpha byte so the font tag gets six
                            // hex digits, e.g. 0xFF12A034 becomes "#12A034". The name is
                            // HTML-escaped here; the text `t` is inserted as stored, and the send
                            // button escapes it before writing.
                            String text = "<font color=\"" + String.format("#%06X", (0xFFFFFF & color)) + "\"><b>" + (nome == null ? null : TextUtils.htmlEncode(nome)) + "</font></b><br>" + n.child("t").getValue(String.class);

                            // `Html.fromHtml` with a mode flag exists only from API 24 (N); older
                            // devices use the one-argument form.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                textView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
                            } else {
                                textView.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
                            }
                            textView.setTextSize(14);
                            ll.addView(textView);

                            ((LinearLayout) findViewById(R.id.espera_txt)).addView(ll);
                        }
                        // Scrolling is posted to the scroll view so it runs after the new rows are
                        // laid out; otherwise `fullScroll` could stop short of the last message.
                        findViewById(R.id.espera_scroll).post(new Runnable() {
                            @Override
                            public void run() {
                                ((ScrollView) findViewById(R.id.espera_scroll)).fullScroll(View.FOCUS_DOWN);
                            }
                        });
                    }
                });
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };


    /**
     * Mirrors the player set (the "u" children, keyed by user id) into `showIds`, rebuilding every
     * row on each change and storing the child count in `users`.
     */
    private ValueEventListener vespera = new ValueEventListener() {
        @Override
        public void onDataChange(final DataSnapshot dataSnapshot) {

            final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showIds.removeAllViews();
                    users = (int) dataSnapshot.getChildrenCount();

                    // Each row is added at once with an empty image and texts; the profile read
                    // below fills them in later, so rows keep the snapshot's order whatever order
                    // the reads return in.
                    for (DataSnapshot d : dataSnapshot.getChildren()) {

                        final LinearLayout l = new LinearLayout(Modo_online.this);
                        l.setWeightSum(2);
                        l.setPadding(dip2px(Modo_online.this, 8), dip2px(Modo_online.this, 8), 0, dip2px(Modo_online.this, 8));
                        l.setOrientation(LinearLayout.HORIZONTAL);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(dip2px(Modo_online.this, 16), dip2px(Modo_online.this, 8), dip2px(Modo_online.this, 16), 0);
                        l.setLayoutParams(layoutParams);
                        l.setBackground(getResources().getDrawable(R.drawable.button_menu));

                        final ImageView im = new ImageView(Modo_online.this);
                        im.setMaxWidth(dip2px(Modo_online.this, 48));
                        im.setAdjustViewBounds(true);
                        l.addView(im);

                        final TextView t = new TextView(Modo_online.this);
                        t.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                        t.setGravity(Gravity.CENTER);
                        l.addView(t);

                        final TextView tf = new TextView(Modo_online.this);
                        tf.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                        tf.setGravity(Gravity.CENTER);
                        l.addView(tf);

                        showIds.addView(l);


                        // A single read of users/<id> per player shows avatar, name, chips and
                        // points; a player without a profile record keeps a blank row.
                        mDatabase.child("users").child(d.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()){
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Profiles lacking `pp` use avatar index 0.
                                            Tools.getPP(dataSnapshot.hasChild("pp") ? dataSnapshot.child("pp").getValue(Integer.class):0, d.getKey(), dip2px(Modo_online.this, 48), im, Modo_online.this);
                                            t.setText(dataSnapshot.child("nome").getValue(String.class));
                                            tf.setText("$"+ dataSnapshot.child("fichas").getValue(Integer.class) + " fichas\n" + dataSnapshot.child("pontos").getValue(Integer.class) + " pontos");
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }
                }
            });
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };
    /**
     * Signed-in player's profile, loaded in `onStart`; it stays null until that read returns, and
     * until then the send button ignores clicks and nothing is written for this player.
     */
    User user;
    /**
     * Server time in ms at which the public countdown began, or -1 when no countdown is running;
     * the timer thread only updates the label while it is not -1.
     */
    long timeStart = -1;
    /**
     * Loop flag for `ttimer`; `onDestroy` clears it so the thread exits within about a second.
     */
    boolean checkTime = true;
    /**
     * Watches partidas/espera/<apostas>/t/start in public mode: if the value is missing it resets
     * the label and countdown, otherwise it stores the start time and refreshes the clock offset.
     */
    private ValueEventListener vtime = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (!dataSnapshot.exists()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        timeStart = -1;
                        ((TextView) findViewById(R.id.modo_online_info)).setText("Waiting players...");
                    }
                });
            } else {
                // The Realtime Database's .info/serverTimeOffset gives the ms to add to the local
                // clock to estimate server time, which the countdown needs because `timeStart` is
                // a server value.
                FirebaseDatabase.getInstance().getReference("/.info/serverTimeOffset").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        timeOffSet = dataSnapshot.getValue(Double.class);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
                timeStart = dataSnapshot.getValue(Long.class);
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };
    /**
     * Estimated server-minus-local clock difference in ms, written by the read in `vtime`.
     */
    double timeOffSet;
    /**
     * Token of the most recent keystroke in the invite search; a delayed search runs only if its
     * own token still matches.
     */
    long sign;
    /**
     * Background loop that wakes about once per second and posts a countdown refresh while
     * `checkTime` holds; it is started only in public mode.
     */
    private Thread ttimer = new Thread(new Runnable() {
        @Override
        public void run() {
            while (checkTime) {
                if (timeStart != -1) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Remaining time is 30 s minus the server-time elapsed since the
                            // start. Example: local 95000 + offset 10000 = 105000, minus start
                            // 100000 gives 5000 elapsed, 25000 left, so the label shows "Starting
                            // in 25s...".
                            double t = System.currentTimeMillis();
                            t += timeOffSet;
                            t -= timeStart;
                            t = 30000 - t;
                            // Once the 30 s have passed, this client sets t/go to true and clamps
                            // the display at 0; it repeats every second until the start node
                            // changes or the screen closes, and several clients may write the same
                            // flag.
                            if (t < 0) {
                                FirebaseDatabase.getInstance().getReference().child("partidas").child("espera").child(apostas + "").child("t").child("go").setValue(true);
                                t = 0;
                            }
                            ((TextView) findViewById(R.id.modo_online_info)).setText("Starting in " + ((int) (t / 1000.0)) + "s...");
                        }
                    });
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    });

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modo_online);

        // Posted so the shared background from `MainActivity` is applied after the root view is
        // attached.
        final View v = findViewById(R.id.online_tudo);
        v.post(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.fundo!=null){
                    v.setBackground(MainActivity.fundo);
                }
            }
        });
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("online_modo_online", new Bundle());
        mDecorView = getWindow().getDecorView();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE);
        findViewById(R.id.voltamodo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setupMainWindowDisplayMode();
        // Lets any part of the app close this screen by broadcasting the "finish_activity" action;
        // the receiver is unregistered in `onDestroy`.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("finish_activity")) {
                    finish();
                }
            }
        };
        registerReceiver(broadcastReceiver, new IntentFilter("finish_activity"));
        Random random = new Random();
        mDecorView = getWindow().getDecorView();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE);
        // Green is kept between 156 and 255 while red and blue span 0–255, giving bright name
        // colours.
        for (int i = 0; i < colors.length; i++) {
            colors[i] = Color.rgb(random.nextInt(256), random.nextInt(100) + 156, random.nextInt(256));
        }
        final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        showIds = findViewById(R.id.online_showids);
        handler = new Handler();
        Intent intent = getIntent();
        apostas = intent.getIntExtra("apostas", 0);
        host = intent.getBooleanExtra("host", false);
        mesa_id = intent.getStringExtra("id");
        Bundle bundle = new Bundle();
        bundle.putString("aposta", apostas+"");
        bundle.putString("time", System.currentTimeMillis()+"");
        mFirebaseAnalytics.logEvent("clicou_modo_online", bundle);
        // Ids of five characters or fewer are treated as no table, so that intent falls into the
        // public branch below.
        if (mesa_id != null && mesa_id.length() <= 5) {
            mesa_id = null;
        }
        // Public mode listens to the queue for this bet, its countdown start and the fixed chat
        // node, and starts the timer thread. Table mode listens to the table's players, reads its
        // chat key once and offers the start button.
        if (mesa_id == null) {
            FirebaseDatabase.getInstance().getReference().child("partidas").child("espera").child(apostas + "").child("u").addValueEventListener(vespera);
            FirebaseDatabase.getInstance().getReference().child("partidas").child("espera").child(apostas + "").child("t").child("start").addValueEventListener(vtime);
            ttimer.start();
            FirebaseDatabase.getInstance().getReference().child("partidas").child("chats").child(chat_str).addValueEventListener(vchat);
        } else {
            mDatabase.child("mesas").child(mesa_id).child("u").addValueEventListener(vespera);
            mDatabase.child("mesas").child(mesa_id).child("chat").addListenerForSingleValueEvent(vchatstr);
            if (host) {
                findViewById(R.id.espera_comecar).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.espera_comecar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starting needs at least two players in the table's "u" node as last seen by
                    // `vespera`; then it writes start = true on the table.
                    if (users > 1) {
                        mDatabase.child("mesas").child(mesa_id).child("start").setValue(true);
                        Toast.makeText(Modo_online.this, "The game will start soon", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(Modo_online.this, "Waiting players", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        findViewById(R.id.espera_enviar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending requires a non-empty chat key, a message of 1 to 100 characters and a
                // loaded profile; anything else is ignored without a message.
                if (chat_str.length()>0) {
                    String s = ((EditText) findViewById(R.id.espera_edit)).getText().toString();
                    if (s.length() > 100 || s.length() <= 0 || user == null) {
                        return;
                    }
                    // Rate limit: a second message within 10 000 ms of the last one is refused
                    // with a toast, and `lastTime` is updated only after a successful push.
                    if (System.currentTimeMillis() - lastTime < 10000) {
                        Toast.makeText(getApplicationContext(), "Wait to send another message", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((EditText) findViewById(R.id.espera_edit)).setText("");
                        }
                    });
                    // Message fields match what `vchat` reads: `pp` picks the colour and avatar,
                    // `n` is the name, `id` is the sender, `t` is the escaped text.
                    Map<String, Object> map = new HashMap<>();
                    map.put("pp", user.getPp());
                    map.put("n", user.getNome());
                    map.put("id", user.getId());
                    String texto = TextUtils.htmlEncode(s);
                    // In public mode the text is prefixed with the bet amount in bold, e.g. bet 50
                    // gives "<b>(50) </b>hello".
                    map.put("t", mesa_id == null ? "<b>(" + apostas + ") </b>" + texto : texto);

                    FirebaseDatabase.getInstance().getReference().child("partidas").child("chats").child(chat_str).push().setValue(map);
                    lastTime = System.currentTimeMillis();
                }
            }
        });

        findViewById(R.id.espera_convidar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                convidar();
            }
        });

    }

    /**
     * Each start re-reads the current Firebase user; with no one signed in the screen closes,
     * otherwise the profile is loaded, the player is registered through `add()`, and a server-side
     * onDisconnect removal of this player's entry is armed.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Fuser = FirebaseAuth.getInstance().getCurrentUser();
        if (Fuser != null) {
            final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
            mDatabase.child("users").child(Fuser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    user = dataSnapshot.getValue(User.class);
                    add();
                    if (mesa_id == null) {
                        // onDisconnect runs on the server if the connection drops, so a crashed or
                        // offline client does not stay listed in the room.
                        mDatabase.child("partidas").child("espera").child(apostas + "").child("u").child(Modo_online.this.user.getId()).onDisconnect().removeValue();
                    } else {
                        mDatabase.child("mesas").child(mesa_id).child("u").child(Modo_online.this.user.getId()).onDisconnect().removeValue();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        Bundle bundle = new Bundle();
        bundle.putString("apostas", apostas+"");
        bundle.putString("time", System.currentTimeMillis()+"");
        FirebaseAnalytics.getInstance(this).logEvent("modo_online_back", bundle);
        // `adLoaded` starts false, so the else branch runs here and back closes the screen
        // normally.
        if (adLoaded) {
            DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
            if (mesa_id == null) {
                mDatabase.child("partidas").child("espera").child(apostas + "").child("u").child(Modo_online.this.user.getId()).onDisconnect().removeValue();
            } else {
                mDatabase.child("mesas").child(mesa_id).child("u").child(Modo_online.this.user.getId()).onDisconnect().removeValue();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Result flag for the table join transaction, read in `onComplete`.
     */
    boolean entrou = false;

    /**
     * Registers the current `user` in the room; it must run after `user` is loaded, since it uses
     * `user.getId()`.
     */
    private void add() {
        final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        if (mesa_id != null) {
            // A transaction makes the check-and-join atomic against other players joining the same
            // table; the server may run `doTransaction` several times, which is why `entrou` is
            // reset at the start of each attempt.
            mDatabase.child("mesas").child(mesa_id).runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    entrou = false;
                    if (mutableData != null) {
                        // A join is allowed only when the table already has between one and three
                        // players; a table with no players or with four cannot be joined.
                        if (mutableData.child("u").getChildrenCount() < 4 && mutableData.child("u").getChildrenCount() > 0) {
                            mutableData.child("u").child(user.getId()).setValue(true);
                            entrou = true;
                        }
                    }
                    return Transaction.success(mutableData);
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                    // A refused join (full or empty table) or an aborted commit shows a toast and
                    // closes the screen.
                    if (!entrou || !committed) {
                        Toast.makeText(Modo_online.this, "Não foi possível entrar na mesa", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            });
        } else {
            // Public mode joins without any limit by writing true under the queue's "u" node.
            mDatabase.child("partidas").child("espera").child(apostas + "").child("u").child(this.user.getId()).setValue(true);
        }
    }

    /**
     * Teardown mirrors `onCreate`: the broadcast receiver, mode-specific listeners and chat
     * listener are removed, the timer loop is told to end, and this player's room entry is deleted
     * while the profile is known.
     */
    @Override
    protected void onDestroy() {

        unregisterReceiver(broadcastReceiver);

        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();


        if (mesa_id == null) {
            FirebaseDatabase.getInstance().getReference().child("partidas").child("espera").child(apostas + "").child("u").removeEventListener(vespera);
            FirebaseDatabase.getInstance().getReference().child("partidas").child("espera").child(apostas + "").child("t").child("start").removeEventListener(vtime);
        } else {
            mDatabase.child("mesas").child(mesa_id).child("u").removeEventListener(vespera);
        }
        checkTime = false;
        FirebaseDatabase.getInstance().getReference().child("partidas").child("chats").child(chat_str).removeEventListener(vchat);

        if (user != null) {
            if (mesa_id == null) {
                mDatabase.child("partidas").child("espera").child(apostas + "").child("u").child(user.getId()).removeValue();
            } else {
                mDatabase.child("mesas").child(mesa_id).child("u").child(user.getId()).removeValue();
            }
        }
        super.onDestroy();
    }

    /**
     * Converts density-independent pixels to pixels, rounding to nearest; at density 1.5, 36 dp
     * gives 54 + 0.5 = 54.5, truncated to 54.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Opens the invite dialog, with a search box for users by name and a list of recommended
     * players from recent matches at this bet amount; rows are built by `convida_add`.
     */
    private void convidar() {
        final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View view = getLayoutInflater().inflate(R.layout.layout_convidar, null);
        builder.setView(view);
        // Only the public queue gets a default invite text; in table mode the field keeps whatever
        // the layout defines.
        if (mesa_id == null) {
            ((EditText) view.findViewById(R.id.convidar_edit)).setText("Come to play rummt with me!");
        }
        ((EditText) view.findViewById(R.id.convidar_b)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence charSequence, int start, int before, int count) {
                // Only the last change within the delay triggers a search
                final long thisSign = new Random().nextLong();
                sign = thisSign;
                // A fresh one-shot `Timer` per keystroke fires after 1200 ms and is cancelled
                // inside its own task so its thread ends.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        if (thisSign == sign) {
                            // Orders users by their "n" child and takes up to five whose value
                            // lies between the lowercase query and the query followed by twelve
                            // z's, which covers names beginning with the typed text.
                            mDatabase.child("users").orderByChild("n").startAt(charSequence.toString().toLowerCase()).endAt(charSequence.toString().toLowerCase() + "zzzzzzzzzzzz").limitToFirst(5).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // An empty result leaves the previous results on screen.
                                    if (!dataSnapshot.exists())
                                        return;

                                    ((LinearLayout) view.findViewById(R.id.convidar_busca)).removeAllViews();
                                    for (DataSnapshot d : dataSnapshot.getChildren()) {
                                        convida_add(d.getKey(), (LinearLayout) view.findViewById(R.id.convidar_busca), d.getValue(User.class), (EditText) view.findViewById(R.id.convidar_edit));
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                        }
                    }
                }, 1200);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        builder.show();
        // Reads the last 20 entries (by key) of recent matches for this bet; each value is used as
        // a user id for a recommendation.
        mDatabase.child("partidasrecentes").child(apostas + "").orderByKey().limitToLast(20).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // Shared across the per-entry callbacks so a player seen in several recent
                    // matches is listed once.
                    final List<String> lista = new ArrayList<>();
                    for (final DataSnapshot d : dataSnapshot.getChildren()) {
                        mDatabase.child("partidas").child("users").child(d.getValue(String.class)).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // Only players with no entry under partidas/users are recommended,
                                // so those currently in a match are left out.
                                if (!dataSnapshot.exists()) {
                                    for (String s : lista) {
                                        if (s.equals(d.getValue(String.class)))
                                            return;
                                    }
                                    lista.add(d.getValue(String.class));
                                    convida_add(d.getValue(String.class), (LinearLayout) view.findViewById(R.id.convidar_recomendado), null, (EditText) view.findViewById(R.id.convidar_edit));
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Per invite-row flags keyed by user id; `temFichas` becomes false when the user's chips are
     * below `apostas`.
     */
    private HashMap<String, Boolean> temFichas = new HashMap<>(), emPartida = new HashMap<>();

    /**
     * Appends one invite row (avatar, name, status button) for user `id` to `view`. When a `User`
     * object is given its fields are used directly; when it is null, chips, avatar and name are
     * each read from the database.
     */
    private void convida_add(final String id, final LinearLayout view, final User user, final EditText edit) {

        // The current player never gets an invite row for themself.
        if (this.user != null && id.equals(this.user.getId())) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();


                final ImageView im = new ImageView(Modo_online.this);
                im.setMaxWidth(dip2px(Modo_online.this, 24));
                im.setAdjustViewBounds(true);
                if (user != null) {
                    Tools.getPP(user.getPp(), user.getId(), dip2px(Modo_online.this, 24), im, Modo_online.this);
                }
                final TextView state = new TextView(Modo_online.this);
                state.setText("Invite");
                int p = dip2px(Modo_online.this, 4);
                state.setPadding(p, p, p, p);
                state.setGravity(Gravity.CENTER);
                state.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                state.setBackgroundColor(Color.GREEN);
                // Inviting pushes a record under convites/<id> with sender name, optional table
                // id, bet amount and message, then disables the button so the same row cannot send
                // twice.
                state.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("from", Modo_online.this.user.getNome());
                        if (mesa_id != null)
                            map.put("id", mesa_id);
                        map.put("qnt", apostas);
                        map.put("message", edit.getText().toString());
                        mDatabase.child("convites").child(id).push().setValue(map);
                        convidados.add(id);
                        state.setText("Invited");
                        state.setBackgroundColor(Color.TRANSPARENT);
                        state.setOnClickListener(null);
                    }
                });
                // Rows rebuilt by a new search keep the invited state for ids already in
                // `convidados`.
                for (String s : convidados) {
                    if (s.equals(id)) {
                        state.setText("Invited");
                        state.setBackgroundColor(Color.TRANSPARENT);
                        state.setOnClickListener(null);
                    }
                }

                temFichas.put(id, true);
                emPartida.put(id, false);
                // A known user with fewer chips than the bet can't be invited, e.g. 40 chips
                // against a bet of 50.
                if (user != null && user.getFichas() < apostas) {
                    temFichas.put(id, false);
                    state.setText("s/ fichas");
                    state.setBackgroundColor(Color.TRANSPARENT);
                    state.setOnClickListener(null);
                } else if (user == null) {
                    // For a recommendation without a profile, the chip check is done by an async
                    // read and applied on the handler when it arrives.
                    mDatabase.child("users").child(id).child("fichas").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                if (dataSnapshot.getValue(Integer.class) < apostas) {
                                    temFichas.put(id, false);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            state.setText("s/ fichas");
                                            state.setBackgroundColor(Color.TRANSPARENT);
                                            state.setOnClickListener(null);
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                    mDatabase.child("users").child(id).child("pp").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {

                            // Avatar index 0 is used when the user has no `pp`.
                            Tools.getPP(snapshot.exists() ? snapshot.getValue(Integer.class) : 0,
                                    id, dip2px(Modo_online.this, 48), im, Modo_online.this);

                        }

                        @Override
                        public void onCancelled(DatabaseError error) {

                        }
                    });
                }

                // Any user with an entry under partidas/users is marked as playing and can't be
                // invited; this async result may replace an earlier label.
                mDatabase.child("partidas").child("users").child(id).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    state.setBackgroundColor(Color.TRANSPARENT);
                                    state.setText("Playing...");
                                    state.setOnClickListener(null);
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                final TextView tnome = new TextView(Modo_online.this);
                tnome.setPadding(dip2px(Modo_online.this, 4), 0, 0, 0);
                tnome.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));

                if (user != null) {
                    tnome.setText(user.getNome());
                } else {
                    mDatabase.child("users").child(id).child("nome").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(final DataSnapshot dataSnapshot) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (dataSnapshot.exists()) {
                                        tnome.setText(dataSnapshot.getValue(String.class));
                                    }
                                }
                            });
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
                // The row gives the name two parts of the width and the status one, with the
                // avatar at its natural size.
                LinearLayout ll = new LinearLayout(Modo_online.this);
                ll.setGravity(Gravity.CENTER);
                ll.setOrientation(LinearLayout.HORIZONTAL);
                ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ll.addView(im);
                ll.addView(tnome);
                ll.setPadding(p, p, p, p);
                ll.addView(state);
                view.addView(ll);


            }
        });

    }

    /**
     * Reapplies full-screen immersive flags each time the window regains focus, since dialogs or
     * other windows can bring the system bars back.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    // Set the content to appear under the system bars so that the
                    // content doesn't resize when the system bars hide and show.
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    // Hide nav bar
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Applies the immersive flags once, then reapplies them whenever the system UI visibility
     * changes, so bars revealed by the user hide again.
     */
    private void setupMainWindowDisplayMode() {
        setSystemUiVisilityMode().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                setSystemUiVisilityMode();
            }
        });
    }

    /**
     * Sets hidden navigation and status bars with sticky immersive mode on the decor view and
     * returns that view so the caller can attach its listener to it.
     */
    private View setSystemUiVisilityMode() {
        View decorView = getWindow().getDecorView();

        int options = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;

        options |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        decorView.setSystemUiVisibility(options);
        return decorView;
    }


}
