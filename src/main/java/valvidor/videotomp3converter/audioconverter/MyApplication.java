package valvidor.videotomp3converter.audioconverter;

import android.app.Application;
import android.graphics.Color;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;

import g1.c;

import java.util.ArrayList;

import v1.d_2;
import v1.e_2;
import v1.g_2;

/**
 * Exposes the running application through instance and holds shared defaults; selectedIndex and
 * scale start at -1.
 */
public class MyApplication extends Application {
    public static final String sleepIntentClassName;
    public static final int colorWhite;
    public static MyApplication instance;
    public int counter;
    public ArrayList<String> cachedItems;
    public boolean isBusy;
    public int selectedIndex;
    public float scale;

    static {
        colorWhite = Color.parseColor("#ffffff");
        Color.parseColor("#ffffff");
        sleepIntentClassName = "valvidor.videotomp3converter.audioconverter.SleepIntent";
    }

    public MyApplication() {
        selectedIndex = -1;
        isBusy = false;
        scale = -1f;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Any setup failure is printed and swallowed, so the app still starts.
        try {
            // Set first, so instance is already available even if the setup below throws.
            MyApplication.instance = MyApplication.this;

            e_2.a_2 b = new e_2.a_2(MyApplication.this);
            b.k = true;
            b.b = 480;
            b.c = 320;
            b.d = 480;
            b.e = 320;
            b.l = 500;
            b.r = c.a;
            b.j = 10;

            e_2 config = b.a();
            d_2 loader = d_2.b();

            // Initialise the image loader only once
            synchronized(loader) {
                // A non-null loader.a marks the shared loader as set up, so a later call keeps the
                // first config.
                if(loader.a == null)
                {
                    loader.b = new g_2(config);
                    loader.a = config;
                }
            }

            PreferenceManager.getDefaultSharedPreferences(MyApplication.this);
            // Lets AppCompat inflate vector drawables from resources on older platforms.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
