package valvidor.videotomp3converter.audioconverter.activity;

import android.os.Bundle;

import d2.c;

/**
 * Pairs c.b().i on create with c.b().k on destroy, before super's teardown.
 */
public class Act_event_compat extends AdActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        c.b().i(this);
    }

    @Override
    public final void onDestroy() {
        c.b().k(this);
        super.onDestroy();
    }
}
