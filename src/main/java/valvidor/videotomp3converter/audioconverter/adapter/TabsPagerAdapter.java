/*
 * Feeds a fragment pager three fixed pages, creating a new ResultTrimAudio, ResultTrimVideo or
 * ResultExAudio for indexes 0 to 2 and titling each page from string resources.
 */
package valvidor.videotomp3converter.audioconverter.adapter;

import android.content.Context;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import valvidor.videotomp3converter.audioconverter.R;
import valvidor.videotomp3converter.audioconverter.result.ResultExAudio;
import valvidor.videotomp3converter.audioconverter.result.ResultTrimAudio;
import valvidor.videotomp3converter.audioconverter.result.ResultTrimVideo;

public class TabsPagerAdapter extends FragmentPagerAdapter {
	Context mContext;

	public TabsPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		mContext = context;
	}

	/**
	 * Any other index returns null; a getCount of 3 keeps the pager from asking for such indexes.
	 */
	@Override
	public Fragment getItem(int index) {
		switch (index) {
		case 0:
			return new ResultTrimAudio();
		case 1:
			return new ResultTrimVideo();
		case 2:
			return new ResultExAudio();
		}

		return null;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		switch (position) {
		case 0:
			return mContext.getString(R.string.audio_cutter);
		case 1:
			return mContext.getString(R.string.video_cutter);
		case 2:
			return mContext.getString(R.string.video_to_audio);
		}
		// Positions outside 0 to 2 fall back to the base class title.
		return super.getPageTitle(position);
	}

	@Override
	public int getCount() {
		return 3;
	}

}
