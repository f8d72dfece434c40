/*
 * Handles uncaught exceptions by building a text report of the throwable and its direct cause with
 * their stack traces. The report is logged, written to a timestamped file on external storage and
 * posted as a form to a remote log endpoint. The exception is then passed to the handler that was
 * the default when this instance was built. That capture happens in the constructor, so an
 * instance must be created before it is installed as the default. logException is static, so code
 * can also report exceptions it has caught.
 */
package com.fentarel.android.core;

import android.util.Log;

import com.fentarel.android.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	  private Thread.UncaughtExceptionHandler defaultUEH;

	  public ExceptionHandler() {
	    this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	  }

	  @Override
	  public void uncaughtException(Thread t, Throwable e) {
	    logException(e);
	    // Delegating after the report is saved means the previous handler's behaviour still
	    // happens.
	    defaultUEH.uncaughtException(t, e);
	  }
	  
	  public static void logException(Throwable e) {
		  StackTraceElement[] arr = e.getStackTrace();
		    String report = e.toString()+"\n\n";
		    report += "--------- Stack trace ---------\n\n";
		    // Each stack frame becomes one indented line.
		    for (int i=0; i<arr.length; i++) {
		      report += "    "+arr[i].toString()+"\n";
		    }
		    report += "-------------------------------\n\n";
			
		    report += "--------- Cause ---------\n\n";
		    // Only one level of cause is added, so deeper nested causes are left out of the
		    // report.
		    Throwable cause = e.getCause();
		    if(cause != null) {
		      report += cause.toString() + "\n\n";
		      arr = cause.getStackTrace();
		      for (int i=0; i<arr.length; i++) {
			report += "    "+arr[i].toString()+"\n";
		      }
		    }
		    report += "-------------------------------\n\n";
			
			Log.e("Fentarel", report);
			
		    // Any failure here, such as unmounted storage, is swallowed, so the network send still
		    // runs.
		    try {
		    	File path = new File("/sdcard/fentarel/logs/");
		    	path.mkdirs();
		    	
		    	// write the stacktrace to disk
		    	File f = new File(path, System.currentTimeMillis() + ".log");
		    	f.createNewFile();
		    	FileOutputStream trace = new FileOutputStream(f);
		    	trace.write(report.getBytes());
		    	trace.close();
		    	
		    } catch(Throwable ignored) {}
		    		    
		    // The request runs synchronously on the calling thread, which for uncaughtException is
		    // the crashing thread.
		    sendRequest(report);
	  }


	private static void sendRequest(String log) {
		
	    String strUrl = "http://logs.example/log/add.php";

	    //HTTP PARAMS
		HttpParams httpParameters = new BasicHttpParams();
		// The 30-second connect and read timeouts limit how long reporting can block.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
		HttpConnectionParams.setSoTimeout(httpParameters, 30000);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(strUrl);
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();  
	    
        nameValuePairs.add(new BasicNameValuePair("app_id", "1"));  
        nameValuePairs.add(new BasicNameValuePair("text", log));  
        // The version label depends on Config.DEBUG_MODE.
        nameValuePairs.add(new BasicNameValuePair("v", Config.DEBUG_MODE ? "1.7 dev" : "1.7 release"));
        // Seconds, not milliseconds, e.g. 1234567890123 ms is sent as 1234567890.
        nameValuePairs.add(new BasicNameValuePair("timestamp", String.valueOf(System.currentTimeMillis() / 1000)));

        UrlEncodedFormEntity entity = null;
        try {
        	entity = new UrlEncodedFormEntity(nameValuePairs);
        } catch (UnsupportedEncodingException e1) {
			Log.d("Fentarel", "Unsupported encoding", e1);
			// If the form cannot be encoded, nothing is sent.
			return;
		}
        
        httppost.setEntity(entity);

        try {
			// The response is never inspected, and every Throwable is caught and logged, so
			// reporting cannot throw back into the crash path.
			httpClient.execute(httppost);
			Log.d("Fentarel", "Log sended to server");
		} catch (ClientProtocolException e) {
			Log.d("Fentarel", "HTTP error", e);
		} catch (IOException e) {
			Log.d("Fentarel", "HTTP error", e);
		} catch (Throwable e) {
			Log.d("Fentarel", "Download fault ", e);
		}
	}
	
}
