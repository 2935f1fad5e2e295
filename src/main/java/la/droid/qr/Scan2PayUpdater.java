/*
 * Polls a remote service for the status of payments kept in history, records the ones that reached
 * a final status, and notifies the user. Each start acquires a partial wake lock and runs a
 * PollTask off the main thread. The task reads the payment history entries and asks the service
 * for the statuses of the non-final ones in one batch. It rewrites history for final ones and
 * keeps the first 3D Secure challenge. On completion it posts notifications, reschedules or
 * cancels the repeating alarm, and stops the service, whose onDestroy releases the wake lock.
 */
package la.droid.qr;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import la.droid.qr.menu.HistoryItem;
import la.droid.qr.zapper.constant.PaymentStatusEnum;
import la.droid.qr.zapper.remote.ZoomLoginService;
import la.droid.qr.zapper.remote.objects.ProcessPaymentResponse;
import la.droid.qr.zapper.remote.objects.ProcessPaymentResponseData;
import la.droid.zxing.result.PaymentParsedResult;

public class Scan2PayUpdater extends Service {
	/**
	 * Public so TDSecure can clear the sticky 3D Secure notification; it differs from
	 * NOTIFICATION_ID so both notifications can be shown at once.
	 */
	public static final int NOTIFICATION_3DS_ID = 10668;
	
	private static final int NOTIFICATION_ID = 10667;
	
	private static final String TAG = "la.droid.qr." + Scan2Pay.class.getSimpleName();
	
