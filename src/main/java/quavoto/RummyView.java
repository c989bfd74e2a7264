/*
 * Builds and drives the Android screen for a rummy match, either played locally against AI hands
 * (partida_id null) or online through Firebase Realtime Database. The constructor lays out four
 * player slots, the pot and score labels, and one draggable ImageView per card, then starts
 * background threads. threadRun repeatedly posts a UI pass that tints valid sequences, swaps card
 * faces and eases each card view toward its model position. Offline, thr periodically sets
 * jogo.refresh so AI hands move; online, threadTimer fills the turn bars and moves for players
 * whose time ran out. Each player action either changes jogo directly offline or pushes a move map
 * under partidas/ativas/<partida_id>/<partida_ativa>/j and stores its key in jogo.last_push_id;
 * the animation loop pauses while that key is set, and the write's completion clears it, reloads
 * with setDataOnlineGame and calls refresh.
 */
package quavoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.selvitor.mexemexe.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import rummy.AI;
import rummy.AiCalcule;
import rummy.Carta;
import rummy.Jogo;
import rummy.JogoDimens;
import rummy.Mao;

import quanorel.ImageLoader;
import quanorel.Tools;

public class RummyView extends JogoDimens
{

    /**
     * Score limit shown in the pot label; online games display half of it, so 400 appears as 200.
     */
    public static int MAX_PONTOS = 400;

    public static boolean[] players = {
            false,
            true,
            true,
            true,
    };

    /**
     * Created by refresh when no other seat is online, and dismissed there once someone is back
     * online or the round has ended.
     */
    AlertDialog alerta_finaliza;

    /**
     * One list per screen slot (0 to 3) of the views that refresh shows or hides together: photo,
     * name and score, plus both bar layouts in online games.
     */
    List< List<View> > players_visu = new ArrayList<>();

    private Activity context;

    /**
     * These per-slot arrays are indexed by screen slot, not by seat: slot = (seat - eu + 4) % 4,
     * except that two-player games always put the opponent in slot 2.
     */
    private ImageView[] im_player = new ImageView[4];
    private TextView[] tnome_player = new TextView[4];
    private LinearLayout[] baras = new LinearLayout[4];
    private TextView[] textochat = new TextView[4];
    private TextView[] toff = new TextView[4];
    /**
     * Indexed by seat, unlike the slot arrays; setTextochat ignores messages from any seat flagged
     * true here.
     */
    private boolean[] silenciados = { false, false, false, false};
    private String chatStr;

    /**
     * Seat number to display name, filled by setJogador.
     */
    HashMap<Integer, String> mapnomes = new HashMap<>();

    /**
     * Speed multiplier from the "games" preference, set by threadRun; it scales card movement
     * speed and shortens the AI delay in thr (600 / rate ms).
     */
    float rate = 1.0f;

    private boolean chatVisible = false;

    private int apostas;

    private TextView[] t_pontos = new TextView[4];
    private TextView[] textReq = new TextView[4];

    private RelativeLayout base, view;
    private Handler handler;

    private String partida_id;

    private ImageView im_next;
    private ImageLoader images;

    /**
     * Sizes in pixels; cartaW and cartaH are derived and scaled in the constructor before the
     * layout uses them.
     */
    private int cartaW, cartaH;
    private int cartaWS, cartaHS;
    private int cartaWM, cartaHM;

    private TextView pote, pontos;

    private LinearLayout layoutajeita;
    private ImageView im_ajeita_alerta;

    /**
     * Last hand score computed by the animation pass and shown in the pontos label.
     */
    private int pontos_show = 0;

    private SharedPreferences prefs;

    /**
     * True while the all-players-left dialog is up; threadTimer skips its timing work and the
     * countdown thread keeps running only while it stays true.
     */
    boolean isAlertaShow = false;

    /**
     * Seconds left on the abandonment countdown; refresh resets it to 31 each time the dialog is
     * shown.
     */
    private int alerta_time = 60;

    /**
     * Each Carta to the ImageView that draws it; filled once in the constructor and read by the
     * touch listeners and every animation pass.
     */
    private Map<Carta, ImageView> map;

    private LinearLayout leu;

    /**
     * Round index under the partida_id node; every online push path includes it, so it must be set
     * before moves are sent (default 0).
     */
    private int partida_ativa = 0;

    /**
     * Server clock offset in ms from /.info/serverTimeOffset; -1 means not yet received, which
     * makes threadTimer request it on its next tick.
     */
    private double timeOffSet = -1.0;

    public void setPartida_ativa(int partida_ativa) {
        this.partida_ativa = partida_ativa;
    }

