package app.ifree.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Purchase process - class to show process of purchase using Inapps SDK<br>
 * 
 */
public class Purchase implements IPurchasing, IPurchaseListener {

	private int priceGroup;				// Price group identifier
	private String gameId;					// Game identifier
	/**
	 * Holds the code of the most recent callback, including error codes, rather than a stage that
	 * only advances; the getters compare it numerically, so any higher code passes their checks.
	 */
	private int state = 0;					// Current state of purchase process
	private IPurchaseListener listener;		// Result listener
	private Context ctx;					// Context
	private Thread t;						// Init thread
	
	private String price;					// Price for current user
	private String body;					// SMS body for current user
	private String phone;					// SMS phone for current user
	private String id;						// User id

	private String[] countries;				// Countries names List
	private String[] countriesMcc;			// Countries codes List
	private int selected_country = -1;		// Country index in list, selected by user in country selection dialog
	private static final int NO_SELECTION = -1;
	private String language;				// Current Locale
	private String wifi_info;				// Purchase info received for the no-SIM case
	
	private boolean sms_in_process;			// Flag to check if we have SMS request in process
	private boolean can_purchase;			// Flag to provide possibility of purchase 
	
	/**
	 * split() takes a regular expression, so the separators are written as character classes; a
	 * bare "|" would split between every character.
	 */
	private static final String SEPARATOR_1 = "[,]";
	private static final String SEPARATOR_2 = "[|]";
			
	private final Object mutex = new Object();
	/**
	 * Shared by all instances; each constructor adds one, and DataService is stopped only when
	 * destroy() brings it back to zero.
	 */
	private static int counter = 0;

	/**
	 * Purchase object constructor
	 * 
	 * @param pricegroup - Price Group ID
	 * @param game - Game ID
	 * @param ctx - Application context
	 * @param listener - Result listener
	 */
	public Purchase(int pricegroup, String game, Context ctx, IPurchaseListener listener) {
		priceGroup = pricegroup;
		gameId = game;
		this.ctx = ctx;
		this.listener = listener;
		// DataService is started before init(), because the init thread polls
		// DataService.getSimStatus().
		DataService.actionStart(this.ctx);
		Purchase.counter++;
		init();
	}
	
	/**
	 * Purchase object constructor - here we try to get Activity instance immediatelly
	 * 
	 * @param pricegroup - Price Group ID
	 * @param game - Game ID
	 * @param listener - Result listener
	 * @exception IllegalPurchaseListener
	 */
	public Purchase(int pricegroup, String game, IPurchaseListener listener) throws IllegalPurchaseListener {
		// This form uses the listener as its Context, so it must be an Activity; otherwise it
		// throws before any field or the counter changes.
		if (!(listener instanceof Activity))
			throw new IllegalPurchaseListener();
			
		priceGroup = pricegroup;
		gameId = game;
		this.listener = listener;
		ctx = (Activity)listener;
		DataService.actionStart(ctx);
		Purchase.counter++;
		init();
	}

	/**
	 * Purchase object constructor for application state check 
	 * 
	 * @param uid - User ID
	 * @param game - Game ID 
	 * @param ctx - Application context
	 * @param listener - Result listener
	 */
	public Purchase(String uid, String game, Context ctx, IPurchaseListener listener) {
		this.listener = listener;
		this.ctx = ctx;
		DataService.actionStart(ctx);
		id = uid;
		gameId = game;
		can_purchase = false;
		Purchase.counter++;
		initForCheck();
	}
	
	/**
	 * Purchase object constructor for application state check - here we try to get Activity
	 * instance immediatelly
	 * 
	 * @param uid - User ID
	 * @param game - Game ID 
	 * @param listener - Result listener
	 * @exception IllegalPurchaseListener
	 */
	public Purchase(String uid, String game, IPurchaseListener listener) throws IllegalPurchaseListener {
		if (!(listener instanceof Activity))
			throw new IllegalPurchaseListener();
		
		this.listener = listener;
		ctx = (Activity)listener;
		DataService.actionStart(ctx);
		id = uid;
		gameId = game;
		can_purchase = false;
		Purchase.counter++;
		initForCheck();
	}