	/**
	 * Created once per service instance and not reference counted, so the single release in
	 * onDestroy frees it however many times acquire ran.
	 */
	private PowerManager.WakeLock mWakeLock;
	
	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}
	
	/**
	 * The intent's contents are not read, and every start launches a new PollTask.
	 */
	private void handleIntent(Intent intent) {
		FlurryAgent.logEvent("Scan2PayUpdater");
		
		final PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		if (mWakeLock == null) {
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			mWakeLock.setReferenceCounted(false);
		}
		mWakeLock.acquire();
		
		final PollTask doTask = new PollTask();
		doTask.execute();
	}
	
	/**
	 * Clears only the status-update notification, not the 3D Secure one.
	 */
	public static void cancelNotification(final Context context) {
		final NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(NOTIFICATION_ID);
	}
	
	/**
	 * Older platforms deliver starts here; onStartCommand is overridden without calling super, so
	 * on newer ones handleIntent runs once per start rather than twice.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		handleIntent(intent);
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		handleIntent(intent);
		
		// If the process dies before stopSelf, the system restarts the service with the same
		// intent, so a poll is not lost.
		return START_REDELIVER_INTENT;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		mWakeLock.release();
	}
	
	/**
	 * The first trigger comes one full period from now, used when a poll must be retried.
	 */
	private static void resetAlarm(final Context context) {
		setUpAlarm(context, false);
	}
	
	public static void setUpAlarm(final Context context) {
		setUpAlarm(context, true);
	}
	
	/**
	 * The period is read from a string resource in seconds, and a non-numeric value throws
	 * NumberFormatException. For example, with "60" and isFirstTimeASAP true, the first trigger is
	 * 5 s from now and the alarm repeats about every 60000 ms.
	 */
	private static void setUpAlarm(final Context context, final boolean isFirstTimeASAP) {
		final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		final int periodRepeat = Integer.parseInt(context.getString(R.string.settings_payment_status_update));
		c.add(Calendar.SECOND, isFirstTimeASAP ? 5 : periodRepeat);
		
		// Passing the same PendingIntent replaces any earlier alarm registered for it, so repeated
		// calls do not stack alarms.
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), 1000 * periodRepeat,
				getAlarmIntent(context));
	}
	
	private static void cancelAlarm(final Context context) {
		final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(getAlarmIntent(context));
	}
	
	/**
	 * The same component and request code 0 on every call yield a matching PendingIntent, which
	 * lets cancelAlarm remove the alarm set by setUpAlarm.
	 */
	private static PendingIntent getAlarmIntent(final Context context) {
		final Intent intent = new Intent(context, Scan2PayUpdater.class);
		final PendingIntent sender = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return sender;
	}
	
	/**
	 * Fields are written in doInBackground and read in onPostExecute, which AsyncTask runs on the
	 * main thread after the background work ends.
	 */
	private class PollTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Set when the request fails or a response keeps a payment pending, so onPostExecute
		 * reschedules instead of cancelling.
		 */
		private boolean mustRestartService = false;
		/**
		 * Counts history entries switched to a final status in this poll; the payment field holds
		 * the last one updated.
		 */
		private int updatedItems = 0;
		private PaymentParsedResult payment = null;
		// 3D Secure
		private PaymentParsedResult payment3dSecure = null;
		private String tdsecureUrl = null;
		
		@Override
		protected Void doInBackground(Void... params) {
			// When nothing is returned, every flag stays at its default, so onPostExecute cancels
			// the alarm.
			final List<HistoryItem> payments = QrdLib.getHistory(Scan2PayUpdater.this, "ZT:PAY:", false, false);
			
			if (payments != null && payments.size() > 0) {
				updatePayments(payments);
			}
			
			return null;
		}
		
		/**
		 * Non-final payments are collected with their ids and sent as one request. Each response
		 * entry is then matched back to its parsed payment by a linear scan on the payment id.
		 */
		private void updatePayments(final List<HistoryItem> payments) {
			PaymentParsedResult payment;
			
			final List<PaymentParsedResult> paymentsToUpdate = new ArrayList<PaymentParsedResult>();
			final List<String> paymentIds = new ArrayList<String>();
			for (final HistoryItem item : payments) {
				payment = new PaymentParsedResult(item.data);
				if (payment != null && !payment.getStatus().isFinal()) {
					// Actualizar
					paymentsToUpdate.add(payment);
					paymentIds.add(String.valueOf(payment.getPaymentId()));
				}
			}
			
			final ZoomLoginService svc = new ZoomLoginService(Scan2PayUpdater.this);
			final ProcessPaymentResponse response = svc.getPaymentStatuses(paymentIds);
			
			if (response != null) {
				for (final ProcessPaymentResponseData data : response.getData()) {
					final PaymentStatusEnum status = PaymentStatusEnum.getStatus(data.getPaymentStatusId());
					
					// TDSECURE
					if (status != null && payment3dSecure == null && (status.getId() == PaymentStatusEnum.TDSECURE.getId())) {
						for (final PaymentParsedResult item : paymentsToUpdate) {
							if (data.getPaymentId() == item.getPaymentId()) {
								payment3dSecure = item;
								tdsecureUrl = data.getSecureUrl();
								break;
							}
						}
					} else if (status != null && status.isFinal()) {
						PaymentParsedResult updatedPayment = null;
						for (final PaymentParsedResult item : paymentsToUpdate) {
							if (data.getPaymentId() == item.getPaymentId()) {
								updatedPayment = item;
								break;
							}
						}
						
						// Raw text is read before and after setStatus so the stored history entry
						// can be replaced by its updated form.
						if (updatedPayment != null) {
							final String oldContent = updatedPayment.getRawText();
							updatedPayment.setStatus(status);
							final String newContent = updatedPayment.getRawText();
							QrdLib.updatePaymentHistory(Scan2PayUpdater.this, oldContent, newContent);
							
							this.payment = updatedPayment;
							updatedItems++;
						}
					} else {
						mustRestartService = true;
					}
				}
			} else {
				// A null response is treated as a failure, so polling resumes one full period
				// later.
				mustRestartService = true;
			}
		}
		
		/**
		 * When a 3D Secure payment is pending and TDSecure is not already showing, TDSecure is
		 * launched directly and a non-clearable notification is posted. A count of 1 is bumped to
		 * 2 so the summary opens the history list rather than a single payment's details.
		 */
		private void createNotification() {
			final NotificationManager mNotificationManager = (NotificationManager) Scan2PayUpdater.this
					.getSystemService(Context.NOTIFICATION_SERVICE);
			
			if (payment3dSecure != null && tdsecureUrl != null && !TDSecure.isRunning) {
				if (updatedItems == 1)
					updatedItems++;
				
				// Launch webview with page
				final Intent tdSecureIntent = new Intent(Scan2PayUpdater.this, TDSecure.class);
				tdSecureIntent.putExtra(PaymentInfo.PARAM_AMOUNT, payment3dSecure.getAmount());
				tdSecureIntent.putExtra(PaymentInfo.PARAM_MERCHANT, payment3dSecure.getMerchant());
				tdSecureIntent.putExtra(TDSecure.PARAM_URL, tdsecureUrl);
				tdSecureIntent.putExtra(TDSecure.PARAM_RAW, payment3dSecure.getRawText());
				tdSecureIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				tdSecureIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(tdSecureIntent);
				
				final CharSequence tds_title = new StringBuilder(String.valueOf(payment3dSecure.getMerchant())).append(" - ")
						.append(getString(R.string.zapper_3d_secure)).toString();
				final CharSequence tds_text = getString(R.string.zapper_3d_setcure_pin);
				final Notification notif = new Notification(R.drawable.melrerel_custom_icon, tds_title, System.currentTimeMillis());
				notif.setLatestEventInfo(Scan2PayUpdater.this, tds_title, tds_text, PendingIntent.getActivity(Scan2PayUpdater.this,
						0, tdSecureIntent, PendingIntent.FLAG_UPDATE_CURRENT));
				notif.defaults = Notification.DEFAULT_ALL;
				notif.number = 1;
				notif.flags |= Notification.FLAG_NO_CLEAR;
				mNotificationManager.notify(NOTIFICATION_3DS_ID, notif);
			}
			
			// One update opens PaymentInfo with that payment's details; more than one opens the
			// history list with no extras.
			if (updatedItems != 0) {
				Class<? extends Activity> activityToUse;
				Bundle extras = new Bundle();
				
				if (updatedItems == 1) {
					// Una sola posible
					// Tenemos que llamar con PaymentInfo y con extras
					activityToUse = PaymentInfo.class;
					extras.putString(PaymentInfo.PARAM_AMOUNT, payment.getAmount());
					extras.putString(PaymentInfo.PARAM_CARD, payment.getCard());
					extras.putInt(PaymentInfo.PARAM_ID, payment.getPaymentId());
					extras.putString(PaymentInfo.PARAM_MERCHANT, payment.getMerchant());
					extras.putInt(PaymentInfo.PARAM_STATUS, payment.getStatus().getId());
				} else {
					// Mas de una cosa
					activityToUse = Historial.class;
				}
				
				final Intent intent = new Intent(Scan2PayUpdater.this, activityToUse);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtras(extras);
				// Request code 0 with FLAG_UPDATE_CURRENT makes a new notification replace the
				// extras of the previous pending intent.
				final PendingIntent details = PendingIntent.getActivity(Scan2PayUpdater.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				CharSequence text = null, title;
				
				title = new StringBuilder(Scan2PayUpdater.this.getString(R.string.qrdroid)).append(" - ")
						.append(payment.getMerchant()).toString();
				
				if (updatedItems == 1) {
					if (payment.getStatus().getId() == PaymentStatusEnum.SUCCESS.getId()) {
						// The resource text marks the value with X, which is turned into a format
						// argument before formatting. For example, with 3 updates the plural text
						// gets %1$d filled with 3.
						text = String.format(Scan2PayUpdater.this.getString(R.string.zapper_payment_updated_ok).replace("X", "%1$s"),
								payment.getAmount());
					} else {
						text = String.format(Scan2PayUpdater.this.getString(R.string.zapper_payment_updated_ko).replace("X", "%1$s"),
								payment.getAmount());
					}
				} else {
					text = String.format(Scan2PayUpdater.this.getString(R.string.zapper_payment_updated_plural).replace("X", "%1$d"),
							updatedItems);
				}
				
				final Notification notif = new Notification(R.drawable.melrerel_custom_icon, title, System.currentTimeMillis());
				notif.setLatestEventInfo(Scan2PayUpdater.this, title, text, details);
				notif.defaults = Notification.DEFAULT_ALL;
				notif.number = updatedItems;
				mNotificationManager.notify(NOTIFICATION_ID, notif);
			} else {
				// Reached when only a 3D Secure challenge was found, so polling stops until
				// TDSecure calls setUpAlarm after verification.
				mustRestartService = false;
			}
		}
		
		@Override
		protected void onPostExecute(final Void result) {
			// Notifications and a history refresh happen only if something changed or a 3D Secure
			// step is waiting.
			if (updatedItems > 0 || payment3dSecure != null) {
				createNotification();
				Historial.forceUpdate();
			}
			
			if (mustRestartService) {
				resetAlarm(Scan2PayUpdater.this);
			} else {
				cancelAlarm(Scan2PayUpdater.this);
			}
			
			// Stopping the service leads to onDestroy, which releases the wake lock.
			Scan2PayUpdater.this.stopSelf();
		}
	}
}
