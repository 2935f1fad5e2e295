/*
 * Replaces GoogleApiClient.Builder under Robolectric so code talking to a watch gets a client that
 * is always connected. The builder keeps the connection callbacks it was given, and build hands
 * them to a Watch whose connect calls onConnected at once. Every call queued on the Watch is
 * searched by reflection for PutDataRequest fields, which are appended to the static SENT list;
 * nothing here clears it, so it collects across all clients built.
 */
package la.droid.qr.wear;

import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.wearable.PutDataRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * A paired watch: Play services' client connects at once, and each data item the app puts is kept
 * here, as it leaves the code.
 */
@Implements(GoogleApiClient.Builder.class)
public class ShadowGoogleApiClientBuilder {

    /** The data items put for the watch, in order. */
    public static final List<PutDataRequest> SENT = new CopyOnWriteArrayList<>();

    @RealObject
    private GoogleApiClient.Builder builder;
    /**
     * Only the last callbacks passed are kept, and build gives them to the new client.
     */
    private GoogleApiClient.ConnectionCallbacks callbacks;

    @Implementation
    protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks callbacks) {
        this.callbacks = callbacks;
        // Returning the real builder keeps chained builder calls working.
        return builder;
    }

    @Implementation
    protected GoogleApiClient build() {
        return new Watch(callbacks);
    }

    private static class Watch extends GoogleApiClient {
        private final ConnectionCallbacks callbacks;

        Watch(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        public <A extends Api.AnyClient, R extends com.google.android.gms.common.api.Result, T extends BaseImplementation.ApiMethodImpl<R, A>> T enqueue(T call) {
            // Walks the call's class and each superclass, because the request may sit in a field
            // declared on a parent; every PutDataRequest field found is added, and a call holding
            // none adds nothing. The call is returned as is, without being run.
            for (Class<?> type = call.getClass(); type != null; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (field.getType() == PutDataRequest.class) {
                        try {
                            field.setAccessible(true);
                            SENT.add((PutDataRequest) field.get(call));
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
            return call;
        }

        @Override
        public Looper getLooper() {
            // The main looper is reported, so work tied to the client is posted where
            // Robolectric's main looper runs it.
            return Looper.getMainLooper();
        }

        @Override
        public void connect() {
            // onConnected is called synchronously with no connection hint, so the app's connected
            // path runs inside connect.
            callbacks.onConnected(null);
        }

        /**
         * Connection, every API and every connect attempt are reported as successful, so no
         * failure path is ever taken.
         */
        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        public boolean hasConnectedApi(Api<?> api) {
            return true;
        }

        @Override
        public ConnectionResult getConnectionResult(Api<?> api) {
            return ConnectionResult.RESULT_SUCCESS;
        }

        @Override
        public ConnectionResult blockingConnect() {
            return ConnectionResult.RESULT_SUCCESS;
        }

        @Override
        public ConnectionResult blockingConnect(long time, TimeUnit unit) {
            return ConnectionResult.RESULT_SUCCESS;
        }

        /**
         * The remaining methods do nothing, return null or report no registration, as this client
         * keeps no listeners beyond the callbacks from the builder.
         */
        @Override
        public void disconnect() {
        }

        @Override
        public void reconnect() {
        }

        @Override
        public PendingResult<Status> clearDefaultAccountAndReconnect() {
            return null;
        }

        @Override
        public void stopAutoManage(androidx.fragment.app.FragmentActivity activity) {
        }

        @Override
        public boolean isConnecting() {
            return false;
        }

        @Override
        public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        }

        @Override
        public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) {
            return false;
        }

        @Override
        public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        }

        @Override
        public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        }

        @Override
        public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
            return false;
        }

        @Override
        public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }
    }
}
