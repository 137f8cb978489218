/*
 * Runs an audio extraction from a video in the background and keeps the service in the foreground
 * with a percentage notification while it works. Clients call start on the binder stub, which
 * passes the arguments to extract; extract stores them in fields, and startConvertion launches an
 * AsyncTask that reads those fields and calls the native converter. A CountDownTimer moves the
 * notification's percentage along in the meantime. When the task ends it stops the timer, scans
 * the output, opens a dialog or shows a failure toast, and stops the service. Tapping close on the
 * notification sends an action back to onStartCommand, which shuts everything down; the static
 * isProcessing and outPath let the stub report state to clients.
 */
package valvidor.videotomp3converter.audioconverter.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.RemoteException;
import androidx.core.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;

import valvidor.videotomp3converter.audioconverter.R;
import valvidor.videotomp3converter.audioconverter.activity.ExtractAudio;
import valvidor.videotomp3converter.audioconverter.activity.ResultActivity;
import valvidor.videotomp3converter.audioconverter.activity.ShowDialogueActivity;
import valvidor.videotomp3converter.audioconverter.natives.VideoToMp3;

public class VideoToAudioService extends Service {
    /**
     * The notification's close PendingIntent carries this action and onStartCommand compares
     * against it, so both sides depend on this one value.
     */
    private static String CLOSE_ACTION = "videoplayerclose";
    private boolean mServiceInUse = false;
    /**
     * Set from onStartCommand; stopSelf(mServiceStartId) stops the service only if no newer start
     * request has arrived since that id.
     */
    private int mServiceStartId = -1;
    /**
     * The stub keeps only a weak reference back to this service.
     */
    private final IBinder mBinder = new ServiceStub(this);

    /**
     * Written by extract on the calling thread and read by doInBackground on the worker thread, so
     * extract must fill them before the task runs.
     */
    String input;
    String output;
    String type;
    String encoding;
    String audio_bitrate;
    String quality;

    /**
     * Set by doInBackground and read by onPostExecute to choose between the success path and the
     * failure toast.
     */
    boolean error = false;
    private VideoToMp3 trimmer;
    static String outPath;
    /**
     * Static so the stub can report it; it is true only between the start and end of
     * doInBackground.
     */
    static boolean isProcessing = false;

    int duration;

    public static final int PLAYBACKSERVICE_STATUS = 108;


    @Override
    public void onCreate() {
        super.onCreate();
    }



    /**
     * Runs at every conversion start; asking to load a library that is already loaded is ignored,
     * so repeating the call is harmless.
     */
    private static void loadLibrary() {
        String abi = Build.CPU_ABI;
        Log.e("abi", abi);
        try {
            System.loadLibrary("ffmpeg");
            System.loadLibrary("video-to-mp3");
        }
        // Where the converter's stand-in runs, its native libraries are absent.
        catch (Exception | UnsatisfiedLinkError ex) {
        }

    }

    private convertFFmpeg obj_convertFFmpeg;
    public void startConvertion(int duration) {
        loadLibrary();
        if(isProcessing){
            Toast.makeText(getApplicationContext(), getString(R.string.wait), Toast.LENGTH_LONG).show();
        }
        // A cancelled run skips its onPostExecute body, so an older task cut off here cannot stop
        // the service or open the dialog for the new run.
        if(obj_convertFFmpeg!=null&&obj_convertFFmpeg.getStatus() != AsyncTask.Status.FINISHED){
            obj_convertFFmpeg.cancel(true);
            System.gc();
        }
        // The old timer is cancelled before its reference is replaced, otherwise both timers would
        // keep updating the notification.
        if (timer != null) timer.cancel();
        obj_convertFFmpeg = new convertFFmpeg(duration);
        obj_convertFFmpeg.execute();

        // The fake progress runs over a quarter of the duration in about 100 ticks: with a
        // duration of 60000 ms, it runs for 15000 ms with a tick every 150 ms, so the text climbs
        // from 1 % toward 100 %.
        int temp_duration=duration/4;

        long interval=(temp_duration)/(100);

        // Simulated progress: the native conversion reports none, so tick the notification
        timer = new CountDownTimer(temp_duration, interval) {
            int tick_num=0;
            @Override
            public void onTick(long millisUntilFinished) {
                tick_num++;
                updateNotification(tick_num);


            }

            @Override
            public void onFinish() {

            }
        }
                .start();

    }

