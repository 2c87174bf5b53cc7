/*
 * Bridges Java and the native HexUploadLib library. NativeCalls declares the native entry points,
 * plus static wrappers that pass serial I/O, delays, progress and messages on to
 * Globals.mBTService, so that field must be set before any wrapper runs. Firmware lines come from
 * the shared static stream frwFile. ReadHexLine returns one line per call, and
 * gethexlenJavaWrapper counts the lines by reading to the end and rewinding, so frwFile must be
 * set and rewindable first. GetAPIInfo turns the native long array into a Val.
 */
package com.lorrozo.commander;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class HexUploadLib implements Cloneable {

	public static final String TAG = "HexUploadLib";
	
	/**
	 * Shared by every caller of ReadHexLine; its read position carries over between calls.
	 */
	public static InputStream frwFile = null;

	// message types
	public static final int MSGTYPE_STATUS = 1;
	public static final int MSGTYPE_LOG = 2;
	public static final int MSGTYPE_DEBUG = 4;

	public static final int HEXLIBVERSION = 0x0101;
	public static final int HEXLIBDATE = 0x08242017;
	public static final int HEXLIBPROTOVER = 4;

	// API info fields
	public static final short HEXLIB_INFO_APIVER = 1;
	public static final short HEXLIB_INFO_APIDATE = 2;
	public static final short HEXLIB_INFO_APIPROTO = 3;

	public static final short HEXLIB_ERR_VAL_NA = 1;
	
    public static final int LANGUAGE_ENG = 1;
    public static final int LANGUAGE_PTBR = 2;

    public static final int PALMDEBUG = 0;
    
    // Max number of retries
    public static final int MAX_RETRY = 5; 

    public static final int FILETYPE_UNKNOWN = 0;
    public static final int FILETYPE_HEXFILE = 1;
    public static final int FILETYPE_SFILE = 2;
    public static final int FILETYPE_FRWFILE = 3;  
    
    // targets
    public static final int TARGET_MNPR9_WH = 1;
    public static final int TARGET_MNPR9_GE = 2;
    public static final int TARGET_MNPR196_COM = 3;
    public static final int TARGET_NWPTESTBOX = 4;
    public static final int TARGET_RMSTX = 5;
    public static final int TARGET_RMSTX147 = 6;
    public static final int TARGET_CAPSWITCH = 7;
    public static final int TARGET_RMSTESTBOX = 8;
    public static final int TARGET_AUXIOTESTER = 9;
    public static final int TARGET_RMSTX158 = 10;
    public static final int TARGET_PAD = 11;
    public static final int TARGET_INCOMPIC = 12;
    public static final int TARGET_RTMRCVRDSP = 13;
    public static final int TARGET_PADRCVRDSP = 14;
    public static final int TARGET_RTMDNP = 15;
    public static final int TARGET_BTHEADPIC = 16;
        
    /**
     * Object.clone cannot throw here because the class implements Cloneable; otherwise the catch
     * would leave the result null.
     */
    @Override
    public Object clone() {
        Object o=null;
        try {
            o=super.clone();
        } catch(CloneNotSupportedException e) {
            Log.e(TAG, "Cloning not supported");
        }
        return(o);
    }
    
    public static class NativeCalls implements Cloneable {
    	
    	// static load of the native library
    	static{
	                // Runs once, when NativeCalls is first initialized, so the native methods are
	                // linked before any of them is called; a missing library throws
	                // UnsatisfiedLinkError.
	                System.loadLibrary("HexUploadLib");
    	
        }
    	
    	public static native int InitJava(int language);
    	
    	public static native void FreeJava();
    	
    	public static native int DoHexUploadJava(byte targetProtocol);

    	public static native long[] GetHexFileMetaData();

    	public static native int SetHexFileMetaData(byte p1[]);

    	public static native int SendRebootJava(byte targetProtocol);
    	
    	public static native int SendDefaultProfJava(byte targetProtocol);
    	
    	public static native long[] GetAPIInfoJava(short fld);
    	
    	public static native int SetMessageCallback();
    	
    	public static native int StopMessageCallback();
    	
    	public static native int SetProgressCallback();
    	
    	public static native int StopProgressCallback();
    	
		@Override
		public Object clone() {
	        Object o=null;
	        try {
	            o=super.clone();
	        } catch(CloneNotSupportedException e) {
	            ;
	        }
	        return(o);
    	}
    	
    	public static void changeItJavaWrapper(int baud) throws IOException{
			// The cast keeps the low 16 bits, so rates above 32767 wrap; for example, 115200
			// becomes -15872.
			short sbaud = (short) baud;
    		Globals.mBTService.changeitJava(sbaud);
    	}

    	public static void flushItJavaWrapper() throws IOException{
    		Globals.mBTService.flushitJava();
    	}

    	public static void putItJavaWrapper(byte p) {
    		Globals.mBTService.putitJava(p);
    	}
    	
    	public static void putnJavaWrapper(byte p[], byte sendSOH) {
    		Globals.mBTService.putnJava(p, sendSOH);
    	}
    	
        public static void delayItJavaWrapper(short wait) {
        	Globals.mBTService.delayitJava(wait);
        }
        
        public static short getItJavaWrapper(short wait) throws IOException {
        	return Globals.mBTService.getitJava(wait);
        }
        
        public static short progressJavaWrapper(short percent){
        	return Globals.mBTService.progressJava(percent);
        }
        
        public static short messageJavaWrapper(byte type, String msg){
        	return Globals.mBTService.messageJava(type, msg);
        }
        
        public static byte[] gethexlineJavaWrapper(){
        	return ReadHexLine();
        }
        
        /**
         * Counts the lines ReadHexLine would return, then rewinds so that reading starts over.
         * reset() returns to the stream's mark, so frwFile must support mark/reset with the mark
         * at its start. An IOException gives 0, and counts above 32767 wrap in the short.
         */
        public static short gethexlenJavaWrapper(){
        	
            int totlines = 0;
            
		try {
			frwFile.reset(); // rewind
	  		
		  	// read lines until none is left
		  	while (ReadHexLine() != null) {
		  		// An overlong line also comes back as null, so the count stops there.
		  		totlines++;
		  	}

		  	frwFile.reset(); // rewind
		} catch (IOException ioe) {
			Log.e(TAG, ioe.getMessage());
			return ((short) 0);
		} 
	  	return ((short) totlines);
        }
    }

    /**
     * Pairs a value with a flag saying whether it was obtained; GetAPIInfo stores val 0 when the
     * flag is false.
     */
    public static class Val {
		public boolean valid = true;
		public long val = 0;
		
		public Val(boolean valid, long val) {
			this.valid = valid;
			this.val = val;
		}
    }
    
    //////////////////////////////////
    // Read Hex line from frw file  //
    //////////////////////////////////
    
    public static byte[] ReadHexLine() {
	  	
	  	// Returns the next non-empty line without its CR/LF, in a fresh 255-byte buffer padded
	  	// with zeros past the line's end, or null at end of stream. Leading CR and LF bytes are
	  	// skipped, so blank lines and the LF of a CRLF pair vanish; for example, "AB\r\n" gives
	  	// 'A', 'B' and 253 zeros.
	  	int dat;
	  	byte[] fileDat = new byte[255];
	  	int inDat = 0;
		
		try {
			// Should read avoiding CR and LF
			while ((dat=frwFile.read()) != -1) {
				// Avoid blanks at the end
				if ((dat == 10) || (dat == 13)) {
					if (inDat != 0) {
						break;
					} else {
						continue;
					}
				}

				// Checked before storing, so up to 255 bytes fit; a 256th byte empties the line,
				// which is then returned as null.
				if (inDat >= 255) {
					inDat = 0;
					break;
				} 
				fileDat[inDat++] = (byte) dat;
			}
		} 
		catch (IOException ioe) {
			Log.e(TAG, ioe.getMessage());
			// A line cut short by a read error is dropped, which ends the file.
			inDat = 0;
		}
		//check for empty line...
		if (inDat == 0){
			fileDat = null;
		}
		
		return(fileDat);
	  } 
    /////////////////////////////////////////////
    // Wrappers around native-like JNI methods //
    ////////////////////////////////////////////
    
    public static Val GetAPIInfo(short val) {
    	// A leading 0 in the native result marks success, with the value in the second element;
    	// any other leading value gives an invalid Val holding 0.
    	long[] ret;
    	Val v;
    	ret = NativeCalls.GetAPIInfoJava(val);
    	if (ret[0] ==0) v = new Val(true, ret[1]); 
    	else v = new Val(false,0);
    	return(v);
    }
    
}
