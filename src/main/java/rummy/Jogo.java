/*
 * Holds the state of one rummy round for a set of seats: the draw pile, the discard pile, each
 * seat's hand, whose turn it is, and running scores. Offline, play() moves a computer hand one
 * step at a time, drawing and then discarding with help from the AI class. Online,
 * setDataOnlineGame rebuilds the whole round from a database snapshot: it deals from the stored
 * deck order, replays the time-sorted move list, and skips any move the turn rules do not allow.
 * It then writes end-of-round results back to the database. A snapshot that arrives while
 * last_push_id is set is parked in last_data and replayed later by the three-argument overload.
 */
package rummy;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import quavoto.RummyView;

public class Jogo {

    /**
     * Turn time limits in milliseconds, checked against lastTime when a PULA_VEZ entry is
     * replayed: timeToPlay applies to a seat still online in status, and timeOff to one already
     * marked offline.
     */
    public static int timeOff = 1200;
    public static int timeToPlay = 25000;
    /**
     * Move codes stored in the j child of each move entry; a PULA_VEZ entry carries a second code
     * in jj, which is DESCARTA, PESCA_DESCARTA or VOLTA.
     */
    public static final int DESCARTA = 1;
    public static final int PEGA = 2;
    public static final int PESCA = 0;
    public static final int AJEITA = 6;
    public static final int BATE = 5;
    public static final int OFF = -2;
    public static final int VOLTA = -1;
    public static final int VOLTOU = 483;
    public static final int PESCA_DESCARTA = 12;
    public static final int PULA_VEZ = -3;
    /**
     * One hand per seat, indexed by seat position; vez and eu are indexes into this list.
     */
    private List<Mao> maos = new ArrayList<>();
    /**
     * Full card list copied before dealing; online replay looks up every card id here, so the same
     * Carta objects are reused each time the round is rebuilt.
     */
    private List<Carta> cartas;
    private Baralho baralho;
    private Descarte descarte;
    /**
     * Seat whose turn it is; next() wraps it modulo the number of hands.
     */
    private int vez;
    private int aposta;
    private boolean[] players;
    private int eu;
    /**
     * Latest snapshot held back while last_push_id is non-null; only the newest one is kept.
     */
    private DataSnapshot last_data;
    public String last_push_id;
    public String last_off_id;
    /**
     * Per-seat online flags, flags for seats that have laid out their hand after someone went out,
     * and the points each seat reported then; each replay resets all three.
     */
    public boolean[] status = {true, true, true, true};
    public boolean[] ajeitou = {false, false, false, false};
    public Integer[] pontosparcial = new Integer[4];
    public boolean isRunning = true;
    public boolean ajeitoubate = false;
    public int pote = 0;
    /**
     * Cumulative scores per seat, overwritten from the p maps of entries whose j is 999.
     */
    public int[] pontos = new int[RummyView.players.length];

    public boolean bateu = false;
    public boolean refresh = false;

    private boolean aberta = false;
    /**
     * Server time of the last move that passed or restarted the turn; timeouts are measured from
     * it.
     */
    public long lastTime = 0;
    /**
     * Keys of every replayed entry, in replay order, including entries that were skipped as
     * illegal.
     */
    public List<String> jogadas = new ArrayList<>();

    public String lasJogadaValida = "";
    /**
     * Seat that went out, or 999 when nobody has or when the round ended because the deck ran out.
     */
    public int quemBateu = 999;

