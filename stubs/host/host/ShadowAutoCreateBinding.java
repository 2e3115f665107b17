/*
 * Host wiring, not project code: a bind with BIND_AUTO_CREATE creates the service first, as the
 * system does, so the connection gets its binder even before a queued start reaches the service.
 */
package host;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl")
public class ShadowAutoCreateBinding extends ShadowContextImpl {

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        if (Device.running != null && (flags & Context.BIND_AUTO_CREATE) != 0) Device.running.autoCreate(intent);
        return super.bindService(intent, connection, flags);
    }
}
