/*
 * Static helpers: sorting a List<Carta> by getValor(), drawing a player picture into an ImageView,
 * converting dp and sp to pixels, and checking e-mail syntax. Pictures come in two stages. The
 * four-argument getPP decodes one of fifteen bundled drawables and scales it to a square. The
 * five-argument getPP calls it first and then, for the PP_URL code with a uid, reads the user's
 * record from Firebase Realtime Database. It then either has Glide load a PNG from Firebase
 * Storage or falls back to picture 0. The methods share only the public static codes and size
 * table.
 */
package quanorel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.widget.ImageView;

import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.selvitor.mexemexe.MainActivity;
import com.selvitor.mexemexe.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rummy.Carta;

import util.GlideApp;

public class Tools {

    /**
     * PP_URL is a picture code outside the drawable switch, so it selects the online photo path.
     * ppsizes must stay in ascending order, because the size search takes the first entry at least
     * as large as the request. MAX_PP equals the highest code the switch draws.
     */
    public static int
            PP_URL          = 20,
            ppsizes[]       = {48, 96, 192, 384},
            MAX_PP          = 14;

    /**
     * Sorts the list in place, ascending by getValor(). Collections.sort is stable, so cards with
     * equal values keep their previous order; an empty or one-card list is left as is.
     */
    public static void orderCardByValue(List<Carta> cartas){
        Collections.sort(cartas, new Comparator<Carta>() {
            @Override
            public int compare(Carta t, Carta t1) {
                if(t.getValor() > t1.getValor()){
                    return 1;
                }
                return t.getValor() == t1.getValor() ? 0 : -1;
            }
        });
    }

