/*
 * Runs a four-seat rummy table drawn by RummyView over a Jogo, either offline against three robots
 * or online from a Firebase Realtime Database match. onCreate reads the intent extras, waits for
 * the layout to be measured, then builds the view at that size. Offline, each finished round goes
 * through view.runBate, which updates totals and win counters, shows an interstitial, then shows
 * the round dialog, whose Continue leads to closeAd. Online, changeData watches the match's "d"
 * node and wires up chat, seats, pot and the changeJ listener for the active round. Interstitial
 * state is shared by the load, show and dismiss callbacks, and onDestroy detaches the listeners
 * and any pending handler work.
 */
package com.selvitor.mexemexe;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import rummy.Jogo;

import quanorel.User;

import quavoto.RummyView;

public class RummyIndiano extends AppCompatActivity {
    /**
     * Main-looper handler used to bring work from background threads back to the UI thread and to
     * time ad retries; onDestroy clears everything still queued on it.
     */
    Handler handler;
    RelativeLayout baseLayout;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rummy_indiano);

        // Container whose measured width and height size the RummyView, and the parent the game
        // view is added to.
        baseLayout = findViewById(R.id.base);
        // The shared background drawable is applied only when MainActivity has one set; otherwise
        // the layout's own background stays.
        if(MainActivity.fundo!=null)
            findViewById(R.id.rummy_fundo).setBackground(MainActivity.fundo);

        handler = new Handler(Looper.getMainLooper());

        // prefs is not assigned until further down, so this first call depends on ++n_games giving
        // 1: the modulo test fails and the prefs read on the right of && is never evaluated.
        getDialogAvalia();

        Bundle bundle = this.getIntent().getExtras();

        // With no extras, every default stays: dobro false, meuNome empty, pp 0, online false and
        // apostas 0, since the offline stake branch below is skipped too.
        if (bundle != null) {
            dobro = bundle.getBoolean("dobro");
            meuNome = bundle.getString("nome");
            pp = bundle.getInt("pp");
            online = bundle.getBoolean("online");
            if (online) {
                meu_id = bundle.getString("meuid");
                partida_id = bundle.getString("partidaid");
                apostas = bundle.getInt("apostas");
            } else {
                // Offline stake is fixed: 200 when dobro is set, 100 otherwise; online it comes
                // from the extras.
                if (dobro)
                    apostas = 200;
                else
                    apostas = 100;
            }
        }
        // Back asks for confirmation. Stay only closes the dialog; leave shows a loaded
        // interstitial first, then ends the view and the activity.
        this.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                AlertDialog.Builder alerta = new AlertDialog.Builder(RummyIndiano.this);
                alerta.setTitle("");
                alerta.setMessage(getResources().getString(R.string.desejasaur));
                alerta.setPositiveButton(getResources().getString(R.string.ficar), (dialog, which) -> {
                    //do nothing
                });
                // safeShowInterstitial runs this lambda after the ad is dismissed or fails to
                // show, or straight away when no ad is held.
                alerta.setNegativeButton(getResources().getString(R.string.sair), (dialog, which) -> safeShowInterstitial(() -> {
                    if(view!=null)
                        view.finish();
                    finish();
                }));
                alerta.show();
            }
        });

        // Starts the first interstitial load; the result arrives later through the load callback,
        // which sets mInterstitialAd and adLoaded.
        requestNewInterstitial();

        // One win counter per entry of RummyView.players, stored under "vri" plus the index; a
        // missing key reads as 0.
        prefs = getSharedPreferences("PREFS_PRIVATE", MODE_PRIVATE);
        for (int i = 0; i < RummyView.players.length; i++) {
            vitorias[i] = prefs.getInt("vri" + i, 0);
        }

        // Online entry vibrates for 500 ms; from API 26 this goes through VibrationEffect, and
        // older versions use the plain duration overload.
        if (online) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(500);
            }

        }

        // The post runs after layout, so real sizes are available; a zero width or height means
        // there is no usable area, and the activity finishes instead of building a zero-sized
        // view.
        baseLayout.post(() -> {
            if (baseLayout.getWidth() == 0 || baseLayout.getHeight() == 0) {
                finish();
                return;
            }

            // Online, Jogo gets four false seat flags and the match stake; offline it gets
            // RummyView.players and a fixed 100. Seat 0 is the local player, and the three robots
            // get a pp of 20 each. partida_id stays null offline.
            view = new RummyView(this, new Jogo(online ? new boolean[] { false, false, false, false } : RummyView.players, 0, online ? apostas : 100, this, online), baseLayout.getWidth(), baseLayout.getHeight(), apostas, new String[] { meuNome, "Robo 1", "Robo 2", "Robo 3" }, new int[] { pp, 20, 20, 20 }, partida_id);
            if (online) {
                mDatabase = FirebaseDatabase.getInstance().getReference();
                // Every change under partidas/ativas/<id>/d reaches changeData; onDestroy removes
                // the same listener from the same path.
                mDatabase.child("partidas").child("ativas").child(partida_id).child("d").addValueEventListener(changeData);
                view.runAcabaOnline = runBateOnline();
            } else {
                // Each call starts a new thread that sleeps 200 ms and then posts the scoring to
                // the main thread; an interrupted sleep is only printed and the work still runs.
                view.runBate = () -> new Thread(() -> {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    FirebaseAnalytics.getInstance(this).logEvent("offline_acabou_rodada", new Bundle());

                    handler.post(() -> {
                        view.refresh();

                        // Round points are added into the running totals in pontos. Lower is
                        // better: a round where seat 0 scores 0 counts toward vitoriasnesta.
                        int[] pontosRod = view.getJogo().getPontos();

                        int ppp = 0;

                        for (int i = 0; i < RummyView.players.length; i++) {
                            view.getJogo().pontos[i] += pontosRod[i];
                        }

                        if (pontosRod[0] == 0) {
                            vitoriasnesta++;
                        }

                        // The match ends as soon as any of the four totals reaches MAX_PONTOS;
                        // closeAd applies the same limit with the opposite comparison.
                        boolean acabou = view.getJogo().pontos[0] >= RummyView.MAX_PONTOS || view.getJogo().pontos[1] >= RummyView.MAX_PONTOS || view.getJogo().pontos[2] >= RummyView.MAX_PONTOS || view.getJogo().pontos[3] >= RummyView.MAX_PONTOS;

                        // The winner is the seat with the lowest total, and ties keep the lower
                        // index because the comparison is strict. Totals {120, 40, 60, 30} give
                        // vencedor 3.
                        int vencedor = 0;

                        for (int i = 1; i < 4; i++) {
                            if (view.getJogo().pontos[i] < view.getJogo().pontos[vencedor]) {
                                vencedor = i;
                            }
                        }

                        if (acabou) {
                            // Only the winner's counter changes, and only that key is written
                            // back, with apply() saving asynchronously.
                            vitorias[vencedor]++;
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("vri" + vencedor, vitorias[vencedor]);
                            editor.apply();

                            FirebaseAnalytics.getInstance(this).logEvent("offline_acabou_partida", new Bundle());

                            if(vencedor == 0) {
                                increase(1, "vitorias");
                                // Rank points grow with rounds won in this match: vitoriasnesta 2
                                // gives 100 + 20 = 120, doubled to 240 when dobro is set. When
                                // seat 0 loses, ppp stays 0.
                                ppp = 100 + (10 * vitoriasnesta);
                                if(dobro) ppp *= 2;
                                increase(ppp, "pontos");

                                FirebaseAnalytics.getInstance(this).logEvent("offline_venceu_partida", new Bundle());

                                // Milestone events fire only when the persisted counter equals
                                // exactly 3, 10 or 30 right after this win.
                                switch (vitorias[0]) {
                                    case 3:
                                        FirebaseAnalytics.getInstance(this).logEvent("offline_venceu_3", new Bundle());
                                        break;
                                    case 10:
                                        FirebaseAnalytics.getInstance(this).logEvent("offline_venceu_10", new Bundle());
                                        break;
                                    case 30:
                                        FirebaseAnalytics.getInstance(this).logEvent("offline_venceu_30", new Bundle());
                                        break;
                                }
                            }
                            // "partidas" goes up for every finished match whatever the winner;
                            // like every increase call, it does nothing while fUser is null.
                            increase(1, "partidas");
                        }

                        // The lambdas below need effectively final values, so the round data is
                        // copied into final locals first.
                        final int[] pontosFinal = pontosRod.clone();
                        final int vencedorFinal = vencedor;
                        final boolean acabouFinal = acabou;
                        final int pppFinal = ppp;

                        // The interstitial comes first; the round dialog is posted to the main
                        // thread only once the ad finishes, fails, or was never loaded.
                        safeShowInterstitial(() ->
                            handler.post(() ->
                                showOfflineRoundDialog(pontosFinal, vencedorFinal, acabouFinal, pppFinal)
                            )
                        );
                    });
                }).start();
            }

            // Online games attach the view once the first round data arrives
            if (!online) {
                // This is the same container as baseLayout; clearing it first leaves the game view
                // as its only child.
                RelativeLayout rl = findViewById(R.id.base);
                rl.removeAllViews();
                rl.addView(view.getView());
            }

        });

    }

    /**
     * Adds quanto to users/<uid>/<campo> in a transaction; a missing value is stored as quanto
     * itself. Firebase may run doTransaction more than once under contention, so it only computes
     * from currentData. The completion result is ignored.
     */
    private void increase (final int quanto, String campo) {
        if(fUser==null) return;
        FirebaseDatabase.getInstance().getReference().child("users").child(fUser.getUid()).child(campo).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData currentData) {
                Integer currentValue = currentData.getValue(Integer.class);
                if (currentValue != null) {
                    currentData.setValue(currentValue + quanto);

                } else {
                    currentData.setValue(quanto);
                }

                return Transaction.success(currentData);
            }
            @Override
            public void onComplete(DatabaseError firebaseError, boolean committed,
                                   DataSnapshot currentData) {
                // Transaction completed
            }
        });
    }

    /**
     * Called from the round dialog's Continue. It first asks for a fresh interstitial. While every
     * total is below MAX_PONTOS it starts the next round and may show the rating prompt; otherwise
     * it shows the persisted win counters in a dialog that cannot be dismissed without a choice.
     */
    public void closeAd() {
        requestNewInterstitial();
        if (view.getJogo().pontos[0] < RummyView.MAX_PONTOS && view.getJogo().pontos[1] < RummyView.MAX_PONTOS && view.getJogo().pontos[2] < RummyView.MAX_PONTOS && view.getJogo().pontos[3] < RummyView.MAX_PONTOS) {
            view.reset();

            getDialogAvalia();

        } else {
            AlertDialog.Builder alerta = new AlertDialog.Builder(this);
            alerta.setCancelable(false);
            alerta.setTitle(getResources().getString(R.string.estatisticas));

            alerta.setMessage(Html.fromHtml("" +
                    "<b>" + getResources().getString(R.string.vitorias) + ":" + "<br><br>" +
                    getResources().getString(R.string.voce) + ": " + vitorias[0] + "</b>" + "<br>" +
                    getResources().getString(R.string.jogador) +" 1" + ": " + vitorias[1] + "<br>" +
                    getResources().getString(R.string.jogador) +" 2" + ": " + vitorias[2] + "<br>" +
                    getResources().getString(R.string.jogador) +" 3" + ": " + vitorias[3]));

            // A new match clears all four totals and vitoriasnesta, so the rank bonus starts again
            // from 100.
            alerta.setPositiveButton(getResources().getString(R.string.jnova), (dialog, which) -> {
                view.reset();
                view.getJogo().pontos = new int[]{0, 0, 0, 0};
                vitoriasnesta = 0;
            });

            alerta.setNegativeButton(getResources().getString(R.string.sair), (dialog, which) -> finish());
            alerta.show();
        }
    }
    /**
     * Counts calls and prompts on every third (3, 6, 9...) until "Avalia" is saved. Not now only
     * dismisses, so the prompt comes back three calls later.
     */
    public void getDialogAvalia() {
        if (++n_games % 3 == 0 && !prefs.getBoolean("Avalia", false)) {
            AlertDialog.Builder alerta = new AlertDialog.Builder(this);
            alerta.setTitle(getResources().getString(R.string.estagostando));
            alerta.setMessage(getResources().getString(R.string.avalie));

            alerta.setPositiveButton(getResources().getString(R.string.avaliar), (dialog, which) -> {

                // The store-app intent is tried first; if no activity handles it, the web store
                // page opens instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.mexemexe")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.mexemexe")));
                }

                // The flag is saved once a store page has been opened, which ends all further
                // prompts.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("Avalia", true);
                editor.apply();
            });

            alerta.setNeutralButton(getResources().getString(R.string.agoranao), (dialog, which) -> dialog.dismiss());

            alerta.setCancelable(false);
            alerta.create().show();
        }
    }
    /**
     * Paired with adLoaded: both are set when a load succeeds and cleared when the ad is shown,
     * fails or is dismissed.
     */
    InterstitialAd mInterstitialAd;
    private boolean adLoaded;
    private AdView adView;
    private FirebaseUser fUser;
    SharedPreferences prefs;
    /**
     * Incremented by every getDialogAvalia call, and only in memory, so it restarts at 0 with each
     * new activity.
     */
    int n_games;
    RummyView view;
    /**
     * Persisted win counters per seat, loaded from prefs in onCreate and shown in the closeAd
     * statistics dialog.
     */
    int[] vitorias = new int[RummyView.players.length];
    /**
     * Rounds in the current match where seat 0 scored 0; it feeds the rank bonus and is reset by a
     * new match.
     */
    int vitoriasnesta = 0;
    private boolean dobro = false;
    private String meuNome = "";
    private int pp = 0;
    private boolean online;
    private String meu_id;
    private String partida_id;
    private String chat_str;
    private User user;
    /**
     * Index of the online round changeJ is attached to; -1 until the first "pa" value has been
     * applied.
     */
    private int partidaAtiva = -1;
    private int apostas;
    /**
     * Seat count from the match data, -1 until first seen. It is volatile because the background
     * thread in changeData polls it while the main thread writes it.
     */
    private volatile int users = -1;
    DatabaseReference mDatabase;

    /**
     * Loads an interstitial asynchronously. The callback set here is replaced by
     * safeShowInterstitial and runBateOnline before either of them shows the ad.
     */
    private void requestNewInterstitial() {

        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                adLoaded = true;
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        adLoaded = false;
                        closeAd();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        // When an ad is successfully shown, opening the inter stitial marks the interstitial as used,
                        // and another request for an interstitial ad must be made to show a new interstiial.
                        mInterstitialAd = null;
                        adLoaded = false;
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // Each failure clears the ad state and schedules another attempt, so retries
                // continue every 10 seconds until a load succeeds or onDestroy clears the handler.
                Log.d("ADMOB", "Interstitial failed to load: " + loadAdError.getMessage());
                mInterstitialAd = null;
                adLoaded = false;
                // Reintenta após 10 segundos
                handler.postDelayed(() -> requestNewInterstitial(), 10000);
            }
        });
    }

    /**
     * Stops the view, drops queued handler work including ad retries and pending offline scoring,
     * and removes the database listeners. mDatabase is only set online, where partida_id is known.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (view != null)
            view.finish();
        handler.removeCallbacksAndMessages(null);
        if (mDatabase != null) {
            mDatabase.child("partidas").child("ativas").child(partida_id).child("d").removeEventListener(changeData);
            mDatabase.child("partidas").child("ativas").child(partida_id).child("" + partidaAtiva).removeEventListener(changeJ);
            if (chat_str != null)
                mDatabase.child("partidas").child("chatsp").child(chat_str).removeEventListener(childChat);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The current Firebase user is read again on every start; increase and the offline rank-points
     * line depend on it, and the profile is loaded only when someone is signed in.
     */
    @Override
    public void onStart(){
        super.onStart();
        fUser = FirebaseAuth.getInstance().getCurrentUser();
        if(fUser!=null){
            getUserDatabase();
        }
    }

    /**
     * Handles each snapshot of the match "d" node: it switches the chat listener, moves changeJ to
     * a new active round, fills in the seats, and sets the pot.
     */
    private final ValueEventListener changeData = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot snapshot) {
            if (snapshot.exists()) {
                DatabaseReference root = FirebaseDatabase.getInstance().getReference();
                try {
                    // When the chat key changes, the listener moves from the old chat node to the
                    // new one, so only one chat feed is ever attached.
                    if (chat_str == null || !chat_str.equals(snapshot.child("chat").getValue(String.class))) {
                        if (chat_str != null)
                            root.child("partidas").child("chatsp").child(chat_str).removeEventListener(childChat);
                        chat_str = snapshot.child("chat").getValue(String.class);
                        root.child("partidas").child("chatsp").child(chat_str).addChildEventListener(childChat);
                        view.setChatStr(chat_str);
                    }
                    // A new round index is applied off the main thread. The very first one waits
                    // for users to become known, polling every 30 ms; later ones wait 2 s. In the
                    // first snapshot, the users block further down in this same callback usually
                    // sets users and ends that wait.
                    if (snapshot.hasChild("pa") && snapshot.child("pa").getValue(Integer.class) != partidaAtiva) {
                        new Thread(() -> {
                            if (partidaAtiva == -1) {
                                while (users == -1) {
                                    try {
                                        Thread.sleep(30);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }


                            // Locking on changeJ keeps one thread's remove, update and add
                            // sequence from interleaving with another's when round changes come in
                            // quickly.
                            synchronized (changeJ) {
                                root.child("partidas").child("ativas").child(partida_id).child("" + partidaAtiva).removeEventListener(changeJ);

                                partidaAtiva = snapshot.child("pa").getValue(Integer.class);

                                // changeJ is attached only once the seat count is known, because
                                // setDataOnlineGame receives users.
                                if (users != -1) {

                                    root.child("partidas").child("ativas").child(partida_id).child("" + partidaAtiva).addValueEventListener(changeJ);
                                }
                            }
                        }).start();

                    }
                    if (snapshot.hasChild("users")) {
                        // Own seat is found by matching each child's id to meu_id, and the child
                        // key is taken as the seat index. If no seat matches, the method returns
                        // and the pot is not applied.
                        users = (int) snapshot.child("users").getChildrenCount();
                        boolean eu = false;
                        for (DataSnapshot data : snapshot.child("users").getChildren()) {
                            if (data.child("id").getValue(String.class).equals(meu_id)) {
                                view.getJogo().setEu(Integer.parseInt(data.getKey()));
                                eu = true;
                            }
                        }
                        if (!eu)
                            return;

                        if (!view.getJogo().bateu) {
                            // While the local player has not gone out, the server marks this seat
                            // offline if the connection drops; runBateOnline cancels that write
                            // when the match ends.
                            root.child("partidas").child("ativas").child(partida_id).child("d").child("users").child(view.getJogo().getEu() + "").child("online").onDisconnect().setValue(false);
                        }

                        for (DataSnapshot data : snapshot.child("users").getChildren()) {

                            int pontos = data.child("pts").getValue(Integer.class);

                            boolean userOnline = data.child("online").getValue(Boolean.class);

                            // Each seat's profile is read once for its name and pp and combined
                            // with that seat's pts and online flag; the inner snapshot is the
                            // profile, and data still refers to the seat.
                            root.child("users").child(data.child("id").getValue(String.class)).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    if (snapshot.exists()) {
                                        String nome = snapshot.child("nome").getValue(String.class);
                                        int pp = snapshot.hasChild("pp") ? snapshot.child("pp").getValue(Integer.class) : 0;

                                        String id = snapshot.child("id").getValue(String.class);

                                        view.setJogador(Integer.parseInt(data.getKey()), nome, pp, pontos, users, id, userOnline);

                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });
                        }
                    }

                    if (snapshot.hasChild("pote"))
                        view.setPote(snapshot.child("pote").getValue(Integer.class));

                } catch (NullPointerException e) {
                    // A NullPointerException in this block, such as a seat missing id, pts or
                    // online, is recorded under a new pushed child of "error" with its message and
                    // stack trace.
                    DatabaseReference errorRef = root.child("error").push();

                    errorRef.child("message").setValue(e.getMessage());
                    errorRef.child("stack").setValue(Log.getStackTraceString(e));
                }
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError error) {

        }
    };

    /**
     * Receives the active round node, whose key is the round index. It loads the round into Jogo,
     * refreshes the view, and adds the view to baseLayout the first time, since online play does
     * not attach it in onCreate.
     */
    private final ValueEventListener changeJ = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot snapshot) {
            if (snapshot.exists()) {
                view.setPartida_ativa(Integer.parseInt(snapshot.getKey()));
                view.getJogo().setDataOnlineGame(snapshot, users, partida_id, partidaAtiva);
                view.refresh();

                if (view.getView().getParent() == null) {
                    baseLayout.addView(view.getView());
                    Log.d("TAG", "addview || PID: " + partida_id + ", PA: " + partidaAtiva);
                    Bundle bundle = new Bundle();
                    bundle.putString("time",String.valueOf(System.currentTimeMillis()));
                    FirebaseAnalytics.getInstance(RummyIndiano.this).logEvent("pa_activity_view_setado", bundle);
                }
                else
                    Log.d("TAG", "não addview || PID: " + partida_id + ", PA: " + partidaAtiva);
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError error) {

        }
    };

    /**
     * Runs when an online match ends. It logs the match, cancels the pending offline mark, picks
     * the seat with the lowest total among the first users seats, and shows the result.
     */
    private Runnable runBateOnline() {
        return () -> {
            Bundle bundle = new Bundle();
            bundle.putString("partida_id", partida_id);
            bundle.putString("time",String.valueOf(System.currentTimeMillis()));
            bundle.putString("partida_valor", String.valueOf(apostas));
            FirebaseAnalytics.getInstance(RummyIndiano.this).logEvent("pa_acabada", bundle);

            mDatabase.child("partidas").child("ativas").child(partida_id).child("d").child("users").child(view.getJogo().getEu() + "").child("online").onDisconnect().cancel();

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle("O jogo acabou!");
            int indVitorioso = 0;

            for (int i = 0; i < users; i++) {
                if (view.getJogo().pontos[i] < view.getJogo().pontos[indVitorioso])
                    indVitorioso = i;
            }

            boolean ganhouPartida = indVitorioso == view.getJogo().getEu();
            // The winner sees the whole pot as ranking points and the pot minus the stake as chips
            // gained: pot 400 with stake 100 reads "earned 300". Everyone else loses their stake.
            builder.setMessage((ganhouPartida ? "You won this match!\n\nYou earned " + view.getJogo().pote + " ranking points\n\n" : "") + "You " + (ganhouPartida ? "earned " + (view.getJogo().pote - view.getJogo().getAposta()) : "lost " + view.getJogo().getAposta()) + " chips in this match.");

            builder.setPositiveButton("Go back", (dialog, which) -> {
                // Going back shows the interstitial when one is flagged as loaded, and finishes
                // the activity on dismiss or failed show; otherwise it finishes at once.
                if (adLoaded) {
                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            finish();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when fullscreen content is shown.
                            // When an ad is successfully shown, opening the inter stitial marks the interstitial as used,
                            // and another request for an interstitial ad must be made to show a new interstiial.
                            mInterstitialAd = null;
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                            finish();
                        }
                    });
                    mInterstitialAd.show(this);
                } else {
                    finish();
                }
            });

            builder.setCancelable(false);

            // Any exception from showing the dialog is swallowed, so the runnable always returns
            // normally.
            try {
                builder.show();
            } catch (Exception e) {

            }
        };
    }

    /**
     * One-time read of users/<uid> into User; on cancellation, user keeps its previous value.
     */
    private void getUserDatabase() {
        FirebaseDatabase.getInstance().getReference().child("users").child(fUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                user = snapshot.getValue(User.class);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Banner width in dp is the pixel width divided by density: 1080 px at density 2.75 gives 392
     * dp, which is passed to the adaptive banner size.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Retorna o AdSize para a largura máxima solicitada
        return AdSize.getPortraitAnchoredAdaptiveBannerAdSize(this, adWidth);
    }


    /**
     * The title covers four cases: you won, another seat won, you lead, or another seat leads,
     * with the seat number placed between the two strings. The message lists round points, then
     * totals, with red shown for totals over MAX_PONTOS.
     */
    private void showOfflineRoundDialog(int[] pontosRod,
                                        int vencedor,
                                        boolean acabou,
                                        int ppp) {

        AlertDialog.Builder alerta = new AlertDialog.Builder(RummyIndiano.this);
        alerta.setCancelable(false);
        // For example, an unfinished match with vencedor 2 gives the jogador text, then "2", then
        // the estalideranca text.
        alerta.setTitle(acabou ? vencedor == 0 ? getString(R.string.vcvenceu) : getString(R.string.jogador) + vencedor + getString(R.string.venceu) : vencedor == 0 ? getString(R.string.vclideranca) : getString(R.string.jogador) + vencedor + getString(R.string.estalideranca));
        alerta.setMessage(Html.fromHtml("" +
                "<b>" + getString(R.string.parcial) + "<br>" + getString(R.string.voce) + ": " + pontosRod[0] + "</b><br>" + getString(R.string.jogador) + " 1: " + pontosRod[1] + "<br>" + getString(R.string.jogador) + " 2: "
                + pontosRod[2] + "<br>" + getString(R.string.jogador) + " 3: " + pontosRod[3] + "<br><br>" +
                "<b>" + "Total:" + (view.getJogo().pontos[0] > RummyView.MAX_PONTOS ? "<font color = \"#ff0000\">" : "") + "<br>" + getString(R.string.voce) + ": " + view.getJogo().pontos[0] + "</b></font>" + (view.getJogo().pontos[1] > RummyView.MAX_PONTOS ? "<font color = \"#ff0000\">" : "") + "<br>"
                + getString(R.string.jogador) + " 1: " + view.getJogo().pontos[1] + "</font>" + (view.getJogo().pontos[2] > RummyView.MAX_PONTOS ? "<font color = \"#ff0000\">" : "") + "<br>" + getString(R.string.jogador) + " 2: " + view.getJogo().pontos[2] + "</font>"
                + (view.getJogo().pontos[3] > RummyView.MAX_PONTOS ? "<font color = \"#ff0000\">" : "") + "<br>" + getString(R.string.jogador) + " 3: " + view.getJogo().pontos[3]
                + (acabou && vencedor == 0 && user != null ? "<br><br><b>" + ppp + " rank points</b>" : "")));

        // Continue leads to closeAd, which either starts the next round or ends the match.
        alerta.setPositiveButton(getString(R.string.continuar), (dialog, which) -> {
            closeAd();
        });

        try {
            alerta.show();
        } catch (Exception e) {

        }
    }

    /**
     * Shows the held interstitial and replaces its callback, so that dismissal or a failed show
     * clears the ad, requests another and then runs after. With no ad, or while the activity is
     * finishing or destroyed, after runs at once.
     */
    private void safeShowInterstitial(Runnable after) {

        if (mInterstitialAd != null && !isFinishing() && !isDestroyed()) {

            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                @Override
                public void onAdDismissedFullScreenContent() {
                    mInterstitialAd = null;
                    adLoaded = false;
                    requestNewInterstitial();
                    after.run();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    mInterstitialAd = null;
                    adLoaded = false;
                    requestNewInterstitial();
                    after.run();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    mInterstitialAd = null;
                    adLoaded = false;
                }
            });

            mInterstitialAd.show(this);

        } else {
            // Anúncio não carregou
            after.run();
        }
    }

    /**
     * Asks for an ad only when none is held or flagged as loaded, which avoids starting a second
     * load while one is ready.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mInterstitialAd == null && !adLoaded) {
            requestNewInterstitial();
        }
    }

    private void loadBanner() {
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }

    /**
     * Firebase calls onChildAdded for every message already in the chat node when the listener
     * attaches, and then for each new one. Each passes its text "t" and the sender's seat "quem"
     * to the view, and other child events are ignored.
     */
    private final ChildEventListener childChat = new ChildEventListener() {
        @Override
        public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
            if (snapshot.exists()) {
                view.setTextochat(snapshot.child("t").getValue(String.class), snapshot.child("quem").getValue(Integer.class));
            }
        }

        @Override
        public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
        }

        @Override
        public void onChildRemoved(@NonNull DataSnapshot snapshot) {
        }

        @Override
        public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
        }

        @Override
        public void onCancelled(@NonNull DatabaseError error) {
        }
    };
}
