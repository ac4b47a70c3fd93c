// Stand-in for FragmentCompat of the Android Support Library's support-v13 (no reachable
// registry serves support-v13); only the member the app calls.
package android.support.v13.app;

import android.app.Fragment;

public class FragmentCompat {

    private FragmentCompat() {}

    /** Asks through the platform fragment (API 23+), so its onRequestPermissionsResult gets the answer. */
    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        fragment.requestPermissions(permissions, requestCode);
    }
}
