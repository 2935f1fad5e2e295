/*
 * Handles network-change broadcasts only while QrdLibApplication.a() reports the app as on, and
 * then starts four independent tasks.
 */
package la.droid.lib.zapper.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenlaro.bigdata.a_2;

import la.droid.lib.QrdLibApplication;
import la.droid.lib.Scan2Pay;
import la.droid.lib.zapper.c.c;
import la.droid.lib.zapper.remote.b.a;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) 
    {
    	if (!QrdLibApplication.a())
    	{
    		la.droid.lib.comun.s.b("NetworkChangeReceiver", "App is off, exit...");
    		return;
    	}
    	else
    	{
    		la.droid.lib.comun.s.b("NetworkChangeReceiver", "App is on, OK");
    	}
    	
    	// Each task has its own try block with errors swallowed, so one failure does not stop the
    	// later ones.
    	try { new c(context).execute(); } catch (Exception e) { }
    	try { Scan2Pay.e(); } catch (Exception e) { }
    	try { la.droid.lib.comun.s.a(new a(context), new Void[0]); } catch (Exception e) { }
    	try { new a_2(context, la.droid.lib.zapper.d.a.a(context)).a(); } catch (Exception e) { }
   	
    }
}
