/*
 * Lets the user choose and keep four game settings: card style and table style as three-way radio
 * choices, and card size and game speed as five-step seek bars. All four live in the private
 * preferences file "PREFS_PRIVATE" under the keys "card", "mesa", "cards" and "games". onCreate
 * reads each stored value to set the starting state of its control. Listeners then write every
 * change back with apply(). The window is put back into immersive fullscreen each time it regains
 * focus.
 */
package com.selvitor.mexemexe;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ConfigActivity extends  AppCompatActivity {
    /**
     * Set in onCreate and read in onWindowFocusChanged, which the lifecycle only calls after
     * onCreate.
     */
    private View mDecorView;
    SharedPreferences prefs;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The full flag set is reapplied each time focus returns, for example after a dialog or
        // another app. This brings fullscreen back if the bars were shown in the meantime.
        if (hasFocus) {
            // Remember that you should never show the action bar if the
            // status bar is hidden, so hide that too if necessary.

            mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.config);

        mDecorView = getWindow().getDecorView();
        // Only the immersive flag is set here; the full fullscreen flags come from
        // onWindowFocusChanged once the window has focus.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE);

        findViewById(R.id.voltaconfig).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //abrir dados da config
        prefs = getSharedPreferences("PREFS_PRIVATE", MODE_PRIVATE);
        // Reuses the background drawable that MainActivity holds in a static field; when it is
        // null, the layout keeps its own background.
        if (MainActivity.fundo != null)
            findViewById(R.id.config_tudo).setBackground(MainActivity.fundo);

        //carta config
        final int card = prefs.getInt("card", 0);
        final RadioButton cards[] = new RadioButton[]{
            (RadioButton) findViewById(R.id.config_card1),
            (RadioButton) findViewById(R.id.config_card2),
            (RadioButton) findViewById(R.id.config_card3)
        };
        final RadioGroup groupc = (RadioGroup) findViewById(R.id.config_group_card);
        // The saved choice is checked before the listener is attached, so setting it up does not
        // write the preference again.
        groupc.check(cards[card].getId());
        groupc.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedID) {
                // Maps the checked view id back to its array position, falling back to 0 if no
                // button matches. For example, checking config_card3 stores "card" = 2.
                int in = 0;
                for (int t = 0; t < 3; t++) {
                    if (checkedID == cards[t].getId()) {
                        in = t;
                    }
                }
                prefs.edit().putInt("card", in).apply();
            }
        });

        //mesa config
        final int mesa = prefs.getInt("mesa", 0);
        final RadioButton[] mesas = new RadioButton[]{
                (RadioButton) findViewById(R.id.config_mesa1),
                (RadioButton) findViewById(R.id.config_mesa2),
                (RadioButton) findViewById(R.id.config_mesa3)
        };
        final RadioGroup groupm = (RadioGroup) findViewById(R.id.config_group_mesa);
        groupm.check(mesas[mesa].getId());
        groupm.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedID) {
                int in = 0;
                for (int t = 0; t < 3; t++) {
                    if (checkedID == mesas[t].getId()) {
                        in = t;
                    }
                }
                prefs.edit().putInt("mesa", in).apply();
            }
        });

        //seekbar carta size
        SeekBar card_size = (SeekBar) findViewById(R.id.config_seekc);
        // The listener is attached only afterwards, so the label is set by an explicit call. That
        // call also stores the value, which writes the default 3 on first opening.
        card_size.setProgress(prefs.getInt("cards", 3));
        changeTxtCardSize(card_size.getProgress());
        card_size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // All three callbacks relabel and store, so the label and the preference follow the
            // thumb while it is dragged.
            @Override public void onProgressChanged(SeekBar seekBar, int i, boolean b) {changeTxtCardSize(seekBar.getProgress());}
            @Override public void onStartTrackingTouch(SeekBar seekBar) {changeTxtCardSize(seekBar.getProgress());}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {changeTxtCardSize(seekBar.getProgress());}
        });

        //seekbar velocidade
        SeekBar game_speed = (SeekBar)findViewById(R.id.config_seekgs);
        // Defaults to 2, which the label method shows as "Normal".
        game_speed.setProgress(prefs.getInt("games", 2));
        changeTxtGameSpeed(game_speed.getProgress());
        game_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int i, boolean b) {changeTxtGameSpeed(seekBar.getProgress());}
            @Override public void onStartTrackingTouch(SeekBar seekBar) {changeTxtGameSpeed(seekBar.getProgress());}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {changeTxtGameSpeed(seekBar.getProgress());}
        });
    }

    /**
     * Maps progress 0–4 to a label and stores the raw progress under "cards"; for example, 4 shows
     * "Very large". Any other value keeps the "Very small" label but is still stored.
     */
    private void changeTxtCardSize(int i){
        String label = "Very small";
        switch (i){
            case 0: break;
            case 1: label = "Small";break;
            case 2: label = "Normal";break;
            case 3: label = "Large";break;
            case 4: label = "Very large";break;
        }
        ((TextView)findViewById(R.id.config_cs)).setText(label);
        prefs.edit().putInt("cards", i).apply();
    }

    /**
     * Works the same way as the card size method, with the speed labels and the key "games"; for
     * example, 1 shows "Slow" and stores "games" = 1.
     */
    private void changeTxtGameSpeed(int i){
        String label = "Very slow";
        switch (i){
            case 0: break;
            case 1: label = "Slow";break;
            case 2: label = "Normal";break;
            case 3: label = "Fast";break;
            case 4: label = "Very fast";break;
        }
        ((TextView)findViewById(R.id.config_gs)).setText(label);
        prefs.edit().putInt("games", i).apply();
    }
}