	/**
	 * Polls the SIM status every 500 ms on a background thread. Status 1 requests the price and
	 * status 2 the countries list; any other value keeps waiting. One request is made, then the
	 * thread clears t and ends; an interrupt during sleep also ends it.
	 */
	private void init() {
		t = new Thread() {
			public void run() {
				// Wait until the SIM status is known, then request price or countries list
				while (!t.isInterrupted())
					try {
						switch(DataService.getSimStatus()) {
							case 1:
								requestInfo();
								break;
							case 2:
								requestCountriesList();
								break;
							default:
								Thread.sleep(500);
								continue;
							}
						break;
					} catch (InterruptedException e) {
						break;
					}
				t = null;
			}
		};
		t.start();
	}

	/**
	 * Same polling as init(), but status 1 or 2 only enables requestCheck().
	 */
	private void initForCheck() {
		t = new Thread() {
			public void run() {
				// Wait until the SIM status is known, then allow the check
				while (!t.isInterrupted())
					try {
						switch(DataService.getSimStatus()) {
							case 1:
							case 2:
								can_purchase = true;
								break;
							default:
								Thread.sleep(500);
								continue;
							}
						break;
					} catch (InterruptedException e) {
						break;
					}
				t = null;
			}
		};
		t.start();
	}
	
	/**
	 * Tells whether the check process may be started
	 * 
	 * @return true if you can use requestCheck() method
	 */
	public boolean canCheck() {
		return can_purchase;
	}
	
	/**
	 * Stops purchase process and frees used resources
	 * 
	 */
	public void destroy() {
		// Call once per instance; every call lowers the shared counter.
		Purchase.counter--;
		if (Purchase.counter == 0)
			DataService.actionStop();
		if (t != null) {
			t.interrupt();
			t = null;
		}
	}

	/**
	 * Returns user ID
	 * 
	 * @return String id
	 */
	public String getId() {
		return id;
	}
	
	// request list of countries for the current locale
	protected void requestCountriesList() {
		String _language = ctx.getResources().getConfiguration().locale.getLanguage();
		// Needs at least two letters; only the first two are sent, lowercased, e.g. "EN" gives
		// "en". Otherwise code 14 is reported with null data.
		if (_language != null && !_language.equalsIgnoreCase("") && _language.length() >= 2) {
			language = _language.toLowerCase().substring(0, 2);
			DataService.request(1000, "http://inapps.purchase-server.example/country?&locale=" +
					language, this);
		} else {
			callback(14, null);
		}
	}
	
	protected void requestInfo() {
		DataService.request(1001, "http://inapps.purchase-server.example/price?priceGroup=pricegroup" + priceGroup + "&gameId=" + 
				gameId, this);
	}
	
