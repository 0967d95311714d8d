/*
 * Records exceptions as serializable error records in an app-private file. reportAsync passes the
 * work to ErrorReportTask on a new thread. That task uses hasErrorFile and loadErrors to fetch the
 * stored list, then calls saveErrors. saveErrors appends one record built from device details, the
 * current date and time, and the cause, then rewrites the whole list. describeCause, currentDate
 * and currentTime supply the record's text fields.
 */
package com.brarovik.flo.errorlog;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CrashReporter implements Serializable {
	
	   
       public CrashReporter(){		
     		
     				
     	}
       
       /**
        * Formats the current date in the default time zone as a two-digit day, a two-digit month
        * and a four-digit year, joined by dashes.
        */
       private String currentDate(){
           
   		String date = "";
   		
   		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
   		date = sdf.format(new Date());
   		
   		return date;
   		
   	}
   	
   	/**
   	 * Uses the 24-hour clock with dashes between hours, minutes and seconds instead of colons.
   	 */
   	private String currentTime(){
   		
   		String time = "";
   		
   		SimpleDateFormat sdf = new SimpleDateFormat("HH-mm-ss");
   		time = sdf.format(new Date());
   		
   		return time;
   		
   	}
   	
   	/**
   	 * Only the wrapped cause is described, not the exception itself: first its toString line, then
   	 * each stack frame on its own line indented by four spaces. The result is an empty string when
   	 * there is no cause.
   	 */
   	public String describeCause(Throwable exception){
   		
   		String result = "";
		
		Throwable cause = exception.getCause();
		 
		if(cause != null){

			result += cause.toString() + "\n";

			StackTraceElement[] trace = cause.getStackTrace();
			 
			for (int i=0; i < trace.length; i++)
				result += "    " + trace[i].toString() + "\n";

		}	
		
		return result;
		
		
   	}	
   	
   	
   	/**
   	 * Returns null when the file cannot be opened or read, so callers must check for it. Each loop
   	 * pass builds a new ObjectInputStream over the same file stream, and the last list read is the
   	 * one returned.
   	 */
   	public ArrayList<ErrorRecord> loadErrors(Context context, String filename){

   		ArrayList<ErrorRecord> result = null;
   		
   		try{
   		
   		FileInputStream fis = context.openFileInput(filename);

   						
		while(fis.available() > 0){

			ObjectInputStream ois = new ObjectInputStream(fis);
			Object object = ois.readObject();
			result = (ArrayList<ErrorRecord>)object;
			
			ois.close();

		}
		
		fis.close();
		
		}catch(IOException ex){
       		
			ex.printStackTrace();      		
       	
       	}catch(ClassNotFoundException e){
       		
       		e.printStackTrace();      		
       	
       	}
		
   		return result;
   		
	
	}
   	
   	
   /**
    * Each call starts its own background thread, so the caller returns at once and gets no result
    * or error back.
    */
   public void reportAsync(Context context, Exception ex, String tag){
		
		ErrorReportTask task = new ErrorReportTask(context, ex, tag);
		 Thread bgThread = new Thread(task);
		    bgThread.start();
					
		}


       /**
        * Appends the new record to the list passed in, which changes the caller's list. It then
        * writes the full list to error.txt, replacing everything the file held before. Failures
        * are only printed.
        */
       public void saveErrors(Context context, Throwable exception, ArrayList<ErrorRecord> records, String tag){


           try {

   			FileOutputStream fos = context.openFileOutput("error.txt", Context.MODE_PRIVATE);
   			ObjectOutputStream oos = new ObjectOutputStream(fos);          			   				
           	
   			 String manufacturer = Build.MANUFACTURER;
   			 String model = android.os.Build.MODEL;
   			 String deviceModel = "";
				// If MODEL already begins with MANUFACTURER, MODEL is used alone so the maker is
				// not repeated; otherwise the two are joined by a space.
				if (model.startsWith(manufacturer)) {

					deviceModel = model;

				} else {

					deviceModel = manufacturer + " " + model;

				}	
				
   		    	String sdkVersion = Build.VERSION.SDK_INT + "";
   		    	String date = currentDate();
   		    	String time = currentTime();
   		    	String cause = "";
   		    	
   				Throwable wrappedCause = exception.getCause();
   				 
   				if(wrappedCause != null)
   					cause = wrappedCause.toString();
   				
   				
   		    	String stackTrace = describeCause(exception);
   		    	
   				ErrorRecord rec = new ErrorRecord();
   		
   				rec.setSdkVersion(sdkVersion);
   				rec.setDeviceModel(deviceModel);
   				rec.setAppVersion("1.0.0.1");
   				rec.setDate(date);
   				rec.setTime(time);
   				rec.setCause(cause);
   				rec.setStackTrace(stackTrace);
   				rec.setNote(tag);

   				
   				records.add(rec);                         		
   	
   				 oos.writeObject(records);
   			
   			fos.close();

   		} catch (Exception e) {

   			e.printStackTrace();            

           }

   	   

   }
       
    
       /**
        * Resolves the name inside the app's private files directory, the same place that
        * openFileInput and openFileOutput use.
        */
       public boolean hasErrorFile(Context context, String filename){

	    	boolean result = false;

	    	File file = context.getFileStreamPath(filename);

	    	if(file.exists()){

	    		result = true;
	    	}

	    	return result;

	    }
       
}
