/*
 * Starts VideoToAudioService and binds a connection to it in one call, then returns a ServiceToken
 * that pairs the context with the connection, because unbindFromService needs exactly that pair. A
 * failed bind gives null, and unbindFromService accepts null and does nothing.
 */
package valvidor.videotomp3converter.audioconverter.service;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * Binds the extract screen to VideoToAudioService.
 */
public final class JithinUtils {
    public static final class ServiceToken {
        final Context context;
        final ServiceConnection connection;

        ServiceToken(Context context, ServiceConnection connection) {
            this.context = context;
            this.connection = connection;
        }
    }

    public static ServiceToken bindToService(Context context, ServiceConnection connection) {
        Intent intent = new Intent(context, VideoToAudioService.class);
        // Because the service is started as well as bound, it keeps running after the last unbind
        // until something stops it.
        context.startService(intent);
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE) ? new ServiceToken(context, connection) : null;
    }

    public static void unbindFromService(ServiceToken token) {
        if (token != null) {
            token.context.unbindService(token.connection);
        }
    }
}
