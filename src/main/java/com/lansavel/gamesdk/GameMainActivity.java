/*
 * Login entry screen that offers guest sign-in, account login, registration and Facebook login,
 * and returns a ticket to its caller. onCreate reads the Facebook app ID from manifest metadata
 * and, when one is found, initialises the Facebook SDK and registers a login callback; it then
 * loads the layout and wires the buttons. Guest, login and register each start a child activity
 * for a result, and onActivityResult passes a child's RESULT_OK upward and closes. A Facebook
 * success records the user ID in Utils.facebookUserID, and dealFacebook then starts the backend
 * signup and polls the stored ticket on a background task until one appears or the signup thread
 * ends.
 */
package com.lansavel.gamesdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.lansavel.gamesdk.demo.R;

import java.util.Locale;

public class GameMainActivity extends Activity {

	/**
	 * Activity reference for the anonymous classes below; dealFacebook passes it to
	 * LansavelUtil.backendOauthSignup.
	 */
	private GameMainActivity thisActivity;	
    private CallbackManager callbackManager;	
	private String TAG = "GameMainActivity";
	/**
	 * Blocks a second TouristSignIn launch while one is open; it is set when TouristSignIn starts
	 * and cleared in onActivityResult for any returning child.
	 */
	private boolean turistSignActionProcessing = false;
	
