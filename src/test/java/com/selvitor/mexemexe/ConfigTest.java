/*
 * A Robolectric test that goes from MainActivity to ConfigActivity and changes card back, table,
 * card size and game speed. It then returns and checks that the menu background, the game's
 * background, the card backs drawn in the game and the game's speed all follow those choices.
 * Native graphics mode decodes real pixels, so bitmaps can be compared with sameAs.
 */
package com.selvitor.mexemexe;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import quavoto.RummyView;
import testutil.Espera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfigTest {

    @Before
    public void setUp() {
        Espera.limpa();
    }

    /**
     * Second card back, third table, smallest cards, fastest game; back in the menu the table is
     * the background, and the game shows that back at that size and runs at that speed.
     */
    @Test
    public void choicesInSettingsReachTheGameAndTheBackground() throws Exception {
        // setup runs create, start and resume, so the listeners and the first background are in
        // place before the click.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.main_config).performClick();
        // The intent the menu tried to start is used to build the settings screen, as the app
        // would.
        Intent abrir = shadowOf(main.get()).getNextStartedActivity();
        // The menu is paused and stopped so that resuming it later runs onResume again, which
        // reloads the table from the new "mesa" value.
        main.pause().stop();

        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, abrir).setup().get();
        ((RadioButton) config.findViewById(R.id.config_card2)).performClick();
        ((RadioButton) config.findViewById(R.id.config_mesa3)).performClick();
        ((SeekBar) config.findViewById(R.id.config_seekc)).setProgress(0);
        ((SeekBar) config.findViewById(R.id.config_seekgs)).setProgress(4);
        config.findViewById(R.id.voltaconfig).performClick();
        assertTrue(config.isFinishing());

        // Resuming reruns onResume, which rebuilds MainActivity.fundo from the saved choice.
        main.start().resume();
        Bitmap mesa3 = BitmapFactory.decodeResource(config.getResources(), R.drawable.mesa3);
        // fundo is a new drawable, so the test compares pixels with the decoded mesa3 rather than
        // identity.
        assertTrue(((BitmapDrawable) MainActivity.fundo).getBitmap().sameAs(mesa3));
        assertSame(MainActivity.fundo, main.get().findViewById(R.id.main_tudo).getBackground());

        main.get().findViewById(R.id.main_jogar).performClick();
        RummyIndiano jogo = Robolectric.buildActivity(RummyIndiano.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        // The game must set the very drawable the menu built, not a copy.
        assertSame(MainActivity.fundo, jogo.findViewById(R.id.rummy_fundo).getBackground());
        // The game's view is not there right after setup, so the test waits up to 10 s for it.
        Espera.ate(() -> jogo.view != null, 10000);
        try {
            // Cards are width/6.3 wide; card size 0 scales them to 70%.
            int w = (int) (jogo.baseLayout.getWidth() / 6.3f);
            Bitmap verso = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(config.getResources(), R.drawable.classicc1a),
                    (int) (w * 0.7f), (int) ((int) (w / 0.7134146f) * 0.7f), false);
            assertTrue(contaVersos(jogo.baseLayout, verso) > 0);
            // rate is private to RummyView and is read by reflection; the test waits until it
            // reaches the value expected for the fastest setting.
            Field rate = RummyView.class.getDeclaredField("rate");
            rate.setAccessible(true);
            Espera.ate(() -> taxa(rate, jogo.view) == 1.6f, 10000);
        } finally {
            // Runs even when an assertion fails, so the game view is always finished.
            jogo.view.finish();
        }
    }

    /**
     * Wraps the checked exception so the read can be used inside a lambda.
     */
    private static float taxa(Field rate, RummyView view) {
        try {
            return rate.getFloat(view);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Face-down cards: image views showing exactly that card back. */
    private static int contaVersos(View v, Bitmap verso) {
        int n = 0;
        if (v instanceof ImageView) {
            Drawable d = ((ImageView) v).getDrawable();
            if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().sameAs(verso)) {
                n++;
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                n += contaVersos(((ViewGroup) v).getChildAt(i), verso);
            }
        }
        return n;
    }
}
