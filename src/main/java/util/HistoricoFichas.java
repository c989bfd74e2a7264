/*
 * Builds a history view for one id: it inflates a layout, reads the last 50 children under
 * fichas/<id> from Firebase Realtime Database once, and appends to the fichas_linear container one
 * row per entry (date, amount, description) followed by a one-pixel black separator. Rows whose
 * description is Partida become clickable, and a click builds a detail panel with one column per
 * player, whose names are fetched asynchronously, and inserts it directly under that row. The
 * viewPartida field holds the one open panel, so opening another first removes the previous one.
 * getView returns the view at once, before any rows arrive.
 */
package util;

import android.app.Activity;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selvitor.mexemexe.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import quanorel.Tools;

public class HistoricoFichas {
    /**
     * Inflated with a null parent, so it gets its layout params only when a caller attaches it,
     * such as the dialog built in ViewPerfil.
     */
    private View view;
    /**
     * Starts as an unattached layout so the getParent check on the first click finds no parent
     * instead of failing; each click replaces it with a freshly built panel.
     */
    private LinearLayout viewPartida;
    public HistoricoFichas(Activity context, String id){
        this.view = context.getLayoutInflater().inflate(R.layout.layout_fichas, null);
        viewPartida = new LinearLayout(context);

        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        // limitToLast(50) keeps the 50 children with the highest keys, delivered in key order, and
        // the single-value listener fires once instead of following later changes.
        mDatabase.child("fichas").child(id).limitToLast(50).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A missing node adds no rows and leaves the layout as inflated.
                if (dataSnapshot.exists()){
                    int i = 0;
                    for (DataSnapshot entrada : dataSnapshot.getChildren()) {
                        // A child keyed c stops the loop, so entries after it in key order are
                        // never shown.
                        if (entrada.getKey().equals("c")){
                            break;
                        }
                        i++;
                        // One-based position of this entry, copied into a final local for the
                        // click listener; the panel goes in at child index posicao*2, so for the
                        // third entry, with rows and separators filling indices 0 to 5, it lands
                        // at 6, right under the third separator.
                        final int posicao = i;
                        LinearLayout linha = new LinearLayout(context);
                        linha.setOrientation(LinearLayout.HORIZONTAL);
                        // The same padding value is used for the row, the gap beside the value
                        // column and the detail panel built on click.
                        int padding = Tools.dip2px(context, 8);
                        linha.setPadding(padding, padding, padding, padding);
                        linha.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                        TextView tvalor = new TextView(context);
                        tvalor.setGravity(Gravity.CENTER);
                        tvalor.setPadding(0, 0, padding, 0);

                        String valorAntes = "0";
                        if (entrada.hasChild("antes"))
                            valorAntes = ""+entrada.child("antes").getValue(Integer.class);
                        String valorAntesFormatado = String.format(valorAntes).replace(',', '.');

                        String valoradd = "0";
                        if (entrada.hasChild("add"))
                            valoradd = ""+entrada.child("add").getValue(Integer.class);
                        String valoraddFormatado = String.format(valoradd).replace(',', '.');

                        // The fallback text also keeps the row unclickable, since only a
                        // description equal to Partida gets a listener.
                        String dsc = "Não recuperável";
                        if (entrada.hasChild("dsc"))
                            dsc = entrada.child("dsc").getValue(String.class);

                        // time is read as a Long of epoch milliseconds and formatted in the
                        // device's default time zone; entries without it show the question-mark
                        // pattern.
                        String dateString = "??/??/???? ??/??";
                        if (entrada.hasChild("time")) {
                            DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                            dateString = df.format(entrada.child("time").getValue(Long.class));
                        }

                        // An add of 0 or more gets a green plus sign, for example 150 shows +150.
                        // A negative add shows in red with its own minus sign, and a missing add
                        // shows 0 in red because the check requires the child to exist.
                        tvalor.setText(Html.fromHtml("<b>"+
                                (entrada.hasChild("add")&&
                                        entrada.child("add").getValue(Integer.class)>=0?
                                        "<font color='green'>+": "<font color='red'>")+valoraddFormatado));
                        // Each of the three columns has zero width and weight 1, so date, value
                        // and description split the row into equal thirds in that order.
                        tvalor.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
                        tvalor.setGravity(Gravity.CENTER);

                        TextView tdata = new TextView(context);
                        tdata.setText(dateString);
                        tdata.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
                        tdata.setGravity(Gravity.CENTER);

                        TextView tdsc = new TextView(context);
                        tdsc.setGravity(Gravity.CENTER);
                        tdsc.setPadding(padding, 0, 0, 0);
                        tdsc.setText(dsc);
                        tdsc.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

                        linha.addView(tdata);
                        linha.addView(tvalor);
                        linha.addView(tdsc);

                        ((LinearLayout) view.findViewById(R.id.fichas_linear)).addView(linha);
                        // Separator height is 1 raw pixel, not a density-scaled size.
                        LinearLayout separador = new LinearLayout(context);
                        separador.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 1));
                        separador.setBackgroundColor(Color.BLACK);
                        ((LinearLayout) view.findViewById(R.id.fichas_linear)).addView(separador);
                        if (dsc.equals("Partida"))
                            linha.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Removing the old panel first keeps it to one panel and keeps
                                    // every child index before posicao*2 a row or separator, so
                                    // the insert index stays correct.
                                    if (viewPartida.getParent() != null)
                                        ((LinearLayout)view.findViewById(R.id.fichas_linear)).removeView(viewPartida);
                                    viewPartida = new LinearLayout(context);
                                    viewPartida.setBackgroundColor(Color.parseColor("#d4d4d6"));
                                    viewPartida.setPadding(padding,padding,padding,padding);
                                    viewPartida.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                                    viewPartida.setOrientation(LinearLayout.HORIZONTAL);
                                    // Player data comes from the snapshot already loaded, giving
                                    // one column per child of users; only the names need another
                                    // read.
                                    for (DataSnapshot jogador: entrada.child("users").getChildren()){
                                        LinearLayout coluna = new LinearLayout(context);
                                        coluna.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                                        coluna.setOrientation(LinearLayout.VERTICAL);

                                        TextView tnome = new TextView(context);
                                        tnome.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                                        tnome.setGravity(Gravity.CENTER);

                                        // Each name is read separately and set when it arrives, so
                                        // columns can show values before names. A missing name
                                        // node leaves the label blank, and a failed read is
                                        // ignored.
                                        mDatabase.child("users").child(jogador.child("id").getValue(String.class)).child("nome").addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                if (dataSnapshot.exists())
                                                    tnome.setText(dataSnapshot.getValue(String.class));
                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError databaseError) {

                                            }
                                        });

                                        TextView tvalue = new TextView(context);
                                        tvalue.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                                        tvalue.setGravity(Gravity.CENTER);
                                        // f uses the same colour rule as the row value, and "%,d"
                                        // groups thousands with the locale's separator before
                                        // commas become dots, so 12345 shows as 12.345 in a
                                        // comma-grouping locale.
                                        tvalue.setText(Html.fromHtml("<b>"+(!(jogador.child("f").getValue(Integer.class) < 0)?
                                                "<font color='green'><br>+":
                                                "<br><font color='red'>")+String.format("%,d", jogador.child("f").getValue(Integer.class)).replace(',', '.')));
                                        coluna.addView(tnome);
                                        coluna.addView(tvalue);
                                        viewPartida.addView(coluna);
                                    }
                                    // each entry adds a row and a separator line
                                    ((LinearLayout)HistoricoFichas.this.view.findViewById(R.id.fichas_linear)).addView(viewPartida, posicao*2);
                                }
                            });
                    }
                }
            }

            // A failed or cancelled read adds nothing, so the view stays as inflated.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }
    /**
     * Callers may show this right away, because rows are added later on the listener's callback.
     */
    public View getView() {
        return view;
    }
}
