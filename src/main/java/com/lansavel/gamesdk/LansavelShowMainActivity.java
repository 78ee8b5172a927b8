/*
 * Account screen for a signed-in user: it shows the local account name and offers logout, guest
 * binding, password change and close. onCreate asks LansavelUtil.isTouristSignin which kind of
 * account is active. It wires and shows either the bind button (guest) or the password button
 * (registered), hides the other, and moves the remaining button into place. Logout clears the
 * stored ticket and returns RESULT_OK. A RESULT_OK from the password child is forwarded and closes
 * this screen, while close and back return RESULT_CANCELED.
 */
package com.lansavel.gamesdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lansavel.gamesdk.demo.R;

public class LansavelShowMainActivity extends Activity {

	/**
	 * Activity reference the listeners use for LansavelUtil calls, toasts and finish.
	 */
	private LansavelShowMainActivity thisActibity;
	private String TAG = "LansavelShowMainActivity";
	
	@SuppressLint("HandlerLeak")   
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        	Bundle bundle = msg.getData();
            String toastString = bundle.getString("value");
        }
    };    
    

    private OnClickListener logoutBtnClickListener = new OnClickListener() {	  
		 @Override
		 public void onClick(View v) {	
			 // Storing an empty "ticket" is the sign-out step; an empty value is what
			 // GameMainActivity's Facebook poll treats as having no ticket yet.
			 Utils.storageTicket(thisActibity, "ticket", "");
			 Intent data = new Intent();   			
			 setResult(RESULT_OK, data);
			 thisActibity.finish();
		 }   

	};	
	
    private OnClickListener tourstBindBtnClickListener = new OnClickListener() {	  
		 @Override
		 public void onClick(View v) {
			 LansavelUtil.showBind(thisActibity);
		 }   

	};
	private OnClickListener modifyPasswordBtnClickListener = new OnClickListener() {	  
		 @Override
		 public void onClick(View v) {		 		
		 	String localAccount = LansavelUtil.getLocalAccount(thisActibity);
		 	String touristAccountName = GameResource.getStringResourceByName(thisActibity.getApplicationContext(), "lansavel_viewstring_touristaccount");
		 	
		 	// Guest accounts are recognised by the localised guest name followed by "@"; e.g. if
		 	// that name is "Guest", then "Guest@123" is refused a password change.
		 	if (localAccount.startsWith(touristAccountName+"@")){
		 		Toast.makeText(thisActibity.getApplicationContext(), GameResource.getStringResourceByName(thisActibity.getApplicationContext(), "only_register_account_can_modify_password"),Toast.LENGTH_LONG).show();
		 	} else {
		 		Intent intent = new Intent(getApplication(), ModifyPasswordActivity.class);   
				startActivityForResult(intent,0);
		 	}	 	
			 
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
	@Override
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);   
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setTheme(R.style.Transparent);   
        setContentView(GameResource.getIdByName(getApplication(), "layout", "lansavel_show_main"));
        thisActibity = this;         
        Button CloseBtn = (Button)findViewById(getResources().
	    		getIdentifier("CloseBtn", "id", getPackageName()));
        CloseBtn.setOnClickListener(closeBtnClickListener);
        Button touristBtn = (Button)findViewById(getResources().
	    		getIdentifier("touristBtn", "id", getPackageName()));
		
        String localAccount = LansavelUtil.getLocalAccount(thisActibity);
		
        // The top button here only displays the current account name; no listener is attached to
        // it.
        touristBtn.setText(localAccount);		
        
		Button TouristBindBtn = (Button)findViewById(getResources().
	    		getIdentifier("TouristBindBtn", "id", getPackageName()));
		
		Button LogoutBtn = (Button)findViewById(getResources().
	    		getIdentifier("LogoutBtn", "id", getPackageName()));
		
		LogoutBtn.setOnClickListener(logoutBtnClickListener);
		
		Button ModifyPasswordBtn = (Button)findViewById(getResources().
	    		getIdentifier("ModifyPasswordBtn", "id", getPackageName()));
    	
		boolean bc = LansavelUtil.isTouristSignin(thisActibity);
    	// Guest branch: binding is active and the password button is hidden. INVISIBLE keeps its
    	// space, so logout is anchored below it and centred horizontally with an 80-pixel top
    	// margin.
    	if (bc) {
    		
            TouristBindBtn.setOnClickListener(tourstBindBtnClickListener);
    		
    		ModifyPasswordBtn.setVisibility(Button.INVISIBLE);
    		ViewGroup.LayoutParams touristBindBtnLayoutParams = LogoutBtn.getLayoutParams();				
			// The new params copy only width and height, so any rules from the layout file are
			// replaced by the ones added here.
			RelativeLayout.LayoutParams param= new RelativeLayout.LayoutParams(
					        touristBindBtnLayoutParams.width, 
					        touristBindBtnLayoutParams.height); 

			param.addRule(RelativeLayout.BELOW, 
					getResources().getIdentifier("ModifyPasswordBtn", "id", getPackageName()));				
			param.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);		   
			param.setMargins(0, 80, 0, 0);			
    		LogoutBtn.setLayoutParams(param);
    		
    	} else {    		
    		// Registered branch: the password button takes the place below the account-name
    		// button, with the same centring and 80-pixel margin.
    		ModifyPasswordBtn.setOnClickListener(modifyPasswordBtnClickListener);
    		TouristBindBtn.setVisibility(Button.INVISIBLE);
    		ViewGroup.LayoutParams touristBindBtnLayoutParams = ModifyPasswordBtn.getLayoutParams();				
			RelativeLayout.LayoutParams param= new RelativeLayout.LayoutParams(
					        touristBindBtnLayoutParams.width, 
					        touristBindBtnLayoutParams.height); 

			param.addRule(RelativeLayout.BELOW, 
					getResources().getIdentifier("touristBtn", "id", getPackageName()));				
			param.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);		   
			param.setMargins(0, 80, 0, 0);			
    		ModifyPasswordBtn.setLayoutParams(param);    		
    	}       
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code other than RESULT_OK, including custom codes, counts as a cancel and
		// leaves this screen open; only RESULT_OK is forwarded with the child's intent.
		int rCode = RESULT_CANCELED;
		switch (resultCode){
		case RESULT_OK:
			rCode = RESULT_OK;
			break;
		case RESULT_CANCELED:
			rCode = RESULT_CANCELED;
			break;
		default:
			break;		
		}
		if (rCode == RESULT_OK ){
			setResult(RESULT_OK, data);
			finish();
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
