/*
 * Runs the profile photo upload end to end on Robolectric with native graphics, so bitmaps are
 * really encoded and decoded. The test seeds a subscriber record and drives the permission request
 * and three picks through the upload dialog. It then checks the database, the stored files,
 * MainActivity.strKey, a broadcast and a later load through Tools.getPP. Both escolhe overloads
 * answer the screen's pending ACTION_PICK request, and setUp resets the in-memory database and
 * account first.
 */
package com.selvitor.mexemexe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import quanorel.Tools;
import testutil.Arvore;
import testutil.Espera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PerfilUploadTest {
    /**
     * One solid colour fills the accepted image, so every scaled copy and the displayed bitmap can
     * be checked by a single centre pixel; the refused pick is red so it cannot pass for it.
     */
    private static final int COR = Color.rgb(20, 160, 220);

    @Before
    public void setUp() {
        Espera.limpa();
    }

    /**
     * A subscriber taps upload, grants the permission, picks an image, then one too small and a file
     * that is no image (both refused: the first stays), taps OK: the four sizes are stored, pp
     * becomes 20, the Glide signature changes, the screens are told; once the server sets photo,
     * getPP shows it from storage.
     */
    @Test
    public void subscriberUploadsAPhotoThatGetPPShows() {
        Application app = RuntimeEnvironment.getApplication();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The record is written before the activity is built, so Perfil reads pp 3 and subs true
        // from the start; pp must later reach 20.
        FirebaseDatabase.getInstance().getReference("users/" + uid).setValue(Map.of("id", uid, "nome", "Ana Maria", "pp", 3, "subs", true));
        Perfil perfil = Robolectric.buildActivity(Perfil.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        perfil.findViewById(R.id.perfil_upload).performClick();
        ShadowActivity.PermissionsRequest pedido = shadowOf(perfil).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, pedido.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The grant is delivered by calling the callback directly with the request's own code and
        // permission list.
        perfil.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's root view is kept once, so later lookups stay on the upload dialog while
        // toasts appear.
        View dialogo = ShadowDialog.getLatestDialog().findViewById(R.id.upload_button_ok).getRootView();

        escolhe(perfil, 600, 400, COR);
        // The OK button only shows once the first pick has been read, which can finish after one
        // idle pass, hence the wait.
        Espera.ate(() -> dialogo.findViewById(R.id.upload_button_ok).getVisibility() == View.VISIBLE, 5000);
        // Each later pick taps upload again, because escolhe consumes the recorded picker request
        // and needs a new ACTION_PICK.
        dialogo.findViewById(R.id.upload_button).performClick();
        escolhe(perfil, 120, 300, Color.RED);
        assertEquals("Image too small", ShadowToast.getTextOfLatestToast());
        dialogo.findViewById(R.id.upload_button).performClick();
        escolhe(perfil, "not an image".getBytes(), "content://media/external/file/1");
        assertEquals("You did not choose a image", ShadowToast.getTextOfLatestToast());

        String chaveAntes = MainActivity.strKey;
        dialogo.findViewById(R.id.upload_button_ok).performClick();
        // The database returns integral numbers as Long, so the wait compares with Long 20.
        Espera.ate(() -> Long.valueOf(20).equals(Arvore.le("users/" + uid + "/pp")), 5000);
        for (int size : Tools.ppsizes) {
            // Each file is read with a cap of 1 << 20 = 1,048,576 bytes; its width must equal the
            // size and its centre the first pick's colour, so the refused picks replaced nothing.
            byte[] png = FirebaseStorage.getInstance().getReference().child("pp/" + uid + "/" + size + ".png").getBytes(1 << 20).getResult();
            Bitmap foto = BitmapFactory.decodeByteArray(png, 0, png.length);
            assertEquals(size, foto.getWidth());
            assertEquals(COR, foto.getPixel(size / 2, size / 2));
        }
        assertNotEquals(chaveAntes, MainActivity.strKey);
        // Screens learn of the new photo through a broadcast with action refresh_img, searched
        // among all intents the application sent.
        Espera.ate(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "refresh_img".equals(i.getAction())), 5000);

        FirebaseDatabase.getInstance().getReference("users/" + uid + "/photo").setValue(true);
        ImageView im = new ImageView(perfil);
        im.setLayoutParams(new ViewGroup.LayoutParams(96, 96));
        Tools.getPP(Tools.PP_URL, uid, 96, im, perfil);
        Espera.ate(() -> im.getDrawable() instanceof BitmapDrawable, 20000);
        Bitmap mostrada = ((BitmapDrawable) im.getDrawable()).getBitmap();
        assertEquals(COR, mostrada.getPixel(mostrada.getWidth() / 2, mostrada.getHeight() / 2));
    }

    private static void escolhe(Activity perfil, int w, int h, int cor) {
        Bitmap imagem = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        imagem.eraseColor(cor);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        imagem.compress(Bitmap.CompressFormat.PNG, 100, png);
        escolhe(perfil, png.toByteArray(), "content://media/external/images/media/" + w);
    }

    /** The picker answers as Android does: a content Uri that the app opens. */
    private static void escolhe(Activity perfil, byte[] conteudo, String endereco) {
        // Takes the picker request the screen started and fails unless it is ACTION_PICK; the
        // result is then delivered against this same intent.
        Intent pedido = shadowOf(perfil).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pedido.getAction());
        Uri uri = Uri.parse(endereco);
        shadowOf(perfil.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(conteudo));
        shadowOf(perfil).receiveResult(pedido, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
