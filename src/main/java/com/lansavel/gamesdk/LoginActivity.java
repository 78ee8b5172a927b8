/*
 * Account and password sign-in form. A click on sign-in first checks the input locally, and valid
 * input runs SigninTask. The task shows a progress dialog and calls LansavelUtil.backendSignin on
 * a background thread. Back on the UI thread, it either stores the ticket and account and returns
 * RESULT_OK with the ticket, or shows a failure toast and keeps the form open.
 */
package com.lansavel.gamesdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.Toast;

public class LoginActivity extends Activity {
	private String TAG = "LoginActivity";
	private Activity thisActivity;
	
	@SuppressLint("HandlerLeak")   
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			String toastString = bundle.getString("value");
			Log.i(TAG, "请求结果:" + toastString);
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
	private OnClickListener signinBtnClickListener = new OnClickListener() {	  
		 @Override
		 public void onClick(View v) {	
			 EditText accountField = (EditText)findViewById(getResources().
			    		getIdentifier("accountField", "id", getPackageName()));
			 String inputAccount = accountField.getText().toString();
			 EditText passwdField = (EditText)findViewById(getResources().
			    		getIdentifier("passwdField", "id", getPackageName()));	
			 String inputPassword = passwdField.getText().toString();
			 boolean inputLegal = true;
			 // After trimming, the account must be 6 to 14 word characters (letters, digits,
			 // underscore); "player_01" passes, while "abc" and "a-b-c-d" fail.
			 if (inputAccount == null || ! inputAccount.trim().matches("\\w{6,14}")){
				 inputLegal = false;
			 }
			 // The password is not trimmed and needs at least 6 characters.
			 if (inputPassword == null || inputPassword.length() <= 5){
				 inputLegal = false;
			 }	
			 
			 if (inputLegal){
				 Log.i(TAG, "signinBtnClickListener inputAccount==>"+inputAccount);
				 new SigninTask(inputAccount,inputPassword).execute(); 
			 } else {
				 Toast.makeText(getApplicationContext(), GameResource.getStringResourceByName(getApplicationContext(), "account_password_verify_fail"), Toast.LENGTH_LONG).show();
			 }
		 }   

	};
	protected void onCreate(Bundle savedInstanceState) {	
	        super.onCreate(savedInstanceState);
	        requestWindowFeature(Window.FEATURE_NO_TITLE);   
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
	                WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        setContentView(GameResource.getIdByName(getApplication(), "layout", "lansavel_signin"));
	        Button CloseBtn = (Button)findViewById(getResources().
		    		getIdentifier("CloseBtn", "id", getPackageName()));
	        CloseBtn.setOnClickListener(closeBtnClickListener);
	        Button signinBtn = (Button)findViewById(getResources().
		    		getIdentifier("signinBtn", "id", getPackageName()));
	        signinBtn.setOnClickListener(signinBtnClickListener);
	        // Set before any click can start SigninTask, which needs it as the owner of the
	        // progress dialog.
	        thisActivity = this;	        
	
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();	
		System.out.println("按下了back键   onBackPressed()"); 
	}    
	
	
	
	class  SigninTask extends AsyncTask<Void, Integer, Void>{
		
		String inputAccount;
		String inputPassword;			
		/**
		 * ticket is written in doInBackground and read in onProgressUpdate; AsyncTask delivers the
		 * progress call on the UI thread after it was published.
		 */
		ProgressDialog dialog = null;
		String ticket;
		public SigninTask( String account,String password ){
			inputAccount    = account;
			inputPassword    = password;	
			
		}
		@Override  
        protected void onPreExecute() {  
			super.onPreExecute();
            dialog = ProgressDialog.show(thisActivity, null, 
            		GameResource.getStringResourceByName(getApplicationContext(), "lansavel_viewstring_signining"), false);  
        }  
		@Override
		protected Void doInBackground(Void... params) {
			ticket = LansavelUtil.backendSignin(thisActivity, inputAccount.trim(), inputPassword);
			// The outcome is handled in onProgressUpdate rather than onPostExecute, with value 1
			// meaning the backend call has returned.
			publishProgress(1);
			return null;
		}
		protected void onProgressUpdate(Integer... progress) {
           super.onProgressUpdate(progress);
           dialog.dismiss();
           if (progress[0] == 1 ){
        	   Log.i(TAG, "signinBtnClickListener ticket==>"+ticket);
        	   // A ticket is accepted only when it is longer than 5 characters; null or shorter
        	   // shows the failure toast. It is stored under "ticket", the key GameMainActivity
        	   // polls and LansavelShowMainActivity clears.
        	   if (ticket != null && ticket.length() > 5) {        		
        		   Intent intent = new Intent();
               		intent.putExtra("ticket", ticket);
               		Utils.storageTicket(getApplicationContext(), "ticket", ticket);
               		Utils.storageTicket(getApplicationContext(), "account", inputAccount);
               		setResult(RESULT_OK, intent);   
               		finish();         		
               } else {        		   
            	   Toast.makeText(getApplicationContext(),
            			   GameResource.getStringResourceByName(getApplicationContext(), "account_password_verify_fail"), Toast.LENGTH_LONG).show();            	   
              }           
           }
		}
		
    }
}
