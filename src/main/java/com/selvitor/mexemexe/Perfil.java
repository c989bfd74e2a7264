/*
 * Shows and edits the signed-in player's profile: it listens to the player's record under
 * users/<uid> and fills the header and stat fields each time the record changes. From there the
 * player can link an email and password to the current account, rename the nick, step through
 * built-in avatars, or crop and upload a photo of their own. The photo path runs uploadPhoto, then
 * the gallery result in onActivityResult, then touch and pinch edits of a crop circle, and finally
 * an upload of one circular PNG per size in Tools.ppsizes. The crop state is shared through
 * fields, and uploadView must be set by refresh_circle before the result handler, adjustmargins or
 * getCircleBm read it.
 */
package com.selvitor.mexemexe;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import quanorel.Tools;
import quanorel.User;

/**
 * The activity holds the crop circle as a centre (c_marginl, c_margint) and a diameter c_width,
 * all in pixels of the upload_image view; the scale listener, the touch listener and adjustmargins
 * all edit these same fields.
 */
public class Perfil extends AppCompatActivity {

    /**
     * Stays registered from onStart until onDestroy, so it fires again on every change to the
     * player's record, including the writes this screen makes to nome and pp.
     */
    private ValueEventListener vuser = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            if(dataSnapshot.exists() && dataSnapshot != null) {
                // The field is replaced on every change, so the click handlers bound in refresh_ui
                // always read the latest record.
                user = dataSnapshot.getValue(User.class);
                if(user != null)
                {
                    // The header views are updated in a runnable posted to the main handler; any
                    // exception from binding is printed and the rest of the update still runs.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ((TextView) findViewById(R.id.headnomep)).setText(user.getNome());
                                ((TextView) findViewById(R.id.headpontosp)).setText(user.getPontos() + " points");
                                Tools.getPP(user.getPp(), user.getId(), Tools.dip2px(Perfil.this, 40), (ImageView) findViewById(R.id.headppp), Perfil.this);
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                    // refresh_ui runs again on each change and sets fresh click listeners each
                    // time, replacing the earlier ones rather than adding to them.
                    refresh_ui();
                }
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {

        }
    };

    FirebaseUser fUser;
    Handler handler;
    FirebaseAuth mAuth;
    User user;

    /**
     * Index of the built-in avatar shown in perfilpp. refresh_ui loads it from the record, and the
     * two arrow buttons step it within 0..Tools.MAX_PP-1.
     */
    int pselect;

    /**
     * Set once a second finger joins a gesture; it stays true until the next ACTION_DOWN, so a
     * pinch never turns into a drag when one finger lifts.
     */
    boolean isMultiple = false;

    /**
     * Diameter of the crop circle in view pixels; adjustmargins keeps it between the
     * minimum-resolution size and the shorter view side.
     */
    private float c_width;

    /**
     * Horizontal and vertical centre of the crop circle, despite the names; refresh_circle draws
     * the circle at these coordinates and getCircleBm crops around them.
     */
    private float c_marginl = 0;
    private float c_margint = 0;

    /**
     * The full-resolution image chosen in the gallery; it stays null until a decoded image at
     * least 192 px wide arrives, and the touch listener ignores input while it is null.
     */
    private Bitmap bm_img;

    private View mDecorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * Setting layout view
         * */
        setContentView(R.layout.activity_perfil);

        mAuth = FirebaseAuth.getInstance();
        handler = new Handler();

        mDecorView = getWindow().getDecorView();

        // Keeps the soft keyboard closed when the screen opens, so the immersive flags set below
        // are not held back at start.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        if(MainActivity.fundo != null)
            findViewById(R.id.perfil_tudo).setBackground(MainActivity.fundo);

