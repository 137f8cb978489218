package valvidor.videotomp3converter.audioconverter.activity;

import android.os.Bundle;

import d2.c;

/**
 * Same pairing as Act_event_compat, but subclasses can override both methods.
 */
public class ActivityEventCompat extends AdActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        c.b().i(this);
    }

    @Override
    public void onDestroy() {
        c.b().k(this);
        super.onDestroy();
    }
}