    /**
     * Offline, draws straight into this player's hand and refreshes. Online, local state is left
     * alone: a record with j 0 is pushed, and the hand changes only when the write completes and
     * setDataOnlineGame reloads the match.
     */
    private void pesca()
    {
        if(partida_id == null)
        {
            jogo.pesca(jogo.getEu());
            refresh();
        }
        else
        {
            HashMap<String, Object> map = new HashMap<>();
            map.put("j", 0);
            map.put("t", ServerValue.TIMESTAMP);
            map.put("quem", jogo.getEu());


            // push() creates a unique child key before anything is written; storing it in
            // last_push_id first marks the move as in flight, which pauses threadRun and shows the
            // sending indicator.
            final DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("partidas").child("ativas").child(partida_id).child(partida_ativa+"").child("j").push();
            jogo.last_push_id = ref.getKey();
            ref.setValue(map, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference)
                {
                    // Only the completion of the most recent push clears the flag and reloads; if
                    // a newer push has replaced last_push_id meanwhile, this callback does nothing
                    // and the newer one does the reload.
                    if(jogo.last_push_id.equals(ref.getKey()))
                    {
                        jogo.last_push_id = null;
                        jogo.setDataOnlineGame(jogo.getMaos().size(), partida_id, partida_ativa);
                        refresh();
                    }
                }
            });
        }
    }

    /**
     * Offline, takes the top of the discard pile with resgata (only when getLast is non-null) and
     * marks the hand as having drawn. Online, pushes j 2 with the chosen card id instead.
     */
    private void pega(Carta carta)
    {
        // Read by the touch listener's ACTION_UP, which refuses a discard within 200 ms of taking
        // from the pile, so one gesture can't take a card and throw it back.
        pegaDescarteTime = System.currentTimeMillis();
        if(partida_id == null)
        {
            if(jogo.getDescarte().getLast() != null)
            {
                jogo.getMao(jogo.getEu()).addCarta(jogo.getDescarte().resgata());
                jogo.getMao(jogo.getEu()).setPescou(true);
                refresh();
            }
        }
        else
        {
            HashMap<String, Object> map = new HashMap<>();
            map.put("j", 2);
            map.put("c", carta.getId());
            map.put("t", ServerValue.TIMESTAMP);
            map.put("quem", jogo.getEu());

            final DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("partidas").child("ativas").child(partida_id).child(partida_ativa+"").child("j").push();
            jogo.last_push_id = ref.getKey();
            ref.setValue(map, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference)
                {
                    if(jogo.last_push_id.equals(ref.getKey()))
                    {
                        jogo.last_push_id = null;
                        jogo.setDataOnlineGame(jogo.getMaos().size(), partida_id, partida_ativa);
                        refresh();
                    }
                }
            });
        }
    }

    /**
     * Offline, applies the discard and either ends the round or passes the turn. Online, scores
     * the hand as it would be without the card and pushes j 5 (with the remaining order) when that
     * score is zero, or j 1 otherwise.
     */
    private void descarta(final Carta carta)
    {
        if(partida_id == null)
        {
            jogo.descarta(jogo.getEu(), carta);
            // Scores seat 0's hand after the discard; a zero score sets both bateu and ajeitoubate
            // and skips jogo.next(), so the turn does not advance.
            if(AI.getPontosMao(jogo.getMao(0).getCartas(), false).getPontos() == 0)
            {
                jogo.bateu = true;
                jogo.ajeitoubate = true;
            }
            else
            {
                jogo.next();
            }
        }
        else
        {
            // A copy, so removing the candidate discard never touches the real hand; the check
            // predicts the score after the discard is applied.
            List<Carta> list = new ArrayList<>(jogo.getMao(jogo.getEu()).getCartas());
            list.remove(carta);
            if(AI.getPontosMao(list, false).getPontos() == 0) //Bateu
            {
                HashMap<String, Object> map = new HashMap<>();
                map.put("j", 5);
                map.put("quem", jogo.getEu());
                map.put("t", ServerValue.TIMESTAMP);
                map.put("c", carta.getId());

                // Ids of the cards that remain, each prefixed with "|"; e.g. hand ids 7, 12, 30
                // discarding 12 gives "|7|30". Cards are compared by identity, not equals.
                String ordem = "";
                for(Carta c : jogo.getMao(jogo.getEu()).getCartas())
                {
                    if(c != carta) ordem += "|" + c.getId();
                }
                map.put("corder", ordem);

                final DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("partidas").child("ativas").child(partida_id).child(partida_ativa+"").child("j").push();
                jogo.last_push_id = ref.getKey();
                ref.setValue(map, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference)
                    {
                        if(jogo.last_push_id.equals(ref.getKey()))
                        {
                            jogo.last_push_id = null;
                            jogo.setDataOnlineGame(jogo.getMaos().size(), partida_id, partida_ativa);
                            refresh();
                        }
                    }
                });
            }
            else
            {
                HashMap<String, Object> map = new HashMap<>();
                map.put("j", 1);
                map.put("quem", jogo.getEu());
                map.put("t", ServerValue.TIMESTAMP);
                map.put("c", carta.getId());

                final DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("partidas").child("ativas").child(partida_id).child(partida_ativa+"").child("j").push();
                jogo.last_push_id = ref.getKey();
                ref.setValue(map, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference)
                    {
                        if(jogo.last_push_id.equals(ref.getKey()))
                        {
                            jogo.last_push_id = null;
                            jogo.setDataOnlineGame(jogo.getMaos().size(), partida_id, partida_ativa);
                            refresh();
                        }

                    }
                });
            }
        }
    }

    /**
     * Turns seat numbers into screen slots and sets each slot's timer bar weight out of the bar's
     * weightSum of 100: listed slots get porcentagem and all others 0. A listed slot at 0 or below
     * is drawn full and red. Runs through handler, so it may be called from threadTimer. Example:
     * four hands, eu 1, quem {3} gives slot (3 + 4 - 1) % 4 = 2.
     */
    private void setTimePlayer(final int porcentagem, final Integer[] quem)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                List<Integer> quems = new ArrayList<>();
                for(int i = 0; i < quem.length; i++)
                {
                    int jj;
                    // With two hands this player is slot 0 and the opponent is always slot 2, the
                    // top-center seat.
                    if(jogo.getMaos().size() == 2)
                    {
                        if(quem[i] == jogo.getEu()) jj = 0;
                        else jj = 2;
                    }
                    else
                    {
                        jj = (quem[i] + 4 - jogo.getEu()) % 4;
                    }
                    quems.add(jj);
                }
                for(int i = 0; i < 4; i++)
                {
                    // Reset to yellow on every call so a bar turned red by an earlier timeout
                    // returns to yellow once its countdown restarts.
                    baras[i].setBackgroundColor(Color.YELLOW);
                    ((LinearLayout.LayoutParams) baras[i].getLayoutParams()).weight = (quems.contains(i) ? porcentagem : 0);
                    if(quems.contains(i) && porcentagem <= 0)
                    {
                        baras[i].setBackgroundColor(Color.RED);
                        ((LinearLayout.LayoutParams) baras[i].getLayoutParams()).weight = 100;
                    }
                    ((LinearLayout)baras[i].getParent()).updateViewLayout(baras[i], baras[i].getLayoutParams());
                }
            }
        });

    }

    /**
     * Online-only loop, about every 300 ms while jogo.isRunning: keeps the server offset fresh,
     * computes how much of the current turn's time is left, updates the bars, and after a timeout
     * pushes a move on behalf of the late player, waiting longer the further that seat is from
     * this client.
     */
    private Thread threadTimer = new Thread(new Runnable()
    {
        @Override
        public void run()
        {
            int vezAntes = 0;
            int times = 0;
            while(jogo.isRunning)
            {
                try
                {
                    // Requested at start and then every 500 ticks, roughly every 150 s at 300 ms
                    // per tick; the answer arrives asynchronously, so millis uses the old value
                    // until then.
                    if(timeOffSet == -1 || times % 500 == 0)
                        FirebaseDatabase.getInstance().getReference("/.info/serverTimeOffset").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot)
                            {
                                timeOffSet = dataSnapshot.getValue(Double.class);
                            }

                            @Override
                            public void onCancelled(DatabaseError error)
                            {

                            }
                        });
                    times++;
                    try
                    {
                        Thread.sleep(300);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    // times was already incremented, so offset refreshes stay on schedule while
                    // the dialog pauses the rest of the tick.
                    if(isAlertaShow) continue;
                    // Local clock corrected to estimated server time, so it can be compared with
                    // jogo.lastTime.
                    long millis = (long) (System.currentTimeMillis() + timeOffSet);

                    boolean alguemOnline = false;
                    // True when any seat index from 0 to 4 has status true, including this
                    // client's own seat.
                    if(jogo.getMaos().size() > 0)
                    {
                        for(Mao mao : jogo.getMaos())
                        {
                            int id = jogo.getMaos().indexOf(mao);
                            if(id >= 0 && id <= 4 && jogo.status[id]) alguemOnline = true;
                        }
                    }

                    // Online players get Jogo.timeToPlay and offline ones Jogo.timeOff; timeLimit
                    // is what remains after jogo.lastTime. Example: timeWait 30000 with 12000
                    // elapsed gives timeLimit 18000 and porcentagem 60; once time is exceeded
                    // porcentagem turns negative.
                    final double timeWait = (jogo.status[jogo.getVez()] ? Jogo.timeToPlay : Jogo.timeOff);
                    final double timeLimit = timeWait - millis + jogo.lastTime;
                    final int porcentagem = (int)(100*timeLimit/timeWait);

                    // Before the round ends only the seat whose turn it is shows a bar; after
                    // bateu, every seat whose ajeitou is still false shares the same countdown.
                    if(!jogo.bateu)
                    {
                        setTimePlayer(jogo.bateu ? 0 : Math.max(0, porcentagem), new Integer[]{jogo.getVez()});
                    }
                    else
                    {
                        List<Integer> quems = new ArrayList<>();
                        for(int i = 0; i < jogo.getMaos().size(); i++)
                        {
                            if(!jogo.ajeitou[i]) quems.add(i);
                        }
                        setTimePlayer(Math.max(0, porcentagem), quems.toArray(new Integer[quems.size()]));
                    }

                    // Acts only after timeout, before the round ends, with some seat online, when
                    // the late seat is someone else and this client is itself online, so the
                    // online clients can move for a stalled seat.
                    if(porcentagem < 0 && !jogo.bateu && alguemOnline && jogo.getVez() != jogo.getEu() && jogo.status[jogo.getEu()])
                    {
                        // Counts consecutive expired ticks. The move is sent once twice the seat
                        // distance is below this count; e.g. four hands, eu 0, vez 3 gives
                        // distance 3, so the 7th tick (about 2.1 s); vez 1 needs only 3 ticks.
                        vezAntes++;
                        // espera proporcional à distância até o jogador da vez antes de jogar por ele
                        if(jogo.getMaos().size() > 0 && (((jogo.getVez() - jogo.getEu()) + jogo.getMaos().size()) % jogo.getMaos().size()) * 2 < vezAntes)
                        {
                            // -5 adds five extra ticks before this client may try again, giving
                            // the first push time to arrive.
                            vezAntes = -5;
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("j", -3);
                            map.put("t", ServerValue.TIMESTAMP);
                            map.put("quemp", jogo.getVez());
                            map.put("quem", jogo.getEu());
                            // A late player who may still draw gets jj 12; otherwise jj 1 with a
                            // card id from the loop below.
                            if(jogo.podePescar(jogo.getVez()))
                            {
                                map.put("jj", 12);
                            }
                            else
                            {
                                map.put("jj", 1);
                                // Starts with the first card, then takes the last card in the hand
                                // for which isCoringa() is false. If every card is isCoringa(), the first card
                                // stays chosen.
                                int id = jogo.getMao(jogo.getVez()).getCartas().get(0).getId();
                                for(Carta carta : jogo.getMao(jogo.getVez()).getCartas())
                                {
                                    if(!carta.isCoringa()) id = carta.getId();
                                }
                                map.put("c", id);
                            }

                            // partida_id is non-null here because threadTimer starts only for
                            // online games; last_off_id also records this key.
                            final DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("partidas").child("ativas").child(partida_id).child(partida_ativa+"").child("j").push();
                            jogo.last_push_id = ref.getKey();
                            jogo.last_off_id = ref.getKey();
                            ref.setValue(map, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference)
                                {
                                    if(jogo.last_push_id.equals(ref.getKey()))
                                    {
                                        jogo.last_push_id = null;
                                        jogo.setDataOnlineGame(jogo.getMaos().size(), partida_id, partida_ativa);
                                        refresh();
                                    }
                                }
                            });
                        }
                    }
                    else if(porcentagem < 0 && jogo.bateu && jogo.status[jogo.getEu()]) // se já bateu e está online
                    {
                        vezAntes++;
                        if(jogo.getMaos().size() > 0 && (((jogo.getVez() - jogo.getEu()) + jogo.getMaos().size()) % jogo.getMaos().size()) * 2 < vezAntes)
                        {
                            vezAntes = -5;
                            jogo.sendOffs(jogo.getMaos().size(), partida_id, partida_ativa, false);
                        }
                    }
                    else vezAntes = 0;
                }
                catch(Exception e)
                {
                    // Logged so a failing tick never ends the loop; the next tick runs normally.
                    e.printStackTrace();
                }
            }
        }
    });

    /**
     * Must run on the UI thread: new Handler() binds to the calling thread's Looper, and every
     * posted view update goes there. Reads preferences, builds the layout, creates one view per
     * card, then starts threadRun, and also thr (offline) or threadTimer (online).
     */
    public RummyView(final Activity context, Jogo jogo, int width, int height, int apostas, String[] nomes, int[] fotos, final String partida_id)
    {
        super(jogo);
        this.width = width;
        this.height = height;
        this.context = context;
        this.apostas = apostas;
        this.partida_id = partida_id;
        Typeface tp = Typeface.createFromAsset(context.getApplicationContext().getAssets(), String.format(Locale.US, "fonts/%s", "seguisb.ttf"));

        prefs = context.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE);
        // The how-to-play dialog appears once, on the first offline game; the stored flag prevents
        // it from appearing again.
        if(partida_id == null && prefs.getBoolean("primeirarummy", true))
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("primeirarummy", false);
            editor.apply();

            showHowToPlay();
        }

        // If an AI hand has the first turn, refresh is set so threadRun starts its move right
        // away.
        if(jogo.getMao(jogo.getVez()).isAi())
            jogo.setRefresh(true);
        im_next = new ImageView(context);
        im_next.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        map = new HashMap<>();

        handler = new Handler();
        view = new RelativeLayout(context);
        view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        base = new RelativeLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // base reaches 1000 px past the right and bottom edges of view, and card views are
        // positioned inside base by margins.
        params.setMargins(0, 0, -1000, -1000);
        base.setLayoutParams(params);
        view.addView(base);

        leu = new LinearLayout(context);
        leu.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
        RelativeLayout.LayoutParams params_leu = (RelativeLayout.LayoutParams) leu.getLayoutParams();
        params_leu.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        leu.setLayoutParams(params_leu);
        view.addView(leu);

        LinearLayout fundo_players = new LinearLayout(context);
        fundo_players.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        fundo_players.setGravity(Gravity.NO_GRAVITY);
        view.addView(fundo_players);

        // Height follows width by the fixed ratio 0.7134146; e.g. width 1080 gives cartaW 171 and
        // cartaH 239 (both truncated), before the size preference below.
        cartaW = (int)(width/6.3f);
        cartaH = (int)(cartaW/0.7134146f);
        cartaWS = (int)(width/9f);
        cartaHS = (int)(cartaWS/0.7134146f);
        cartaWM = (int)(width/10f);
        cartaHM = (int)(cartaWM/0.7134146f);

        float por = 1;
        // Preference "cards" 0 to 3 maps to scale 0.7 to 0.93, and other values leave 1. Only
        // cartaW and cartaH are scaled; e.g. 171 * 0.93 truncates to 159 and 239 * 0.93 to 222.
        switch (prefs.getInt("cards", 3))
        {
            case 0:
                por = 0.7f;
                break;
            case 1:
                por = 0.78f;
                break;
            case 2:
                por = 0.86f;
                break;
            case 3:
                por = 0.93f;
                break;
        }
        cartaW*=por;
        cartaH*=por;

        // Passes the scaled size to JogoDimens, which uses it when placing the card models.
        setDimens(width, height, cartaW, cartaH);

        images = new ImageLoader();
        images.load(width, cartaW, cartaH, context);

        // width / 12 is both the photo's side and a spacing unit for the slots; e.g. 90 px at
        // width 1080.
        int fotos_padding = width/12;
        int barras_padding = width/70;

        // Builds each screen slot: 0 bottom-left above the hand, 1 left, 2 top center, 3 right,
        // where slot 3 puts its text before the photo so it mirrors the left side.
        for (int i = 0; i < 4; i++)
        {
            players_visu.add(new ArrayList<View>());

            im_player[i] = new ImageView(context);
            //join image
            players_visu.get(i).add(im_player[i]);
            Tools.getPP(fotos[i], fotos_padding, im_player[i], context);
            // Offline, photo code 20 on seat 0 loads the signed-in user's picture by uid; any
            // exception, such as having no current user, is ignored.
            if(partida_id == null && fotos[0] == 20 && i == 0)
            {
                try {Tools.getPP(20, FirebaseAuth.getInstance().getCurrentUser().getUid(), fotos_padding, im_player[0], context);}
                catch (Exception ignored){}
            }
            // Offline opponents get a random picture code from 0 to 13.
            if(partida_id == null && i != 0)
            {
                Tools.getPP(new Random().nextInt(14), "", fotos_padding, im_player[i], context);
            }
            im_player[i].setAdjustViewBounds(true);
            im_player[i].setMaxWidth(fotos_padding);

            LinearLayout fundo_player = new LinearLayout(context);
            fundo_player.setOrientation(LinearLayout.VERTICAL);
            RelativeLayout.LayoutParams params_fundo_player = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if(i == 0) params_fundo_player.setMargins(fotos_padding/4, height-cartaH-(int)(fotos_padding*1.5), 0, 0); //0
            if(i == 1) params_fundo_player.setMargins(fotos_padding/4, 5*cartaW/2, 0, 0); //1
            else if(i == 2)
            {
                params_fundo_player.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                params_fundo_player.setMargins(0, 4*fotos_padding/3, 0, 0); //2
            }
            else if(i == 3)
            {
                params_fundo_player.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                params_fundo_player.setMargins(0, 5*cartaW/2, fotos_padding/4, 0); //3
            }

            fundo_player.setLayoutParams(params_fundo_player);

            LinearLayout fundo_fundo_player = new LinearLayout(context);
            fundo_fundo_player.setOrientation(LinearLayout.HORIZONTAL);
            fundo_fundo_player.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, fotos_padding));
            fundo_player.addView(fundo_fundo_player);

            RelativeLayout fundo_foto = new  RelativeLayout(context);
            fundo_foto.setLayoutParams(new LinearLayout.LayoutParams(fotos_padding, fotos_padding));
            fundo_foto.setGravity(Gravity.CENTER);
            fundo_foto.addView(im_player[i]);

            view.addView(fundo_player);

            toff[i] = new TextView(context);
            toff[i].setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // setTextSize takes sp, so the pixel target fotos_padding / 3 is divided by
            // scaledDensity.
            toff[i].setTextSize(fotos_padding/3/context.getResources().getDisplayMetrics().scaledDensity);
            toff[i].setTypeface(tp);
            toff[i].setGravity(Gravity.CENTER);
            toff[i].setText("off\nline");
            toff[i].setBackgroundColor(Color.RED);
            toff[i].setTextColor(Color.WHITE);
            int pad = dip2px(context, 1);
            toff[i].setPadding(pad,pad,pad,pad);
            toff[i].setVisibility(View.INVISIBLE);
            fundo_foto.addView(toff[i]);


            LinearLayout tinfos = new LinearLayout(context);
            final RelativeLayout.LayoutParams params_linear = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, fotos_padding);

            if(i == 3)
            {
                tinfos.setGravity(Gravity.RIGHT);
                tinfos.setPadding(0, 0, fotos_padding/5, 0);
            }
            else tinfos.setPadding(fotos_padding/5, 0, 0, 0);
            tinfos.setOrientation(LinearLayout.VERTICAL);
            tnome_player[i] = new TextView(context);
            //join text
            players_visu.get(i).add(tnome_player[i]);
            tnome_player[i].setText(nomes[i]);
            tnome_player[i].setTextSize(fotos_padding/3/context.getResources().getDisplayMetrics().scaledDensity);
            tnome_player[i].setIncludeFontPadding(false);
            tnome_player[i].setTextColor(Color.WHITE);
            tnome_player[i].setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            tnome_player[i].setGravity(Gravity.TOP);
            tnome_player[i].setTypeface(tp);
            tinfos.addView(tnome_player[i]);

            t_pontos[i] = new TextView(context);
            //join score
            players_visu.get(i).add(t_pontos[i]);
            t_pontos[i].setText(this.jogo.pontos[i] + " pontos");
            t_pontos[i].setTextSize(fotos_padding/3/context.getResources().getDisplayMetrics().scaledDensity);
            tnome_player[i].setIncludeFontPadding(false);
            t_pontos[i].setTextColor(Color.WHITE);
            LinearLayout.LayoutParams params_t_pontos = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            t_pontos[i].setGravity(Gravity.BOTTOM);
            t_pontos[i].setLayoutParams(params_t_pontos);
            t_pontos[i].setGravity(Gravity.TOP);
            t_pontos[i].setTypeface(tp);
            tinfos.addView(t_pontos[i]);

            if(i == 3)
            {
                fundo_fundo_player.addView(tinfos);
                fundo_fundo_player.addView(fundo_foto);
            }
            else
            {
                fundo_fundo_player.addView(fundo_foto);
                fundo_fundo_player.addView(tinfos);
            }

            // Online games only: the turn timer bar and the chat bubble. The bar's weightSum of
            // 100 lets setTimePlayer treat the inner bar's weight as a percentage of barras_width.
            if(partida_id != null)
            {
                int barras_width = (int) (fotos_padding * 2.5);
                final LinearLayout barra = new LinearLayout(context);
                //join barra
                players_visu.get(i).add(barra);
                barra.setWeightSum(100);
                barra.setOrientation(LinearLayout.HORIZONTAL);
                RelativeLayout.LayoutParams params_barra = new RelativeLayout.LayoutParams(barras_width, dip2px(context, 2));
                params_barra.setMargins(0, dip2px(context, 2), 0, 0);
                barra.setBackgroundColor(Color.argb(100, 255, 255, 255));
                barra.setLayoutParams(params_barra);
                fundo_player.addView(barra);

                LinearLayout barra_barra = new LinearLayout(context);
                barra_barra.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0));
                barra_barra.setBackgroundColor(Color.YELLOW);
                barra.addView(barra_barra);
                baras[i] = barra_barra;
                //join barra
                players_visu.get(i).add(baras[i]);

                textochat[i] = new TextView(context);
                textochat[i].setMaxWidth(width/2);
                textochat[i].setLayoutDirection(View.LAYOUT_DIRECTION_INHERIT);
                textochat[i].setPadding(dip2px(context, 8), dip2px(context, 4),dip2px(context, 8), dip2px(context, 4));
                textochat[i].setBackground(context.getResources().getDrawable(R.drawable.chat_partida));

                RelativeLayout.LayoutParams params_textochat = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (i < 2) params_textochat.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                else params_textochat.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                // The bubble copies the slot's margins so it appears over that player's info.
                params_textochat.setMargins(params_fundo_player.leftMargin,
                        params_fundo_player.topMargin,
                        params_fundo_player.rightMargin,
                        params_fundo_player.bottomMargin );

                textochat[i].setLayoutParams(params_textochat);

                textochat[i].setVisibility(View.INVISIBLE);
                view.addView(textochat[i]);
            }
        }

        pote = new TextView(context);
        pote.setTextSize(fotos_padding/3/context.getResources().getDisplayMetrics().scaledDensity);
        pote.setTextColor(Color.WHITE);
        pote.setTypeface(tp);
        RelativeLayout.LayoutParams params_pote = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params_pote.setMargins(0, height/2-cartaH, 0, 0);
        params_pote.addRule(RelativeLayout.CENTER_HORIZONTAL);
        pote.setLayoutParams(params_pote);
        pote.setText("Pote: $" + (this.jogo.pote + "\nUp to " + (partida_id == null ? MAX_PONTOS : MAX_PONTOS/2) + " points"));
        pote.setGravity(Gravity.CENTER);
        view.addView(pote);

        pontos = new TextView(context);
        pontos.setTextColor(Color.BLACK);
        pontos.setTextSize(12);
        pontos.setTypeface(tp);
        pontos.setBackgroundColor(Color.argb(190, 255, 255, 255));
        pontos.setPadding(8,8,8,8);
        RelativeLayout.LayoutParams pontos_fundo_param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // This bottom margin is only a starting value; each animation pass sets leftMargin and
        // topMargin to center the label 1.5 card heights above the bottom.
        pontos_fundo_param.bottomMargin = (int)(cartaH*1.5f);
        pontos.setLayoutParams(pontos_fundo_param);
        base.addView(pontos);

        layoutajeita = new LinearLayout(context);
        layoutajeita.setOrientation(LinearLayout.VERTICAL);
        im_ajeita_alerta = new ImageView(context);
        im_ajeita_alerta.setImageBitmap(images.alert);
        im_ajeita_alerta.setAdjustViewBounds(true);
        int alerta_w = width/15;
        im_ajeita_alerta.setMaxWidth(alerta_w);

        im_ajeita_alerta.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        im_ajeita_alerta.setVisibility(View.INVISIBLE);
        layoutajeita.addView(im_ajeita_alerta);

        // The icon is shown by the animation pass when the partial score differs from the full
        // score; tapping it explains what a valid declaration is.
        im_ajeita_alerta.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AlertDialog.Builder b = new AlertDialog.Builder(context);
                b.setTitle(context.getResources().getString(R.string.invaliddeclare));
                b.setMessage(context.getResources().getString(R.string.validdeclare));
                b.setCancelable(true);
                b.setPositiveButton("Ok", null);

                b.show();
            }
        });

        ImageView im_info = new ImageView(context);
        im_info.setImageBitmap(images.info);
        im_info.setAdjustViewBounds(true);
        im_info.setMaxWidth(alerta_w);
        RelativeLayout.LayoutParams params_info = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params_info.leftMargin = width*15/16-alerta_w;
        params_info.topMargin = width/16;
        im_info.setLayoutParams(params_info);

        im_info.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showHowToPlay();
            }
        });

        base.addView(im_info);

        TextView text_ajeita = new TextView(context);
        text_ajeita.setTextSize(12);
        text_ajeita.setText(context.getResources().getString(R.string.orderyour));
        text_ajeita.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layoutajeita.addView(text_ajeita);

        Button btn_ajeita = new Button(context);
        btn_ajeita.setText("Ok!");
        // Acts only while bateu is set and ajeitoubate is not. Offline it just marks the hand as
        // arranged; online it pushes j 6 with the current card order and the hand's score p, and
        // the reload then updates ajeitoubate.
        btn_ajeita.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if(jogo.bateu && !jogo.ajeitoubate && partida_id == null)
                {
                    //player e ai
                    jogo.ajeitoubate = true;
                    refresh();
                    layoutajeita.setVisibility(View.INVISIBLE);
                }
                else if(jogo.bateu && !jogo.ajeitoubate) // player
                {
                    String ordem = "";
                    for(Carta carta : jogo.getMao(jogo.getEu()).getCartas())
                    {
                        ordem += "|" + carta.getId();
                    }
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("quem", jogo.getEu());
                    map.put("j", 6);
                    map.put("corder", ordem);
                    int pontos = AI.getPontosMao(jogo.getMao(jogo.getEu()).getCartas(), false).getPontos();
                    map.put("p", pontos);
                    map.put("t", ServerValue.TIMESTAMP);

                    final DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("partidas").child("ativas").child(partida_id).child(partida_ativa+"").child("j").push();
                    jogo.last_push_id = ref.getKey();
                    ref.setValue(map, new DatabaseReference.CompletionListener()
                    {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference)
                        {
                            if(jogo.last_push_id.equals(ref.getKey()))
                            {
                                jogo.last_push_id = null;
                                jogo.setDataOnlineGame(jogo.getMaos().size(), partida_id, partida_ativa);
                                refresh();
                            }
                        }
                    });
                }
            }
        });
        layoutajeita.addView(btn_ajeita);
        layoutajeita.setGravity(Gravity.CENTER);
        layoutajeita.setVisibility(View.INVISIBLE);
        base.addView(layoutajeita);
        layoutajeita.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Posts the first UI update; the card views created below exist before that post runs.
        refresh();

        //cartas
        for(Carta carta : getCartas())
        {
            // Every card starts face down and rotated 90 degrees; the animation pass later swaps
            // bitmaps and eases rotation toward each card's angle.
            ImageView imageView = new ImageView(context);
            imageView.setImageBitmap(images.carta_fundo);
            imageView.setRotation(90);
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            base.addView(imageView);
            map.put(carta, imageView);

            imageView.setOnTouchListener(getTouch(carta));
        }

        // Animation loop. ppms is pixels per millisecond, width / 800 times rate; e.g. width 1080
        // and rate 1.2 give 1.62 px/ms.
        Thread threadRun = new Thread(new Runnable()
        {
            float ppms = width/800f;
            boolean pode = false;
            long lastTime;

            @Override
            public void run()
            {
                try {Thread.sleep(400);} catch (InterruptedException e) {e.printStackTrace();}

                switch (prefs.getInt("games", 0))
                {
                    case 1:
                        rate = 1.0f;
                        break;
                    case 0:
                        rate = 0.8f;
                        break;
                    case 2:
                        rate = 1.2f;
                        break;
                    case 3:
                        rate = 1.4f;
                        break;
                    case 4:
                        rate = 1.6f;
                        break;
                }

                ppms *= rate;
                lastTime = System.currentTimeMillis();


                while(jogo.isRunning)
                {
                    pode = false;
                    // While a push is in flight it shows the sending indicator, waits 33 ms and
                    // resets lastTime, so the pause doesn't count as animation time and cards
                    // don't jump when it ends.
                    if(jogo.last_push_id != null)
                    {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                context.findViewById(R.id.pontinho_sending).setVisibility(View.VISIBLE);
                            }
                        });

                        try {
                            Thread.sleep(33);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        lastTime = System.currentTimeMillis();
                        continue;
                    }

                    // The refresh flag is consumed here; jogo.play runs on its own thread so AI
                    // work doesn't hold back frames, and isCalculating tells thr to stop counting
                    // its delay meanwhile.
                    if(jogo.isRefresh())
                    {
                        jogo.setRefresh(false);
                        new Thread(new Runnable() {
                            @Override
                            public void run()
                            {
                                isCalculating = true;
                                jogo.play();
                                refresh();
                                isCalculating = false;
                            }
                        }).start();
                    }

                    // One frame per posted runnable; the busy-wait on pode below keeps this loop
                    // from queueing another frame before the UI thread has run this one.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            context.findViewById(R.id.pontinho_sending).setVisibility(View.INVISIBLE);

                            long thisTime = System.currentTimeMillis();

                            RelativeLayout.LayoutParams params_pontos = (RelativeLayout.LayoutParams)pontos.getLayoutParams();
                            params_pontos.leftMargin = width / 2 - (pontos.getWidth()/2);
                            params_pontos.topMargin = ((int)(height - 1.5*cartaH));
                            base.updateViewLayout(pontos, params_pontos);

                            RelativeLayout.LayoutParams params_layoutajeita = (RelativeLayout.LayoutParams) layoutajeita.getLayoutParams();
                            params_layoutajeita.topMargin = params_pontos.topMargin - 6 - layoutajeita.getHeight();
                            params_layoutajeita.leftMargin = width/2 - layoutajeita.getWidth()/2 ;

                            // Colors are reset to white, then each card in a valid sequence gets a
                            // translucent tint by sequence index mod 4: red, green, blue, olive. A
                            // fifth sequence (index 4) is red again.
                            for (Carta carta : new ArrayList<>(getCartas()))
                            {
                                if(carta != null)carta.setColor(Color.WHITE);
                            }

                            if (!jogo.ajeitoubate && jogo.bateu) layoutajeita.setVisibility(View.VISIBLE);
                            else layoutajeita.setVisibility(View.INVISIBLE);

                            // Scored on a copy of the hand, so the score is taken from a snapshot
                            // of the hand's cards.
                            AiCalcule calcule = AI.getPontosMao(new ArrayList<>(jogo.getMao(jogo.getEu()).getCartas()), false);
                            pontos_show = calcule.getPontos();

                            if(calcule.getValidos().size() > 0)
                            {
                                for(List<Carta> seq : calcule.getValidos())
                                {
                                    for(Carta carta : seq)
                                    {
                                        int i = calcule.getValidos().indexOf(seq);
                                        switch (i%4)
                                        {
                                            case 0:
                                                carta.setColor(Color.argb(40,255, 0, 0));
                                                break;
                                            case 1:
                                                carta.setColor(Color.argb(40,0, 255, 0));
                                                break;
                                            case 2:
                                                carta.setColor(Color.argb(40,0, 0, 255));
                                                break;
                                            case 3:
                                                carta.setColor(Color.argb(40,150, 150, 0));
                                                break;
                                        }
                                    }
                                }
                            }

                            // Equal partial and full scores hide the warning icon; any difference
                            // shows it.
                            if(calcule.getPontosParciais() == calcule.getPontos())
                            {
                                im_ajeita_alerta.setVisibility(View.INVISIBLE);
                            }
                            else
                            {
                                im_ajeita_alerta.setVisibility(View.VISIBLE);
                            }

                            pontos.setText("Score: "+ pontos_show);

                            Carta birdAcima = null;

                            for (Carta carta : new ArrayList<>(getCartas()))
                            {
                                if(carta == null) continue;

                                // White means no tint; any other color is painted over the card
                                // image with SRC_ATOP.
                                if(carta.getColor() != Color.WHITE) map.get(carta).setColorFilter(carta.getColor(), PorterDuff.Mode.SRC_ATOP);
                                else map.get(carta).clearColorFilter();

                                if(carta.isMostra())
                                {
                                    // Face bitmaps are indexed by getValor; isTheSame keeps
                                    // setImageBitmap from being called when the right bitmap is
                                    // already shown.
                                    Bitmap cartaAt = images.cartas[carta.getValor()];

                                    if(!isTheSame(map.get(carta), cartaAt))
                                        map.get(carta).setImageBitmap(cartaAt);
                                }
                                else
                                {
                                    Bitmap cartaBk = images.carta_fundo;

                                    if(!isTheSame(map.get(carta), cartaBk))
                                        map.get(carta).setImageBitmap(cartaBk);
                                }

                                RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) (map.get(carta)).getLayoutParams());
                                // Eases each card not being dragged toward its model position. One
                                // frame covers ppms times the elapsed ms along the straight line,
                                // or snaps if closer. Example: ppms 1.35 and 16 ms give 21.6 px,
                                // so a card 216 px away moves a tenth of the gap, and its rotation
                                // a tenth of the angle difference.
                                if(!carta.isMoving() && (params.leftMargin != carta.getX() || params.topMargin != carta.getY()))
                                {
                                    float nX, nY, nA;
                                    double distPontos = Math.sqrt(Math.pow(Math.abs(carta.getX() - params.leftMargin), 2) + Math.pow(Math.abs(carta.getY() - params.topMargin), 2));
                                    if(distPontos < (ppms*(thisTime-lastTime)))
                                    {
                                        nX = carta.getX();
                                        nY = carta.getY();
                                        nA = carta.getAngle();
                                    }
                                    else
                                    {
                                        nX = (int)(params.leftMargin + (carta.getX()-params.leftMargin)/(distPontos/(ppms*(thisTime-lastTime))));
                                        nY = (int)(params.topMargin + (carta.getY()-params.topMargin)/(distPontos/(ppms*(thisTime-lastTime))));
                                        nA = (float) (((map.get(carta).getRotation())+(carta.getAngle()-(map.get(carta).getRotation()))/(distPontos/(ppms*(thisTime-lastTime)))));
                                    }

                                    params.setMargins((int) nX, (int) nY, 0, 0);
                                    (map.get(carta)).setRotation(nA);
                                }

                                // Non-dragged cards are removed and re-added in getCartas order so
                                // later cards draw on top; the dragged card is brought in front of
                                // all of them afterward.
                                if(carta.isMoving())
                                {
                                    birdAcima = carta;
                                }
                                else
                                {
                                    base.removeView(map.get(carta));
                                    base.addView(map.get(carta));
                                }
                            }

                            if(birdAcima!= null)
                            {
                                base.bringChildToFront(map.get(birdAcima));
                            }

                            // Set only after a frame has run, so the next frame's step covers the
                            // real time between frames.
                            lastTime = thisTime;
                            pode = true;
                        }
                    });
                    while (!pode)
                    {
                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        threadRun.start();

        RelativeLayout.LayoutParams paramsHelp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsHelp.setMargins(width/8, width/8, 0, 0);

        // Offline AI pacer: adds up elapsed ms while no AI move is being computed, and sets
        // refresh when an AI seat has the turn and the total passes maxTime / rate; e.g. rate 0.8
        // gives 750 ms.
        Thread thr = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                long last = System.currentTimeMillis();
                int c = 0, maxTime = 600;
                while (jogo.isRunning)
                {
                    if (!jogo.bateu && jogo.getMaos().size() > 0 && jogo.getMao(jogo.getVez()).isAi() && c > (!jogo.getMao(jogo.getVez()).isAi() ? 10 : (int) (maxTime/rate)))
                    {
                        jogo.refresh = true;
                        c = 0;
                    }

                    try {Thread.sleep(2);} catch (InterruptedException e) {e.printStackTrace();}
                    Long thisTime = System.currentTimeMillis();
                    // Time spent inside jogo.play is not counted, so the delay starts after the
                    // previous AI move finished.
                    if(!isCalculating) c += thisTime - last;
                    last = thisTime;
                }
            }
        });
        if(partida_id == null) thr.start();

        if(partida_id != null)
        {
            threadTimer.start();
        }

    }

    /**
     * True when the view already shows a BitmapDrawable wrapping this exact Bitmap instance
     * (reference comparison); any other non-null drawable also counts as true, and a view with no
     * drawable gives false.
     */
    private boolean isTheSame(ImageView imageView, Bitmap bt)
    {
        Drawable drawable = imageView.getDrawable();
        boolean hasDrawable = drawable != null;

        if (hasDrawable && drawable instanceof BitmapDrawable)
        {
            return (((BitmapDrawable)drawable).getBitmap() == bt);
        }

        return hasDrawable;
    }

    /**
     * One listener per card. d is the minimum ms between taking from the discard pile and
     * discarding.
     */
    public View.OnTouchListener getTouch(final Carta carta)
    {
        int d = 200;
        return new View.OnTouchListener()
        {
            int ox, oy;
            // Fetched once when the listener is created; it is the view's own LayoutParams object,
            // which the animation pass also edits.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)map.get(carta).getLayoutParams();

            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // When this client is marked offline, any touch pushes j 483 and sets its
                    // seat's online flag under d/users, before the touch is handled as usual.
                    if(!jogo.status[jogo.getEu()]) //se está offline, avisar
                    {
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("j", 483);

                        map.put("t", ServerValue.TIMESTAMP);
                        map.put("quem", jogo.getEu());

                        FirebaseDatabase.getInstance().getReference().child("partidas").child("ativas").child(partida_id).child(partida_ativa+"").child("j").push().setValue(map);
                        FirebaseDatabase.getInstance().getReference().child("partidas").child("ativas").child(partida_id).child("d").child("users").child(jogo.getEu()+"").child("online").setValue(true);
                    }

                    // A touch on the deck draws and a touch on the discard pile takes, both only
                    // when podePescar allows. A card in this hand starts a drag, remembering where
                    // the finger is on the card.
                    if(jogo.getBaralho().getCartas().contains(carta))
                    {
                        if(jogo.podePescar()) pesca();
                    }
                    else if(jogo.getDescarte().getCartas().contains(carta))
                    {
                        if(jogo.podePescar()) pega(carta);
                    }
                    else if(jogo.getMao(jogo.getEu()).getCartas().contains(carta))
                    {
                        ox = (int) event.getX();
                        oy = (int) event.getY();
                        carta.setMoving(true);
                        base.bringChildToFront(map.get(carta));
                    }
                }
                else if(event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    if(jogo.getMao(jogo.getEu()).getCartas().contains(carta))
                    {
                        // event.getX is relative to the card view, so adding the offset from the
                        // down point moves the view and keeps the finger on the same spot of the
                        // card.
                        int px = (int)(params.leftMargin + event.getX()-ox);
                        int py = (int)(params.topMargin + event.getY()-oy);
                        params.setMargins(px, py, 0, 0);
                        base.updateViewLayout(map.get(carta), params);
                    }
                }
                else if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    if(jogo.getMao(jogo.getEu()).getCartas().contains(carta))
                    {
                        int px = (int) (params.leftMargin + event.getX() - ox);
                        int py = (int) (params.topMargin + event.getY() - oy);
                        // A drop below height - 2 * cartaH counts as the hand area and reorders
                        // the hand by x; e.g. height 1920 and cartaH 222 give 1476. Higher drops
                        // discard when allowed and at least 200 ms after taking a card.
                        if (py > height - cartaH * 2) //is mao
                        {
                            carta.setX(px);
                            jogo.getMao(jogo.getEu()).orderByX();
                        }
                        else if(jogo.podeDescartar() && System.currentTimeMillis() - pegaDescarteTime > d)
                        {
                            descarta(carta);
                        }

                        // Clearing moving lets the animation pass ease the card back to its model
                        // position if it was neither reordered nor discarded.
                        carta.setMoving(false);
                        refresh();
                    }
                }
                return true;
            }
        };
    }

    @Override
    public void reset()
    {
        // After the base reset, refresh redraws the labels and triggers the base redraw.
        super.reset();
        refresh();
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    private long pegaDescarteTime = 0;

    /**
     * Posts the label and visibility update to the UI thread, then runs super.refresh(false) right
     * away on the calling thread, so that call finishes before the posted part runs.
     */
    public void refresh()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for(int i = 0; i < 4; i++)
                {
                    // Offline only; online scores arrive through setJogador.
                    if(partida_id == null)
                        t_pontos[i].setText(jogo.pontos[i] + " pontos");

                    // Slot 0 is always visible, and in two-player games so is slot 2; otherwise
                    // slot i shows when the hand count exceeds (eu + i) % 4. Example: three hands,
                    // eu 2: slot 1 gives 3 (hidden), slot 2 gives 0 and slot 3 gives 1 (both
                    // shown).
                    if((jogo.getMaos().size() == 2 && i == 2) || i == 0 || (jogo.getMaos().size() != 2 && jogo.getMaos().size() > (jogo.getEu()+i)%4))
                    {
                        for (View view : players_visu.get(i))
                        {
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        for (View view : players_visu.get(i))
                        {
                            view.setVisibility(View.INVISIBLE);
                        }
                    }
                }

                if(partida_id == null)
                    pote.setText("Pote: $" + (jogo.pote + "\nUp to " + (partida_id == null ? MAX_PONTOS : MAX_PONTOS/2) + " points"));

                for (int i = 0; i < jogo.getMaos().size(); i++) {
                    int jj;
                    // Same seat-to-slot rule as elsewhere: the off-line tag goes on the slot of
                    // each seat whose status is false.
                    if (jogo.getMaos() != null && jogo.getMaos().size() == 2 && i != jogo.getEu()) jj = 2;
                    else jj = (i - jogo.getEu() + 4) % 4;

                    if (!jogo.status[i]) toff[jj].setVisibility(View.VISIBLE);
                    else toff[jj].setVisibility(View.INVISIBLE);
                }


                // Set when any seat other than this client's is online.
                boolean existeUmOnline = false;
                for(Mao mao : jogo.getMaos())
                {
                    if(jogo.status[jogo.getMaos().indexOf(mao)] && jogo.getMaos().indexOf(mao) != jogo.getEu())
                    {
                        existeUmOnline = true;
                    }
                }

                if(!existeUmOnline && !isAlertaShow && jogo.status[jogo.getEu()])
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    // 31 because the countdown thread decrements before showing, so the first
                    // message it writes says 30 s.
                    alerta_time = 31;

                    builder.setTitle("Todos os jogadores sa\u00edram");
                    builder.setMessage("Se ningu\u00e9m voltar, voc\u00ea ganhar\u00e1 esta rodada e a partida em 30s");
                    builder.setCancelable(false);

                    alerta_finaliza = builder.create();
                    alerta_finaliza.show();

                    isAlertaShow = true;
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            while (isAlertaShow)
                            {
                                try {Thread.sleep(1000);} catch (InterruptedException e) {e.printStackTrace();}
                                alerta_time--;

                                // The push happens only at exactly 0; the thread keeps looping
                                // with negative values, doing nothing, until isAlertaShow is
                                // cleared.
                                if(alerta_time == 0)
                                {
                                    HashMap<String, Object> map = new HashMap<>();
                                    map.put("j", 100);
                                    map.put("t", ServerValue.TIMESTAMP);
                                    map.put("quem", jogo.getEu());

                                    final DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("partidas").child("ativas").child(partida_id).child(partida_ativa+"").child("j").push();
                                    jogo.last_push_id = ref.getKey();
                                    ref.setValue(map, new DatabaseReference.CompletionListener() {
                                        @Override
                                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference)
                                        {
                                            if(jogo.last_push_id.equals(ref.getKey()))
                                            {
                                                jogo.last_push_id = null;
                                                jogo.setDataOnlineGame(jogo.getMaos().size(), partida_id, partida_ativa);
                                                refresh();
                                            }
                                        }
                                    });
                                }
                                else if (alerta_time > 0)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            alerta_finaliza.setMessage("Se ningu\u00e9m voltar, voc\u00ea ganhar\u00e1 esta rodada e a partida em " + alerta_time + "s");
                                        }
                                    });
                                }
                            }
                        }
                    }).start();
                }

                // Clearing isAlertaShow also ends the countdown thread when it next wakes; dismiss
                // errors are ignored.
                if((existeUmOnline || jogo.bateu) && isAlertaShow)
                {
                    isAlertaShow = false;
                    try
                    {
                        alerta_finaliza.dismiss();
                    }
                    catch (Exception ignored){}
                }
            }
        });

        super.refresh(false);
    }

    /**
     * Stores the seat's score and online status and updates that seat's slot on the UI thread;
     * total is the number of seats, used for the two-player slot rule. Once an online game has
     * ended per acabou(true), runAcabaOnline is posted after 3 s, only once thanks to
     * startouRunOnline.
     */
    public void setJogador(final int jogador, String nome, final int picture, final int pontos, final int total, String id, boolean online)
    {
        jogo.pontos[jogador] = pontos;
        jogo.status[jogador] = online;
        mapnomes.put(jogador, nome);
        final String textoPontos = pontos + " pontos";
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                int jj = 2;
                if (total != 2 || jogador == jogo.getEu()) jj = (jogador - jogo.getEu() + 4) % 4;
                Tools.getPP(picture, id, width / 12, im_player[jj], context);
                tnome_player[jj].setText(nome);
                t_pontos[jj].setText(textoPontos);
            }
        });

        // runAcabaOnline is read when the timer fires, so it must be assigned before the game can
        // end.
        if(partida_id != null && jogo.acabou(true) && !startouRunOnline)
        {
            startouRunOnline = true;
            new Timer().schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    handler.post(runAcabaOnline);
                }
            }, 3000);
        }

    }
    private boolean startouRunOnline = false;
    public Runnable runAcabaOnline = null;

    private long lastTimeChat;
    private int timeChat = 10000;

    /**
     * Touches views directly, so call it on the UI thread. Ignores muted seats and calls made
     * before any hands exist, shows the bubble on the sender's slot, and starts a thread that
     * hides all bubbles.
     */
    public void setTextochat(final String chat, final int jogador)
    {
        //pegar index
        if(!silenciados[jogador] && jogo.getMaos().size() > 0)
        {
            int jj;
            if(jogo.getMaos().size() == 2 && jogador != jogo.getEu()) jj = 2;
            else jj = (jogador - jogo.getEu() + 4) % 4;

            textochat[jj].setText(chat);
            textochat[jj].setVisibility(View.VISIBLE);
            lastTimeChat = System.currentTimeMillis();
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // lastTimeChat is shared, so each new message extends every waiting thread;
                    // all bubbles hide 10 s after the latest message, not the first.
                    while (System.currentTimeMillis()-lastTimeChat < timeChat)
                    {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            for (int i = 0; i <  4; i++)
                            {
                                textochat[i].setVisibility(View.INVISIBLE);
                            }
                        }
                    });

                }
            }).start();
        }
    }

    public RelativeLayout getView() {
        return view;
    }

    public void setPote(final int pote)
    {
        // Stores the value in jogo and rewrites the label on the UI thread, so it can be called
        // from any thread.
        jogo.pote = pote;
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                RummyView.this.pote.setText("Pote: $" + pote + "\nUp to " + (partida_id == null ? MAX_PONTOS : MAX_PONTOS/2) + " points");
            }
        });
    }

    public void setChatStr(String chatStr) {
        this.chatStr = chatStr;
    }


    /**
     * Clearing isRunning ends threadRun, thr and threadTimer at their next loop check.
     */
    public void finish()
    {
        jogo.isRunning = false;
    }

    /**
     * Converts dp to px rounding to the nearest pixel; e.g. density 2.625 and 2 dp give 5.25 +
     * 0.5, truncated to 5.
     */
    public static int dip2px(Context context, float dpValue)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Set only around jogo.play in threadRun; while true, thr stops adding time toward the next AI
     * move.
     */
    private boolean isCalculating = false;

    private void showHowToPlay()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.howrummyin));
        builder.setMessage(context.getResources().getString(R.string.howrummyin2));
        builder.setPositiveButton("Ok", null);

        builder.show();
    }
}
