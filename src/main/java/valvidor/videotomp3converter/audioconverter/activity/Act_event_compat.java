package valvidor.videotomp3converter.audioconverter.activity;

import android.os.Bundle;

import org.greenrobot.eventbus.EventBus;

/**
 * Pairs EventBus register on create with unregister on destroy, before super's teardown.
 */
public class Act_event_compat extends AdActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public final void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