	/**
	 * Showing country selection dialog to user. Here
	 * we can request price - see in requestCountryInfo(mcc)
	 * 
	 * @param listener, OnCancelListener, if null - standard cancel process
	 * @exception IllegalPurchaseState
	 */
	public void showCountrySelectionDialog(DialogInterface.OnCancelListener listener) throws IllegalPurchaseState {
		// The list comes from the countries arrays filled by callback code 4, so a state below 4
		// is rejected.
		if (state < 4)
			throw new IllegalPurchaseState();
		// Reset so the selection getters return null until the user picks an entry in this dialog.
		selected_country = NO_SELECTION;
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx).setItems(countries, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				selected_country = which;
				// The listener receives code 6 before the country price request is sent.
				callback(6, null);
				DataService.request(1002, "http://inapps.purchase-server.example/price?priceGroup=pricegroup" + priceGroup + "&gameId=" + gameId + "&mcc=" + 
							countriesMcc[selected_country] +
							"&locale=" + language, Purchase.this);
			}
		});
		// With no listener given, cancelling reports code 5 through callback().
		if (listener == null)
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					callback(5, null);				
				}
			});
		else
			dialog.setOnCancelListener(listener);
		dialog.show();
	}

	/**
	 * Returns name of country which was selected by user
	 * 
	 * @return country name or null if user still did not performed selection
	 * @exception IllegalPurchaseState
	 */
	public String getSelectedCountryName() throws IllegalPurchaseState {
		if (state < 4)
			throw new IllegalPurchaseState();
		return (selected_country == NO_SELECTION ? null : countries[selected_country]);
	}

	/**
	 * Returns code of country which was selected by user
	 * 
	 * @return country code or null if user still did not performed selection
	 * @exception IllegalPurchaseState
	 */
	public String getSelectedCountryMcc() throws IllegalPurchaseState {
		if (state < 4)
			throw new IllegalPurchaseState();
		return (selected_country == NO_SELECTION ? null : countriesMcc[selected_country]);
	}

	/**
	 * Manually request for country specific price. Country (mcc) should be selected
	 * 
	 * @param mcc - code of country
	 */
	public void requestCountryInfo(String mcc) {
		String _language = ctx.getResources().getConfiguration().locale.getLanguage();
		if (_language != null && !_language.equalsIgnoreCase("") && _language.length() >= 2) {
			language = _language.toLowerCase().substring(0, 2);
			DataService.request(1002, "http://inapps.purchase-server.example/price?priceGroup=pricegroup" + priceGroup + "&gameId=" + gameId + "&mcc=" + 
					mcc + "&locale=" + language, this);
		} else {
			callback(14, null);
		}
	}
	
	/**
	 * Returns current price in SMS purchase
	 * 
	 * @return price, if already request price is already sent - else throws IllegalPurchaseState
	 * @exception IllegalPurchaseState
	 */
	public String getPrice() throws IllegalPurchaseState {
		if (state < 1)
			throw new IllegalPurchaseState();
		return price;
	}
	
	/**
	 * Returns price in Wifi purchase
	 * 
	 * @return data, if already wifi info is already requested and received
	 * @exception IllegalPurchaseState
	 */	
	public String getWifiPurchaseInfo() throws IllegalPurchaseState {
		if (state < 7)
			throw new IllegalPurchaseState();
		return wifi_info;
	}
	
	/**
	 * Sending purchase request
	 * 
	 * @exception IllegalPurchaseState
	 */
	public void sendSms() throws IllegalPurchaseState {
		if (state < 1)
			throw new IllegalPurchaseState();
		// Ignored silently if purchase is not enabled or an SMS is still pending; the pending flag
		// clears only on callback code 2 or 3.
		if (!can_purchase || sms_in_process)
			return;
		sms_in_process = true;
		ContentValues cv = new ContentValues();
		cv.put("phone", phone);
		cv.put("body", body);
		DataService.request(1003, cv, this);
	}
	
	/**
	 * Check application state. Allowed if purchase is possible and no SMS is in process
	 */
	public void requestCheck() {
		if (!can_purchase || sms_in_process)
			return;
		DataService.request(1004, "http://inapps.purchase-server.example/check?&uid=" + id + "&gameId=" + 
				gameId, this);
	}

	public void callback(int code, Object data) {
		// One callback at a time updates the fields, and the listener is notified while the lock
		// is held.
		synchronized(mutex) {
			// Set for every code, errors included, before the code is handled.
			state = code;
			ContentValues cv;
			switch (code) {
				case 1:
					cv = (ContentValues)data;
					price = cv.getAsString("price");
					body = cv.getAsString("body");
					id = cv.getAsString("id");
					phone = cv.getAsString("phone");
					// A price response enables sendSms() and requestCheck().
					can_purchase = true;
					HackedLog.d("%% InAppsPurchase %%", "data={price=" +
							price + ", body=" + body + ", id=" + id + ", phone=" + phone + "}");
					listener.callback(code, data);
					break;
				case 2:
				case 3:
					sms_in_process = false;
					listener.callback(code, data);
					break;
				case 13:	
					cv = (ContentValues)data;
					String message = cv.getAsString("error");
					HackedLog.d("%% InAppsPurchase %%", "Message from server : {" + message + "}");
					// For code 13 the listener gets the error text, not the ContentValues.
					listener.callback(code, message);
					break;
				case 4:
					cv = (ContentValues)data;					
					String country = cv.getAsString("country");			
					can_purchase = true;
					HackedLog.d("%% InAppsPurchase %%", "data={country=" +
							country + "}");
					// Entries are comma-separated, each as "mcc|name": "250|A,255|B" gives
					// countriesMcc {"250","255"} and countries {"A","B"}.
					String[] parts = country.split(SEPARATOR_1);
					countries = new String[parts.length];
					countriesMcc = new String[parts.length];
					for (int i=0; i<parts.length; i++) {
						String[] subparts = parts[i].split(SEPARATOR_2);
						countriesMcc[i] = subparts[0];
						countries[i] = subparts[1];
						HackedLog.d("%% InAppsPurchase %%", i + " ={" + countries[i] + "," + countriesMcc[i] + "}");
					}
					
					listener.callback(code, data);
					break;
				case 7:
					cv = (ContentValues)data;
					// Read by getWifiPurchaseInfo(), which requires state 7 or higher.
					wifi_info = cv.getAsString("no_sim");
					id = cv.getAsString("id");
					listener.callback(code, data);
					break;
				default:
					listener.callback(code, data);
					break;			
					
			}
		}
	}
}
