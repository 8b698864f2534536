/*
 * Shows short toasts from any thread by posting them to the Handler created with the object, which
 * runs them on that thread's looper.
 */
package com.telrolor.trianero;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class Message{
	private Context context;
	private Handler handler = new Handler();
	
	public Message(Context context){
		this.context = context;
	}
	
	public synchronized void send(final String message){
		handler.post(new Runnable(){
			public void run(){
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
