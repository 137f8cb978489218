/*
 * Builds the three tabs of a pager. Each tab is a new fragment whose arguments carry a directory
 * path under ActivityUtils.ARG_PATH. Two tabs show an audio list fragment and one shows an audio
 * selection fragment. Page titles come from string resources in the same position order. getCount,
 * getItem and getPageTitle must cover the same positions, 0 to 2.
 */
package app.ui2;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.audiolist.AudioSelectionFragment;
import app.audiolist.AudioListFragment;

import app.util.ActivityUtils;
import app.storage.AppDirectories;

import java.io.File;

import valvidor.videotomp3converter.audioconverter.R;

public final class TabPagerAdapter extends FragmentPagerAdapter {

    public final Context context;

    public TabPagerAdapter(Context context, FragmentManager fragmentManager){
        super(fragmentManager);
        this.context = context;
    }
    @Override
    public int getCount() {
        // Must match the cases handled in getItem and getPageTitle. A position without a case
        // yields a null fragment.
        return 3;
    }

    /**
     * FragmentPagerAdapter calls this only when the manager does not already hold a fragment for
     * the position. The path arguments are therefore set once for each fragment it creates.
     */
    @Override
    public Fragment getItem(int position) {
        switch (position)
        {
            case 0:{
                String  path = AppDirectories.getAudioCutterDir().getAbsolutePath();

                Fragment fragment = new AudioListFragment();
                Bundle bundle = new Bundle();
                bundle.putString(ActivityUtils.ARG_PATH, path);
                fragment.setArguments(bundle);
                return fragment;
            }

            case 1:{

                String 	path = AppDirectories.getVideoCutterDir().getAbsolutePath();

                AudioSelectionFragment fragment = new AudioSelectionFragment();

                Bundle bundle = new Bundle();
                bundle.putString(ActivityUtils.ARG_PATH, path);
                fragment.setArguments(bundle);
                return fragment;
            }
            case 2:{

                // This value is replaced by the resolved directory's path below.
                String  path = AppDirectories.basePath;
                File file = new File(ActivityUtils.resolvePath(112, AppDirectories.videoToAudioFolder));
                // Creates the directory and any missing parents before it is passed on, so the
                // fragment receives a path that exists.
                if(!file.exists()){
                    file.mkdirs();
                }
                path = file.getAbsolutePath();

                Fragment fragment = new AudioListFragment();
                Bundle bundle = new Bundle();
                bundle.putString(ActivityUtils.ARG_PATH, path);
                fragment.setArguments(bundle);
                return fragment;
            }
        }
        // Reached only for positions outside 0 to 2.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        Context context = this.context;

        switch (position)
        {
            case 0:
                return context.getString(R.string.audio_cutter);

            case 1:
                return context.getString(R.string.video_cutter);

            case 2:
                return context.getString(R.string.video_to_audio);
        }

        // Positions outside 0 to 2 fall back to the base class's title.
        return super.getPageTitle(position);
    }
}
