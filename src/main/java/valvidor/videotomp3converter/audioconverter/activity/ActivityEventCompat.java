/*
 * Base activity that keeps the instance registered on the default EventBus from onCreate to
 * onDestroy and wraps storage permission checks. Subclasses call hasStoragePermission, then
 * requestStoragePermission, and the system's answer comes back through onRequestPermissionsResult
 * to EasyPermissions.
 */
package valvidor.videotomp3converter.audioconverter.activity;

import android.Manifest;
import android.os.Bundle;

import androidx.annotation.NonNull;

import org.greenrobot.eventbus.EventBus;

import pub.devrel.easypermissions.EasyPermissions;

import valvidor.videotomp3converter.audioconverter.R;

/**
 * Same pairing as Act_event_compat, but subclasses can override both methods. Also holds the
 * storage permission: a grant of request 123 runs the subclass's @AfterPermissionGranted(123)
 * method again.
 */
public class ActivityEventCompat extends AdActivity {
    public static final int REQUEST_STORAGE = 123;
    public static final String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus throws on register when the runtime class has no @Subscribe method, so each
        // subclass needs one.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public boolean hasStoragePermission() {
        // True only when both read and write storage are granted.
        return EasyPermissions.hasPermissions(this, storagePermissions);
    }

    public void requestStoragePermission() {
        EasyPermissions.requestPermissions(this, getString(R.string.storage_permission), REQUEST_STORAGE, storagePermissions);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without this forwarding, EasyPermissions never learns the answer.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
