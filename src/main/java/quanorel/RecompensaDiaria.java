/*
 * Grants a daily chip reward when a RecompensaDiaria is constructed, keeping a streak level and
 * the last claim time in private preferences. A claim more than one day after the last one pays
 * out; if it also falls within two days the level advances up to the top tier, otherwise it
 * restarts at tier 0. A granted reward shows a dialog with a live countdown to the next claim,
 * then adds the amount to the user's fichas value in Firebase through a transaction.
 */
package quanorel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.selvitor.mexemexe.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class RecompensaDiaria {
    private long lastRecompensa;
    private SharedPreferences prefs;
    private Activity context;
    private String user_id;

    /**
     * Payout for levels 0 to 3; subscribers receive four times each value.
     */
    private static int[] recompensas = new int[]{100, 150, 200, 250};
    private int level = 0;
    private boolean premiou = false;
    private boolean isOpen = false;
    private boolean subs;

    /**
     * Bound to the looper of the thread that builds this object, so countdown updates run there;
     * that thread needs a looper, such as the UI thread.
     */
    Handler handler = new Handler();

    public RecompensaDiaria(Activity context, String user_id, boolean subs) {
        this.subs = subs;
        this.context = context;
        this.user_id = user_id;
        prefs = context.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE);
        lastRecompensa = prefs.getLong("recompensa_last", 0);
        level = prefs.getInt("recompensa_level", 0);

        // Example: a last claim 30 hours ago passes the one-day check and is under two days, so
        // level goes from 1 to 2; at 50 hours the level resets to 0. On first run the stored time
        // is 0, so both bounds are exceeded and the level starts at 0, paying 100.
        if(System.currentTimeMillis() > lastRecompensa + (24 * 60 * 60 * 1000))  { //DIA + 1
            premiou = true;
            if(System.currentTimeMillis() < lastRecompensa + (2 * 24 * 60 * 60 * 1000)){ //DIA + 2
                level++;
                // Caps the streak at index 3, so recompensas[level] stays in bounds.
                if(level >= recompensas.length) level = recompensas.length - 1;
            }else{
                level = 0;
            }
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("recompensa_level", level);
            if(premiou) {
                // Saving the current time starts the next 24-hour wait, which the dialog countdown
                // reads from lastRecompensa.
                edit.putLong("recompensa_last", System.currentTimeMillis());
                lastRecompensa = System.currentTimeMillis();
                edit.apply();
            }
        }

        if(premiou) {
            // Dialog errors are swallowed, so the chip increment below still runs.
            try {
                showDialog();
            } catch (Exception e) {}
            increase(subs ? recompensas[level] * 4 : recompensas[level]);
        }
    }

    public void showDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View dialogView = context.getLayoutInflater().inflate(R.layout.layout_recompensas, null);

        // Highlights only the row for the current level; the other rows keep their layout styling.
        switch (level){
            case 0:
                dialogView.findViewById(R.id.recompensa_l1).setBackground(context.getResources().getDrawable(R.drawable.button_play));
                ((TextView) dialogView.findViewById(R.id.d1)).setTextColor(Color.WHITE);
                ((TextView) dialogView.findViewById(R.id.v1)).setTextColor(Color.WHITE);
                break;
            case 1:
                dialogView.findViewById(R.id.recompensa_l2).setBackground(context.getResources().getDrawable(R.drawable.button_play));
                ((TextView) dialogView.findViewById(R.id.d2)).setTextColor(Color.WHITE);
                ((TextView) dialogView.findViewById(R.id.v2)).setTextColor(Color.WHITE);
                break;
            case 2:
                dialogView.findViewById(R.id.recompensa_l3).setBackground(context.getResources().getDrawable(R.drawable.button_play));
                ((TextView) dialogView.findViewById(R.id.d3)).setTextColor(Color.WHITE);
                ((TextView) dialogView.findViewById(R.id.v3)).setTextColor(Color.WHITE);
                break;
            case 3:
                dialogView.findViewById(R.id.recompensa_l4).setBackground(context.getResources().getDrawable(R.drawable.button_play));
                ((TextView) dialogView.findViewById(R.id.d4)).setTextColor(Color.WHITE);
                ((TextView) dialogView.findViewById(R.id.v4)).setTextColor(Color.WHITE);
                break;
        }

        // Subscribers see all four values multiplied by 4, matching the amount paid in the
        // constructor.
        if(subs){
            ((TextView) dialogView.findViewById(R.id.v1)).setText("$" + recompensas[0] * 4);
            ((TextView) dialogView.findViewById(R.id.v2)).setText("$" + recompensas[1] * 4);
            ((TextView) dialogView.findViewById(R.id.v3)).setText("$" + recompensas[2] * 4);
            ((TextView) dialogView.findViewById(R.id.v4)).setText("$" + recompensas[3] * 4);
        }

        builder.setView(dialogView);

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isOpen = false;
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        // Both the dismiss listener and the OK button clear isOpen; the ticker thread stops once
        // it reads false or the activity is destroyed.
        isOpen = true;

        dialogView.findViewById(R.id.recompensa_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                isOpen = false;
            }
        });

        // Sleeps one second per loop, then posts the text update through handler, because views
        // may only be touched on their own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while(isOpen && !context.isDestroyed()){
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) { e.printStackTrace(); }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Milliseconds left until the next claim, formatted as a UTC time of
                            // day so the offset from the epoch reads as a duration: 3,723,000 ms
                            // shows 01:02:03.
                            long wait = (lastRecompensa + (24 * 60 * 60 * 1000)) - System.currentTimeMillis();
                            Date date = new Date(wait);
                            DateFormat format = new SimpleDateFormat("HH:mm:ss");
                            format.setTimeZone(TimeZone.getTimeZone("UTC"));
                            String timestr = format.format(date);
                            ((TextView) dialogView.findViewById(R.id.recompensas_time)).setText("Next in:\n" + timestr);
                        }
                    });
                }
            }
        }).start();
    }

    public void increase(final int qnt){
        // Changes users/<user_id>/fichas atomically, so concurrent writers cannot lose increments.
        FirebaseDatabase.getInstance().getReference().child("users").child(user_id).child("fichas").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Integer currentValue = mutableData.getValue(Integer.class);
                // Firebase may first call doTransaction with null before it knows the server
                // value. Returning success unchanged lets it rerun with the real value if one
                // exists, while a user with no fichas node gains nothing.
                if (currentValue == null) {
                    return Transaction.success(mutableData);
                }
                mutableData.setValue(currentValue + qnt);
                return Transaction.success(mutableData);
            }
            // The outcome is ignored, so a failed or aborted transaction leaves no trace here.
            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {}
        });
    }
}
