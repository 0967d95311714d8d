/*
 * Reads and writes one Java-serialized object at a file path using object streams, and each call
 * opens and closes its own streams.
 */
package com.brarovik.imageedit.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectFileStore {

	/**
	 * Returns null when the file is missing or reading fails. Errors while reading are only
	 * printed; only a failure to close in the finally block is thrown as IOException.
	 */
	public Object readObjectFromFile(String path) throws IOException{

    Object object = null;
    FileInputStream finStream = null;
    ObjectInputStream oinStream = null;

    try{	

    	File file = new File(path);              
        if (!file.exists()) {  
        	return object;
        }

        finStream = new FileInputStream(file);

        if(finStream != null && finStream.available() != -1)
        	oinStream = new ObjectInputStream(finStream);	// for reading object from the file
        else
        	return object;
        
        object = oinStream.readObject();

    }catch(Exception e){

    	e.printStackTrace();

    }finally{

    	// Closing the object stream also closes the file stream beneath it.
    	if(oinStream != null)oinStream.close();
    	if(finStream != null)finStream.close();

    }

    return object;

	}
	
	
	
	/**
	 * Returns true only when every step through closing the streams succeeded. FileOutputStream
	 * replaces an existing file's contents rather than appending to them, and failures are printed
	 * and give false.
	 */
	public boolean writeObjectToFile(Object object, String path){
   
    FileOutputStream outStream = null;
    ObjectOutputStream ooutStream = null;
    boolean result = false;
    try{

    	File file = new File(path);	

        file.createNewFile();
        outStream = new FileOutputStream (file);
        ooutStream = new ObjectOutputStream(outStream);	// for writing object to the file
        ooutStream.writeObject(object);
        ooutStream.close();
        outStream.close();  
        result = true;

    }catch(Exception e){

    	e.printStackTrace();

    }

    return result;

}
	
}
