/*
 * Lets the user type a latitude and longitude as degrees, minutes and seconds and returns them to
 * the caller as decimal degrees. onCreate wires the six fields and the two buttons. When the
 * launching intent carries coordinate strings, it splits their formatted form to prefill the
 * fields. onClick parses and combines each axis, checks the range and finishes with RESULT_OK and
 * double extras. The close button finishes with RESULT_CANCELED and no data.
 */
package la.droid.qr;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import la.droid.qr.comun.Util;

/**
 * Selector/convertidor de grados minutos y segundos
 */
public class GradosMinSegundos extends AppCompatActivity implements
		View.OnClickListener {

	/**
	 * Degree, minute and second inputs for latitude, read in onClick and prefilled in onCreate;
	 * the three longitude fields below work the same way.
	 */
	private EditText latDegrees;
	private EditText latMinutes;
	private EditText latSeconds;
        
	private EditText longDegrees;
	private EditText longMinutes;
	private EditText longSeconds;
	
	private View btnAccept;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Util.trackScreen("GeoDegreesConverter");
		setContentView(R.layout.grados_minutos_segundos);
		
		latDegrees = (EditText)findViewById(R.id.txt_lat_grados);
		latMinutes = (EditText)findViewById(R.id.txt_lat_minutos);
		latSeconds = (EditText)findViewById(R.id.txt_lat_segundos);
		
		longDegrees = (EditText)findViewById(R.id.txt_long_grados);
		longMinutes = (EditText)findViewById(R.id.txt_long_minutos);
		longSeconds = (EditText)findViewById(R.id.txt_long_segundos);
		
		btnAccept = findViewById(R.id.btn_aceptar);
		btnAccept.setOnClickListener(this);
		
	    findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
	    /* cargar cordenadas anteriores si existen */
	    if (getIntent().getExtras() != null){
	    	// Both keys must hold parseable numbers whenever any extras are present, since neither
	    	// value is checked before parsing.
	    	double latitude = Double.valueOf(getIntent().getExtras().getString(Geo.EXTRA_LATITUDE));
	    	double longitude = Double.valueOf(getIntent().getExtras().getString(Geo.EXTRA_LONGITUDE));
	    	
	    	// After the degree, minute and second marks are removed, the text must split on spaces
	    	// into at least three parts, in degree, minute, second order.
	    	String lat = Util.formatCoordinate(latitude).replace("°", "").replace("'", "").replace("\"", "");
	    	String latVals[] = lat.split(" ");
	    	latDegrees.setText(latVals[0]);
	    	latMinutes.setText(latVals[1]);
	    	latSeconds.setText(latVals[2]);

	    	String longi = Util.formatCoordinate(longitude).replace("°", "").replace("'", "").replace("\"", "");
	    	String longVals[] = longi.split(" ");
	    	longDegrees.setText(longVals[0]);
	    	longMinutes.setText(longVals[1]);
	    	longSeconds.setText(longVals[2]);
	    }
	}
	
	public void onClick(View v) {
		double latitude = 0;
		try{
			// The sign of the degrees field is applied to minutes and seconds. The text check
			// catches "-0", which parses to -0.0 and is not below zero. Example: "-12", "30", "36"
			// gives -12 - 0.5 - 0.01 = -12.51.
			double latSign = 1f;
			double latDeg = Double.valueOf(latDegrees.getText().toString());
			
			if (latDeg < 0f || latDegrees.getText().toString().startsWith("-"))
				latSign = -1f;
			
			double latMin = Double.valueOf(latMinutes.getText().toString());
			latitude = latDeg + ((latMin / 60) * latSign);
			latitude = latitude + (Double.valueOf(latSeconds.getText().toString()) / 60 / 60 * latSign);
			
		} catch (Exception ex){
			// An empty or non-numeric value in any of the three fields lands here and stops
			// without returning a result.
			Util.showToast(this, R.string.geo_error_campos, Toast.LENGTH_LONG);
			return;
		}
		
		double longitude = 0;
		try{
			double longSign = 1f;
			double latDeg = Double.valueOf(longDegrees.getText().toString());
			
			if (latDeg < 0f || longDegrees.getText().toString().startsWith("-"))
				longSign = -1f;
			
			double longMin = Double.valueOf(longMinutes.getText().toString());
			longitude = latDeg + ((longMin / 60) * longSign);
			longitude = longitude + (Double.valueOf(longSeconds.getText().toString()) / 60 / 60 * longSign);
			
		} catch (Exception ex){
			Util.showToast(this, R.string.geo_error_campos, Toast.LENGTH_LONG);
			return;
		}

		// Bounds are exclusive, so exactly 90 or 180 in either direction is rejected.
		if (latitude <= -90 || latitude >= 90 || longitude <= -180 || longitude >= 180){
			Util.showToast(this, R.string.geo_error_90, Toast.LENGTH_LONG);
			return;
		}
	    
		/* devolver el valor a la aplicación */
		Intent result = new Intent();
		result.putExtra(Geo.EXTRA_LATITUDE, roundCoordinate(latitude));
		result.putExtra(Geo.EXTRA_LONGITUDE, roundCoordinate(longitude));
		setResult(RESULT_OK, result);
		finish();
	}
	
	/**
	 * Ajusta el resultado para que quede con 15 decimales
	 */
	private static double roundCoordinate(double input){
		// Scales by 10^15, rounds to the nearest long and scales back. The largest accepted
		// magnitude, 180, becomes 1.8e17, well inside the long range.
		return (double) Math.round(input * 1000000000000000.0) / 1000000000000000.0;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	    // onStart and onStop both pass this activity to Util.notifyContext.
	    Util.notifyContext(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	    Util.notifyContext(this);
	}  
  
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


}
