/*
 * Relaunches the Invader activity: onCreate stores the instance in a static field and starts a
 * thread that opens Invader in a new task, then stops the service.
 */
package org.cocos2dx.invader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class RestartService extends Service{

	private static Service me;
	
	class RestartThread implements Runnable{
		@Override
		public void run() {
			try{
				Intent i = new Intent(me, Invader.class);
				// A service has no task of its own, so the activity is started in a new one.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				me.startActivity(i);
				me.stopSelf();

			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		me = this;
		new Thread(new RestartThread()).start();
		
		
	}



}
