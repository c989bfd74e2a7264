/*
 * Checks the daily reward by presetting its two prefs entries, creating RecompensaDiaria on a bare
 * activity and measuring how many chips it credited.
 */
package quanorel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.*;
import android.content.*;
import android.os.*;
import com.google.firebase.database.FirebaseDatabase;
import com.selvitor.mexemexe.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import testutil.Arvore;
import testutil.Espera;

/** The daily reward: the day of the last reward and the level are kept in the app's prefs. */
@RunWith(RobolectricTestRunner.class)
public class RecompensaDiariaTest {
    /**
     * One hour in milliseconds, 3,600,000; 25 hours back counts as the next day and 49 as a missed
     * one.
     */
    private static final long HORA = 60 * 60 * 1000L;
    private Activity tela;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Espera.limpa();
        tela = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = tela.getSharedPreferences("PREFS_PRIVATE", 0);
    }

    /** Chips credited when the reward is checked, the last one having been given horasAtras ago at level nivel. */
    private int premio(long horasAtras, int nivel, boolean subs) {
        // A negative horasAtras keeps the prefs as the previous call left them, so the second
        // first-day call sees the day just stored.
        if (horasAtras >= 0) {
            prefs.edit().putLong("recompensa_last", System.currentTimeMillis() - horasAtras * HORA)
                    .putInt("recompensa_level", nivel).commit();
        }
        FirebaseDatabase.getInstance().getReference("users/u1/fichas").setValue(1000);
        // A dialog appears only when a reward is due; comparing with the latest earlier dialog
        // tells a new one apart, and tapping OK credits it.
        Dialog antes = ShadowDialog.getLatestDialog();
        new RecompensaDiaria(tela, "u1", subs);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        if (dialogo != antes) {
            dialogo.findViewById(R.id.recompensa_ok).performClick();
        }
        // Chips are reset to 1000 before each call, so the difference is the credit; the Long cast
        // matches how the database returns numbers.
        return (int) ((Long) Arvore.le("users/u1/fichas") - 1000);
    }

    @Test
    public void rewardGrowsOnConsecutiveDaysOnlyOnceADay() {
        assertEquals("first day", 100, premio(-1, 0, false));
        assertEquals("same day again", 0, premio(-1, 0, false));
        assertEquals("next day", 150, premio(25, 0, false));
        assertEquals(1, prefs.getInt("recompensa_level", -1));
        assertEquals("a missed day starts over", 100, premio(49, 2, false));
        assertEquals(0, prefs.getInt("recompensa_level", -1));
        assertEquals("the last level is held", 250, premio(25, 3, false));
        assertEquals(3, prefs.getInt("recompensa_level", -1));
        assertEquals("subscriber: four times", 1000, premio(25, 3, true));
    }
}
