/*
 * Screen for the LansavelUtil game SDK. onCreate sets a full-screen layout, logs the app's
 * signing-key hashes, shows any ticket Utils has stored, initialises the SDK and wires four
 * buttons. Each button handler first checks Utils.isNetworkConnected; when offline, it passes a
 * message to Utils.showMessage with the shared handler instead of acting. SDK screens report back
 * through onActivityResult, which branches on request code, and a non-empty login ticket replaces
 * the text in textViewOne.
 */
package com.lansavel.gamesdk.demo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.lansavel.gamesdk.LansavelUtil;
import com.lansavel.gamesdk.Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class MainActivity extends Activity {


	private String TAG = "MainActivity";
	private Button loginbtn;
	private Button touristBindbtn;

	MainActivity thisActivity;

	private TextView textViewOne;
	private String ticket;

	private Button purchasebtn;
	private Button logoutbtn;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why this comes first;
		// requesting one afterwards makes the platform throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);

		try {
			// Logs a Base64 SHA digest of each signing certificate under the tag KeyHash:. Both
			// checked exceptions are only printed, so onCreate goes on with setup either way.
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		// Views are found by resource name with getIdentifier, so each name must exist in
		// activity_main. An unknown name yields id 0, findViewById then returns null, and the
		// following call on it throws.
		textViewOne = (TextView) findViewById(getResources().getIdentifier(
				"textView1", "id", getPackageName()));

		// Shows the ticket Utils stored under the key ticket, which may come from an earlier
		// launch; onActivityResult overwrites this text after a login.
		textViewOne.setText("启动游戏：ticket="+Utils.takeTicket(this.getApplicationContext(), "ticket"));

		// Kept so the anonymous listeners can pass the Activity, since this inside them refers to
		// the listener.
		thisActivity = this;
		
		// Runs before any listener is attached, so no button can reach LansavelUtil before init.
		LansavelUtil.init(thisActivity,"YOUR_APP_ID", "YOUR_APP_KEY");

		loginbtn = (Button) findViewById(getResources().getIdentifier(
				"loginbtn", "id", getPackageName()));
		loginbtn.setOnClickListener(getLoginbtnClickListener);

		touristBindbtn = (Button) findViewById(getResources().getIdentifier(
				"touristBind", "id", getPackageName()));
		touristBindbtn.setOnClickListener(getTouristBindbtnClickListener);

		purchasebtn = (Button) findViewById(getResources().getIdentifier(
				"purchasebtn", "id", getPackageName()));
		purchasebtn.setOnClickListener(getpurchasebtnClickListener);

        logoutbtn = (Button) findViewById(getResources().getIdentifier(
                "logoutbtn", "id", getPackageName()));
        logoutbtn.setOnClickListener(getlogoutbtnClickListener);



	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Logs after super.onBackPressed, which by default finishes the Activity.
		System.out.println("MainActivity 按下了back键   onBackPressed()");
	}


	/**
	 * Listener fields are set by instance initialisers during construction, so they already exist
	 * when onCreate attaches them.
	 */
	private View.OnClickListener getLoginbtnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (Utils.isNetworkConnected(getApplicationContext())) {
				LansavelUtil.showLogin(thisActivity);
			} else {
				Utils.showMessage(handler, getApplicationContext(),
						"No Networking！");
			}
		}

	};

	private View.OnClickListener getTouristBindbtnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (Utils.isNetworkConnected(getApplicationContext())) {
				LansavelUtil.showBind(thisActivity);
			} else {
				Utils.showMessage(handler, getApplicationContext(),
						"No Networking！");
			}
		}

	};

	private View.OnClickListener getpurchasebtnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (Utils.isNetworkConnected(getApplicationContext())) {
				Log.i(TAG, "getpurchasebtnClickListener");

			} else {
				Utils.showMessage(handler, getApplicationContext(),
						"No Networking！");
			}
		}
	};

    private View.OnClickListener getlogoutbtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (Utils.isNetworkConnected(getApplicationContext())) {
                Log.i(TAG, "getlogoutbtnClickListener");

                // Reached only when online; offline, markLogout is not called and the label keeps
                // its text.
                LansavelUtil.markLogout(thisActivity);

                textViewOne.setText("未登陆");
            } else {
                Utils.showMessage(handler, getApplicationContext(),
                        "No Networking！");
            }
        }
    };

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Dispatches on requestCode. Codes not listed here, and non-OK results for login and
		// re-login, end after this log line.
		Log.d(TAG, "MainActivity onActivityResult(" + requestCode + ","
				+ resultCode + "," + data);
		if (requestCode == 2131) {
			// Login result
			switch (resultCode) {
				case RESULT_OK:
					ticket = data.getStringExtra("ticket");
					// Updates the label only for a non-null, non-empty ticket; otherwise the
					// earlier text stays.
					if ((ticket != null) && (!"".equalsIgnoreCase(ticket))) {
						Log.i(TAG, "ticket=" + ticket);
						Intent intent = new Intent();
						intent.putExtra("ticket", ticket);

						String ticket_text = "启动游戏：ticket="+ticket;

						textViewOne.setText(ticket_text);
					}
					break;
			}
		} else if (requestCode == 2138) {
			switch (resultCode) {
				// Only RESULT_OK reopens the SDK login screen; any other result for this code is
				// ignored.
				case RESULT_OK:
					// User want re-login
					LansavelUtil.showLogin(thisActivity);
					break;
			}
		} else if (requestCode == 2132) {
			// Recharge result
			Log.i(TAG, "recharge finished");
		} else if (requestCode == 2133) {
			// Custom_service
			Log.i(TAG, "customService finished");
		} else if (requestCode == 2137) {
			// Bind
			Log.i(TAG, "bind finished");
		} 
		else if (requestCode == 2136) {
			Log.i(TAG, "Google Iap Purchase finished");
			
			
			
			 // A missing RESPONSE_CODE extra defaults to -1, which is not 0, so it lands in the
			 // failure branch and is logged.
			 int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
	            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

	            // This is the result code of whether the purchase was successful
	            int BILLING_RESPONSE_RESULT_OK = 0;

	            if (responseCode == BILLING_RESPONSE_RESULT_OK) {
	                try {
	                    // A null or malformed purchaseData, or any of the seven keys missing,
	                    // throws here or in getString and is caught below. Since every read comes
	                    // before the first log, either all fields are logged or none are.
	                    JSONObject jo = new JSONObject(purchaseData);
	                    String orderId = jo.getString("orderId");
	                    String productId = jo.getString("productId");
	                    String packageName = jo.getString("packageName");
	                    String purchaseTime = jo.getString("purchaseTime");
	                    String purchaseState = jo.getString("purchaseState");
	                    String developerPayload = jo.getString("developerPayload");
	                    String purchaseToken = jo.getString("purchaseToken");

	                    Log.i(TAG, "You have bought the " + productId + ". Excellent choice, adventurer!");

	                    Log.i(TAG, "dataSignature="+dataSignature);
	                    Log.i(TAG, "orderId="+orderId);
	                    Log.i(TAG, "productId="+productId);
	                    Log.i(TAG, "packageName="+packageName);
	                    Log.i(TAG, "purchaseTime="+purchaseTime);
	                    Log.i(TAG, "purchaseState="+purchaseState);
	                    Log.i(TAG, "developerPayload="+developerPayload);
	                    Log.i(TAG, "purchaseToken="+purchaseToken);
	                }
	                catch (Exception e) {
	                	
	                    Log.i(TAG,  "Failed to parse purchase data.");
	                    e.printStackTrace();
	                }
	            }
	            else {

	            	Log.i(TAG,  "purchase response fail");
	            	Log.i(TAG, "responseCode ==>"+responseCode);
	            }
			
			
			
			
			
		}
		
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			String ret = bundle.getString("value");
			Log.i(TAG, "请求结果:" + ret);

		}

	};

}
