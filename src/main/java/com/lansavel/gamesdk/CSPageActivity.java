/*
 * Shows a server-side page in a full-screen WebView for the sign-in ticket handed over by the
 * launching intent. onCreate sets up the WebView, reads the "ticket" and "servercode" extras, and
 * then posts the runnable to the WebView, so the runnable runs on the UI thread after those fields
 * are set. The runnable checks connectivity. It then either closes with RESULT_CANCELED when there
 * is no ticket, or builds the page URL from Utils.baseURL, the stored client ID and token, the
 * ticket and the server code, and loads it. Links followed inside the page stay in the same
 * WebView through HelloWebViewClient.
 */
package com.lansavel.gamesdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CSPageActivity extends Activity {	
	private String TAG = "http";
	@SuppressLint("HandlerLeak")   
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			String toastString = bundle.getString("value");
		}
	};
 	
	/**
	 * Runs on the UI thread through mWebView.post in onCreate, so it may touch mWebView and call
	 * finish directly.
	 */
	Runnable runnable=new Runnable(){  
		@Override   
        public void run() {  
			Boolean bc = Utils.isNetworkConnected(getApplicationContext());
			if (bc) {
				Message msg = new Message();
				Bundle bundle = new Bundle();
				// A null or empty ticket closes this screen at once; the caller gets
				// RESULT_CANCELED with the literal strings "Token" and "clientID" as extras.
				if (ticket ==null || "".equalsIgnoreCase(ticket)){
					Utils.showMessage(handler, getApplicationContext(), 
							  GameResource.getStringResourceByName(getApplicationContext(), "login_at_first"));
			    	
					Intent data = new Intent();   					
			   		data.putExtra("Token", "Token");   
	    	   		data.putExtra("clientID", "clientID");   					
					setResult(RESULT_CANCELED, data);
					finish();
				} else {
					 
					String clientID = Utils.takeTicket(getApplicationContext(), "clientId");   
		        	// Values are joined into the query string as they are; e.g. ticket "abc" and
		        	// servercode "7" end the URL with "&ticket=abc&servercode=7".
		        	String urlStr = Utils.baseURL + "/SDK/csPage.do?" + "clientID=" + clientID + "&token=" + Utils.takeTicket(getApplicationContext(), "Token") + "&ticket="
		        	                     + ticket + "&servercode=" + servercode;
		            try {
		           	    
		           	    // A wide viewport with a 50 percent initial scale lets the page lay out at
		           	    // its own width and shows it zoomed out.
		           	    mWebView.getSettings().setUseWideViewPort(true);
		           	    mWebView.setInitialScale(50);
		                mWebView.loadUrl(urlStr);
		            	try {
		        	    	bundle.putString("value", "成功！");
		        	    }catch (Exception e) {
		                	bundle.putString("value", e.getMessage().toString());                	
		                }
		           
					}catch(Exception e1){
						e1.printStackTrace();				
					}	
			        // The bundle reaches handler only on the path where a page was loaded.
			        msg.setData(bundle);
			    	handler.sendMessage(msg);
			    }
		    } else {
		    	Utils.showMessage(handler, getApplicationContext(), 
				  GameResource.getStringResourceByName(getApplicationContext(), "no_networking"));
		    }
        }
	};
    private WebView mWebView;  
    private String ticket;
    private String servercode;
     
    @SuppressLint("SetJavaScriptEnabled") @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);   
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN);  
        // The layout and the WebView id are resolved by name at run time through GameResource and
        // getIdentifier.
        setContentView(GameResource.getIdByName(getApplication(), "layout", "nuts_login"));
        mWebView = (WebView)findViewById(getResources().getIdentifier( 
        		"webView", "id", getPackageName()));   
        WebSettings webSettings = mWebView.getSettings();   
        webSettings.setJavaScriptEnabled(true);   
        mWebView.setWebViewClient(new HelloWebViewClient ()); 
        mWebView.setWebChromeClient(new WebChromeClient() {   
          public void onProgressChanged(WebView view, int newProgress) {   
            super.onProgressChanged(view, newProgress); 
           
            // Focus is requested on each progress update so that fields in the page can take
            // keyboard input.
            view.requestFocus();
          }   
        });   
        Intent intent=getIntent();  
        ticket = intent.getStringExtra("ticket");  
        servercode = intent.getStringExtra("servercode");   
        mWebView.post(runnable);
      
    }
    @Override
    public void onBackPressed() {
    	super.onBackPressed();	
    	System.out.println("按下了back键   onBackPressed()"); 
    	    			
    }   
    
    
    public class HelloWebViewClient extends WebViewClient {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Loading the URL here and returning true keeps every followed link inside this WebView.
        view.loadUrl(url);
        return true;
      }
    }    	
}
