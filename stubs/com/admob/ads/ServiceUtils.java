/*
 * Stand-in for the FFmpeg kit's service helper (com.admob.ads): binds an activity to CmdService.
 */
package com.admob.ads;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public class ServiceUtils {
    public static class ServiceToken {
        final Context context;
        final ServiceConnection connection;

        ServiceToken(Context context, ServiceConnection connection) {
            this.context = context;
            this.connection = connection;
        }
    }

    public static ServiceToken bindToService(Context context, ServiceConnection connection) {
        Intent intent = new Intent(context, CmdService.class);
        context.startService(intent);
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE) ? new ServiceToken(context, connection) : null;
    }

    public static void unbindFromService(ServiceToken token) {
        if (token != null) {
            token.context.unbindService(token.connection);
        }
    }
}
