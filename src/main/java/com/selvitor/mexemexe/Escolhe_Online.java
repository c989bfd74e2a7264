/*
 * Lets a signed-in player pick an online game, either from fixed bet tiers or from custom tables,
 * and then starts Modo_online with the chosen bet. In onStart it reads the user node from
 * Firebase, reads the tier list once, and listens to "mesas" for custom tables. Every button is
 * enabled only when the player's chips cover its bet. The user listener keeps the header, the chip
 * count and the tier buttons up to date, and can offer a 500-chip starter table. Listeners are
 * attached in onStart and removed in onStop, and a "finish_activity" broadcast or any purchase
 * closes the screen.
 */
package com.selvitor.mexemexe;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Dimension;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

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
import java.util.List;

import quanorel.RecompensaDiaria;
import quanorel.Tools;
import quanorel.User;

import quavoto.RummyView;

public class Escolhe_Online extends AppCompatActivity {

    /**
     * Created on the main thread in onCreate; Firebase callbacks post their view changes through
     * it, and these run in the order they were posted.
     */
    Handler handler;
    LinearLayout linear;
    private View mDecorView;
    /**
     * Set to true just before leaving for a game from a tier button or the starter dialog; custom
     * tables do not set it.
     */
    boolean entrou = false;
    BroadcastReceiver broadcastReceiver;

    FirebaseUser fUser;
    String my_id;
    /**
     * Latest snapshot from vpa. It stays null until the first user data arrives, so buttons built
     * before then are created disabled.
     */
    User user;