        findViewById(R.id.voltap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Re-applies the immersive flags after every layout pass, except while the keyboard is up.
        // For example, with a root height of 2000 and a visible frame ending at 1200, the
        // 800-pixel gap is over 15% (300), so the bars are left alone.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Rect r = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                int screenHeight = getWindow().getDecorView().getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;
                if (keypadHeight > screenHeight * 0.15) {
                    return; // keyboard is open
                }

                mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE // for layout
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

                        // set navigation bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide the bar
                );
            }
        });

        scaleGestureDetector = new ScaleGestureDetector(this, new MyOnScaleGestureListener());

        // A custom photo needs the isSubs or isCphoto flag; otherwise the screen broadcasts
        // buy_subs and closes, leaving the purchase flow to whichever receiver handles that
        // action. Taps before the record has loaded do nothing.
        findViewById(R.id.perfil_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(user != null) {
                    if(user.isSubs() || user.isCphoto())
                        uploadPhoto();
                    else
                    {
                        Intent intent = new Intent("buy_subs");
                        sendBroadcast(intent);
                        finish();
                    }
                }
            }
        });

        findViewById(R.id.perfil_compra).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the purchase to a receiver of the buy_fichas broadcast and closes this
                // screen.
                Intent intent = new Intent("buy_fichas");
                sendBroadcast(intent);
                finish();
            }
        });
    }

    @Override
    public void onStart(){
        super.onStart();

        // The listener is attached only while no record has been loaded yet, so returning to the
        // screen after onStop does not register vuser a second time.
        findViewById(R.id.perfil_historico).setVisibility(View.INVISIBLE);
        fUser = mAuth.getCurrentUser();

        if(fUser != null)
        {
            DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
            if(user == null)
                mDatabase.child("users").child(fUser.getUid()).addValueEventListener(vuser);
        }
    }

    /**
     * Expects both fUser and user to be set; it is reached only from vuser after a record was
     * read.
     */
    private void refresh_ui()
    {
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();

        // User is signed in

        if((fUser.getEmail() != null) && (fUser.getEmail().length() > 0))
        {
            // An account that already has an email has no need of the email and password link, so
            // that panel is hidden.
            findViewById(R.id.emailsenhapanel).setVisibility(View.GONE);
        }

        ((TextView)findViewById(R.id.perfil_p)).setText("" + user.getPontos());
        ((TextView)findViewById(R.id.perfil_f)).setText("$" + user.getFichas());
        ((TextView)findViewById(R.id.perfil_v)).setText("" + user.getVitorias());
        ((TextView)findViewById(R.id.perfil_partidas)).setText("" + user.getPartidas());

        findViewById(R.id.perfil_salva).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Linking is tried only for accounts without an email. An empty email field is
                // skipped silently, and a bad one only shows a toast; in both cases the nick part
                // below still runs.
                if((fUser.getEmail() == null) || (fUser.getEmail().length() <= 0))
                {
                    String s_email = ((EditText) findViewById(R.id.perfil_e)).getText().toString();
                    String s_senha = ((EditText)findViewById(R.id.perfil_s)).getText().toString();

                    if(isValidEmail(s_email))
                    {
                        // The password must be longer than six characters, so "abcdef" is rejected
                        // and "abcdefg" is accepted.
                        if(s_senha.length() > 6)
                        {
                            AuthCredential credential = EmailAuthProvider
                                    .getCredential(s_email, s_senha);

                            // Links the credential to the current account rather than signing in
                            // again, so the uid and its users/<uid> record stay the same.
                            mAuth.getCurrentUser().linkWithCredential(credential)
                                    .addOnCompleteListener(Perfil.this, new OnCompleteListener<AuthResult>() {
                                        @Override
                                        public void onComplete(@NonNull Task<AuthResult> task) {
                                            if(task.isSuccessful())
                                            {
                                                findViewById(R.id.emailsenhapanel).setVisibility(View.GONE);
                                                Toast.makeText(Perfil.this, "Sucess!", Toast.LENGTH_SHORT).show();
                                            }
                                            else
                                                Toast.makeText(Perfil.this, "Problems.", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        }
                        else
                            Toast.makeText(Perfil.this, "Password too short", Toast.LENGTH_SHORT).show();
                    }
                    else
                        if(s_email.length() > 0)
                            Toast.makeText(Perfil.this, "Invalid email", Toast.LENGTH_SHORT).show();
                }

                final String nick = ((EditText) findViewById(R.id.perfil_nick)).getText().toString();
                // The nick is saved only at six characters or more; an empty field is ignored
                // without a message. On success the new name becomes the hint and the field is
                // cleared.
                if(nick.length() >= 6) {
                    final Handler handler = new Handler();
                    FirebaseDatabase db = FirebaseDatabase.getInstance();
                    db.getReference().child("users").child(user.getId()).child("nome").setValue(nick).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (!task.isSuccessful()) {
                                Toast.makeText(Perfil.this, "Problems.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Toast.makeText(Perfil.this, "Sucess", Toast.LENGTH_SHORT).show();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ((EditText) findViewById(R.id.perfil_nick)).setHint(nick);
                                    ((EditText) findViewById(R.id.perfil_nick)).setText("");
                                }
                            });
                        }
                    });
                }
                else
                    if(nick.length() > 0)
                        Toast.makeText(Perfil.this, "Nick too short", Toast.LENGTH_SHORT).show();
            }
        });

        // Assigns pselect from the stored pp value as it loads the 96 dp avatar, so the arrow
        // buttons step from what the record holds.
        Tools.getPP(pselect = user.getPp(), user.getId(), Tools.dip2px(this, 96), (ImageView) findViewById(R.id.perfilpp), this);
        findViewById(R.id.perfilsb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps back with wrap-around. Adding MAX_PP before the modulo keeps the value
                // from going negative; for example, with 10 avatars, 0 - 1 + 10 = 9, and 9 % 10 =
                // 9.
                pselect--;
                pselect += Tools.MAX_PP;
                pselect %= Tools.MAX_PP;
                // The image is shown at once and the new index is written to users/<id>/pp; that
                // write fires vuser, which refreshes the header.
                Tools.getPP(pselect, null, 0, (ImageView) findViewById(R.id.perfilpp), null);
                mDatabase.child("users").child(user.getId()).child("pp").setValue(pselect);
            }
        });

        findViewById(R.id.perfilsf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps forward with wrap-around, so the last index goes back to 0.
                pselect++;
                pselect %= Tools.MAX_PP;
                Tools.getPP(pselect, null, 0, (ImageView) findViewById(R.id.perfilpp), null);
                mDatabase.child("users").child(user.getId()).child("pp").setValue(pselect);
            }
        });

        ((EditText) findViewById(R.id.perfil_nick)).setHint(user.getNome());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applies the immersive flags whenever focus returns, for example after the upload
        // dialog or a toast has shown the system bars.
        if(hasFocus)
            mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE // for layout
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

                    // set navigation bar
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide the bar
            );
    }

    /**
     * Returns false for null or empty text; otherwise it uses the platform's EMAIL_ADDRESS
     * pattern, which must match the whole string.
     */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    public void onDestroy(){
        // Detaches the same listener instance that onStart attached to users/<uid>, so no further
        // updates reach this finished activity.
        if(fUser != null)
            FirebaseDatabase.getInstance().getReference().child("users").child(fUser.getUid()).removeEventListener(vuser);
        super.onDestroy();
    }

    /**
     * Request code that onRequestPermissionsResult matches so it can tell this request from
     * others.
     */
    private final int PERMISSIONS_REQUEST = 2352;

    /**
     * Returns true when READ_EXTERNAL_STORAGE is already granted. Otherwise it starts the system
     * request and returns false, and uploadPhoto is called again from onRequestPermissionsResult
     * once access is granted.
     */
    private Boolean checkHasPermissions()
    {
        Boolean has_p = true;
        final List<String> permissionsList = new ArrayList<String>();

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            has_p = false;
            permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if(permissionsList.size() > 0) {
            final String[] permArray = permissionsList.toArray(new String[permissionsList.size()]);

            ActivityCompat.requestPermissions(this, permArray, PERMISSIONS_REQUEST);

            return has_p;
        }
        else
            return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty result array, as happens when the request is interrupted, is ignored. One
        // denied permission is enough to show the toast and skip the upload.
        if ((requestCode == PERMISSIONS_REQUEST) && (grantResults.length > 0)) {
            boolean has_p = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    has_p = false;
                    Toast.makeText(this, "Let we access photos", Toast.LENGTH_SHORT).show();
                    break;
                }
            }

            if (has_p == true)
                uploadPhoto();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }



    /**
     * The dialog's content view; refresh_circle sets it, and adjustmargins, getCircleBm and
     * onActivityResult look up the crop views through it.
     */
    private View uploadView;

    /**
     * Builds the crop dialog, wires its buttons and touch handling, shows it, and then opens the
     * gallery right away; the picked image arrives in onActivityResult.
     */
    private void uploadPhoto()
    {
        if(checkHasPermissions() == false)
            return;

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed by tapping outside, so it closes only through cancel or a
        // finished upload.
        builder.setCancelable(false);
        final View dialogView = getLayoutInflater().inflate(R.layout.layout_upload, null);
        builder.setView(dialogView);

        final AlertDialog alert = builder.create();

        dialogView.findViewById(R.id.upload_button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The crop views are hidden and both buttons disabled while uploads run, so the
                // crop cannot change between sizes and no second upload starts.
                final FirebaseStorage storage = FirebaseStorage.getInstance();

                dialogView.findViewById(R.id.upload_image).setVisibility(View.INVISIBLE);
                dialogView.findViewById(R.id.upload_im_canvas).setVisibility(View.INVISIBLE);
                dialogView.findViewById(R.id.upload_progress).setVisibility(View.VISIBLE);

                dialogView.findViewById(R.id.upload_button_ok).setEnabled(false);
                dialogView.findViewById(R.id.upload_button).setEnabled(false);

                // Reset on each OK press, so a retry after a failure counts only the uploads from
                // the new attempt.
                sucesses = 0;

                // Each size in Tools.ppsizes is cropped from the same circle, encoded as a PNG
                // (the quality value does not apply to PNG) and stored as pp/<id>/<size>.png. The
                // uploads run at the same time.
                for(int ppsize : Tools.ppsizes) {

                    Bitmap bm = getCircleBm(ppsize);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] data = baos.toByteArray();

                    storage.getReference().child("pp/" + user.getId() + "/" + ppsize + ".png").putBytes(data).
                            addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception exception) {
                                    // Any failed size brings the crop views and buttons back so
                                    // the player can try again; uploads that already succeeded are
                                    // not undone.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(Perfil.this, "Problems", Toast.LENGTH_SHORT).show();
                                            dialogView.findViewById(R.id.upload_image).setVisibility(View.VISIBLE);
                                            dialogView.findViewById(R.id.upload_im_canvas).setVisibility(View.VISIBLE);
                                            dialogView.findViewById(R.id.upload_progress).setVisibility(View.INVISIBLE);

                                            dialogView.findViewById(R.id.upload_button_ok).setEnabled(true);
                                            dialogView.findViewById(R.id.upload_button).setEnabled(true);
                                        }
                                    });
                                }
                            }).
                            addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                @Override
                                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                    sucesses++;
                                    // Only when the count reaches the number of sizes does the
                                    // record switch to Tools.PP_URL. The new value in
                                    // MainActivity.strKey, taken from the current time, changes
                                    // with each finished upload.
                                    if(sucesses == Tools.ppsizes.length)
                                    {
                                        MainActivity.strKey = "" + System.currentTimeMillis();
                                        
                                        FirebaseDatabase.getInstance().getReference().child("users").child(user.getId()).child("pp").setValue(Tools.PP_URL);
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Reloads both avatars, broadcasts refresh_img for
                                                // other screens, and closes the dialog.
                                                Tools.getPP(user.getPp(), user.getId(), Tools.dip2px(Perfil.this, 40), (ImageView) findViewById(R.id.headppp), Perfil.this);

                                                Tools.getPP(pselect, user.getId(), Tools.dip2px(Perfil.this, 96), (ImageView) findViewById(R.id.perfilpp), Perfil.this);

                                                sendBroadcast(new Intent("refresh_img"));
                                                alert.dismiss();
                                            }
                                        });
                                    }
                                }
                            });
                }
            }
        });

        // Posted so that it runs after the dialog has been laid out: refresh_circle needs non-zero
        // view sizes, and this first call also sets uploadView.
        dialogView.findViewById(R.id.upload_image).post(new Runnable() {
            @Override
            public void run() {
                refresh_circle(dialogView);
            }
        });

        dialogView.findViewById(R.id.upload_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, RESULT_LOAD_IMG);
            }
        });

        // Dragging with one finger moves the circle centre, and pinching (through
        // scaleGestureDetector) changes its size. Every move redraws the overlay, which also
        // clamps the circle, and lifting the finger redraws the 384-pixel preview.
        dialogView.findViewById(R.id.upload_im_canvas).setOnTouchListener(new View.OnTouchListener() {
            float lastX = 0;
            float lastY = 0;

            // These first values are replaced on every ACTION_DOWN; the drag offsets are measured
            // from the state at touch-down, not from the previous move.
            float startl = c_marginl;
            float startt = c_margint;
            float startw = c_width;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(bm_img == null)
                    return false;

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isMultiple = false;
                        startl = c_marginl;
                        startt = c_margint;
                        startw = c_width;

                        double dlcx = motionEvent.getX() - (c_width/2 + c_marginl);
                        double dlcy = motionEvent.getY() - (c_width/2 + c_margint);
                        double dlc = Math.sqrt((dlcy*dlcy) + (dlcx*dlcx));

                        lastX = motionEvent.getX();
                        lastY = motionEvent.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        refresh_circle(uploadView);
                        ImageView imv_c = (ImageView)dialogView.findViewById(R.id.upload_im_cropped);
                        imv_c.setImageBitmap(getCircleBm(384));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if((motionEvent.getPointerCount() == 1) && (isMultiple == false)) {
                            // The new centre is the start centre plus the finger's total travel
                            // since touch-down. For example, a start of (300,300) with a move from
                            // (100,100) to (140,90) gives (340,290), which adjustmargins may then
                            // clamp.
                            c_marginl = startl + (motionEvent.getX() - lastX);
                            c_margint = startt + motionEvent.getY() - lastY;
                        }
                        else{
                            isMultiple = true;
                        }

                        refresh_circle(uploadView);
                        break;
                }

                // The detector gets the event after the switch, so a move redraws with the width
                // from before this event's scale step; the next move or the lift shows the new
                // width.
                scaleGestureDetector.onTouchEvent(motionEvent);

                return true;
            }
        });

        alert.show();

        dialogView.findViewById(R.id.upload_button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });

        // The picker opens as soon as the dialog appears, so the player chooses an image without
        // pressing upload_button first.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, RESULT_LOAD_IMG);
    }

 

    /**
     * Clamps the circle to the image view. The diameter may not go below 384 source pixels or
     * above the shorter view side. The centre is then kept at least one radius inside each edge.
     * For example, a 1200-pixel-wide image in a 600x800 view gives a ratio of 2, so the diameter
     * stays between 192 and 600.
     */
    private void adjustmargins()
    {
        View im_vx = uploadView.findViewById(R.id.upload_image);

        if(bm_img != null) {
            int vw = im_vx.getWidth();
            int vh = im_vx.getHeight();
            float fat = bm_img.getWidth() / (float) vw;
            int minhv = vw > vh ? vh : vw;

            // The lower bound is applied first, so if the shorter view side is under the minimum,
            // the upper bound wins and the circle fills that side.
            if(c_width < (384 / fat)) c_width = 384 / fat;
            if(c_width > minhv) c_width = minhv;


            if((c_marginl - (c_width / 2)) < 0) c_marginl = c_width / 2;
            if((c_margint - (c_width / 2)) < 0) c_margint = c_width / 2;
            if(((c_marginl + c_width / 2) > vw)) c_marginl = vw - c_width / 2;
            if((c_margint + c_width / 2) > vh) c_margint = vh - c_width / 2;
        }
    }


    /**
     * Maps the circle from view pixels to image pixels with the width ratio, cuts that square,
     * masks it to a circle and scales it to size. For example, with a centre of (300,300), a
     * diameter of 200 and a ratio of 2, the square starts at (400,400) and is 400 pixels wide.
     */
    private Bitmap getCircleBm(int size) {
        View im_vx = uploadView.findViewById(R.id.upload_image);
        int cw = im_vx.getWidth();

        float kmi = (float) bm_img.getWidth() / cw;
        // The ratio is zero only for an image of zero width; in that case null is returned before
        // any cropping.
        if(kmi == 0) return null;

        Bitmap imageRounded = Bitmap.createBitmap(bm_img, (int) ((c_marginl - c_width / 2) * kmi), (int) ((c_margint - c_width / 2) * kmi), (int) (c_width * kmi), (int) (c_width * kmi));
        Bitmap output = Bitmap.createBitmap(imageRounded.getWidth(), imageRounded.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        // Drawing an opaque circle first and then the photo with SRC_IN keeps the photo only
        // inside the circle, leaving the corners transparent.
        canvas.drawCircle(imageRounded.getWidth() / 2, imageRounded.getHeight() / 2,
                imageRounded.getHeight() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(imageRounded, 0, 0, paint);

        // The circle is rescaled to the requested square size without filtering, so it scales up
        // for sizes larger than the crop.
        output = Bitmap.createScaledBitmap(output, size, size, false);

        return output;
    }


    private static final int RESULT_LOAD_IMG = 14;
    /**
     * Counts the sizes that uploaded in the current attempt; it is compared with
     * Tools.ppsizes.length.
     */
    private int sucesses = 0;

    /**
     * Records v as uploadView before anything else, since adjustmargins and later callers depend
     * on it. It then clamps the circle and draws the overlay. It returns early while the view has
     * no size yet.
     */
    private void refresh_circle(View v)
    {
        uploadView = v;
        adjustmargins();

        View im_vx = v.findViewById(R.id.upload_image);

        int vw = im_vx.getWidth();
        int vh = im_vx.getHeight();

        if((vw < 1) || (vh < 1)) return;

        Bitmap bm_sel = Bitmap.createBitmap(vw,vh, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));


        Canvas canvas = new Canvas(bm_sel);
        // The whole view is darkened with 200-alpha black, and the CLEAR circle then cuts a
        // transparent hole, so only the chosen area shows at full brightness.
        canvas.drawColor(Color.argb(200,0,0,0));
        canvas.drawCircle(c_marginl, c_margint, c_width / 2, paint);

        ImageView im = v.findViewById(R.id.upload_im_canvas);

        im.setImageBitmap(bm_sel);
    }

    ScaleGestureDetector scaleGestureDetector;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result, including a cancelled picker, only shows a toast; the dialog and any
        // earlier image stay as they were.
        if ((resultCode == RESULT_OK) && (requestCode == RESULT_LOAD_IMG)) {
            try {
                final Uri imageUri = data.getData();
                final InputStream imageStream =
                        getContentResolver().openInputStream(imageUri);

                final Bitmap escolhida = BitmapFactory.decodeStream(imageStream);
                imageStream.close();
                // Files that are no image, and images narrower than 192 px, are rejected. The
                // dialog keeps its earlier state.
                if (escolhida == null || escolhida.getWidth() < 192) {
                    Toast.makeText(this, escolhida == null ? "You did not choose a image" : "Image too small", Toast.LENGTH_SHORT).show();
                    return;
                }
                bm_img = escolhida;

                // Depends on uploadView having been set by the refresh_circle call that
                // uploadPhoto posts.
                ImageView imv = (ImageView) uploadView.findViewById(R.id.upload_image);
                imv.setImageBitmap(bm_img);

                uploadView.findViewById(R.id.upload_image).post(new Runnable() {
                    @Override
                    public void run() {
                        View im_vx = uploadView.findViewById(R.id.upload_image);

                        // A new image starts with the largest circle, whose diameter is the
                        // shorter view side. The centre is left as it was and clamped by
                        // refresh_circle, so from (0,0) in a 600x800 view it moves to (300,300).
                        c_width = im_vx.getWidth() >= im_vx.getHeight() ? im_vx.getHeight() : im_vx.getWidth();

                        refresh_circle(uploadView);
                        ImageView imv_c = (ImageView) uploadView.findViewById(R.id.upload_im_cropped);
                        imv_c.setImageBitmap(getCircleBm(384));
                        // The OK button is shown only once a valid image has a crop preview.
                        uploadView.findViewById(R.id.upload_button_ok).setVisibility(View.VISIBLE);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "You did not choose a image", Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, "You did not choose a image", Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Each scale step multiplies the diameter by the gesture's factor, so a factor of 1.1 on 300
     * gives 330. Clamping happens later in adjustmargins, not here.
     */
    public class MyOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scalefactor = detector.getScaleFactor();

            c_width *= scalefactor;
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true lets the detector go on to send onScale events for this gesture.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

        }
    }
}
