/*
 * Started service that gets a location for one or more callers and passes it to GpsReceiver. Each
 * start adds the caller's request ID to requestIds. If no lookup is running, startLocating checks
 * permission and picks a provider. It seeds lastLocation from the last known fix, sends that as an
 * interim result, listens for updates and starts TimeoutTask. If a lookup is already running, the
 * current lastLocation is sent as an interim result instead. The run ends with a final send when
 * the first update arrives or the timer fires; that send stops listening, clears running and drops
 * the ID list. Because running and lastLocation are static, that state outlives a single service
 * instance.
 */
package la.droid.qr.gps;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Random;

import la.droid.qr.QrdLib;
import la.droid.qr.R;
import la.droid.qr.Preferencias;
import la.droid.qr.bigdata.GpsReceiver;
import la.droid.qr.comun.PermissionManager;
import la.droid.qr.comun.Util;

public class GpsService extends Service {

	// Atributos
	private static Location lastLocation = null;
	/**
	 * Static flag that blocks a second listener while one lookup is active; sendLocation(true)
	 * resets it.
	 */
	private static Boolean running = false;
	/**
	 * IDs of callers waiting on the current lookup; each send carries the whole list, and a final
	 * send sets it to null.
	 */
	private ArrayList<Integer> requestIds;
	private LocationListener locationListener = null;
	private LocationManager locationManager = null;
	private TimeoutTask timeoutTask = null;
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if(Build.VERSION.SDK_INT<26){
			try{
				// Below API 26 the service runs in the foreground under this notification until a
				// final send calls stopForeground.
				startForeground(1468674410, buildNotification());
			}catch(Exception e){}
		}
		if(requestIds==null) requestIds = new ArrayList<Integer>();
		if(intent!=null && intent.getExtras()!=null &&
				intent.getExtras().containsKey("la.droid.qr.gps.ID")){
			requestIds.add(intent.getExtras().getInt("la.droid.qr.gps.ID"));
		}
		if(!running){
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			startLocating();
		}else{
			// A caller that joins a running lookup at once gets the latest fix as a non-final
			// result.
			if(lastLocation!=null) sendLocation(false);
		}
		// START_NOT_STICKY: the system does not restart the service after killing it.
		return START_NOT_STICKY;
    }
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	private Notification buildNotification(){
		NotificationCompat.Builder n = new NotificationCompat.Builder(this, null);
		
		Intent btsIntent = QrdLib.createIntentForClass(this, Preferencias.class);
		btsIntent.putExtra("la.droid.qr.scroll_gps", true);
		btsIntent.putExtra("la.droid.qr.pref.ADVANCED", true);
		// nextInt(100)+20 gives a request code from 20 to 119.
		PendingIntent pi = PendingIntent.getActivity(this, new Random().nextInt(100)+20, btsIntent, 0);
				
		n.setOngoing(true).setContentTitle(getString(R.string.app_name))
			.setContentText(getString(R.string.getting_gps))
			.setSmallIcon(R.drawable.melrerel_custom_icon)
			.setTicker(getString(R.string.app_name));
		// API 16 and above show a settings action button; older versions open settings when the
		// notification is tapped.
		if(Build.VERSION.SDK_INT>=16){
			n.addAction(R.drawable.ic_gray_settings,getString(R.string.pref_titulo), pi);
		}else{
			n.setContentIntent(pi);
		}
		return n.build();
	}
	
	@SuppressLint("MissingPermission")private void startLocating(){
		synchronized(running){
		      
		    // Verificar permisos
	        if(PermissionManager.isGranted(PermissionManager.Permissions.LOCATION, getApplicationContext())){
	        	
			    // Registrar
	        	running = true;
	        	
			    // Determina si gps o network están activados
			    boolean gpsEnabled;
			    try{
			        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			    }catch(Exception e1){ gpsEnabled = false; }
			    boolean networkEnabled;
			    try{
			        networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			    }catch(Exception e1){ networkEnabled = false; }
			    // With both providers off, a blank Location is sent as the final result so waiting
			    // callers are not left hanging.
			    if(!gpsEnabled && !networkEnabled){
			    	lastLocation = new Location("");
			    	sendLocation(true);
			        return;
			    }
			    // GPS is preferred whenever it is enabled; network is used only as the fallback.
			    String provider = gpsEnabled ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
			      
			    // Coloca listener
			    locationListener = new LocationListener() {
			        public void onStatusChanged(String provider, int status, Bundle extras) {}
			        public void onProviderEnabled(String provider) {}
			        public void onProviderDisabled(String provider) {}
			        public void onLocationChanged(Location location) {
			        	lastLocation = location;
			        	sendLocation(true);
			        }
			    };
			      
			    // Empezar con las últimas ubicaciones conocidas
			    Location _gps;
			    Location _network;
			    try {
			        // If reading the last known location fails, the lookup ends with whatever
			        // lastLocation already holds, or a no-fix network Location if it is null.
			        _gps = locationManager.getLastKnownLocation(provider);
			        _network = locationManager.getLastKnownLocation(provider);
			    } catch (Exception e){
			    	sendLocation(true);
			    	return;
			    }
			    if(_gps!=null && _network==null){
			    	lastLocation = _gps;
			    }else if(_gps==null && _network!=null){
			    	lastLocation = _network;
			    }else if(_gps!=null && _network!=null){
			        if(_network.getTime()>_gps.getTime()){
			        	lastLocation = _network;
			        }else{
			        	lastLocation = _gps;
			        }
			    }
			    // Interim result; sendLocation(false) returns without sending when nothing is
			    // known yet.
			    sendLocation(false);
			    
			    // Empezar solicitudes de ubicación
			    try {
			        // Zero interval and distance ask for updates as soon as possible; the listener
			        // treats the first update as final.
			        locationManager.requestLocationUpdates(provider, 0L, 0f, locationListener);
			    } catch (Exception e){
			    	lastLocation = new Location("");
			    	sendLocation(true);
			    	return;
			    }
			    	
			    // Poner temporizador de tiempo máximo
			    // Esperar tiempo largo o corto si tenemos algo
			    // Si hay GPS o no hay ubicación esperar el tiempo largo
			    try{
			    	timeoutTask = new TimeoutTask();
			    	// gpsEnabled selects the 30 s or 10 s timeout in TimeoutTask.
			    	timeoutTask.execute(gpsEnabled);
			    }catch(Exception e){}
			    
	        }else{
	        	// Without location permission, a blank Location is sent as the final result.
	        	lastLocation = new Location("");
	        	sendLocation(true);
	        }
	        
		}
	}
     
    /**
     * Sends lastLocation to GpsReceiver; when finished is true it first stops the foreground
     * notification, the timer and the listener, and clears running.
     */
    private void sendLocation(boolean finished){
    	synchronized(running){
    		    	
    		if(finished){
    			try{
					stopForeground(true);
				}catch (Exception e){
				}
        		if(timeoutTask!=null){
				    try{
				         timeoutTask.cancel(true);
				         timeoutTask = null;
				    }catch(Exception e2){}
				}
				if(locationManager!=null && locationListener!=null){
				    locationManager.removeUpdates(locationListener);
				}
				running = false;
    		}
    		
    		if(lastLocation==null){
    			if(finished){
    				// A final send with no fix uses a network-provider Location with default
    				// values rather than skipping the callers.
    				lastLocation = new Location(LocationManager.NETWORK_PROVIDER);
    			}else{
    				return;
    			}
    		}
		    
		    // Avisar
		    Bundle extras = new Bundle();
		    extras.putIntegerArrayList("la.droid.qr.gps.ID", requestIds);
		    extras.putBoolean("la.droid.qr.gps.FINAL", finished);
	        extras.putDouble("la.droid.gps.lat", lastLocation.getLatitude());
	        extras.putDouble("la.droid.gps.long", lastLocation.getLongitude());
	        extras.putDouble("la.droid.gps.acc", lastLocation.getAccuracy());
	        extras.putDouble("la.droid.gps.alt", lastLocation.getAltitude());
	        extras.putString("la.droid.gps.provider", lastLocation.getProvider());
	        extras.putDouble("la.droid.gps.speed", lastLocation.getSpeed());
	        Intent intent = new Intent("la.droid.qr.bigdata.GpsInternalReceiver");
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtras(extras);
	        Util.log("GpsService", "Sending broadcast: "+lastLocation.getLatitude()+","+lastLocation.getLongitude());
	        // The Intent goes to GpsReceiver directly, not through the system broadcast mechanism.
	        GpsReceiver.receiveLocation(getApplicationContext(), intent);
	        // The next onStartCommand creates a fresh list for new callers.
	        if(finished) requestIds = null;
		}
    }
      
    // Temporizador
    private final class TimeoutTask extends AsyncTask<Boolean, Void, Boolean> {
        protected Boolean doInBackground(Boolean... gpsEnabled) {
        	int timeout = 10000;
            try{
            	// Example: GPS enabled, or no seeded fix, waits 30000 ms; network only with a
            	// seeded fix waits 10000 ms.
            	if(gpsEnabled[0] || lastLocation==null) timeout = 30000;
            	Util.log("GpsService", "Timer sleep: "+timeout);
                Thread.sleep(timeout);
                return true;
            }catch (Exception e){
                return false;
            }
        }
        protected void onPostExecute(Boolean done) {
            super.onPostExecute(done);
            Util.log("GpsService", "Timer: "+done);
            // Only a full sleep forces the final send; an interrupted or cancelled timer does
            // nothing.
            if(done) sendLocation(true);
        }
    }
	
}