    /**
     * Adds aposta to the pot once per seat, so four seats with aposta 10 give pote 40. It deals 13
     * cards to each hand and picks a starting seat in the range 0 to 3.
     */
    public Jogo(boolean[] players, int eu, int aposta, Context context, boolean aberta) {
        this.players = players;
        this.eu = eu;
        this.aposta = aposta;

        for(int i = 0; i < players.length; i++){
            pontos[i] = 0;
            pote += aposta;
        }

        for(int i = 0; i < players.length; i++) {
            maos.add(new Mao(players[i]));
        }

        descarte = new Descarte();
        baralho = new Baralho();
        baralho.povoa();
        this.cartas = new ArrayList<>(baralho.getCartas());
        vez = new Random().nextInt(4);

        for (int i = 0; i < maos.size(); i++) {
            for (int k = 0; k < 13; k++) {
                maos.get(i).addCarta(baralho.pesca());
            }
            AI.orderCartasPorPontuacao(this, i);
        }
        // The first card left in the deck starts the discard pile.
        descarte.addCarta(baralho.getCartas().remove(0));
    }

    public int getEu() {
        return eu;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    /**
     * Advances a computer hand by one step: with exactly 13 cards it draws, with any other count
     * it discards. For a human seat it does nothing.
     */
    public void play() {

        if (maos.get(vez).isAi() && maos.get(vez).getCartas().size() == 13) {
            // AI.pesca chooses the source: true draws from the deck, false takes the top discard.
            // If the deck is empty, the round ends through bateu and no card is drawn.
            if (AI.pesca(this, vez)) {
                if (baralho.getCartas().size() > 0) {
                    maos.get(vez).addCarta(baralho.getCartas().remove(0));
                    AI.orderCartasPorPontuacao(this, vez);
                } else {
                    bateu = true;
                }


            } else {
                maos.get(vez).addCarta(descarte.resgata());
                AI.orderCartasPorPontuacao(this, vez);
            }


        } else if (maos.get(vez).isAi()) {
            Carta c = AI.getDescarte(this, vez);
            descarte.addCarta(c);
            maos.get(vez).getCartas().remove(c);

            AI.orderCartasPorPontuacao(this, vez);
            // A hand worth 0 points after its discard has gone out, so the turn is not passed.
            if (AI.getPontosMao(this, vez).getPontos() == 0) {
                bateu = true;
            }
            // Passes the turn; if the deck is empty when play comes back round to seat 0, the
            // round ends.
            if (maos.get(vez).isAi() && !bateu) {
                next();
                if(baralho.getCartas().size() == 0 && vez == 0){
                    bateu = true;
                }
            }

        }

    }

    public Mao getMao(int p) {
        return maos.get(p);
    }

    public List<Mao> getMaos() {
        return maos;
    }

    /**
     * Starts a new round from the given cards. It clears each card's discard flag and colour,
     * builds a deck from them, shuffles it, deals 13 cards per seat plus one discard, and clears
     * bateu. vez, pontos and pote are left unchanged.
     */
    protected void reset(List<Carta> cartas) {
        for (Carta c : cartas) {
            c.setNoDescarte(false);
            c.setColor(Color.WHITE);
        }

        maos = new ArrayList<>();

        for (int i = 0; i < players.length; i++) {
            maos.add(new Mao(players[i]));
        }

        descarte = new Descarte();
        baralho = new Baralho();
        baralho.setCartas(cartas);
        baralho.embaralha();

        for (int i = 0; i < maos.size(); i++) {
            for (int k = 0; k < 13; k++) {
                maos.get(i).addCarta(baralho.pesca());
            }
            AI.orderCartasPorPontuacao(this, i);
        }
        descarte.addCarta(baralho.getCartas().remove(0));

        bateu = false;
    }

    /**
     * Like the other reset, but it builds a fresh populated deck instead of reusing card objects,
     * and it does not touch card colours or flags.
     */
    public void reset() {
        maos = new ArrayList<>();

        for (int i = 0; i < players.length; i++) {
            maos.add(new Mao(players[i]));
        }

        descarte = new Descarte();
        baralho = new Baralho();
        baralho.povoa();

        for (int i = 0; i < maos.size(); i++) {
            for (int k = 0; k < 13; k++) {
                maos.get(i).addCarta(baralho.pesca());
            }
            AI.orderCartasPorPontuacao(this, i);
        }
        descarte.addCarta(baralho.getCartas().remove(0));

        bateu = false;
    }

    /**
     * Scores each hand, with results indexed by seat position. A computer hand is grouped by
     * AI.orderCartasPorPontuacao. When more than one group comes back, the first group is scored
     * against the rest; otherwise the whole hand is scored. Human hands are scored with false as
     * the second argument.
     */
    public int[] getPontos(){
        int[] ret = new int[RummyView.players.length];
        for(Mao m : maos){
            if (m.isAi()) {
                List<List<Carta>> quadras = AI.orderCartasPorPontuacao(m.getCartas());
                if(quadras.size() > 1){
                    List<Carta> juntas = quadras.remove(0);
                    ret[maos.indexOf(m)] = AI.getPontosMao(juntas, true, quadras).getPontos();
                } else {
                    ret[maos.indexOf(m)] = AI.getPontosMao(m.getCartas(), true).getPontos();
                }
            } else {
                ret[maos.indexOf(m)] = AI.getPontosMao(m.getCartas(), false).getPontos();
            }
        }
        return ret;
    }

    public boolean getBateu() {
        return bateu;
    }

    public Baralho getBaralho() {
        return baralho;
    }

    public int getVez() {
        return vez;
    }

    public Descarte getDescarte() {
        return descarte;
    }

    public boolean getAberta() {
        return aberta;
    }

    /**
     * The local seat may draw when it is its turn, it holds exactly 13 cards, and the round is
     * still open.
     */
    public boolean podePescar() {
        return vez == eu && maos.get(getEu()).getCartas().size() == 13 && !bateu;
    }

    /**
     * Variant used during replay; it relies on the seat's pescou flag instead of counting cards.
     */
    public boolean podePescar(int p) {
        return vez == p && !maos.get(p).isPescou() && !bateu;
    }

    public boolean podeDescartar(int p) {
        return vez == p && maos.get(p).isPescou() && !bateu;
    }

    public boolean podeDescartar() {
        // Checks only the 14-card count and bateu; it does not check whose turn it is.
        return maos.get(getEu()).getCartas().size() == 14 && !bateu;
    }

    /**
     * With four hands, vez 3 becomes 0.
     */
    public void next() {
        vez = (vez + 1) % maos.size();
    }

    public void setVez(int vez) {
        this.vez = vez;
    }

    /**
     * Clears pescou so the seat must draw again on its next turn; it does not move vez, so callers
     * call next() themselves.
     */
    public void descarta(int p, Carta carta) {
        descarte.addCarta(carta);
        maos.get(p).getCartas().remove(carta);
        maos.get(p).setPescou(false);
    }

    /**
     * Marks the seat as having drawn, which is what podeDescartar(p) and podePescar(p) test during
     * replay.
     */
    public void pesca(int p) {
        maos.get(p).addCarta(baralho.pesca());
        maos.get(p).setPescou(true);
    }

    public int getAposta() {
        return aposta;
    }

    public void setAposta(int aposta) {
        this.aposta = aposta;
    }

    /**
     * Rebuilds the round from scratch on each call instead of applying only new entries. jogadores
     * sets how many hands are dealt, pid names the match node, and round picks the starting seat
     * and the node that results are written to.
     */
    public void setDataOnlineGame(final DataSnapshot snap, final int jogadores, String pid, int round) {

        // A snapshot without a stored deck order is ignored.
        if (!snap.hasChild("baralho"))
            return;

        // While a push of our own is pending, the snapshot is only stored; the overload without a
        // snapshot replays it later.
        if (last_push_id != null) {
            last_data = snap;
            return;
        }

        List<DataSnapshot> snapshots = new ArrayList<>();
        for (DataSnapshot snapshot : snap.child("j").getChildren()) {
            snapshots.add(snapshot);
        }


        // Entries are replayed in order of their t timestamp rather than key order, so every
        // client reaches the same state from the same entries.
        Collections.sort(snapshots, new Comparator<DataSnapshot>() {
            @Override
            public int compare(DataSnapshot o1, DataSnapshot o2) {
                return o1.child("t").getValue(Long.class).compareTo(o2.child("t").getValue(Long.class));
            }
        });

        // First pass: restores cumulative scores from each j 999 entry that has a p map. Keys are
        // seat indexes, and indexes outside pontos are skipped.
        for (DataSnapshot snapshot : snapshots) {
            if(snapshot.child("j").getValue(Integer.class) == 999 && snapshot.hasChild("p")){
                for(DataSnapshot ids : snapshot.child("p").getChildren()){
                    int idx = Integer.parseInt(ids.getKey());
                    if (idx >= 0 && idx < pontos.length) {
                        pontos[idx] = ids.getValue(Integer.class);
                    }
                }
            }
        }

        // The round number fixes the starting seat; round 5 with 4 players starts at seat 1.
        setVez(round % jogadores);

        // Snapshot of the local hand's order, used at the end to keep the cards where the player
        // had arranged them.
        final List<Carta> oldcards = new ArrayList<>(maos.get(eu).getCartas());

        jogadas = new ArrayList<>();
        this.bateu = false;

        status = new boolean[]{true, true, true, true};
        ajeitou = new boolean[]{false, false, false, false};
        ajeitoubate = false;
        pontosparcial = new Integer[4];
        baralho.getCartas().clear();


        // Rebuilds the deck from the comma-separated ids in baralho, resolving each against the
        // fixed card list; a piece that fails to parse is skipped.
        String[] cartas = snap.child("baralho").getValue(String.class).split(",");
        for (int i = 0; i < cartas.length; i++) {
            try {

                baralho.getCartas().add(getCartaById(this.cartas, Integer.parseInt(cartas[i])));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        for (Carta c : this.cartas) {
            c.setNoDescarte(false);
        }

        for (Mao p : maos) {
            p.setPescou(false);
        }


        descarte = new Descarte();

        // New hands are created for the given seat count, each dealt 13 cards from the rebuilt
        // deck, then one card goes to discard. Clients given the same stored order therefore deal
        // identical hands.
        maos = new ArrayList<>();


        for (int i = 0; i < jogadores; i++) {
            maos.add(new Mao(false));
        }

        for (Mao m : maos) {
            m.getCartas().clear();
        }


        for (int i = 0; i < maos.size(); i++) {
            for (int k = 0; k < 13; k++) {
                maos.get(i).getCartas().add(baralho.pesca());
            }
        }


        descarte.addCarta(baralho.pesca());



        // Second pass: each entry takes effect only if it is legal in the state reached so far.
        for (DataSnapshot snapshot : snapshots) {
            int quem = 999;
            if (snapshot.hasChild("quem")) {
                quem = snapshot.child("quem").getValue(Integer.class);
            }
            // A draw counts only when quem matches the seat whose turn it is and that seat has not
            // drawn yet.
            if (snapshot.child("j").getValue(Integer.class) == PESCA && podePescar(vez) && quem == getVez()) {

                pesca(vez);
            } else if (snapshot.child("j").getValue(Integer.class) == DESCARTA && podeDescartar(vez) && getCartaById(maos.get(vez).getCartas(), snapshot.child("c").getValue(Integer.class)) != null) {
                Carta carta = getCartaById(maos.get(vez).getCartas(), snapshot.child("c").getValue(Integer.class));
                descarta(vez, carta);
                next();
                lastTime = snapshot.child("t").getValue(Long.class);
            } else if (snapshot.child("j").getValue(Integer.class) == PEGA) {

                // Taking the discard requires the entry's card to be the very object on top of the
                // pile, and the seat must not have drawn yet.
                if (vez == quem &&
                        getCartaById(this.cartas, snapshot.child("c").getValue(Integer.class)) == descarte.getLast() &&
                        !maos.get(quem).isPescou()) {
                    maos.get(quem).addCarta(descarte.resgata());
                    maos.get(quem).setPescou(true);
                }
            } else if (snapshot.child("j").getValue(Integer.class) == BATE) {

                // Going out: the closing card is discarded, the seat is marked as laid out, and
                // its hand is reordered by corder, a list of ids separated by |. vez stays on this
                // seat.
                int q = snapshot.child("quem").getValue(Integer.class);
                if (!bateu && q == vez) {
                    lastTime = snapshot.child("t").getValue(Long.class);
                    quemBateu = q;
                    bateu = true;
                    Carta carta = getCartaById(maos.get(vez).getCartas(), snapshot.child("c").getValue(Integer.class));
                    descarta(vez, carta);
                    if (vez == getEu())
                        ajeitoubate = true;
                    ajeitou[vez] = true;

                    final String corder = snapshot.child("corder").getValue(String.class);
                    final List<Carta> list = getListCards(maos.get(vez).getCartas(), corder);
                    maos.get(vez).getCartas().clear();
                    maos.get(vez).getCartas().addAll(list);

                }

            } else if (snapshot.child("j").getValue(Integer.class) == AJEITA) {

                int q = snapshot.child("quem").getValue(Integer.class);
                // After someone goes out, each seat may report its layout only once; p becomes
                // that seat's partial points.
                if (q >= 0 && q < maos.size() && q < ajeitou.length && !ajeitou[q] && bateu) {
                    if (q == getEu())
                        ajeitoubate = true;
                    ajeitou[q] = true;
                    pontosparcial[q] = snapshot.child("p").getValue(Integer.class);
                    final String corder = snapshot.child("corder").getValue(String.class);
                    final List<Carta> list = getListCards(maos.get(q).getCartas(), corder);
                    maos.get(q).getCartas().clear();
                    maos.get(q).getCartas().addAll(list);


                }
            } else if (snapshot.child("j").getValue(Integer.class) == 999) {

                // Besides updating scores, a j 999 entry sets lastTime to 3000 ms after its own
                // time.
                lastTime = snapshot.child("t").getValue(Long.class) + 3000;

                if(snapshot.hasChild("p")){
                    for(DataSnapshot ids : snapshot.child("p").getChildren()){
                        int idx = Integer.parseInt(ids.getKey());
                        if (idx >= 0 && idx < pontos.length) {
                            pontos[idx] = ids.getValue(Integer.class);
                        }
                    }
                }
            } else if (snapshot.child("j").getValue(Integer.class) == PULA_VEZ) {
                // A skip for seat quemp is honoured only on that seat's turn and only after its
                // time limit has passed. Example: the seat is online, lastTime is 10000 and t is
                // 36000, so 26000 > 25000 and the skip applies. The seat is then marked offline
                // and the move in jj is played for it.
                final int i = snapshot.child("quemp").getValue(Integer.class);
                if (vez == i && snapshot.child("t").getValue(Long.class) - lastTime > (status[i] ? timeToPlay : timeOff) && !bateu) {

                    // Only the client whose own skip entry this is, matched by last_off_id, writes
                    // the seat's online flag to false, and only once.
                    if (last_off_id != null && last_off_id.equals(snapshot.getKey())) {
                        FirebaseDatabase.getInstance().getReference().child("partidas").child("ativas").child(pid).child("d").child("users").child("" + i).child("online").setValue(false);
                        last_off_id = null;
                    }

                    status[i] = false;
                    int jogada = snapshot.child("jj").getValue(Integer.class);
                    if (jogada == DESCARTA) {
                        final Carta carta = getCartaById(maos.get(vez).getCartas(), snapshot.child("c").getValue(Integer.class));
                        if (podeDescartar(vez) && carta != null) {
                            descarta(vez, carta);
                            next();
                            lastTime = snapshot.child("t").getValue(Long.class);
                        }
                    } else if (jogada == PESCA_DESCARTA) {
                        // A draw-and-discard skip passes the turn without changing any cards.
                        if (podePescar(vez)) {
                            next();
                            lastTime = snapshot.child("t").getValue(Long.class);
                        }
                    } else if (jogada == VOLTA) {
                        if (lasJogadaValida != null && snapshot.child("id").getValue(String.class).equals(lasJogadaValida)) {
                            int oldvez = getVez();
                            if (getVez() != oldvez)
                                lastTime = snapshot.child("t").getValue(Long.class);
                        }
                    }
                }
            } else if (snapshot.child("j").getValue(Integer.class) == OFF) {
                // Marks a seat offline; an index outside status is ignored.
                final int i = snapshot.child("quem").getValue(Integer.class);
                if (i >= 0 && i < status.length)
                    status[i] = false;
            } else if (snapshot.child("j").getValue(Integer.class) == VOLTOU) {
                // Counts online seats before marking this one back. The clock restarts if it is
                // the returning seat's turn or if exactly one seat was online.
                int q = 0;
                for (Mao m : getMaos()) {
                    if (status[getMaos().indexOf(m)]) {
                        q++;
                    }
                }
                if (snapshot.child("quem").getValue(Integer.class) == vez || q == 1)
                    lastTime = snapshot.child("t").getValue(Long.class);

                int i = snapshot.child("quem").getValue(Integer.class);
                if (i >= 0 && i < status.length)
                    status[i] = true;
            }

            // pedido de finalização da partida
            if (snapshot.child("j").getValue(Integer.class) == 100) {
                // The request is forwarded only if no other seat has a play move timed after t
                // minus 30000 ms. A request without quem keeps 999 and is always forwarded.
                long t = snapshot.child("t").getValue(Long.class);
                long quemPediu = 999;
                if (snapshot.hasChild("quem")) {
                    quemPediu = snapshot.child("quem").getValue(Integer.class);
                }

                boolean andamento = true;
                for (DataSnapshot outra : snapshots) {
                    int j = outra.child("j").getValue(Integer.class);
                    long quemOutra = outra.hasChild("quem") ? outra.child("quem").getValue(Integer.class) : 999;
                    if (outra.child("t").getValue(Long.class) > (t - 30000) && (j == PEGA || j == VOLTA || j == PESCA || j == BATE || j == DESCARTA) && quemPediu != quemOutra && quemPediu != 999) {
                        andamento = false;
                    }
                }

                if (andamento) {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("pid", pid);
                    params.put("sender", quem);
                    FirebaseDatabase.getInstance().getReference().child("partidas").child("finalizar").child(pid).setValue(params);
                }

            }

            // Every entry's key is recorded, whether or not it took effect.
            jogadas.add(snapshot.getKey());

        }



        // If every seat has laid out and no b result exists yet, the result is written under the
        // round's b node. Otherwise, if every seat still missing is offline, this client lays out
        // their hands for them.
        if (bateu) {

            boolean all = true;
            boolean faltamSoOffline = true;

            for (int i = 0; i < jogadores; i++) {
                if (!ajeitou[i]) {
                    all = false;
                    if (status[i]) {
                        faltamSoOffline = false;
                    }
                }
            }


            if (all && !snap.hasChild("b")) {
                String uids = "";
                for (int i = 0; i < jogadores; i++) {
                    uids += "|" + pontosparcial[i];
                }


                // Arrays.asList gives a List view of the points array for the database write.
                List pp = Arrays.asList(pontosparcial);

                HashMap<String, Object> params = new HashMap<>();
                params.put("quem", quemBateu);
                params.put("p", pp);
                params.put("t", ServerValue.TIMESTAMP);
                FirebaseDatabase.getInstance().getReference().child("partidas").child("ativas").child(pid).child(round + "").child("b").setValue(params);

            } else if (faltamSoOffline) {

                sendOffs(jogadores, pid, round, true);

            }

        }

        // An empty deck with the current seat not yet drawn ends the round with no winner,
        // recorded as 999, unless a b result already exists.
        if (baralho.getCartas().size() == 0 && !maos.get(vez).isPescou() && !bateu) {

            bateu = true;
            quemBateu = 999;

            if (!snap.hasChild("b")) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("quem", 999);
                params.put("todas", false);
                params.put("t", ServerValue.TIMESTAMP);
                FirebaseDatabase.getInstance().getReference().child("partidas").child("ativas").child(pid).child(round + "").child("b").setValue(params);

            }

        }


        // mantém a ordem anterior das cartas do jogador local
        final List<Carta> newList = new ArrayList<>(maos.get(eu).getCartas());
        maos.get(eu).getCartas().clear();

        // Example: old order [A,B,C] and new hand [C,D,A] give [A,C,D]; cards no longer held are
        // dropped and new ones go at the end.
        for (Carta c : new ArrayList<>(oldcards)) {
            if (newList.contains(c)) {
                maos.get(eu).getCartas().add(c);
                newList.remove(c);
            }
        }

        maos.get(eu).getCartas().addAll(newList);


    }



    /**
     * Lays out hands on behalf of seats. With apenas_ajeitados true, it covers only offline seats
     * that have not laid out; otherwise it covers every seat that has not laid out.
     */
    public void sendOffs(int jogadores, String id, int round, boolean apenas_ajeitados) {
        for (int i = 0; i < jogadores; i++) {
            // Each chosen hand is sorted by AI and pushed as an AJEITA entry with corder such as
            // |3|17 and its points. Replay then applies it like a layout the player sent.
            if ((!apenas_ajeitados || !status[i]) && !ajeitou[i]) {
                AI.orderCartasPorPontuacao(this, i);
                String cartas = "";
                for (Carta c : getMao(i).getCartas()) {

                    cartas += "|" + c.getId();
                }

                HashMap<String, Object> params = new HashMap<>();
                params.put("quem", i);
                params.put("j", AJEITA);
                params.put("corder", cartas);
                params.put("p", AI.getPontosMao(this, i).getPontos());
                params.put("t", ServerValue.TIMESTAMP);
                FirebaseDatabase.getInstance().getReference().child("partidas").child("ativas").child(id).child(round + "").child("j").push().setValue(params);
            }
        }

    }

    /**
     * Replays a parked snapshot and does nothing when none is parked. last_push_id must be cleared
     * first; otherwise the snapshot is parked again and then dropped by the next line.
     */
    public void setDataOnlineGame(int jogadores, String idpart, int round) {

        if (last_data != null) {
            setDataOnlineGame(last_data, jogadores, idpart, round);
            last_data = null;
        }

    }

    /**
     * Linear search by card id that logs and returns null when the id is not in the list.
     */
    private Carta getCartaById(List<Carta> cartas, int id) {
        for (Carta c : cartas) {
            if (c.getId() == id) {
                return c;
            }
        }
        Log.d("TAG", "retornou null > " + id);
        return null;
    }

    public List<Carta> getListCards(List<Carta> list, String corder) {
        List<Carta> cartas = new ArrayList<>();
        // Pieces are split on |, so a leading separator leaves an empty first piece, which is
        // skipped.
        for (String s : corder.split("\\|")) {
            if (s.length() > 0) {
                try {

                    cartas.add(getCartaById(list, Integer.parseInt(s)));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return cartas;
    }

    public void setEu(int eu) {
        this.eu = eu;
    }

    /**
     * True once any seat's cumulative score reaches RummyView.MAX_PONTOS, or half of it when
     * metade is set; the halving uses integer division, so an odd maximum rounds down.
     */
    public boolean acabou(boolean metade){
        for(Mao m : maos){
            if(pontos[maos.indexOf(m)] >= RummyView.MAX_PONTOS / (metade ? 2 : 1)){
                return true;
            }
        }
        return false;
    }
}
