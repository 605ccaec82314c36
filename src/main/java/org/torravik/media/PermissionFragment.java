/*
 * A fragment with no view that asks for WRITE_EXTERNAL_STORAGE when it starts and removes itself
 * once the answer arrives, only logging whether the permission was granted.
 */
package org.torravik.media;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.util.Log;

public class PermissionFragment extends Fragment {

    /**
     * The manager that added the fragment. It is null after the framework recreates the fragment
     * through the no-argument constructor, and removal then falls back to getFragmentManager.
     */
    private final FragmentManager fragmentManager;
    final MPMP player;

    public PermissionFragment() {
        this(null, null);
    }

    PermissionFragment(MPMP _player, FragmentManager fragmentManager) {
        super();
        player = _player;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("NoodlePermissionGranter", "onRequestPermissionsResult");
        // Only request code 0, the one used in onStart, is handled. An empty grantResults, as with
        // an interrupted request, counts as denied.
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("NoodlePermissionGranter", "PERMISSION_GRANTED");
            } else {
                Log.i("NoodlePermissionGranter", "PERMISSION_DENIED");
            }
            FragmentTransaction transcation = (this.fragmentManager != null
                    ? this.fragmentManager : getFragmentManager()).beginTransaction();
            transcation.remove(this);
            transcation.commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("NoodlePermissionGranter", "fragment start");
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        Log.i("NoodlePermissionGranter", "fragment start " + permissions[0]);
        // The result comes back to this fragment's onRequestPermissionsResult, which then removes
        // the fragment.
        this.requestPermissions(permissions, 0);
    }

}
