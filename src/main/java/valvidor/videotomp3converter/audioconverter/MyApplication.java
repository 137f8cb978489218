/*
 * Sets up process-wide state when the app starts: it publishes itself in the static instance,
 * configures the Universal Image Loader singleton once, loads the default shared preferences and
 * enables vector drawables from resources. Any exception in this setup is printed and swallowed,
 * so the app still starts with whatever part succeeded.
 */
package valvidor.videotomp3converter.audioconverter;

import android.app.Application;
import android.graphics.Color;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.ArrayList;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MyApplication extends Application {
    public static final String sleepIntentClassName;
    public static final int colorWhite;
    public static MyApplication instance;
    public int counter;
    public ArrayList<String> cachedItems;
    public boolean isBusy;
    public int selectedIndex;
    /**
     * Starts at -1f, as selectedIndex starts at -1; nothing in this class changes either.
     */
    public float scale;

    static {
        colorWhite = Color.WHITE;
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
        try {
            // Assigned first, so instance is set even if the loader setup below throws.
            MyApplication.instance = MyApplication.this;

            // The memory cache keeps one decoded size per image, capped at 480x320, the disk cache
            // holds up to 500 files, and 10 threads load images.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(MyApplication.this)
                    .denyCacheImageMultipleSizesInMemory()
                    .memoryCacheExtraOptions(480, 320)
                    .diskCacheExtraOptions(480, 320, null)
                    .diskCacheFileCount(500)
                    .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                    .threadPoolSize(10)
                    .build();
            ImageLoader loader = ImageLoader.getInstance();

            // Initialise the image loader only once
            synchronized(loader) {
                // An initialised loader keeps the first config.
                if(!loader.isInited())
                {
                    loader.init(config);
                }
            }

            // The returned preferences are not kept; the call only loads the default file early.
            PreferenceManager.getDefaultSharedPreferences(MyApplication.this);
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
