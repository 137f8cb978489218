/*
 * Ties subclasses' EventBus registration to the span between the fragment's create and destroy.
 */
package base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the list fragments: registered on EventBus while it lives, and a flag that its list has
 * been loaded.
 */
public class BaseFragment extends Fragment {
    public boolean dataLoaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus rejects a class that has no @Subscribe methods, so every subclass must declare
        // at least one.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
