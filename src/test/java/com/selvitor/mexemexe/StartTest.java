/*
 * Starts MainActivity against the in-memory database and checks what the menu shows, the record it
 * writes for a new player, the intent each button sends and how purchase broadcasts are answered.
 * setUp resets the database and account and keeps the new account's uid, which keys every users
 * path. tearDown clears Loja's static paid flag so one test cannot leave purchases succeeding for
 * the next.
 */
package com.selvitor.mexemexe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import java.io.FileOutputStream;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import billing.Loja;
import quanorel.FirebaseHandler;
import testutil.Arvore;
import testutil.Espera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    private String uid;

    @Before
    public void setUp() {
        Espera.limpa();
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    @After
    public void tearDown() {
        Loja.setPago(false);
    }

    @Test
    public void startShowsTheMenuAndWritesItsPicture() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof FirebaseHandler);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The looper is idled twice so work posted during the first pass is also done before the
        // name is read.
        shadowOf(Looper.getMainLooper()).idle();
        // A player with no stored name is shown one ending in the first four characters of the
        // uid.
        assertTrue(((TextView) activity.findViewById(R.id.main_nome)).getText().toString().endsWith(uid.substring(0, 4)));

        View decor = activity.getWindow().getDecorView();
        // The whole decor view is drawn into a bitmap of its own size and saved as
        // target/main.png; nothing is asserted on the picture, and a zero-sized decor would make
        // createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/main.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A missing record is written with the fields the screens read; an existing one is shown as it is. */
    @Test
    public void playerRecordIsWrittenWhenMissingAndShown() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The snapshot helper waits until the record MainActivity writes for the new uid can be
        // read.
        DataSnapshot novo = Arvore.snapshot(FirebaseDatabase.getInstance().getReference("users/" + uid));
        assertEquals(uid, novo.child("id").getValue(String.class));
        assertEquals(1000, (int) novo.child("fichas").getValue(Integer.class));
        // Points and pp are checked together through their sum; a missing field would throw when
        // its null Integer is unboxed.
        assertEquals(0, (int) novo.child("pontos").getValue(Integer.class) + novo.child("pp").getValue(Integer.class));
        Espera.ate(() -> texto(activity, R.id.main_nome).equals(novo.child("nome").getValue(String.class)), 5000);

        // Overwriting the record while the screen is open checks that the menu follows changes;
        // the read below shows the stored name is not rewritten.
        registro(false);
        Espera.ate(() -> texto(activity, R.id.main_nome).equals("Ana Maria"), 5000);
        assertEquals("350 points", texto(activity, R.id.main_pontos));
        assertEquals("Ana Maria", Arvore.le("users/" + uid + "/nome"));
    }

    /** Each button opens its screen, declared in the manifest, with the extras that screen reads. */
    @Test
    public void eachButtonOpensItsScreen() {
        registro(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Espera.ate(() -> texto(activity, R.id.main_nome).equals("Ana Maria"), 5000);

        // The game screen gets name and pp from the record, with dobro set and online unset; the
        // defaults -1 and false make a missing extra fail.
        Intent jogar = abre(activity, R.id.main_jogar, RummyIndiano.class);
        assertEquals("Ana Maria", jogar.getStringExtra("nome"));
        assertEquals(3, jogar.getIntExtra("pp", -1));
        assertTrue(jogar.getBooleanExtra("dobro", false) && !jogar.getBooleanExtra("online", false));
        assertEquals(uid, abre(activity, R.id.main_online, Escolhe_Online.class).getStringExtra("id"));
        abre(activity, R.id.main_mural, Mural.class);
        abre(activity, R.id.main_perfil, Perfil.class);
        abre(activity, R.id.main_config, ConfigActivity.class);
    }

    /** A buy broadcast, as Escolhe_Online and Perfil send it, reaches the store and the player is told. */
    @Test
    public void purchaseBroadcastTellsThePlayer() {
        // The activity is built only so it is running when the buy broadcasts are sent; Loja's
        // paid flag, set between the two sends, decides which toast appears.
        Robolectric.buildActivity(MainActivity.class).setup();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("buy_f1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Purchase not completed", ShadowToast.getTextOfLatestToast());
        Loja.setPago(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("buy_subs"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Purchase completed", ShadowToast.getTextOfLatestToast());
    }

    private static Intent abre(Activity activity, int botao, Class<?> tela) {
        activity.findViewById(botao).performClick();
        // getNextStartedActivity consumes the recorded intent, so successive calls each see their
        // own button's launch; a non-null resolveActivity shows the manifest declares that screen.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(tela.getName(), intent.getComponent().getClassName());
        assertNotNull(activity.getPackageManager().resolveActivity(intent, 0));
        return intent;
    }

    private static String texto(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The record as the server keeps it. */
    private void registro(boolean subs) {
        // setValue replaces the whole node, so fields written earlier, such as fichas, are
        // dropped.
        FirebaseDatabase.getInstance().getReference("users/" + uid)
                .setValue(Map.of("id", uid, "nome", "Ana Maria", "pontos", 350, "pp", 3, "subs", subs));
    }
}
