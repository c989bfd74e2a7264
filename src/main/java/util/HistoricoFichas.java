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

/**
 * Builds a view listing a player's chip history. It shows one row per entry, each followed by a
 * separator line, and entries described as "Partida" can be tapped to show each player's result.
 */
public class HistoricoFichas {
    private View view;
    /**
     * Holds the single detail panel currently shown. It is replaced on each tap, so at most one
     * panel is ever in the list.
     */
    private LinearLayout viewPartida;
    public HistoricoFichas(Activity context, String id){
        this.view = context.getLayoutInflater().inflate(R.layout.layout_fichas, null);
        viewPartida = new LinearLayout(context);

        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        // Only the last 50 children under "fichas/<id>" are read, once, with no live updates.
        mDatabase.child("fichas").child(id).limitToLast(50).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    int i = 0;
                    for (DataSnapshot dataSnapshot1 : dataSnapshot.getChildren()) {
                        // A child with key "c" ends the listing, so nothing after it is shown.
                        if (dataSnapshot1.getKey().equals("c")){
                            break;
                        }
                        i++;
                        // 1-based position of this entry. The click handler uses it to work out
                        // where to insert the panel.
                        final int id = i;
                        LinearLayout view2 = new LinearLayout(context);
                        view2.setOrientation(LinearLayout.HORIZONTAL);
                        int dip2px = Tools.dip2px(context, 8);
                        view2.setPadding(dip2px, dip2px, dip2px, dip2px);
                        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
                        view2.setLayoutParams(new LayoutParams(-1, -2));

                        TextView textView2 = new TextView(context);
                        textView2.setGravity(Gravity.CENTER);
                        textView2.setPadding(0, 0, dip2px, 0);

                        String valorAntes = "0";
                        if (dataSnapshot1.hasChild("antes"))
                            valorAntes = ""+dataSnapshot1.child("antes").getValue(Integer.class);
                        String valorAntes2 = String.format(valorAntes).replace(',', '.');

                        String valoradd = "0";
                        if (dataSnapshot1.hasChild("add"))
                            valoradd = ""+dataSnapshot1.child("add").getValue(Integer.class);
                        String valoradd2 = String.format(valoradd).replace(',', '.');

                        // Shown when the entry has no description.
                        String dsc = "Não recuperável";
                        if (dataSnapshot1.hasChild("dsc"))
                            dsc = dataSnapshot1.child("dsc").getValue(String.class);

                        // Shown when the entry has no timestamp.
                        String dateString2 = "??/??/???? ??/??";
                        if (dataSnapshot1.hasChild("time")) {
                            DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                            // "time" is read as epoch milliseconds and formatted in the device's
                            // time zone.
                            dateString2 = df.format(dataSnapshot1.child("time").getValue(Long.class));
                        }

                        // Non-negative amounts are green with a leading "+". Negative amounts are
                        // red. An entry without "add" shows a red "0".
                        textView2.setText(Html.fromHtml("<b>"+
                                (dataSnapshot1.hasChild("add")&&
                                        dataSnapshot1.child("add").getValue(Integer.class)>=0?
                                        "<font color='green'>+": "<font color='red'>")+valoradd2));
                        // Zero width with weight 1 gives the three columns (date, amount,
                        // description) equal shares of the row.
                        textView2.setLayoutParams(new LayoutParams(0, -1, 1f));
                        textView2.setGravity(Gravity.CENTER);

                        TextView textView3 = new TextView(context);
                        textView3.setText(dateString2);
                        textView3.setLayoutParams(new LayoutParams(0, -2, 1f));
                        textView3.setGravity(Gravity.CENTER);

                        TextView textView4 = new TextView(context);
                        textView4.setGravity(Gravity.CENTER);
                        textView4.setPadding(dip2px, 0, 0, 0);
                        textView4.setText(dsc);
                        textView4.setLayoutParams(new LayoutParams(0, -2, 1f));

                        view2.addView(textView3);
                        view2.addView(textView2);
                        view2.addView(textView4);

                        ((LinearLayout) view.findViewById(R.id.fichas_linear)).addView(view2);
                        LinearLayout linearLayout2 = new LinearLayout(context);
                        // 1 px tall black separator after each row.
                        linearLayout2.setLayoutParams(new LayoutParams(-1, 1));
                        linearLayout2.setBackgroundColor(Color.BLACK);
                        ((LinearLayout) view.findViewById(R.id.fichas_linear)).addView(linearLayout2);
                        if (dsc.equals("Partida"))
                            view2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The old panel is removed before the new one is inserted.
                                    // This keeps the row/separator indexing exact.
                                    if (viewPartida.getParent() != null)
                                        ((LinearLayout)view.findViewById(R.id.fichas_linear)).removeView(viewPartida);
                                    viewPartida = new LinearLayout(context);
                                    viewPartida.setBackgroundColor(Color.parseColor("#d4d4d6"));
                                    viewPartida.setPadding(dip2px,dip2px,dip2px,dip2px);
                                    viewPartida.setLayoutParams(new LayoutParams(-1, -2));
                                    viewPartida.setOrientation(LinearLayout.HORIZONTAL);
                                    // Builds one column per child of "users", showing that
                                    // player's name and their "f" value.
                                    for (DataSnapshot dataSnapshot1: dataSnapshot1.child("users").getChildren()){
                                        LinearLayout linearLayout3 = new LinearLayout(context);
                                        linearLayout3.setLayoutParams(new LayoutParams(0, -2, 1));
                                        linearLayout3.setOrientation(LinearLayout.VERTICAL);

                                        TextView tnome = new TextView(context);
                                        tnome.setLayoutParams(new LayoutParams(-1, -2));
                                        tnome.setGravity(Gravity.CENTER);

                                        // Names load asynchronously, so each name column stays
                                        // empty until its lookup returns. If the user has no name,
                                        // it stays empty.
                                        mDatabase.child("users").child(dataSnapshot1.child("id").getValue(String.class)).child("nome").addListenerForSingleValueEvent(new ValueEventListener() {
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
                                        tvalue.setLayoutParams(new LayoutParams(-1, -2));
                                        tvalue.setGravity(Gravity.CENTER);
                                        // %,d groups digits and the commas become dots. For
                                        // example, 12345 shows as "12.345" when the default locale
                                        // groups with commas.
                                        tvalue.setText(Html.fromHtml("<b>"+(!(dataSnapshot1.child("f").getValue(Integer.class) < 0)?
                                                "<font color='green'><br>+":
                                                "<br><font color='red'>")+String.format("%,d", dataSnapshot1.child("f").getValue(Integer.class)).replace(',', '.')));
                                        linearLayout3.addView(tnome);
                                        linearLayout3.addView(tvalue);
                                        viewPartida.addView(linearLayout3);
                                    }
                                    // each entry adds a row and a separator line
                                    ((LinearLayout)HistoricoFichas.this.view.findViewById(R.id.fichas_linear)).addView(viewPartida, id*2);
                                }
                            });
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }
    public View getView() {
        return view;
    }
}
