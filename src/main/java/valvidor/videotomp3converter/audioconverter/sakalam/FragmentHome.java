/*
 * Home screen with four buttons leading to the audio cutter, video cutter, video-to-audio
 * converter and output folder. Each button first checks read and write storage permission. With
 * permission, it sets the toolbar title and runs its navigation action. Without it, a dialog opens
 * and the action id is parked in MyApplication.instance.selectedIndex. When REQUEST_STORAGE is
 * granted, EasyPermissions calls onStoragePermissionGranted, which navigates to the parked action
 * with the mode kept in MyApplication.instance.counter.
 */
package valvidor.videotomp3converter.audioconverter.sakalam;

import android.Manifest;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import common.PermissionClickListener;

import app.storage.AppDirectories;

import valvidor.videotomp3converter.audioconverter.MyApplication;
import valvidor.videotomp3converter.audioconverter.R;
import valvidor.videotomp3converter.audioconverter.activity.MainActivity;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class FragmentHome extends DialogFragment {
    /**
     * Request code that EasyPermissions matches to the method annotated with it.
     */
    public static final int REQUEST_STORAGE = 123;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resets the toolbar to the app name whenever the home view is rebuilt.
        setToolbarTitle(getResources().getString(R.string.app_name));
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public final void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        View audio_cutter = view.findViewById(R.id.btn_audio_cutter);
        View video_cutter = view.findViewById(R.id.btn_video_cutter);
        View video_to_mp3 = view.findViewById(R.id.btn_video_to_mp3);
        View btn_output_folder = view.findViewById(R.id.btn_output_folder);


        // This path leaves counter unchanged, so after a grant through the dialog it passes
        // whatever mode counter last held.
        audio_cutter.setOnClickListener(v -> {
            if (hasStoragePermission()){
                setToolbarTitle(getResources().getString(R.string.audio_cutter));

                try {
                    NavController navHostController = NavHostFragment.findNavController(this);
                    navHostController.navigate(R.id.action_home_to_audio_cutter);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
                showPermissionDialog(this,R.id.action_home_to_audio_cutter);



        });
        video_cutter.setOnClickListener(v -> {

            // counter is set before the permission check, so the dialog path still carries mode 1
            // into onStoragePermissionGranted.
            MyApplication.instance.counter = 1;

            if (hasStoragePermission()){
                setToolbarTitle(getResources().getString(R.string.video_cutter));

                Bundle args = new Bundle();
                args.putInt(AppDirectories.KEY_MODE, 1);
                try {
                    NavController navHostController = NavHostFragment.findNavController(this);
                    navHostController.navigate(R.id.action_home_to_video_cutter,args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
                showPermissionDialog(this,R.id.action_home_to_video_cutter);


        });
        video_to_mp3.setOnClickListener(v -> {
            try {
                MyApplication.instance.counter = 2;

                if (hasStoragePermission()){
                    setToolbarTitle(getResources().getString(R.string.video_to_audio));

                    Bundle args = new Bundle();
                    args.putInt(AppDirectories.KEY_MODE, 2);
                    NavController navHostController = NavHostFragment.findNavController(this);
                    navHostController.navigate(R.id.action_home_to_audio_converter, args);
                }
                else
                    showPermissionDialog(this,R.id.action_home_to_audio_converter);


            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Like the audio cutter button, this path does not set counter.
        btn_output_folder.setOnClickListener(v -> {
            try {
                if (hasStoragePermission()){
                    setToolbarTitle(getResources().getString(R.string.out_put_files));
                    NavController navHostController = NavHostFragment.findNavController(this);
                    navHostController.navigate(R.id.action_home_to_result_fragment);

                }else
                    showPermissionDialog(this,R.id.action_home_to_result_fragment);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Both storage permissions must be held; holding only one counts as missing.
     */
    public final boolean hasStoragePermission() {
        return EasyPermissions.hasPermissions(getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Static and takes the fragment explicitly. The allow button's listener receives both the
     * fragment and the dialog.
     */
    public static void showPermissionDialog(FragmentHome home,int id){
        MyApplication.instance.selectedIndex = id;
        final Dialog dialog = new Dialog(home.getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_permission);
        Button allow = dialog.findViewById(R.id.allow_button);
        allow.setOnClickListener(new PermissionClickListener(home,dialog));
        dialog.show();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passing this lets EasyPermissions call the @AfterPermissionGranted method when
        // REQUEST_STORAGE is granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * After a grant from the dialog, goes on with the action kept in selectedIndex; the video
     * actions carry the mode kept in counter.
     */
    @AfterPermissionGranted(REQUEST_STORAGE)
    public final void onStoragePermissionGranted() {
        int action = MyApplication.instance.selectedIndex;
        // -1 means no action is pending. The method also stops if the grant did not cover both
        // permissions.
        if (action == -1 || !hasStoragePermission()) {
            return;
        }
        // Cleared before navigating so that a later grant does not repeat this navigation.
        MyApplication.instance.selectedIndex = -1;
        Bundle args = new Bundle();
        args.putInt(AppDirectories.KEY_MODE, MyApplication.instance.counter);
        try {
            NavHostFragment.findNavController(this).navigate(action, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setToolbarTitle(String title) {
        // Assumes the host is MainActivity, and sets the title only when its toolbar exists.
        Toolbar toolbar = ((MainActivity) getActivity()).toolbar;
        if (toolbar != null){
            toolbar.setTitle(title);
        }
    }

}