    class convertFFmpeg extends AsyncTask<Object, String, String>
    {
        int vDuration = 0;



        public convertFFmpeg(int vDuration)
        {
            this.vDuration = vDuration;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // onPreExecute runs on the main thread, and updateNotification calls startForeground,
            // so the service is in the foreground, showing 10 %, before the native work begins.
            updateNotification(10);


        }

        @Override
        protected void onProgressUpdate(String... progress)
        {

        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // Only a run that was not cancelled stops the progress and the service. A successful
            // one scans the output and opens the dialog; a failed one says it failed.
            if(!isCancelled()) {
                if (timer != null) timer.cancel();
                if (!error) {
                    // The file is scanned so that media apps can find the new audio.
                    scanMedia(getApplicationContext(), new File(output));
                    Intent i = new Intent(getApplicationContext(),
                            ShowDialogueActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("file_path", VideoToAudioService.this.output);
                    startActivity(i);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed), Toast.LENGTH_LONG).show();
                }

                stopForeground(true);
                stopSelf(mServiceStartId);
                ExtractAudio.closeActivity();
            }
        }

        @Override
        protected String doInBackground(Object... params)
        {
            // Both branches of the switch run on the worker thread and block until the native call
            // returns.
            isProcessing = true;
            if(trimmer != null){
                trimmer = null;
            }
            int returnStatus = 0;
            trimmer = new VideoToMp3();

            try{
                // A null type throws and lands in the catch, which marks an error. Any type other
                // than "aac" or "mp3" leaves returnStatus at 0, so error ends up false.
                switch(type){
                    case "aac":
                        Log.e("service input", input);
                        Log.e("service out", output);
                        Log.e("service copyAac_", "copyAac_");
                        if (input != null && output !=null){
                            returnStatus = trimmer.copyAac_(input, output);}

                        break;

                    case "mp3":
                        // A null encoding throws here and is caught as an error. Any value other
                        // than "vbr" takes the constant-bitrate path.
                        if(encoding.equals("vbr")){
                            Log.e("service input", input);
                            Log.e("service out", output);
                            Log.e("service quality vbr", quality);
                            if (input!= null && output !=null && quality!=null){
                                returnStatus = trimmer.convertMp3_vbr(input, output, quality);}
                        }else{
                            Log.e("service input", input);
                            Log.e("service out", output);
                            Log.e("service bitrate cbr", audio_bitrate);
                            returnStatus = trimmer.convertMp3_cbr(input, output, audio_bitrate);
                        }

                        break;
                }



                // The native calls report success as 0; any other code counts as failure.
                error = (returnStatus == 0? false: true);
            }catch(Exception e){
                error = true;
            }
            // Reached after both success and a caught exception, so clients never see the flag
            // stuck at true.
            isProcessing = false;

            return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        this.mServiceInUse = true;
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        this.mServiceInUse = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mServiceStartId = startId;

        // With START_STICKY, the system may restart the service with a null intent, hence this
        // guard.
        if (intent != null) {
            String action = intent.getAction();
            String cmd = intent.getStringExtra("command");
            System.out.println("onStartCommand " + action + " / " + cmd);
            if (CLOSE_ACTION.equals(action)) {
                if (timer != null) timer.cancel();
                ExtractAudio.closeActivity();
                stopForeground(true);
                stopSelf();
            }
        }

        return Service.START_STICKY;
    }

    /**
     * Binder entry points for clients. They reach the service through the weak reference, or read
     * the outer class's static fields.
     */
    static class ServiceStub  extends VideoToAudioInterface.Stub {


