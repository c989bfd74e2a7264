package testutil;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

/** Seeds and reads the in-memory database as the game's server and the app would. */
public final class Arvore {
    private Arvore() {
    }

    public static void grava(String path, Object value) {
        // Does not wait for the write; reads through snapshot wait instead.
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    /** A map from alternating keys and values: mapa("nome", "Ana", "fichas", 500). */
    public static Map<String, Object> mapa(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // An odd number of arguments throws ArrayIndexOutOfBoundsException, and a key that is not
        // a String throws ClassCastException.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** The value at path (Long, String, Boolean, Map, List) or null. */
    public static Object le(String path) {
        // Whole numbers come back as Long, which is why the tests compare with Long values.
        return snapshot(FirebaseDatabase.getInstance().getReference(path)).getValue();
    }

    /** The snapshot at ref, read with a single-value listener as the app reads it. */
    public static DataSnapshot snapshot(DatabaseReference ref) {
        // A one-element array lets the anonymous listener hand the snapshot back.
        final DataSnapshot[] lido = new DataSnapshot[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                lido[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        Espera.ate(() -> lido[0] != null, 20000);
        return lido[0];
    }
}
