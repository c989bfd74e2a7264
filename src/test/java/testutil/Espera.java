package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.util.function.BooleanSupplier;

/** Test helpers: a fresh in-memory database and account, and waiting for the game's threads. */
public final class Espera {
    private Espera() {
    }

    public static void limpa() {
        // Both are static singletons, so without this reset the tests would share data and the
        // signed-in user.
        FirebaseDatabase.resetForTests();
        FirebaseAuth.resetForTests();
    }

    /** Runs the main looper until the condition holds; fails after the given milliseconds. */
    public static void ate(BooleanSupplier condicao, long ms) {
        long fim = System.currentTimeMillis() + ms;
        while (true) {
            // Idled before each check, so callbacks posted to the main looper have run.
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) {
                return;
            }
            // The condition is checked at least once, even when ms is 0.
            if (System.currentTimeMillis() > fim) {
                throw new AssertionError("condition not reached in " + ms + " ms");
            }
            try {
                // The short sleep lets the game's background threads progress between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
