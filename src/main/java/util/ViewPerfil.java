/*
 * Builds a profile card for one user id that a caller places in an AlertDialog. The constructor
 * inflates the layout, wires the OK button to dismiss whatever dialog was passed to setAlert, and
 * starts a one-time read of users/<id> whose fields are written into the view through the handler
 * when they arrive. For one fixed signed-in uid it also reveals a button that opens
 * HistoricoFichas for the same id in its own dialog.
 */
package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selvitor.mexemexe.R;

import quanorel.Tools;

public class ViewPerfil {
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object, so
     * that thread needs a looper, and the profile fields are written on it.
     */
    private Handler handler= new Handler();
    /**
     * Stays null until setAlert is called, so an earlier OK tap does nothing.
     */
    private AlertDialog alert;
    private View view;
    public ViewPerfil(Activity context, String id) {
        view = LayoutInflater.from(context).inflate(R.layout.layout_showperfil, null);
        view.findViewById(R.id.perfil_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alert!=null)
                    alert.dismiss();
            }
        });

        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        mDatabase.child("users").child(id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public final void onDataChange(@NonNull final DataSnapshot dataSnapshot) {
                // Posting defers the view updates to the handler's thread instead of running them
                // inside the callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) view.findViewById(R.id.perfil_pontos)).setText(
                                "Pontos: "+dataSnapshot.child("pontos").getValue(Integer.class)+"\nFichas: $"+
                                        dataSnapshot.child("fichas").getValue(Integer.class));
                        ((TextView) view.findViewById(R.id.perfil_nome)).setText(
                                dataSnapshot.child("nome").getValue(String.class));
                        // Tools.getPP gets the pp value, the id, a size of 48 passed through
                        // Tools.dip2px and the image view to fill.
                        Tools.getPP(dataSnapshot.child("pp").getValue(Integer.class),
                                id, Tools.dip2px(context, 48), (ImageView) view.findViewById(R.id.perfil_img), context);
                        // Without a partidas node the partidas text keeps whatever the layout
                        // holds.
                        if (dataSnapshot.hasChild("partidas")){
                            int vitorias = 0;
                            if (dataSnapshot.hasChild("vitorias"))
                                vitorias = dataSnapshot.child("vitorias").getValue(Integer.class);
                            // The win rate uses integer division, so 7 wins in 20 games gives
                            // 700/20 = 35%, and 2 in 3 gives 66%. Zero games shows 0% instead of
                            // dividing.
                            int partidas = dataSnapshot.child("partidas").getValue(Integer.class);
                            ((TextView) view.findViewById(R.id.perfil_partidas)).setText(
                                    "Partidas: "+partidas+
                                            "\nVitorias: "+vitorias+" ("+(partidas == 0 ? 0 : vitorias*100/partidas)+"%)");
                        }
                    }
                });
            }

            // A failed read leaves every profile field as inflated.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // The history button appears only when the signed-in uid equals this one fixed value, and
        // stays in its layout state for everyone else.
        if (firebaseUser != null && firebaseUser.getUid().equals("ADMIN_UID_PLACEHOLDER")){
            view.findViewById(R.id.show_perfil_fichas).setVisibility(View.VISIBLE);
            view.findViewById(R.id.show_perfil_fichas).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap builds a new HistoricoFichas, so the history is read again and
                    // shown in a new dialog.
                    HistoricoFichas fichas = new HistoricoFichas(context, id);
                    AlertDialog.Builder adb = new AlertDialog.Builder(context);
                    adb.setView(fichas.getView());
                    adb.show();
                }
            });
        }
    }

    /**
     * Call this with the dialog that shows the view, or the default OK listener has nothing to
     * dismiss.
     */
    public void setAlert(AlertDialog alert) {
        this.alert = alert;
    }

    /**
     * Replaces the default dismiss listener, so the caller's listener must close the dialog itself
     * if needed.
     */
    public void setOnClick(View.OnClickListener onClickListener){
        view.findViewById(R.id.perfil_ok).setOnClickListener(onClickListener);
    }

    public View getView(){
        return view;
    }
}