	private OnClickListener touristBtnClickListener = new OnClickListener() {	  
		 @Override
		 public void onClick(View v) {		 	
			 
			 Boolean bc = Utils.isNetworkConnected(getApplicationContext());
		     
			 if (bc) {
				 Button touristBtn = (Button)findViewById(getResources().getIdentifier( 
				    		 "touristBtn", "id", getPackageName())); 
				 // The label changes to the signing-in text even when the click is refused because
				 // a launch is already in progress.
				 touristBtn.setText(
						 GameResource.getStringResourceByName(getApplicationContext(), "lansavel_viewstring_signining"));
				 
				 if (turistSignActionProcessing == false){
					 turistSignActionProcessing = true;
					 Intent intent = new Intent(getApplication(), TouristSignIn.class);   
					 startActivityForResult(intent,0);				
				 } else {
					 Utils.showMessage(handler, getApplicationContext(), 
							  GameResource.getStringResourceByName(getApplicationContext(), "action_in_porcessing"));
				 }
		     } else {
		    	 Utils.showMessage(handler, getApplicationContext(), 
						  GameResource.getStringResourceByName(getApplicationContext(), "no_networking"));
		     }          	         	 
		 }   
	};
    private OnClickListener loginBtnClickListener = new OnClickListener() {	  
		 @Override
		 public void onClick(View v) {
			 Intent intent = new Intent(getApplication(), LoginActivity.class);   
			 startActivityForResult(intent,0);		
		 }   

	};
    private OnClickListener regBtnClickListener = new OnClickListener() {	  
		 @Override
		 public void onClick(View v) {
			 Intent intent = new Intent(getApplication(), RegActivity.class);   
			 startActivityForResult(intent,0);		
		 }   

	};	
    private OnClickListener closeBtnClickListener = new OnClickListener() {	  
	 @Override
	 public void onClick(View v) {		 	 
		 System.out.println("GameMainActivity 按下了关闭键   onBackPressed()");
		 Intent data = new Intent();   		
    		setResult(RESULT_CANCELED, data);   		
		 finish();			 
	 }   

    };	
    
@SuppressLint("HandlerLeak")   
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        	Bundle bundle = msg.getData();
            String toastString = bundle.getString("value");
        }
    };    
    @Override
    @SuppressLint("NewApi") protected void onCreate(Bundle savedInstanceState) {
    	Log.i(TAG, "onCreate");        
        super.onCreate(savedInstanceState);
        
        thisActivity = this;
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);   
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // appID stays empty when metadata is absent, when the value is not a String, or when the
        // package lookup fails; an empty ID skips the Facebook setup below.
        String appID = "";
        Object valueObject = null;
        try {
	        Context appContext = this.getApplicationContext();
	        PackageManager pm = appContext.getPackageManager();
	        String packageName = appContext.getPackageName();
	        int flags = PackageManager.GET_META_DATA;
	        ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, flags);
	        Bundle metaData = applicationInfo.metaData;
	        valueObject = metaData == null ? null : metaData.get("com.facebook.sdk.ApplicationId");
	      
	
	        if (valueObject instanceof String) {
	            String appIdString = (String) valueObject;
	            
	            // The manifest value may carry an "fb" prefix
	            if (appIdString != null && appIdString.toLowerCase(Locale.ROOT).startsWith("fb")){
	            	// The prefix check ignores case, so "fb12345" and "FB12345" both become
	            	// "12345".
	            	appID = appIdString.substring(2);	
	            	
	            }else{
	            	appID = appIdString;
	   	         }    
	        }

        } catch (NameNotFoundException e) {
        	e.printStackTrace();
		}
		// The Facebook SDK and its login callback are set up only when a non-empty app ID was
		// found.
		if (appID != null && (!"".equalsIgnoreCase(appID)) ){
			 try{				 
			     FacebookSdk.sdkInitialize(getApplicationContext());
			     callbackManager = CallbackManager.Factory.create();
			     LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			    	 // Used only when onSuccess runs before the current profile has been loaded.
			    	 private ProfileTracker mProfileTracker;	
			    	 
					 @Override
			         public void onSuccess(LoginResult loginResult) {
					     Log.d("facebook onSuccess jump in==> ", "");
					     Profile profile = Profile.getCurrentProfile();
			             if (profile == null){
			            	 Log.d("profile is null ==>", "");
			                 // Handles the first profile change: it records the new profile's ID,
			                 // continues the sign-in, and stops tracking so later changes are
			                 // ignored.
			                 mProfileTracker = new ProfileTracker() {
			                    @Override
			                    protected void onCurrentProfileChanged(
			                            Profile oldProfile, 
			                            Profile currentProfile) {
			                        Log.v("facebook - profile", currentProfile.getId());
			                        Utils.facebookUserID = currentProfile.getId() + "";
			                        dealFacebook();
			                        mProfileTracker.stopTracking();
			                    }
			                };
			                mProfileTracker.startTracking();
			            }
			            else {
			            	Log.d("profile not null ==> id:", profile.getId());
			                Utils.facebookUserID = profile.getId();	  
			                dealFacebook();		
			                
			            }  				
					}
			
					@Override
			        public void onCancel() {
						Log.v("facebook - onCancel", "cancelled");
			        }
			
					@Override
			        public void onError(FacebookException exception) {
						Log.v("facebook - onError", exception.getMessage());
			        }
				});
			}catch (Exception e ){
				e.printStackTrace();
			}		     
		}  

		// The theme is applied before setContentView so that the inflated layout picks up the
		// Transparent style.
		setTheme(R.style.Transparent);
        setContentView(GameResource.getIdByName(getApplicationContext(), "layout", "lansavel_login_main"));
		
        Button CloseBtn = (Button)findViewById(getResources().
	    		getIdentifier("CloseBtn", "id", getPackageName()));
        CloseBtn.setOnClickListener(closeBtnClickListener);
		
	    Button touristBtn = (Button)findViewById(getResources().
	    		getIdentifier("touristBtn", "id", getPackageName()));
	    
	    touristBtn.setOnClickListener(touristBtnClickListener);
	    Button LoginBtn = (Button)findViewById(getResources().
	    		getIdentifier("LoginBtn", "id", getPackageName()));
	    
	    LoginBtn.setOnClickListener(loginBtnClickListener);
	    Button RegBtn = (Button)findViewById(getResources().
	    		getIdentifier("RegBtn", "id", getPackageName()));
	    
	    RegBtn.setOnClickListener(regBtnClickListener);
	    
        
    }
    
    /**
     * Does nothing when the Facebook ID is null or empty. Otherwise it runs the backend signup as
     * the returned thread and waits for the ticket it stores, off the UI thread.
     */
    private void dealFacebook(){
		Log.i(TAG,"1 FacebookCallback id==>" + Utils.facebookUserID);
        if (Utils.facebookUserID != null && !"".equalsIgnoreCase(Utils.facebookUserID) ){	        
	        final Thread signup = LansavelUtil.backendOauthSignup(thisActivity, Utils.facebookUserID, "facebook");
	        new AsyncTask<Void, Void, String>() {
	        	@Override
	        	protected String doInBackground(Void... params) {
	        		String ticketString = Utils.takeTicket(getApplicationContext(), "ticket");
	        		boolean signing = true;
	        		// Poll until the signup has stored a ticket, or has ended without one
	        		while(signing && (ticketString == null || "".equalsIgnoreCase(ticketString))){
	        			// isAlive is sampled before the sleep and the ticket is read after it, so
	        			// a ticket stored just as the thread ends is still seen before the loop
	        			// exits.
	        			signing = signup.isAlive();
	        			try {
	        				Thread.sleep(100L);
	        			} catch (InterruptedException e) {
	        				e.printStackTrace();
	        			}
	        			ticketString = Utils.takeTicket(getApplicationContext(), "ticket");
	        		}
	        		return ticketString;
	        	}

	        	@Override
	        	protected void onPostExecute(String ticketString) {
	        		Log.i(TAG,"1 FacebookCallback ticket==>" + ticketString);
	        		// Only a non-empty ticket closes this screen with RESULT_OK and a "ticket"
	        		// extra; when the signup ends without one, the screen stays open.
	        		if (ticketString != null && !"".equalsIgnoreCase(ticketString)) {
	        			Intent intent = new Intent();
	        			intent.putExtra("ticket",ticketString);   		
	        			setResult(RESULT_OK, intent);
	        			finish();
	        		} 	 
	        	}
	        }.execute();
		}		
	}	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared for every returning child, including the Facebook login, so the guest button
		// works again.
		turistSignActionProcessing = false;	
		// Request code used by the Facebook login
		if (requestCode  == 64206 ){
			super.onActivityResult(requestCode, resultCode, data);
			callbackManager.onActivityResult(requestCode, resultCode, data);
			
		} else {
			// Only a child's RESULT_OK is passed upward, with the child's own intent (e.g.
			// LoginActivity's "ticket" extra), and this screen closes; any other code leaves it
			// open.
			switch (resultCode) {
			case RESULT_OK:				
			    setResult(RESULT_OK, data);	        	
			    finish();
				break;
			default:
				break;
			} 
		}	    			
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();	
		System.out.println("GameMainActivity 按下了back键   onBackPressed()"); 
		Intent data = new Intent();   		
   		setResult(RESULT_CANCELED, data);   		
		finish();			
	}    
}
