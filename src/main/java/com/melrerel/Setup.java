package com.melrerel;

import android.os.AsyncTask;

import com.melrerel.connection.MelrerelClient;
import com.melrerel.inbox.Update;
import com.melrerel.utils.Utils;
import com.google.android.gcm.GCMRegistrar;

/**
 * Background SDK startup. Its Boolean result becomes MelrerelManager's ready flag. Any failed step
 * sets the result to false and skips every later step.
 */
public class Setup extends AsyncTask<Void, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean result = false;

        Utils.Debug("Setup DEBUG: 0/5 - start setup");

        MelrerelManager.setClient(new MelrerelClient());
        // Every later step is gated on the layout ids being resolved first.
        result = MelrerelManager.getLayoutIds(); // get the id's of the layouts

        boolean wasServerApplicationConfigurationUpdated = false;

        // If this is the first startup or there is a need to update the configuration from the server
        if ((MelrerelManager.getAppId() == 0 || MelrerelManager.timeToUpdateConfiguration()) && result) {
            Utils.Debug("Setup DEBUG: 1/5 - get server application configuration");
            try {
                result = MelrerelManager.getServerApplicationConfiguration();
            } catch (MelrerelClientException e) {
                Utils.DebugException(e);
                result = false;
            }
            wasServerApplicationConfigurationUpdated = true;
        }

        if ((MelrerelManager.getAppId() == 0 || wasServerApplicationConfigurationUpdated) && result) {
            try {
                // Make sure the device has the proper dependencies.
                GCMRegistrar.checkDevice(MelrerelManager.getContext());

                // Make sure the manifest was properly set.
                GCMRegistrar.checkManifest(MelrerelManager.getContext());
            } catch (UnsupportedOperationException | IllegalStateException e) {
                Utils.DebugException(e);
                return false;
            }

            final String regId = GCMRegistrar.getRegistrationId(MelrerelManager.getContext());
            // This registers with GCM only when there is no stored registration id and a non-empty
            // sender id. Without a sender id, the misleading "already registered" line is logged.
            if (regId.equals("") && MelrerelManager.getSenderId() != null && !MelrerelManager.getSenderId().equals("")) {
                Utils.Debug("Setup DEBUG: 2/5 - register in GCM using " + MelrerelManager.getSenderId());
                GCMRegistrar.register(MelrerelManager.getContext(), MelrerelManager.getSenderId());
            } else {
                Utils.Debug("Setup DEBUG: device already registered in GCM");
            }

            // Load the persistent messages only on the first execution
            boolean wasFirstTimeExecution = MelrerelManager.getSharedPreferences().getBoolean("FirstTimeExecution", true); 
            if (wasFirstTimeExecution) {
                // The flag defaults to true when the key is absent. Nothing in this class clears
                // it, so it must be reset elsewhere to stop repeated loads.
                new Update().execute("Persistent");
            }

        }

        if (result) {
            try {
                // Re-registration runs on every successful setup, not just the first, so the
                // server stays in sync.
                result = MelrerelManager.reRegisterDevice();
            } catch (MelrerelClientException e) {
                Utils.DebugException(e);
                result = false;
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        MelrerelManager.setReady(result);
    }

}
