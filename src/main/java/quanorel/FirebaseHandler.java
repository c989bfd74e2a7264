/*
 * Application subclass that disables Firebase Realtime Database disk persistence in onCreate,
 * before any other database use.
 */
package quanorel;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.database.FirebaseDatabase;

public class FirebaseHandler extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseDatabase.getInstance().setPersistenceEnabled(false);
    }
}