        WeakReference<VideoToAudioService> mService;
        public WeakReference<VideoToAudioService> getMservice() {
            return mService;
        }

        ServiceStub(VideoToAudioService service) {
            mService = new WeakReference<VideoToAudioService>(service);
        }

        @Override
        public void stop() throws RemoteException {

        }

        @Override
        public void start(String input, String output, String type, String encoding, String bitrate, int quality, int duration)
                throws RemoteException {

            // The integer quality is turned into a string because the conversion code reads it as
            // a string.
            mService.get().extract(input,output,type, encoding, bitrate, quality+"", duration);

        }

        @Override
        public boolean isProcessing() throws RemoteException {
            return isProcessing;

        }

        @Override
        public String getOutputPath() throws RemoteException {
            // Gives "try again" until some extract call has set the static output path.
            return (outPath != null? outPath: "try again");
        }

    }

    @Override
    public boolean onUnbind(Intent intent) {
        mServiceInUse = false;
        // Returning true asks the system to call onRebind, not onBind, when a client binds again.
        return true;
    }


//for notification
    private CountDownTimer timer;
    /**
     * Each call rebuilds the whole notification and posts it with the same id,
     * PLAYBACKSERVICE_STATUS, so the shown one is replaced rather than added to.
     */
    private void updateNotification(int progress) {
        try {
            RemoteViews contentView = new RemoteViews(getPackageName(),
                    R.layout.notification);

            contentView.setTextViewText(R.id.title, String.valueOf(progress)+" %");


            // The close button targets this service explicitly through its component, so the tap
            // arrives in onStartCommand as CLOSE_ACTION.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ComponentName service = new ComponentName(this,
                        VideoToAudioService.class);
                Intent close = new Intent(CLOSE_ACTION);
                close.setComponent(service);
                PendingIntent closePending = PendingIntent.getService(this, 0,
                        close, 0);
                contentView.setOnClickPendingIntent(R.id.close, closePending);
            }


            NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_notification).setTicker(getString(R.string.app_name)).setAutoCancel(false).setOngoing(true);
            Notification status = null;

            final Intent notificationIntent =new Intent(this,
                    ResultActivity.class);

            final PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);



            // From Jelly Bean on, the custom layout replaces the notification's content view;
            // older versions get a standard title and text instead.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                contentView.setOnClickPendingIntent(R.id.content, pendingIntent);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    builder.setVisibility(Notification.VISIBILITY_PUBLIC);
                }
                status = builder.build();
                status.contentView = contentView;

            }else{
                builder.setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.app_name))

                        .setContentInfo(getString(R.string.app_name))
                        .setContentIntent(pendingIntent);

                status = builder.build();


            }
            startForeground(PLAYBACKSERVICE_STATUS, status);

        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // An unfinished task is cancelled so that its onPostExecute does nothing after the service
        // is gone.
        if(obj_convertFFmpeg!=null&&obj_convertFFmpeg.getStatus() != AsyncTask.Status.FINISHED){
            obj_convertFFmpeg.cancel(true);
            obj_convertFFmpeg=null;
        }
        if (timer != null) timer.cancel();
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * outPath is set here, before the conversion starts, so getOutputPath returns this path even
     * while the run is still in progress.
     */
    public void extract(String input, String output, String type, String encoding, String bitrate, String quality, int duration){
        this.input = input;
        this.output = output;
        outPath = output;
        this.type = type;
        this.encoding = encoding;
        this.audio_bitrate = bitrate;
        this.quality = quality;
        this.duration = duration;
        this.startConvertion(duration);
    }




    /**
     * Sends a media-scanner broadcast for the file's URI; any exception is printed and otherwise
     * ignored.
     */
    public static void scanMedia(Context c, File f)
    {
        try{
            Uri contentUri = Uri.fromFile(f);
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,contentUri);
            c.sendBroadcast(mediaScanIntent);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }


}
