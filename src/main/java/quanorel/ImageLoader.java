/*
 * Decodes drawable resources and scales them into bitmaps kept in public fields: two square icons,
 * one card back chosen from a stored preference, and a 53-entry face array. load must run before
 * any field is read, since every field starts null, and calling it again re-decodes everything and
 * replaces the earlier bitmaps. The face array is filled in a fixed order, so callers find an
 * image by index alone.
 */
package quanorel;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selvitor.mexemexe.R;

public class ImageLoader {
    /**
     * Indexed 0 to 52: four runs of 13 drawables, each ordered a, 2 through 10, j, q, k, with runs
     * prefixed c, p, o and e, then coringa at 52. Index i is run i / 13 at position i % 13, so 27
     * gives run 2 (o) at position 1, the o2 drawable.
     */
    public Bitmap[] cartas = new Bitmap[53];
    /**
     * Back image scaled to the same cardw by cardh size as the faces; stays null until load sets
     * it.
     */
    public Bitmap carta_fundo;
    /**
     * Square icons whose side is size / 15 pixels.
     */
    public Bitmap info, alert;

    /**
     * size sets only the icon side, while cardw and cardh set every card bitmap. All three must
     * give positive dimensions, because Bitmap.createScaledBitmap throws IllegalArgumentException
     * for a width or height of zero or less, so a size below 15 fails at the first icon.
     */
    public void load(int size, int cardw, int cardh, Context context) {
        // The "card" choice must be saved under this same preferences name, or this read falls
        // back to its default.
        SharedPreferences prefs = context.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE);

        // Each image is decoded at resource density and then replaced by the scaled result, so
        // only the scaled bitmap stays referenced.
        info = BitmapFactory.decodeResource(context.getResources(), R.drawable.info);
        // Integer division: size 900 gives a 60 by 60 icon. Filter false scales without bilinear
        // smoothing.
        info = Bitmap.createScaledBitmap(info, size/15,size/15,false);

        alert = BitmapFactory.decodeResource(context.getResources(), R.drawable.alert);
        alert = Bitmap.createScaledBitmap(alert, size/15,size/15,false);

        // A missing key defaults to 0, the classic back. A stored value outside 0 to 2 matches no
        // case, so carta_fundo keeps whatever it held before, which is null on the first call.
        switch (prefs.getInt("card",0)){
            case 1:
                carta_fundo = BitmapFactory.decodeResource(context.getResources(), R.drawable.classicc1a);
                carta_fundo = Bitmap.createScaledBitmap(carta_fundo, cardw, cardh, false);
                break;
            // Each case repeats the decode-then-scale pair, so a new back option needs its own
            // case with the same cardw by cardh scaling.
            case 2:
                carta_fundo = BitmapFactory.decodeResource(context.getResources(), R.drawable.classicc3c);
                carta_fundo = Bitmap.createScaledBitmap(carta_fundo, cardw, cardh, false);
                break;
            // Case order does not matter in a switch; this branch is also the one taken when the
            // preference was never written.
            case 0:
                carta_fundo = BitmapFactory.decodeResource(context.getResources(), R.drawable.classic);
                carta_fundo = Bitmap.createScaledBitmap(carta_fundo, cardw, cardh, false);
                break;
        }

        // First run, indices 0 to 12. Each face is rescaled to cardw by cardh, so every face and
        // the back share identical dimensions.
        cartas[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ca);
        cartas[0] = Bitmap.createScaledBitmap(cartas[0], cardw, cardh, false);

        cartas[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.c2);
        cartas[1] = Bitmap.createScaledBitmap(cartas[1], cardw, cardh, false);

        cartas[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.c3);
        cartas[2] = Bitmap.createScaledBitmap(cartas[2], cardw, cardh, false);

        cartas[3] = BitmapFactory.decodeResource(context.getResources(), R.drawable.c4);
        cartas[3] = Bitmap.createScaledBitmap(cartas[3], cardw, cardh, false);

        cartas[4] = BitmapFactory.decodeResource(context.getResources(), R.drawable.c5);
        cartas[4] = Bitmap.createScaledBitmap(cartas[4], cardw, cardh, false);

        cartas[5] = BitmapFactory.decodeResource(context.getResources(), R.drawable.c6);
        cartas[5] = Bitmap.createScaledBitmap(cartas[5], cardw, cardh, false);

        cartas[6] = BitmapFactory.decodeResource(context.getResources(), R.drawable.c7);
        cartas[6] = Bitmap.createScaledBitmap(cartas[6], cardw, cardh, false);

