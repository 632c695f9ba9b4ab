/*
 * Connects the app to the market billing service. The public methods build request objects and
 * call runRequest. onServiceConnected stores the binder, then drains the static pendingRequests
 * queue in order and stops the service with the highest start id it saw. onStart dispatches
 * intents by action: it confirms notifications, fetches purchase information, parses a
 * purchase-state change into one handler thread per purchase, or routes a response code to the
 * request stored under its id in requestsById.
 */
package com.ixrazo.fancywidgets.billing;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class BillingService extends Service implements ServiceConnection {

	/**
	 * Static, so every instance shares one binder. It is null until connected and again after a
	 * disconnect.
	 */
	static IMarketBillingService marketService;

	/**
	 * FIFO queue. Requests are taken from the head and removed only after they run successfully.
	 */
	static LinkedList pendingRequests = new LinkedList();

	/**
	 * get is called with a long that autoboxes to Long, so a lookup matches only when the keys are
	 * Long.
	 */
	static HashMap requestsById = new HashMap();

	public final void attachContext(Context context) {
		// Gives an object created with new a base context, so bindService and the other Context
		// calls work.
		attachBaseContext(context);
	}

	public final boolean checkBillingSupported() {
		return new CheckSupportedRequest(this).runRequest();
	}

	public final boolean isPurchased(String productId) {
		return new IsPurchasedRequest(this, productId).runRequest();
	}

	public final boolean restoreTransactions() {
		return new RestoreTransactionsRequest(this).runRequest();
	}

	final boolean bindMarketService() {
		try {
			// A false result and a SecurityException both end in a false return, logged
			// differently.
			boolean bindResult = bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND"), this, Context.BIND_AUTO_CREATE);
			if (bindResult) {
				return true;
			} else {
				Log.e("BillingService", "Could not bind to service.");
			}
		} catch (SecurityException e) {
			Log.e("BillingService", "Security exception: " + e);
		}
		return false;
	}

	public final void unbindMarketService() {
		try {
			unbindService(this);
		} catch (IllegalArgumentException e) {
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.d("BillingService", "Billing service connected");
		marketService = IMarketBillingService.Stub.asInterface(service);

		// The -1 sentinel means stopSelf is skipped when no request ran.
		int lastStartId = -1;

		while (true) {
			BillingRequest request = (BillingRequest) pendingRequests.peek();
			if (request == null) {
				break;
			}

			// If a request fails, the service rebinds and returns, leaving that request at the
			// head to retry on the next connect. Otherwise it is dequeued and the highest start id
			// is kept: start ids 3, 7, 5 end with lastStartId 7.
			if (request.runIfConnected()) {
				pendingRequests.remove();

				if (lastStartId < request.getStartId()) {
					lastStartId = request.getStartId();
				}
			} else {
				bindMarketService();
				return;
			}
		}
		if (lastStartId >= 0) {
			// stopSelf(int) stops the service only if no newer start id has arrived since.
			stopSelf(lastStartId);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.w("BillingService", "Billing service disconnected");
		marketService = null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// A null intent is ignored.
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if ("com.ixrazo.fancywidgets.CONFIRM_NOTIFICATION".equals(action)) {
			String[] notifyIds = intent.getStringArrayExtra("notification_id");
			confirmNotifications(startId, notifyIds);
		} else if ("com.ixrazo.fancywidgets.GET_PURCHASE_INFORMATION".equals(action)) {
			// A single notification id is wrapped in a one-element array so it fits the same
			// request type.
			String[] notifyIds = { intent.getStringExtra("notification_id") };
			GetPurchaseInfoRequest getPurchaseInfoRequest = new GetPurchaseInfoRequest(this, startId, notifyIds);
			getPurchaseInfoRequest.runRequest();
		} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			String signedData = intent.getStringExtra("inapp_signed_data");
			String signature = intent.getStringExtra("inapp_signature");
			ArrayList purchases = PurchaseParser.parse(signedData, signature);
			// If parsing returns null, handling stops without confirming any notification.
			if (purchases == null) {
				return;
			}
			ArrayList notifyList = new ArrayList();
			Iterator iterator = purchases.iterator();
			while (iterator.hasNext()) {
				PurchaseInfo purchaseInfo = (PurchaseInfo) iterator.next();
				// Only purchases that carry a notification id are confirmed. Each purchase gets
				// its own handler thread, started before the confirmation is sent.
				if (purchaseInfo.notificationId != null) {
					notifyList.add(purchaseInfo.notificationId);
				}
				new Thread(new PurchaseStateChangedHandler(purchaseInfo.purchaseState, purchaseInfo.productId, purchaseInfo.purchaseTime, purchaseInfo.developerPayload, this, signedData, signature)).start();
			}
			if (!notifyList.isEmpty()) {
				String[] notifyIds = new String[notifyList.size()];
				notifyList.toArray(notifyIds);
				confirmNotifications(startId, notifyIds);
			}
		} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			long requestId = intent.getLongExtra("request_id", -1L);
			// A missing response code falls back to the ordinal of RESULT_ERROR.
			int responseCodeIndex = intent.getIntExtra("response_code", ResponseCode.RESULT_ERROR.ordinal());
			ResponseCode responseCode = ResponseCode.valueOf(responseCodeIndex);
			BillingRequest request = (BillingRequest) requestsById.get(requestId);
			if (request != null) {
				request.responseCodeReceived(responseCode);
			}
			// The entry is removed whether or not a request matched. A missing request_id looks up
			// -1L.
			requestsById.remove(requestId);
		}
	}

	private boolean confirmNotifications(int startId, String[] notifyIds) {
		ConfirmNotificationsRequest confirmNotificationsRequest = new ConfirmNotificationsRequest(this, startId, notifyIds);
		return confirmNotificationsRequest.runRequest();
	}
}
