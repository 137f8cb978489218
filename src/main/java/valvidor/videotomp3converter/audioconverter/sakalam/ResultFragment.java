/*
 * Builds the screen from fragment_result, gives its ViewPager a TabPagerAdapter and ties the
 * TabLayout to that pager, so tab titles and swipes follow the adapter's pages. Nothing is kept in
 * fields, so each onCreateView call builds a fresh pager and adapter.
 */
package valvidor.videotomp3converter.audioconverter.sakalam;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.ui2.TabPagerAdapter;

import valvidor.videotomp3converter.audioconverter.R;

/**
 * The output folder: a tab each for cut audio, cut video and audio converted from video.
 */
public class ResultFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_result, container, false);
        ViewPager pager = view.findViewById(R.id.viewpager);
        // With the child fragment manager, the tab pages are nested fragments of this one and live
        // and restore with it.
        pager.setAdapter(new TabPagerAdapter(getContext(), getChildFragmentManager()));
        ((TabLayout) view.findViewById(R.id.tabs)).setupWithViewPager(pager);
        return view;
    }
}
