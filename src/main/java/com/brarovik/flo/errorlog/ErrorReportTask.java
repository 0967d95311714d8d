/*
 * A Runnable that CrashReporter.reportAsync runs on a background thread to add one error to the
 * list stored in error.txt.
 */
package com.brarovik.flo.errorlog;

import android.content.Context;

import java.util.ArrayList;

public class ErrorReportTask implements Runnable {

	Context context;
	Exception error;
	String tag;

		
		public ErrorReportTask(Context context, Exception error, String tag) {
			
			this.error = error;
			this.context = context;
			this.tag = tag;
		}
		

		 @Override
		public void run() {
					
			 try{
				 
				 ArrayList<ErrorRecord> records = new ArrayList<ErrorRecord>();
				 CrashReporter reporter = new CrashReporter();
				 
				 // Loading has to come first because saveErrors overwrites error.txt with whatever
				 // list it is given. If the file exists but cannot be read, loadErrors returns
				 // null and this error is not written.
				 if(reporter.hasErrorFile(context, "error.txt")){
	    			   
	    			 records = reporter.loadErrors(context, "error.txt");
	    			   
	    			 if(records != null)
	    				 reporter.saveErrors(context, error, records, tag);   
	                   
	               }else{
	            	   
	            	   // With no file yet, the record is saved into a fresh empty list.
	            	   reporter.saveErrors(context, error, records, tag);  
	            	   
	               }
				      	 
				    
				}catch (Exception e) {
					
					e.printStackTrace();            
					         	
		      }
		
		}
	 
}