    /**
     * Bet values in the same order as the tier buttons in linear. vpa pairs child i with
     * valores.get(i), so each value is added in the same runnable as its button.
     */
    List<Integer> valores = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_escolhe__online);

        mDecorView = getWindow().getDecorView();

        my_id = getIntent().getStringExtra("id");
        handler = new Handler();

        final View v = findViewById(R.id.escolhe_fundo);

        // Posted so the shared background is applied after the view is laid out; nothing is set
        // while MainActivity.fundo is null.
        v.post(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.fundo != null) {
                    v.setBackground(MainActivity.fundo);
                }
            }
        });

        linear = findViewById(R.id.linear_online);

        findViewById(R.id.voltao).setOnClickListener(view -> finish());

        findViewById(R.id.videoficha).setOnClickListener(view -> showMaisFichas());

        // Lets another screen close this one by broadcasting the "finish_activity" action; it is
        // unregistered in onDestroy.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("finish_activity")) {
                    finish();
                }
            }
        };

        registerReceiver(broadcastReceiver, new IntentFilter("finish_activity"));
    }

    /**
     * Opens a custom table: the bet comes from its "aposta" child and the table key is passed as
     * "id". This activity then finishes, so Back does not return here.
     */
    private void entraPersonalizada(DataSnapshot data) {
        Intent intent = new Intent(Escolhe_Online.this, Modo_online.class);
        intent.putExtra("apostas", data.child("aposta").getValue(Integer.class));
        intent.putExtra("id", data.getKey());
        startActivity(intent);
        finish();
    }

    /**
     * Live listener on "mesas". Each change rebuilds linear_mesas with one button per child,
     * reading the integers "c" (players) and "aposta", the string "nome", and the optional
     * "senha".
     */
    private final ValueEventListener vmesas = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            // The clear is posted before the per-table runnables, so the handler's queue order
            // empties the list before new buttons are added.
            handler.post(() -> ((LinearLayout) findViewById(R.id.linear_mesas)).removeAllViews());
            for (DataSnapshot data : dataSnapshot.getChildren()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Button button = new Button(Escolhe_Online.this);
                        button.setBackgroundResource(R.drawable.button_mesas);
                        int jogs = data.child("c").getValue(Integer.class);
                        // For nome "Sala", aposta 1000 and c 3, the text is "\"Sala\": bet: 1000 -
                        // 3 online", with a suffix added when the table has a "senha" child.
                        button.setText("\"" + data.child("nome").getValue(String.class) + "\": bet: " + data.child("aposta").getValue(Integer.class) + " - " + jogs + " online" + ((data.hasChild("senha")) ? "\uD83D\uDD12" : ""));
                        // With 800 chips and a 1000 bet, the button is disabled and drawn with
                        // black text; with 1000 chips it is enabled, since the test is >=.
                        button.setEnabled(user != null && user.getFichas() >= data.child("aposta").getValue(Integer.class));
                        // Disabled buttons from both lists are collected in viewsFalse.
                        if (!button.isEnabled())
                            viewsFalse.add(button);
                        button.setTextColor((button.isEnabled()) ? Color.WHITE : Color.BLACK);
                        button.setTextSize(Dimension.SP, 12);

                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Tables with a password ask for it first; the entered text must
                                // equal the stored "senha" string exactly.
                                if (data.hasChild("senha")) {
                                    AlertDialog.Builder setPassword = new AlertDialog.Builder(Escolhe_Online.this);
                                    final View v = getLayoutInflater().inflate(R.layout.layout_senha, null);
                                    setPassword.setView(v);
                                    v.findViewById(R.id.senha_ok).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View okButton) {
                                            String senha = ((EditText) v.findViewById(R.id.senha_senha)).getText().toString();
                                            // Empty input does nothing and leaves the dialog open;
                                            // a wrong password only shows a toast.
                                            if (senha.length() > 0) {
                                                if (senha.equals(data.child("senha").getValue(String.class))) {
                                                    entraPersonalizada(data);
                                                } else {
                                                    Toast.makeText(Escolhe_Online.this, "Senha incorreta", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }
                                    });
                                    setPassword.show();
                                } else {
                                    entraPersonalizada(data);
                                }
                            }
                        });

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Each button gets an 8dp margin on every side, converted to pixels for
                        // this screen's density.
                        params.setMargins(RummyView.dip2px(Escolhe_Online.this, 8), RummyView.dip2px(Escolhe_Online.this, 8), RummyView.dip2px(Escolhe_Online.this, 8), RummyView.dip2px(Escolhe_Online.this, 8));
                        button.setLayoutParams(params);
                        ((LinearLayout) findViewById(R.id.linear_mesas)).addView(button);
                    }
                });
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {

        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Without a signed-in user the screen finishes at once, so every listener below can rely
        // on fUser being set.
        fUser = FirebaseAuth.getInstance().getCurrentUser();

        if (fUser != null) {

            DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();

            // vpa stays attached until onStop, so chip changes made elsewhere update the buttons
            // while this screen is visible.
            mDatabase.child("users").child(fUser.getUid()).addValueEventListener(vpa);
            // One-shot read of the tier list at partidas/data/valores; the tiers are rebuilt on
            // each onStart.
            mDatabase.child("partidas").child("data").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        // linear and valores are reset together, so indices start aligned again
                        // when onStart runs a second time.
                        linear.removeAllViews();
                        valores = new ArrayList<>();
                        for (DataSnapshot data : dataSnapshot.child("valores").getChildren()) {
                            // Reads the online count for each tier at partidas/espera/<bet>/c
                            // once; the tier's button is only created when this read answers.
                            mDatabase.child("partidas").child("espera").child(data.getValue(Integer.class)+"").child("c").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            valores.add(data.getValue(Integer.class));
                                            Button button = new Button(Escolhe_Online.this);
                                            button.setBackgroundResource(R.drawable.button_mesas);
                                            // A tier with no count node shows 0 online.
                                            int jogs = (dataSnapshot.exists()) ? dataSnapshot.getValue(Integer.class) : 0;
                                            button.setText("bet: " + data.getValue(Integer.class) + " - " + jogs + " online");
                                            button.setEnabled(user != null && user.getFichas() >= data.getValue(Integer.class));
                                            if (!button.isEnabled())
                                                viewsFalse.add(button);
                                            button.setTextColor((button.isEnabled()) ? Color.WHITE : Color.BLACK);
                                            button.setTextSize(Dimension.SP, 12);
                                            button.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    entrou = true;
                                                    Intent intent = new Intent(Escolhe_Online.this, Modo_online.class);
                                                    // Tier games are launched with only the bet; no "id"
                                                    // extra is passed, unlike custom tables.
                                                    intent.putExtra("apostas", data.getValue(Integer.class));
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            });

                                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            params.setMargins(RummyView.dip2px(Escolhe_Online.this, 8), RummyView.dip2px(Escolhe_Online.this, 8), RummyView.dip2px(Escolhe_Online.this, 8), RummyView.dip2px(Escolhe_Online.this, 8));
                                            button.setLayoutParams(params);
                                            linear.addView(button);
                                        }
                                    });
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });

                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
            // Attached after the tier read is started; removed again in onStop.
            mDatabase.child("mesas").addValueEventListener(vmesas);
        } else {
            finish();
        }
    }

    @Override
    protected void onStop() {
        // Removes the two persistent listeners using the same fUser and listener objects that
        // onStart attached; the one-shot tier reads need no removal.
        if (fUser != null) {
            FirebaseDatabase.getInstance().getReference().child("users").child(fUser.getUid()).removeEventListener(vpa);
            FirebaseDatabase.getInstance().getReference().child("mesas").removeEventListener(vmesas);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    private List<View> viewsFalse = new ArrayList<>();
    /**
     * Keeps the starter-table dialog to at most once per activity instance, although vpa fires on
     * every change to the user node.
     */
    boolean startedAuto = false;

    /**
     * Listener on users/<uid>. It keeps user current, updates the header and tier buttons, offers
     * the starter table, and wires the daily reward button.
     */
    private final ValueEventListener vpa = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            if (dataSnapshot.exists()) {
                user = dataSnapshot.getValue(User.class);
                // Copied into a final local so the posted runnable shows the value from this
                // snapshot.
                final int fichas = user.getFichas();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.txt_fichas_online)).setText(fichas + " CHIPS");
                    }
                });

                // With 1500 chips the dialog offers a 500-chip game or buying chips; with 2000 or
                // more it is not shown.
                if (user.getFichas() < 2_000 && !startedAuto) {
                    startedAuto = true;
                    AlertDialog.Builder b = new AlertDialog.Builder(Escolhe_Online.this);
                    b.setTitle("Starting table");
                    b.setMessage("Play online betting 500 chips");
                    b.setPositiveButton("  Play  ", (dialog, which) -> {
                        entrou = true;
                        Intent i = new Intent(Escolhe_Online.this, Modo_online.class);
                        i.putExtra("apostas", 500);
                        startActivity(i);
                        finish();
                    });
                    b.setNeutralButton("Get more chips", (dialog, which) -> showMaisFichas());
                    b.show();
                }

                if (user != null) {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) findViewById(R.id.videoficha)).setText("+ chips");
                            ((TextView) findViewById(R.id.headnomeo)).setText(user.getNome());
                            ((TextView) findViewById(R.id.headpontoso)).setText(user.getPontos() + " pontos");
                            Tools.getPP(user.getPp(), user.getId(), Tools.dip2px(Escolhe_Online.this, 40), (ImageView) findViewById(R.id.headppo), Escolhe_Online.this);
                            // Re-evaluates the tier buttons when chips change. With 1200 chips and
                            // valores [500, 1000, 5000], the first two are enabled and the third
                            // is disabled. Custom table buttons are only rebuilt when "mesas"
                            // changes.
                            for (int i = 0; i < valores.size(); i++) {
                                linear.getChildAt(i).setEnabled(user.getFichas() >= valores.get(i));
                                ((TextView) linear.getChildAt(i)).setTextColor((linear.getChildAt(i).isEnabled()) ? Color.WHITE : Color.BLACK);
                            }
                        }
                    });

                    //--RECOMPENSA DIARIA--
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A new RecompensaDiaria is built on each user update, with the uid
                            // and subscription flag, and the click listener is replaced so a click
                            // uses the latest one.
                            RecompensaDiaria rd = new RecompensaDiaria(Escolhe_Online.this, fUser.getUid(), user.isSubs());
                            findViewById(R.id.recompensa_diaria).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    rd.showDialog();
                                }
                            });
                        }
                    });
                }
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {

        }
    };

    /**
     * Purchase dialog with four options. Each one dismisses the dialog, broadcasts its action
     * (buy_f1, buy_f5, buy_f10 or buy_f50), then finishes this screen.
     */
    private void showMaisFichas() {
        AlertDialog.Builder b = new AlertDialog.Builder(Escolhe_Online.this);
        final View v = getLayoutInflater().inflate(R.layout.layout_buy, null);
        b.setView(v);
        // Created rather than shown directly, so the option listeners can dismiss this same dialog
        // instance.
        final AlertDialog dialog = b.create();

        v.findViewById(R.id.compra1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent("buy_f1");
                sendBroadcast(intent);
                finish();
            }
        });

        v.findViewById(R.id.compra5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent("buy_f5");
                sendBroadcast(intent);
                finish();
            }
        });

        v.findViewById(R.id.compra10).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent("buy_f10");
                sendBroadcast(intent);
                finish();
            }
        });

        v.findViewById(R.id.compra50).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent("buy_f50");
                sendBroadcast(intent);
                finish();
            }
        });


        dialog.show();
    }



    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies fullscreen immersive flags each time the window regains focus, for example
        // after a dialog closes and the system bars have reappeared.
        if (hasFocus) {
            mDecorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Adds qnt to users/<id>/fichas in a Firebase transaction, which reruns doTransaction if the
     * value changed concurrently. It needs user to be loaded for its id. Example: 1500 plus 500
     * stores 2000.
     */
    public void increase(final int qnt) {
        FirebaseDatabase.getInstance().getReference().child("users").child(user.getId()).child("fichas").runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                Integer currentValue = mutableData.getValue(Integer.class);
                // A null value is returned unchanged rather than being treated as zero.
                if (currentValue == null) {
                    return Transaction.success(mutableData);
                }

                mutableData.setValue(currentValue + qnt);
                return Transaction.success(mutableData);
            }

            // The completion result, including any error, is not acted on.
            @Override
            public void onComplete(@Nullable DatabaseError databaseError, boolean b, @Nullable DataSnapshot dataSnapshot) {

            }
        });
    }
}
