/*
 * Activity that obtains one location fix and returns it to its caller as an activity result.
 * onCreate reads the UI and time-limit extras, then startLocationUpdates seeds the fix from the
 * newest last-known location, listens on GPS (if enabled) and on network, and starts WaitTask. The
 * run ends through finishWithResult in one of three ways: a qualifying fix arrives, the timer
 * expires, or Back is pressed. A known location returns RESULT_OK with coordinate extras;
 * otherwise Back gives RESULT_CANCELED and a timeout gives RESULT_FIRST_USER.
 */
package la.droid.qr.gps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import la.droid.qr.R;

public class Gps extends Activity {

	// Atributos
	private Location location = null;
	private LocationListener locationListener = null;
	private LocationManager locationManager = null;
	/**
	 * Read once per startLocationUpdates; while it is false, a network fix is enough to finish.
	 */
	private boolean gpsEnabled = false;
	
	// Propiedades
	private boolean showUi = true;
	/**
	 * Seconds; WaitTask multiplies by 1000 for its sleeps.
	 */
	private int maxTime = 20;
	private WaitTask waitTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showUi = getIntent().getBooleanExtra("la.droid.gps.UI", true);
        maxTime = getIntent().getIntExtra("la.droid.gps.MAX_TIME", 20);
        
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        
        if(showUi){
        	setContentView(R.layout.loading);
        }
    
        startLocationUpdates();
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 0 restarts updates, which also re-reads whether GPS is enabled.
		if(requestCode==0){
			startLocationUpdates();
		}
	}
    
    private void startLocationUpdates(){
          
        // Determina si gps está activado
        try{
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }catch(Exception e1){}
          
        // Coloca listener
        locationListener = new LocationListener() {
            public void onStatusChanged(String provider, int status, Bundle extras) {}
            public void onProviderEnabled(String provider) {}
            public void onProviderDisabled(String provider) {}
            public void onLocationChanged(Location location) {
                Gps.this.location = location;
                // A GPS fix ends the run at once. A network fix ends it only when GPS was off at
                // start; otherwise that fix is just kept while waiting for GPS or the timer.
                if(LocationManager.GPS_PROVIDER.equals(location.getProvider()) || !gpsEnabled){
                    finishWithResult(false);
                }
            }
        };
          
        // Empezar con las últimas ubicaciones conocidas
        Location _gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location _network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if(_gps!=null && _network==null){
            location = _gps;
        }else if(_gps==null && _network!=null){
            location = _network;
        }else if(_gps!=null && _network!=null){
            // The fix with the later timestamp wins; on equal times the GPS fix is kept.
            if(_network.getTime()>_gps.getTime()){
                location = _network;
            }else{
                location = _gps;
            }
        }
          
        // Empezar solicitudes de ubicación
        if(gpsEnabled) locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000L, 1f, locationListener);
        // Network updates are always requested, so a fallback fix can still arrive when GPS is on.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000L, 1f, locationListener);
    
        // Poner temporizador de tiempo máximo
        // Esperar X segundos y luego confirmar ubicación
        // Si aún no hay ubicación esperar la mitad más
        try{
            waitTask = new WaitTask();
            waitTask.execute(gpsEnabled);
        }catch(Exception e){}
    }
    
    /**
     * force is true only from Back; it only changes the result code when no location was ever
     * obtained.
     */
    private void finishWithResult(boolean force){
        if(waitTask!=null){
            try{
                // Cancelling stops the pending timer from calling this method a second time.
                waitTask.cancel(true);
                waitTask = null;
            }catch(Exception e2){}
        }
        if(locationManager!=null && locationListener!=null){
            // Unregisters the listener so no further fixes arrive after the result is set.
            locationManager.removeUpdates(locationListener);
        }
        if(location!=null){
            Intent data = new Intent();
            data.putExtra("la.droid.gps.lat", location.getLatitude());
            data.putExtra("la.droid.gps.long", location.getLongitude());
            data.putExtra("la.droid.gps.acc", location.getAccuracy());
            data.putExtra("la.droid.gps.alt", location.getAltitude());
            data.putExtra("la.droid.gps.provider", location.getProvider());
            data.putExtra("la.droid.gps.speed", location.getSpeed());
            setResult(Activity.RESULT_OK, data);
        } else {
            // Back with no fix gives RESULT_CANCELED; a timeout with no fix gives
            // RESULT_FIRST_USER, letting the caller tell the two cases apart.
            setResult(force?Activity.RESULT_CANCELED:Activity.RESULT_FIRST_USER);
        }
        finish();
    }
      
    @Override
    public void onBackPressed() {
        // Cuando se presiona el botón Volver
        // Runs before super, whose finish would otherwise hand back its default cancel before
        // this result is set.
        finishWithResult(true);
        super.onBackPressed();
    }

    
    /**
     * Background timer that sleeps for maxTime and finishes the activity when that time runs out.
     */
    private final class WaitTask extends AsyncTask<Boolean, Void, Boolean> {
        
        protected Boolean doInBackground(Boolean... gpsEnabled) {
            try{
                // Example: maxTime 20 sleeps 20000 ms; if no fix exists yet it sleeps 10000 ms
                // more, 30 s in all.
                Thread.sleep(maxTime*1000);
                if(location==null){
                    Thread.sleep((maxTime*1000)/2);
                }
                return true;
            }catch (Exception e){
                // An interrupted sleep (for example from cancel(true)) returns false, so
                // onPostExecute does nothing.
                return false;
            }
        }
     
        protected void onPostExecute(Boolean done) {
            super.onPostExecute(done);
            // The isFinishing check skips finishing when another path has already ended the
            // activity.
            if(done && !Gps.this.isFinishing()) finishWithResult(false);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
}
