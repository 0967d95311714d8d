/*
 * Holds one error entry as plain strings that CrashReporter.saveErrors fills in through the
 * setters. Being Serializable lets a whole list of records be written and read with object
 * streams.
 */
package com.brarovik.flo.errorlog;

import java.io.Serializable;

public class ErrorRecord implements Serializable {
    
	   String sdkVersion;
	   String deviceModel;
	   String appVersion;
	   String date;
	   String time;
	   String cause;
	   /**
	    * Text from CrashReporter.describeCause: the cause line plus indented frames, or empty when
	    * there was no cause.
	    */
	   String stackTrace;
	   String note;
	   
	   
	    public void setSdkVersion(String value){

	    	sdkVersion = value;

	    }
	    
	    public void setDeviceModel(String value){

	    	deviceModel = value;

	    }
	    
	    public void setAppVersion(String value){

	    	appVersion = value;

	    }
	    

	    public void setDate(String value){

	    	date = value;

	    }
	    

	    public void setTime(String value){

	    	time = value;

	    }
	    

	    public void setCause(String value){

	    	cause = value;

	    }
	    

	    public void setStackTrace(String value){

	    	stackTrace = value;

	    }
	    

	    public void setNote(String value){

	    	note = value;

	    }   
	    
	    
       
   }