        cartas[7] = BitmapFactory.decodeResource(context.getResources(), R.drawable.c8);
        cartas[7] = Bitmap.createScaledBitmap(cartas[7], cardw, cardh, false);

        cartas[8] = BitmapFactory.decodeResource(context.getResources(), R.drawable.c9);
        cartas[8] = Bitmap.createScaledBitmap(cartas[8], cardw, cardh, false);

        cartas[9] = BitmapFactory.decodeResource(context.getResources(), R.drawable.c10);
        cartas[9] = Bitmap.createScaledBitmap(cartas[9], cardw, cardh, false);

        cartas[10] = BitmapFactory.decodeResource(context.getResources(), R.drawable.cj);
        cartas[10] = Bitmap.createScaledBitmap(cartas[10], cardw, cardh, false);

        cartas[11] = BitmapFactory.decodeResource(context.getResources(), R.drawable.cq);
        cartas[11] = Bitmap.createScaledBitmap(cartas[11], cardw, cardh, false);

        cartas[12] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ck);
        cartas[12] = Bitmap.createScaledBitmap(cartas[12], cardw, cardh, false);

        // Second run begins at 13, that is 1 * 13.
        cartas[13] = BitmapFactory.decodeResource(context.getResources(), R.drawable.pa);
        cartas[13] = Bitmap.createScaledBitmap(cartas[13], cardw, cardh, false);

        cartas[14] = BitmapFactory.decodeResource(context.getResources(), R.drawable.p2);
        cartas[14] = Bitmap.createScaledBitmap(cartas[14], cardw, cardh, false);

        cartas[15] = BitmapFactory.decodeResource(context.getResources(), R.drawable.p3);
        cartas[15] = Bitmap.createScaledBitmap(cartas[15], cardw, cardh, false);

        cartas[16] = BitmapFactory.decodeResource(context.getResources(), R.drawable.p4);
        cartas[16] = Bitmap.createScaledBitmap(cartas[16], cardw, cardh, false);

        cartas[17] = BitmapFactory.decodeResource(context.getResources(), R.drawable.p5);
        cartas[17] = Bitmap.createScaledBitmap(cartas[17], cardw, cardh, false);

        cartas[18] = BitmapFactory.decodeResource(context.getResources(), R.drawable.p6);
        cartas[18] = Bitmap.createScaledBitmap(cartas[18], cardw, cardh, false);

        cartas[19] = BitmapFactory.decodeResource(context.getResources(), R.drawable.p7);
        cartas[19] = Bitmap.createScaledBitmap(cartas[19], cardw, cardh, false);

        cartas[20] = BitmapFactory.decodeResource(context.getResources(), R.drawable.p8);
        cartas[20] = Bitmap.createScaledBitmap(cartas[20], cardw, cardh, false);

        cartas[21] = BitmapFactory.decodeResource(context.getResources(), R.drawable.p9);
        cartas[21] = Bitmap.createScaledBitmap(cartas[21], cardw, cardh, false);

        cartas[22] = BitmapFactory.decodeResource(context.getResources(), R.drawable.p10);
        cartas[22] = Bitmap.createScaledBitmap(cartas[22], cardw, cardh, false);

        cartas[23] = BitmapFactory.decodeResource(context.getResources(), R.drawable.pj);
        cartas[23] = Bitmap.createScaledBitmap(cartas[23], cardw, cardh, false);

        cartas[24] = BitmapFactory.decodeResource(context.getResources(), R.drawable.pq);
        cartas[24] = Bitmap.createScaledBitmap(cartas[24], cardw, cardh, false);

        cartas[25] = BitmapFactory.decodeResource(context.getResources(), R.drawable.pk);
        cartas[25] = Bitmap.createScaledBitmap(cartas[25], cardw, cardh, false);

        // Third run begins at 26, that is 2 * 13.
        cartas[26] = BitmapFactory.decodeResource(context.getResources(), R.drawable.oa);
        cartas[26] = Bitmap.createScaledBitmap(cartas[26], cardw, cardh, false);

        cartas[27] = BitmapFactory.decodeResource(context.getResources(), R.drawable.o2);
        cartas[27] = Bitmap.createScaledBitmap(cartas[27], cardw, cardh, false);

        cartas[28] = BitmapFactory.decodeResource(context.getResources(), R.drawable.o3);
        cartas[28] = Bitmap.createScaledBitmap(cartas[28], cardw, cardh, false);

        cartas[29] = BitmapFactory.decodeResource(context.getResources(), R.drawable.o4);
        cartas[29] = Bitmap.createScaledBitmap(cartas[29], cardw, cardh, false);

        cartas[30] = BitmapFactory.decodeResource(context.getResources(), R.drawable.o5);
        cartas[30] = Bitmap.createScaledBitmap(cartas[30], cardw, cardh, false);

        cartas[31] = BitmapFactory.decodeResource(context.getResources(), R.drawable.o6);
        cartas[31] = Bitmap.createScaledBitmap(cartas[31], cardw, cardh, false);

        cartas[32] = BitmapFactory.decodeResource(context.getResources(), R.drawable.o7);
        cartas[32] = Bitmap.createScaledBitmap(cartas[32], cardw, cardh, false);

        cartas[33] = BitmapFactory.decodeResource(context.getResources(), R.drawable.o8);
        cartas[33] = Bitmap.createScaledBitmap(cartas[33], cardw, cardh, false);

        cartas[34] = BitmapFactory.decodeResource(context.getResources(), R.drawable.o9);
        cartas[34] = Bitmap.createScaledBitmap(cartas[34], cardw, cardh, false);

        cartas[35] = BitmapFactory.decodeResource(context.getResources(), R.drawable.o10);
        cartas[35] = Bitmap.createScaledBitmap(cartas[35], cardw, cardh, false);

        cartas[36] = BitmapFactory.decodeResource(context.getResources(), R.drawable.oj);
        cartas[36] = Bitmap.createScaledBitmap(cartas[36], cardw, cardh, false);

        cartas[37] = BitmapFactory.decodeResource(context.getResources(), R.drawable.oq);
        cartas[37] = Bitmap.createScaledBitmap(cartas[37], cardw, cardh, false);

        cartas[38] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ok);
        cartas[38] = Bitmap.createScaledBitmap(cartas[38], cardw, cardh, false);

        // Fourth run begins at 39, that is 3 * 13, and ends at 51.
        cartas[39] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ea);
        cartas[39] = Bitmap.createScaledBitmap(cartas[39], cardw, cardh, false);

        cartas[40] = BitmapFactory.decodeResource(context.getResources(), R.drawable.e2);
        cartas[40] = Bitmap.createScaledBitmap(cartas[40], cardw, cardh, false);

        cartas[41] = BitmapFactory.decodeResource(context.getResources(), R.drawable.e3);
        cartas[41] = Bitmap.createScaledBitmap(cartas[41], cardw, cardh, false);

        cartas[42] = BitmapFactory.decodeResource(context.getResources(), R.drawable.e4);
        cartas[42] = Bitmap.createScaledBitmap(cartas[42], cardw, cardh, false);

        cartas[43] = BitmapFactory.decodeResource(context.getResources(), R.drawable.e5);
        cartas[43] = Bitmap.createScaledBitmap(cartas[43], cardw, cardh, false);

        cartas[44] = BitmapFactory.decodeResource(context.getResources(), R.drawable.e6);
        cartas[44] = Bitmap.createScaledBitmap(cartas[44], cardw, cardh, false);

        cartas[45] = BitmapFactory.decodeResource(context.getResources(), R.drawable.e7);
        cartas[45] = Bitmap.createScaledBitmap(cartas[45], cardw, cardh, false);

        cartas[46] = BitmapFactory.decodeResource(context.getResources(), R.drawable.e8);
        cartas[46] = Bitmap.createScaledBitmap(cartas[46], cardw, cardh, false);

        cartas[47] = BitmapFactory.decodeResource(context.getResources(), R.drawable.e9);
        cartas[47] = Bitmap.createScaledBitmap(cartas[47], cardw, cardh, false);

        cartas[48] = BitmapFactory.decodeResource(context.getResources(), R.drawable.e10);
        cartas[48] = Bitmap.createScaledBitmap(cartas[48], cardw, cardh, false);

        cartas[49] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ej);
        cartas[49] = Bitmap.createScaledBitmap(cartas[49], cardw, cardh, false);

        cartas[50] = BitmapFactory.decodeResource(context.getResources(), R.drawable.eq);
        cartas[50] = Bitmap.createScaledBitmap(cartas[50], cardw, cardh, false);

        cartas[51] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ek);
        cartas[51] = Bitmap.createScaledBitmap(cartas[51], cardw, cardh, false);

        // Slot 52 is the last valid index of the 53-length array and sits outside the four runs;
        // index / 13 gives 4 here, a run number no other slot has.
        cartas[52] = BitmapFactory.decodeResource(context.getResources(), R.drawable.coringa);
        // After this line every slot from 0 to 52 holds a bitmap, so any in-range index returns
        // one.
        cartas[52] = Bitmap.createScaledBitmap(cartas[52], cardw, cardh, false);
    }
}
