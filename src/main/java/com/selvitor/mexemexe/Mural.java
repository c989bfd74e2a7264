/*
 * Shows a shared message board kept in the Firebase Realtime Database node "mural". onStart reads
 * the signed-in user's profile from "users/<uid>" and only then listens to the last 50 messages
 * ordered by key. Each update rebuilds the whole list with an avatar and a coloured name per
 * message. The send button pushes a map with the keys pp, n, id and t, accepting 1 to 300
 * characters at most once every 5 seconds. onStop detaches the listener, and a missing signed-in
 * user closes the screen.
 */
package com.selvitor.mexemexe;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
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

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Random;

import quanorel.Tools;
import quanorel.User;

public class Mural extends AppCompatActivity {
    FirebaseUser fUser;
    /**
     * Filled with random colours in onCreate and indexed by pp modulo 50, so equal pp values share
     * a colour within one activity instance but not across new ones. For example, pp 57 uses
     * colors[7].
     */
    int[] colors = new int[50];
    /**
     * Starts at 0, so the first send is never throttled.
     */
    long lastTime = 0;
    /**
     * Created in onCreate on the main thread; the database callback and the send button post UI
     * changes through it.
     */
    Handler handler;
    /**
     * Stays null until the profile read in onStart succeeds; sending does nothing while it is
     * null.
     */
    User user;
    /**
     * Every delivery carries the current last-50 snapshot, so the list is cleared and rebuilt
     * rather than appended to.
     */
    ValueEventListener vtxt = new ValueEventListener() {
        @Override
        public void onDataChange(final DataSnapshot dataSnapshot) {
            // An absent or empty node leaves whatever is already shown.
            if(dataSnapshot.exists()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((LinearLayout) findViewById(R.id.mural_txt)).removeAllViews();
                        // Children come in key order, and push keys sort by creation time, so the
                        // oldest message is drawn at the top.
                        for (final DataSnapshot message : dataSnapshot.getChildren()) {
                            LinearLayout l = new LinearLayout(getApplicationContext());
                            l.setGravity(Gravity.CENTER_VERTICAL);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(dip2px(getApplicationContext(), 4), dip2px(getApplicationContext(), 4), dip2px(getApplicationContext(), 4), dip2px(getApplicationContext(), 4));
                            l.setLayoutParams(layoutParams);
                            ImageView imageView = new ImageView(getApplicationContext());
                            imageView.setMaxWidth(dip2px(getApplicationContext(), 36));
                            imageView.setAdjustViewBounds(true);
                            // A message without an "id" child passes null to Tools.getPP.
                            String id = null;
                            if(message.hasChild("id"))id = message.child("id").getValue(String.class);
                            Tools.getPP(message.child("pp").getValue(Integer.class), id,
                                    dip2px(Mural.this, 36), imageView, Mural.this);
                            l.addView(imageView);
                            TextView txt = new TextView(getApplicationContext());
                            txt.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
                            txt.setBackground(getResources().getDrawable(R.drawable.chat_balao));
                            txt.setGravity(Gravity.CENTER_HORIZONTAL);
                            int p = dip2px(getApplicationContext(), 4);
                            txt.setPadding(p, 0, p, p);
                            // name and text are user input, so they are escaped before being put into the HTML
                            txt.setText(Html.fromHtml("<font color=\"" + String.format("#%06X", 0xFFFFFF & colors[message.child("pp").getValue(Integer.class) % colors.length]) + "\"><b>" + TextUtils.htmlEncode(String.valueOf(message.child("n").getValue(String.class))) + "</font></b><br>" + TextUtils.htmlEncode(String.valueOf(message.child("t").getValue(String.class))), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
                            txt.setTextSize(14);
                            l.addView(txt);
                            ((LinearLayout) findViewById(R.id.mural_txt)).addView(l);
                        }
                        // Posted to the ScrollView so the scroll runs after the new rows are laid
                        // out; scrolling earlier would stop short of the newest message.
                        findViewById(R.id.mural_scroll).post(new Runnable() {
                            @Override
                            public void run() {
                                ((ScrollView) findViewById(R.id.mural_scroll)).fullScroll(View.FOCUS_DOWN);
                            }
                        });
                    }
                });
            }
        }

        @Override public void onCancelled(DatabaseError databaseError) {}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mural);
        final View b = findViewById(R.id.mural_fundo);
        b.post(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.fundo != null) {
                    b.setBackground(MainActivity.fundo);
                }
            }
        });
        Random r = new Random();
        for(int i = 0; i < colors.length; i++){
            // Green stays in 156–255 while red and blue range over 0–255, which keeps every name
            // colour fairly light.
            colors[i] = Color.rgb(r.nextInt(256), 156 + r.nextInt(100), r.nextInt(256));
        }
        handler = new Handler();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE);
        findViewById(R.id.mural_enviar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = ((EditText)findViewById(R.id.mural_edit)).getText().toString();
                // Silently ignores empty text, text over 300 characters, and any send before the
                // profile has loaded.
                if(text.length() > 300 || text.length() <= 0 || user == null)return;
                // Enforces a 5000 ms gap between sends; a second send 3000 ms after the first only
                // shows the toast.
                if(System.currentTimeMillis() - lastTime < 5000){
                    Toast.makeText(getApplicationContext(), "Você não pode enviar mensagens tão seguidas", Toast.LENGTH_SHORT).show();
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((EditText)findViewById(R.id.mural_edit)).setText("");
                    }
                });
                HashMap m = new HashMap();
                m.put("pp", user.getPp());
                m.put("n", user.getNome());
                m.put("id", user.getId());
                m.put("t", text);
                // push() makes a unique key that sorts chronologically, which is what the
                // orderByKey query relies on.
                FirebaseDatabase.getInstance().getReference().child("mural").push().setValue(m);
                // Recorded once setValue is called, without waiting for the server to confirm the
                // write.
                lastTime = System.currentTimeMillis();
            }
        });
        findViewById(R.id.mural_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        fUser = FirebaseAuth.getInstance().getCurrentUser();
        if(fUser != null){
            final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
            // A single read; the message listener is added inside its callback, so user is set
            // before any message arrives. Since onStart runs on every restart, this adds the
            // listener again after onStop has removed it.
            mDatabase.child("users").child(fUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()){
                        user = dataSnapshot.getValue(User.class);
                        // This query must match the one in onStop, the same path and
                        // limitToLast(50), for the removal there to apply.
                        mDatabase.child("mural").orderByKey().limitToLast(50).addValueEventListener(vtxt);
                    }
                }

                @Override public void onCancelled(DatabaseError databaseError) {}
            });
        }else finish();
    }

    /**
     * Converts dp to pixels using the display density, and the +0.5 rounds to nearest. For
     * example, 36 dp at density 1.33 gives 47.88 + 0.5, cast to 48.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    public void onStop() {
        // This removes the listener from a query with the same path and limit as the one it was
        // added to, so the database stops calling back into this stopped activity; onStart adds
        // it again.
        FirebaseDatabase.getInstance().getReference().child("mural").orderByKey().limitToLast(50).removeEventListener(vtxt);
        super.onStop();
    }
}