    /**
     * Shows the bundled picture for pp at once. Then, only when pp is PP_URL and uid is
     * non-null, it reads users/uid and replaces that picture with the stored photo. PP_URL has no
     * case in the drawable switch, so for it the first call draws nothing.
     */
    public static void getPP(final int pp, final String uid, final int size, final ImageView im, final Context context) {
        //Carrega rapidamente a primeira versão

        getPP(pp, size, im, context);
        // The Handler binds to the calling thread's Looper, so this method must be called from a
        // thread that has one, normally the main thread. The default picture for a user without a
        // photo is drawn on that thread.
        final Handler handler = new Handler();

        //Baixa a foto real do servidor, caso o usuário tenha uma
        if((pp == PP_URL) && uid != null) {

            DatabaseReference dataBase = FirebaseDatabase.getInstance().getReference();

            // A single-value listener reads the record once and is then removed, so later changes
            // to the record do not redraw the view.
            dataBase.child("users").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // If users/uid does not exist, neither branch runs, and the view keeps what
                    // the first call drew, which for PP_URL is nothing.
                    if (dataSnapshot.exists()) {
                        // hasChild is checked first because a missing flag would make getValue
                        // return null, which the if cannot unbox. A false flag takes the default
                        // branch.
                        if (dataSnapshot.hasChild("photo") && dataSnapshot.child("photo").getValue(Boolean.class)) {
                            // Chooses the smallest stored size that is at least the requested
                            // size, defaulting to the largest: size 100 gives 192, size 48 gives
                            // 48, and size 500 gives 384 since no entry is large enough.
                            int imsize = ppsizes[3];
                            for (int i : ppsizes) {
                                if (size <= i) {
                                    imsize = i;
                                    break;
                                }
                            }

                            //Download Image From FireBase

                            StorageReference storageReference = FirebaseStorage.getInstance().getReference();
                            // Photos are stored per user and per size, e.g. pp/<uid>/192.png for a
                            // 100-pixel request.
                            final StorageReference pathReference = storageReference.child("pp/" + uid + "/" + imsize + ".png");

                            // Glide is bound to the application context, so the load does not
                            // follow an activity's lifecycle. The ObjectKey signature adds
                            // MainActivity.strKey to the cache key, so a different strKey makes
                            // earlier cached copies of the same path miss.
                            GlideApp.with(context.getApplicationContext())
                                    .load(pathReference)
                                    .signature(new ObjectKey(MainActivity.strKey))
                                    .into(im);

                        } else {
                            //Puts Default
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Code 0 draws R.drawable.a1, scaled to the same requested
                                    // size.
                                    getPP(0, size, im, context);
                                }
                            });
                        }
                    }
                }

                // On a failed read, the first call drew nothing, so the default picture is drawn.
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    getPP(0, size, im, context);
                }
            });
        }
    }

    /**
     * Draws bundled picture number pp, from 0 to 14, scaled to size x size. Any other code, or
     * a size of 0 or less, leaves the view untouched.
     */
    public static void getPP(int pp, final int size, final ImageView im, final Context context){
        // Bitmap.createScaledBitmap throws for a width or height of 0 or less, so such sizes
        // return before any decoding.
        if(size <= 0){
            return;
        }
        // Each case n decodes drawable a(n+1), e.g. pp 3 draws a4. The resource is decoded again
        // on every call, with no caching.
        switch (pp) {
            case 0:
                Bitmap b0 = BitmapFactory.decodeResource(context.getResources(), R.drawable.a1);
                // The source is stretched to size x size whatever its aspect ratio; filter false
                // scales without bilinear filtering.
                b0 = Bitmap.createScaledBitmap(b0, size, size, false);
                im.setImageBitmap(b0);
                break;

            case 1:
                Bitmap b1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.a2);
                b1 = Bitmap.createScaledBitmap(b1, size, size, false);
                im.setImageBitmap(b1);
                break;

            case 2:
                Bitmap b2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.a3);
                b2 = Bitmap.createScaledBitmap(b2, size, size, false);
                im.setImageBitmap(b2);
                break;

            case 3:
                Bitmap b3 = BitmapFactory.decodeResource(context.getResources(), R.drawable.a4);
                b3 = Bitmap.createScaledBitmap(b3, size, size, false);
                im.setImageBitmap(b3);
                break;

            case 4:
                Bitmap b4 = BitmapFactory.decodeResource(context.getResources(), R.drawable.a5);
                b4 = Bitmap.createScaledBitmap(b4, size, size, false);
                im.setImageBitmap(b4);
                break;

            case 5:
                Bitmap b5 = BitmapFactory.decodeResource(context.getResources(), R.drawable.a6);
                b5 = Bitmap.createScaledBitmap(b5, size, size, false);
                im.setImageBitmap(b5);
                break;

            case 6:
                Bitmap b6 = BitmapFactory.decodeResource(context.getResources(), R.drawable.a7);
                b6 = Bitmap.createScaledBitmap(b6, size, size, false);
                im.setImageBitmap(b6);
                break;

            case 7:
                Bitmap b7 = BitmapFactory.decodeResource(context.getResources(), R.drawable.a8);
                b7 = Bitmap.createScaledBitmap(b7, size, size, false);
                im.setImageBitmap(b7);
                break;

            case 8:
                Bitmap b8 = BitmapFactory.decodeResource(context.getResources(), R.drawable.a9);
                b8 = Bitmap.createScaledBitmap(b8, size, size, false);
                im.setImageBitmap(b8);
                break;

            case 9:
                Bitmap b9 = BitmapFactory.decodeResource(context.getResources(), R.drawable.a10);
                b9 = Bitmap.createScaledBitmap(b9, size, size, false);
                im.setImageBitmap(b9);
                break;

            case 10:
                Bitmap b10 = BitmapFactory.decodeResource(context.getResources(), R.drawable.a11);
                b10 = Bitmap.createScaledBitmap(b10, size, size, false);
                im.setImageBitmap(b10);
                break;

            case 11:
                Bitmap b11 = BitmapFactory.decodeResource(context.getResources(), R.drawable.a12);
                b11 = Bitmap.createScaledBitmap(b11, size, size, false);
                im.setImageBitmap(b11);
                break;

            case 12:
                Bitmap b12 = BitmapFactory.decodeResource(context.getResources(), R.drawable.a13);
                b12 = Bitmap.createScaledBitmap(b12, size, size, false);
                im.setImageBitmap(b12);
                break;

            case 13:
                Bitmap b13 = BitmapFactory.decodeResource(context.getResources(), R.drawable.a14);
                b13 = Bitmap.createScaledBitmap(b13, size, size, false);
                im.setImageBitmap(b13);
                break;

            case 14:
                Bitmap b14 = BitmapFactory.decodeResource(context.getResources(), R.drawable.a15);
                b14 = Bitmap.createScaledBitmap(b14, size, size, false);
                im.setImageBitmap(b14);
                break;

            // Codes outside 0 to 14, including PP_URL, draw nothing here.
            default:
                break;
        }
    }

    public static int dip2px(Context context, float dpValue) {
        // density is the display's pixels per dp, e.g. 1.0 at baseline and 2.0 on a double-density
        // screen.
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: 15 dp at
        // density 1.5 gives 22.5 + 0.5 = 23.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int spToPx(float sp, Context context) {
        // applyDimension uses the scaled density, which includes the user's font-size setting. The
        // int cast then truncates, e.g. 14.7 becomes 14, unlike the rounding in dip2px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static boolean isValidEmail(CharSequence target) {
        // A null or empty target returns false before the regex runs. matches() requires the whole
        // text, not a part of it, to fit the address pattern.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
