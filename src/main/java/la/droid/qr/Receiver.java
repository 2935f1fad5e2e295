/*
 * Turns a broadcast's "referrer" extra into a tracking request. The extra is URL-decoded into the
 * query of a tracking URL, and a background task adds a session, an MD5 signature and the device
 * model before sending one HTTP GET. Exceptions in both steps are caught and ignored.
 */
package la.droid.qr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import java.net.URLDecoder;
import java.net.URLEncoder;

import la.droid.qr.comun.Util;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Receiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// All three checks are needed because getExtras and getString return null when absent, so
		// a broadcast without a referrer does nothing.
		if (intent != null && intent.getExtras() != null && intent.getExtras().getString("referrer") != null)
		{
			try
			{
				// A referrer with a malformed escape throws here and is dropped.
				final String cadena = "http://tracking.example/referrer.php?"+URLDecoder.decode(intent.getExtras().getString("referrer"));
				// The request runs on the AsyncTask's background thread because onReceive runs on
				// the main thread.
				new RegisterReferrer(context).execute(cadena);
			}
			catch(Exception ex)
			{
				
			}
		}
	}

	public static class RegisterReferrer extends AsyncTask<String, Void, Void>
	{
		private final Context context;

		public RegisterReferrer(final Context context)
		{
			this.context = context;
		}

		@Override
		protected Void doInBackground(String... params)
		{
			final DefaultHttpClient cliente = Util.obtenerClienteHttp();
			try
			{
				final String sesion = Referrer.pedirSesion(context);

				// A null or blank session ends the task before any request is built or sent.
				if (sesion == null || "".equals(sesion.trim()))
				{
					return null;
				}
				
				String cadena = params[0];

				final Uri  myUri        = Uri.parse(cadena);
				
				if (myUri != null)
				{
					// Signature over the UTM parameters and the session, wrapped in fixed salts
					cadena += "&new_session="+sesion+"&md5="+Util.md5("SALT_PREFIX"+"|"+myUri.getQueryParameter("utm_source")+"|"+myUri.getQueryParameter("utm_medium")+"|"+myUri.getQueryParameter("utm_content")+"|"+myUri.getQueryParameter("utm_campaign")+"|"+myUri.getQueryParameter("utm_term")+"|"+"SALT_SUFFIX"+sesion);
					
					// Build.MODEL is URL-encoded because model names can contain spaces.
					cadena += "&model="+URLEncoder.encode(Build.MODEL);
					
					final HttpGet get = new HttpGet(la.droid.qr.comun.HttpUtil.serverUrl(cadena));
					
					final HttpResponse response = cliente.execute(get);
					
					final HttpEntity entity = response.getEntity();

					cliente.getConnectionManager().shutdown();
				}
			}
			catch(Exception ex)
			{
				// Shutdown is repeated here so connections are released after a failed request,
				// and a failure of the shutdown itself is ignored.
				try
				{
					cliente.getConnectionManager().shutdown();
				}
				catch(Exception ex1)
				{
					
				}				
			}
			return null;
		}
	}
}
