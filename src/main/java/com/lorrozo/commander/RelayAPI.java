/*
 * Declares the Java side of a JNI bridge to a native library loaded under the name "RelayAPI",
 * together with the numeric codes passed to it and returned from it. Callers pick a selector from
 * a group such as VAL_, PARM_, INFO_ or DO_ and pass it to a NativeCalls method; most of these
 * groups are short, matching the short selector parameters of the native methods. GetVal,
 * GetAPIInfo and GetParm at the end turn the native long[] replies into Val objects. In the other
 * direction, native code calls the NativeCalls wrapper methods, and each of them forwards to the
 * shared Globals.mBTService object. The library is loaded only when NativeCalls is first
 * initialized, so reading the constants alone does not load it.
 */
package com.lorrozo.commander;

import android.util.Log;

import java.io.IOException;

/**
 * Every field and method declared here is static, so an instance carries no state of its own and
 * clone() below has nothing of substance to copy.
 */
public class RelayAPI implements Cloneable{
	
	/* Useful OOP stuff for Java */
	public static final String TAG = "RelayAPI";	
	
	/**
	 * Pairs a value with a flag telling whether the native reply reported success. The only
	 * constructor sets both fields, so the initializers true and 0 are always overwritten when a
	 * Val is created.
	 */
	public static class Val {
		public boolean valid = true;
		public long val = 0;
		/**
		 * The getters at the end pass false and 0 on failure, so a successful read of 0 and a
		 * failed read both carry val 0; only valid tells them apart.
		 */
		public Val(boolean v, long temp) {
			valid = v;
			val = temp;
		}
	}
	
	/**
	 * Holds only static members apart from clone(), so calls are made on the class itself, for
	 * example RelayAPI.NativeCalls.GetValJava(what).
	 */
	public static class NativeCalls implements Cloneable {
		static { System.loadLibrary("RelayAPI"); }
		/**
		 * Each native method is bound by its name, its class RelayAPI.NativeCalls and its
		 * signature. Renaming or moving any of them, or changing a parameter or return type,
		 * breaks the binding, and the call then fails with UnsatisfiedLinkError.
		 */
		public native static int InitRelayJava();
		public native static void PurgeData();
		public native static int ReadRelayJava();
		/**
		 * Re-reads the monitor and status values; its caller treats any non-zero result as a
		 * failed read.
		 */
		public native static int ReadMonStatJava();
		public native static int ProgRelayJava();
		public native static int SetProgressCallbackTX();
		public native static int SetProgressCallbackRX();
		public native static int StopProgressCallback();
		public native static int ProgDNPProf();
		public native static int UpdateDNPProfileAfterFWUpgrade(); 
		public native static void FreeRelayJava();
		/**
		 * Both arguments are int, so int constants such as the U_ and FREQ_ groups can be passed
		 * without a cast.
		 */
		public native static void SetUnitsJava(int current, int voltage);
		public native static int GetUnitsJava();		
		/**
		 * GetValJava, GetAPIInfoJava and GetParmJava are read by GetVal, GetAPIInfo and GetParm
		 * below. Those take element 0 as a status, where 0 means success, and element 1 as the
		 * value.
		 */
		public native static long[] GetValJava(short what);
		public native static long[] GetAPIInfoJava(short what);
		public native static long[] GetParmJava(short what);
		/**
		 * Unlike GetParmJava, this takes the new value directly as a long and answers with a
		 * single int rather than an array, so no Val wrapper applies to it.
		 */
		public native static int SetParmJava(short what, long val);
		/**
		 * Takes a short selector, which is why WAVES_I and WAVES_V are declared short. No wrapper
		 * below turns its reply into a Val, so callers read the returned array themselves.
		 */
		public native static long[] GetWavesJava(short what);
		public native static int ParmsCheckJava();
		public native static int StashParms();
		public native static int UseStashParms();
		public native static int DateCompJava(long Date1, long Date2);
		/**
		 * Answers CT_SPECIAL when the CT ratio is not one of the standard list, else CT_STANDARD,
		 * rather than one of the ERR_ codes.
		 */
		public native static int CTSpecial();
		/**
		 * Takes two longs and has a matching getter with no selector; neither goes through the Val
		 * mapping used by the getters below.
		 */
		public native static int SetLogoCommJava(long temp1, long temp2);
		public native static long[] GetLogoCommJava();
		public native static void SetToDefaultsJava();
		/**
		 * The selector is a short, which is why the DO_ codes below are declared short and can be
		 * passed without a cast.
		 */
		public native static int DoItJava(short what, long arg);

		// Callbacks used by the native library to reach the Bluetooth service
		public static void changeItJavaWrapper(short arg) throws IOException { Globals.mBTService.changeitJava(arg); }
		/**
		 * The native side finds these wrappers by name and signature, so they must keep both. Each
		 * one reads Globals.mBTService at call time; that field must be set before any native call
		 * that reaches them, or the NullPointerException becomes a pending exception for the
		 * native caller. An IOException from changeIt, flushIt or getIt is likewise not caught
		 * here and passes back to native code. putIt, delayIt and progress declare none.
		 */
		public static void flushItJavaWrapper() throws IOException { Globals.mBTService.flushitJava(); }
		public static void putItJavaWrapper(byte what) { Globals.mBTService.putitJava(what); }
		public static void delayItJavaWrapper(short what) { Globals.mBTService.delayitJava(what); }
		/**
		 * Passes the timeout in and the short reply out unchanged, with no conversion or range
		 * check in between.
		 */
		public static short getItJavaWrapper(short timeout) throws IOException { return Globals.mBTService.getitJava(timeout); }
		/**
		 * Returns the service's short answer to native code unchanged; the size argument is
		 * forwarded as given.
		 */
		public static short progressJavaWrapper(short size) { return Globals.mBTService.progressJava(size); }
		
		/**
		 * NativeCalls has no instance fields, so the copy holds nothing. Because the class
		 * implements Cloneable, super.clone() does not throw CloneNotSupportedException, so the
		 * empty catch is not entered and o is not left null.
		 */
		@Override
		public Object clone() {
			Object o = null;
			try { o = super.clone(); } 
			catch (CloneNotSupportedException e) {}
			return o;
		}
	}
	
	/**
	 * A shallow copy through Object.clone. Since RelayAPI implements Cloneable, the logging branch
	 * is not reached in practice, and callers get a new RelayAPI that they must cast from Object.
	 */
	@Override
	public Object clone() {
		Object o = null;
		try { o = super.clone(); } 
		catch (CloneNotSupportedException e) {
			Log.e(TAG, "Cloning not supported"); 
		}
		return o;
	}
		
	/* RelayAPI Static */
	public static final int PALMDEBUG = 0;
	
	/**
	 * These and the other static final primitives below are compile-time constants, so the
	 * compiler copies their values into any class that uses them. After a value changes here,
	 * those classes must be recompiled or they keep the old number.
	 */
	public static final int V9PROTOVER         = 11;
	public static final int v2DateSIZE         = 4;
	public static final int v2XDSIZE           = 4;
	public static final int v3XPSIZE           = 8;
	/**
	 * METADATASIZE, RMSTXSIZE, MONSIZE and PARMSSIZE all happen to be 260. They are separate
	 * names, so any one of them can change without affecting the others.
	 */
	public static final int METADATASIZE       = 260;
	
	public static final int RMSPOSSIZE    = 4;
	public static final int RMSTXSIZE     = 260;
	public static final int FFTSIZE       = 64;
	public static final int LOGOSIZE      = 40; // Logo send/receive buffer
	public static final int CHCSIZE       = 16;
	public static final int NCSIZE        = 16;
	public static final int WAVESIZE      = 100000;
	public static final int MONSIZE       = 260;
	public static final int PARMSSIZE     = 260;
	public static final int STATSIZE      = 36;
	public static final int ETISIZE       = 40;
	public static final int FAULTSIZE     = 20;
	public static final int DNPSIZE       = 70;
	public static final int BUCKETSIZE    = 20;
	public static final int DNPPROFSIZE   = 5000;
	public static final int DNPPROFVER    = 4;

	/**
	 * The DNP profile slot numbers run 1 to 4, with no 0 entry.
	 */
	public static final int DNPProfile_F     = 1;
	public static final int DNPProfile_R     = 2;
	public static final int DNPProfile_FC    = 3;
	public static final int DNPProfile_RCopy = 4;

	public static final int BIGBUFSIZE    = 1338;

	public static final int APIDATE = 137437207;
	public static final int APIVERSION = 2391;
	public static final int RelayAPI_APIDATVER       = 1;       // year, month, day, API ver
	
	// Useful defines for GetWaves
	public static final short WAVES_I = 1;         // Current waveforms	
	/**
	 * Declared short, as are WAVES_I above, to match GetWavesJava's short parameter.
	 */
	public static final short WAVES_V = 2;         // Voltage waveforms	
	
	public static final int SPECCODE_OPENDELTA = 1;
	public static final int SPECCODE_TACOMA = 2;
	public static final int SPECCODE_BRAZIL = 5;
	public static final int SPECCODE_CONED = 6;
	
	public static final int PHROT_NA = 0;
	public static final int PHROT_ABC = 1;
	public static final int PHROT_CBA = 2;
	
	public static final int PUMPMODE_OFF = 0;
	public static final int PUMPMODE_ANTIPUMP = 1;
	public static final int PUMPMODE_BUCKET = 2;
	public static final int PUMPMODE_AP_LVCLOSE = 3;
	
	public static final int U_RELAY      = 1; // Applies To
	public static final int U_PROTECTOR  = 2; // GetUnits() and
	public static final int U_PERCENT    = 3; // SetUnits()
	public static final int S_RAW        = 0; // GetVal
	public static final int S_SCALED     = 1; // Applies to
	public static final int FREQ_45      = 1; // GetUnits() and
	public static final int FREQ_50      = 2; // SetUnits()
	public static final int FREQ_55      = 3; // GetUnits() and
	/**
	 * Values here are shared across names: FREQ_RED equals FREQ_45 (1), FREQ_BLUE equals FREQ_50
	 * (2), FREQ_GREEN equals FREQ_55 (3) and FREQ_YELLOW equals FREQ_62 (4). A switch therefore
	 * cannot have case labels for both names of a pair, and a value read back cannot say which
	 * name was meant.
	 */
	public static final int FREQ_BLUE    = 2; // SetUnits()
	public static final int FREQ_62      = 4;
	public static final int FREQ_RED     = 1;
	public static final int FREQ_YELLOW  = 4;
	public static final int FREQ_GREEN   = 3;
	public static final int FREQ_UNKNOWN = 5;
	
	/**
	 * The DO_ codes cover every number from 1 to 36 exactly once. 31 and 32 are declared out of
	 * order near the end, but codes are matched by value, so declaration order has no effect.
	 */
	public static final short DO_DIGOUT1_OFF = 1;
	public static final short DO_DIGOUT2_OFF = 2;
	public static final short DO_TRIP = 3;
	public static final short DO_CLOSE = 4;
	public static final short DO_BLOCK = 5;
	public static final short DO_UNBLOCK = 6;
	public static final short DO_BLOCKCLOSED = 7;
	public static final short DO_UNBLOCKCLOSED = 8;
	public static final short DO_INTERNALBOOT = 9;
	public static final short DO_EXTERNALBOOT = 10;
	public static final short DO_PSCAL = 11;
	public static final short DO_REBOOT = 12;
	public static final short DO_DEFAULTS = 13;
	public static final short DO_COMMON = 14;
	public static final short DO_COMMOFF = 15;
	public static final short DO_SETSERIAL = 16;
	public static final short DO_CLEARCYCLES = 17;
	public static final short DO_DIGOUT1_ON = 18;
	public static final short DO_DIGOUT2_ON = 19;
	public static final short DO_DIGOUT_OLD = 20;
	public static final short DO_SETCYCLES = 21;
	public static final short DO_SETRTC = 22;
	public static final short DO_RELAXCLOSE = 23;
	public static final short DO_DNPDEFAULTPROF = 24;
	public static final short DO_DIGOUT3_ON = 25;
	public static final short DO_DIGOUT3_OFF = 26;
	public static final short DO_SAFECLOSE = 27;
	public static final short DO_RMSFASTMODE = 28;
	public static final short DO_RMSFASTFIRE = 29;
	public static final short DO_RMSFASTFIRECFG = 30;
	public static final short DO_CEIOCONOFF = 32;
	public static final short DO_SETBCYCLES = 31;
	public static final short DO_AUTOEX_NOW = 33;
	public static final short DO_AUTOEX_CLEARSTAT = 34;
	public static final short DO_PV_CLEARHIST = 35;
	public static final short DO_PV_READHIST = 36;

	/**
	 * These two fill codes 7 and 8 of the ERR_ series, which, together with ERR_LOGO_FAIL and
	 * ERR_LOGO_NOADDR further down, covers every number from 1 to 41 once. Unlike most error codes
	 * they are short, as is ERR_VAL_INVALID.
	 */
	public static final short ERR_VAL_NA = 7;
	public static final short ERR_PARM_NA = 8;
	
	/**
	 * PARM_ codes are short to match the short selector of GetParmJava and SetParmJava. The
	 * numbering runs 1 to 24 and then resumes at 31. Several neighbours further on, such as 31 and
	 * 32, 33 and 34, or 39 and 40, are declared out of order, which has no effect because only the
	 * values matter.
	 */
	public static final short PARM_RV = 1;
	public static final short PARM_RA = 2;
	public static final short PARM_ST = 3;
	public static final short PARM_IC = 4;
	public static final short PARM_TD = 5;
	public static final short PARM_IT = 6;
	public static final short PARM_WC = 7;
	public static final short PARM_WA = 8;
	public static final short PARM_XD = 9;
	public static final short PARM_RT = 10;
	public static final short PARM_PC = 11;
	public static final short PARM_TRIPMODE = 12;
	public static final short PARM_CTRATIO = 13;
	public static final short PARM_CIRCCLOSE = 14;
	public static final short PARM_CLOSEALG = 15;
	public static final short PARM_ULA = 16;
	public static final short PARM_SLIDE = 17;
	public static final short PARM_NVTL = 18;
	public static final short PARM_VDN = 19;
	public static final short PARM_VNETT = 20;
	public static final short PARM_STD = 21;
	public static final short PARM_PULSE = 22;
	public static final short PARM_TILT = 23;
	public static final short PARM_PHSEL = 24;
	public static final short PARM_XPHASETRIP = 32;
	public static final short PARM_STANDARDPC = 31;
	public static final short PARM_SAMPRATE = 34;
	public static final short PARM_CALCRATE = 33;
	public static final short PARM_OFFSETCOMP = 35;
	public static final short PARM_ANTIPUMP = 36;
	public static final short PARM_PUMPCOUNT = 37;
	public static final short PARM_PUMPTIME = 38;
	public static final short PARM_TOPUP = 40;
	public static final short PARM_PUMPDELAY = 39;
	public static final short PARM_PHROT = 42;
	public static final short PARM_PHROTON = 41;
	public static final short PARM_NC_ENABLE = 43;
	public static final short PARM_NC_TP = 44;
	public static final short PARM_NC_TD = 45;
	public static final short PARM_NC_TREND = 46;
	public static final short PARM_NC_DELTA = 47;
	public static final short PARM_NC_CONTACT = 48;
	public static final short PARM_LVTRIP = 49;
	public static final short PARM_BUCKON = 50;
	public static final short PARM_BUCKADD = 51;
	public static final short PARM_BUCKHIGHLIM = 52;
	public static final short PARM_BUCKLOWLIM = 53;
	public static final short PARM_RATE = 54;
	public static final short PARM_CLOSEANG = 56;
	public static final short PARM_SAMP = 55;
	public static final short PARM_PUMPMODE = 59;
	public static final short PARM_INVCLS = 58;
	public static final short PARM_NOSCROLL = 57;
	public static final short PARM_RELAX_RV = 60;
	public static final short PARM_RELAX_RA = 61;
	public static final short PARM_RELAX_TD = 62;
	public static final short PARM_RELAX_VDN = 63;
	public static final short PARM_DNP_VSCALE = 64;
	public static final short PARM_DNP_ANABITS = 65;
	public static final short PARM_DNP_ADDR = 66;
	public static final short PARM_DNP_DESTADDR = 67;
	public static final short PARM_DNP_UNSRESPMODE = 68;
	public static final short PARM_DNP_UNSRESPTO = 69;
	public static final short PARM_DNP_UNSRESPRETRIES = 70;
	public static final short PARM_DNP_NWPSTATUSANA = 71;
	public static final short PARM_DNP_NWPSTATUSSENSE = 72;
	public static final short PARM_DNP_ZEROGE = 73;
	public static final short PARM_OFFAFTERPULSES = 74;
	public static final short PARM_SOFTDEADNET = 75;
	public static final short PARM_TRIPONPHROTWRONG = 76;
	public static final short PARM_DNP_CTRL_INH_INPUT = 77;
	public static final short PARM_IOC_ENABLE_INPUT = 78;
	public static final short PARM_IOC_THRESH = 79;
	public static final short PARM_RMSTX_ID = 80;
	public static final short PARM_RMSTX_CTMULT = 81;
	public static final short PARM_RMSTX_FREQ = 82;
	public static final short PARM_RMSTX_CONFTIME = 83;
	public static final short PARM_RMSTX_CONFINT = 84;
	public static final short PARM_RMSTX_CONFNUM = 85;
	public static final short PARM_RMSTX_MDELAY = 86;
	public static final short PARM_RMSTX_FLAGAMAP = 87;
	public static final short PARM_RMSTX_FLAGAPOL = 88;
	public static final short PARM_RMSTX_FLAGBMAP = 89;
	public static final short PARM_RMSTX_FLAGBPOL = 90;
	public static final short PARM_RMSTX_FLAGCMAP = 91;
	public static final short PARM_RMSTX_FLAGCPOL = 92;
	public static final short PARM_RMSTX_FLAGDMAP = 93;
	public static final short PARM_RMSTX_FLAGDPOL = 94;
	public static final short PARM_RMSTX_FLAGEMAP = 95;
	public static final short PARM_RMSTX_FLAGEPOL = 96;
	public static final short PARM_RMSTX_FLAGFMAP = 97;
	public static final short PARM_RMSTX_FLAGFPOL = 98;
	public static final short PARM_RMSTX_FLAGGMAP = 99;
	public static final short PARM_RMSTX_FLAGGPOL = 100;
	public static final short PARM_RMSTX_FLAGHMAP = 101;
	public static final short PARM_RMSTX_FLAGHPOL = 102;
	public static final short PARM_RMSTX_FLAGKMAP = 103;
	public static final short PARM_RMSTX_FLAGKPOL = 104;
	public static final short PARM_RMSTX_ANA1MAP = 105;
	public static final short PARM_RMSTX_ANA1RANGE = 106;
	public static final short PARM_RMSTX_ANA2MAP = 107;
	public static final short PARM_RMSTX_ANA2RANGE = 108;
	public static final short PARM_RMSTX_RMSLINKON = 109;
	public static final short PARM_RMSTX_ANATYPE_A = 110;
	public static final short PARM_RMSTX_ANATYPE_B = 111;
	public static final short PARM_RMSTX_ANATYPE_C = 112;
	public static final short PARM_RMSTX_ANATYPE_D = 113;
	public static final short PARM_RMSTX_ANATYPE_E = 114;
	public static final short PARM_RMSTX_ANATYPE_F = 115;
	public static final short PARM_RMSTX_ANATYPE_G = 116;
	public static final short PARM_RMSTX_ANATYPE_H = 117;
	public static final short PARM_RMSTX_THRESHL_A = 118;
	public static final short PARM_RMSTX_THRESHL_B = 119;
	public static final short PARM_RMSTX_THRESHL_C = 120;
	public static final short PARM_RMSTX_THRESHL_D = 121;
	public static final short PARM_RMSTX_THRESHL_E = 122;
	public static final short PARM_RMSTX_THRESHL_F = 123;
	public static final short PARM_RMSTX_THRESHL_G = 124;
	public static final short PARM_RMSTX_THRESHL_H = 125;
	public static final short PARM_RMSTX_THRESHH_A = 126;
	public static final short PARM_RMSTX_THRESHH_B = 127;
	public static final short PARM_RMSTX_THRESHH_C = 128;
	public static final short PARM_RMSTX_THRESHH_D = 129;
	public static final short PARM_RMSTX_THRESHH_E = 130;
	public static final short PARM_RMSTX_THRESHH_F = 131;
	public static final short PARM_RMSTX_THRESHH_G = 132;
	public static final short PARM_RMSTX_THRESHH_H = 133;
	public static final short PARM_AP_VTHRESH = 134;
	public static final short PARM_AP_TRIPDELAY = 135;
	public static final short PARM_AP_INSTANTTRIP = 136;
	public static final short PARM_2STGCLS_EN = 137;
	public static final short PARM_2STGCLS_FLOATDELAY = 138;
	public static final short PARM_CEIOC_ENABLE = 139;
	public static final short PARM_CEIOC_ENABLE_INPUT = 140;
	public static final short PARM_CEIOC_ABSTHRESH = 141;
	public static final short PARM_CEIOC_DIFFTHRESH = 142;
	
	public static final short PARM_AUTOEX_ENABLE = 143;
	public static final short PARM_AUTOEX_NPBASENORMAL = 144;
	public static final short PARM_AUTOEX_RELAYINTERVAL = 145;
	public static final short PARM_AUTOEX_DEFERTIME = 146;
	public static final short PARM_AUTOEX_NEARBYINPUT = 147;
	public static final short PARM_AUTOEX_NEARBYSENSE = 148;
	public static final short PARM_AUTOEX_ILOWTHRESH = 149;
	public static final short PARM_AUTOEX_IHIGHTHRESH = 150;
	public static final short PARM_AUTOEX_NPRANDNORMAL = 151;
	public static final short PARM_AUTOEX_NPRANDSTARTUP = 152;
	public static final short PARM_AUTOEX_NPBASESTARTUP = 153;
	public static final short PARM_INCOM_ADDR = 154;
	public static final short PARM_INCOM_DIG_OPTS_AUX2_USED = 155; 
	public static final short PARM_INCOM_DIG_OPTS_AUX2_ALARM = 156;
	public static final short PARM_INCOM_DIG_OPTS_AUX2_NC = 157;
	public static final short PARM_INCOM_DIG_OPTS_AUX3_USED = 158;
	public static final short PARM_INCOM_DIG_OPTS_AUX3_ALARM = 159;
	public static final short PARM_INCOM_DIG_OPTS_AUX3_NC = 160;
	public static final short PARM_INCOM_DIG_OPTS_AUX4_USED = 161;
	public static final short PARM_INCOM_DIG_OPTS_AUX4_ALARM = 162;
	public static final short PARM_INCOM_DIG_OPTS_AUX4_NC = 163;
	public static final short PARM_INCOM_DIG_OPTS_PF_CONV = 164;
	public static final short PARM_PV_YELLOW_DELAY = 165;
	public static final short PARM_PV_YELLOW_MAG = 166;
	public static final short PARM_PV_GREEN_MAG_X = 167;
	public static final short PARM_PV_GREEN_MAG_Y = 168;
	public static final short PARM_PV_GREEN_DELAY = 169;
	public static final short PARM_PV_ICREAL_MAG = 170;

	/**
	 * VAL_ codes are short to match GetValJava's selector and so GetVal's parameter. 42 and 112
	 * have no name. Some values are declared out of sequence, such as 38 before 37 and 51 before
	 * 50.
	 */
	public static final short VAL_NV1 = 1;
	public static final short VAL_NV2 = 2;
	public static final short VAL_NV3 = 3;
	public static final short VAL_VD1 = 4;
	public static final short VAL_VD2 = 5;
	public static final short VAL_VD3 = 6;
	public static final short VAL_I1 = 7;
	public static final short VAL_I2 = 8;
	public static final short VAL_I3 = 9;
	public static final short VAL_A1 = 10;
	public static final short VAL_A2 = 11;
	public static final short VAL_A3 = 12;
	public static final short VAL_TEMP = 13;
	public static final short VAL_PRESS = 14;
	public static final short VAL_SWPOS = 15;
	public static final short VAL_RELAYTYPE = 16;
	public static final short VAL_VERSION = 17;
	public static final short VAL_SWVERSION = 18;
	public static final short VAL_VOLTAGE = 19;
	public static final short VAL_CYCLES = 20;
	public static final short VAL_SERIAL = 21;
	public static final short VAL_STATE = 22;
	public static final short VAL_ANALOG1 = 23;
	public static final short VAL_ANALOG2 = 24;
	public static final short VAL_ANALOG3 = 25;
	public static final short VAL_ANALOG4 = 26;
	public static final short VAL_ANALOG5 = 27;
	public static final short VAL_ANALOG6 = 28;
	public static final short VAL_ANALOG7 = 29;
	public static final short VAL_ANALOG8 = 30;
	public static final short VAL_READDIGOUT1 = 31;
	public static final short VAL_READDIGOUT2 = 32;
	public static final short VAL_DIGIN1 = 33;
	public static final short VAL_DIGIN2 = 34;
	public static final short VAL_CODEDATE = 35;
	public static final short VAL_BOOTCOUNT = 36;
	public static final short VAL_CUSTPROG = 38;
	public static final short VAL_ETIPROG = 37;
	public static final short VAL_REASONPHANG = 39;
	public static final short VAL_REASONVOLTS = 40;
	public static final short VAL_FACDEFAULTS = 41;
	public static final short VAL_NETVOLTSLOW = 43;
	public static final short VAL_COMBOARDDETECT = 44;
	public static final short VAL_BLOCKEDCLOSED = 45;
	public static final short VAL_HARDTRIP = 46;
	public static final short VAL_PHROT = 47;
	public static final short VAL_REASONANTIPUMP = 48;
	public static final short VAL_HASCHC = 49;
	public static final short VAL_HASBIGWAVE = 51;
	public static final short VAL_REASONPHWRONG = 50;
	public static final short VAL_HASNC = 52;
	public static final short VAL_DEADNET = 53;
	public static final short VAL_ISSMUD = 54;
	public static final short VAL_POWER1 = 55;
	public static final short VAL_POWER2 = 56;
	public static final short VAL_POWER3 = 57;
	public static final short VAL_POWER = 58;
	public static final short VAL_HASBUCKET = 59;
	public static final short VAL_BUCKBUCKET = 60;
	public static final short VAL_BUCKTSLAST = 61;
	public static final short VAL_BUCKCUTOFF = 62;
	public static final short VAL_REASONCUTOFF = 63;
	public static final short VAL_ISPEPCO = 64;
	public static final short VAL_BLOCK = 65;
	public static final short VAL_DIGIN3 = 66;
	public static final short VAL_DIGIN4 = 67;
	public static final short VAL_RTC = 68;
	public static final short VAL_ANALOG1_VOLTS = 69;
	public static final short VAL_ANALOG2_VOLTS = 70;
	public static final short VAL_ANALOG3_VOLTS = 71;
	public static final short VAL_ANALOG4_VOLTS = 72;
	public static final short VAL_ANALOG5_VOLTS = 73;
	public static final short VAL_ANALOG6_VOLTS = 74;
	public static final short VAL_ANALOG7_VOLTS = 75;
	public static final short VAL_ANALOG8_VOLTS = 76;
	public static final short VAL_MULTICYCLEWAVE = 77;
	public static final short VAL_NULL = 78;
	public static final short VAL_VDMAG1 = 79;
	public static final short VAL_VDMAG2 = 80;
	public static final short VAL_VDMAG3 = 81;
	public static final short VAL_RELAXED = 82;
	public static final short VAL_V9PROTOVER = 83;
	public static final short VAL_COMBOARDREV = 84;
	public static final short VAL_COMBOARDANARES = 85;
	public static final short VAL_RELAXEDACTIVE = 86;
	public static final short VAL_TV1 = 87;
	public static final short VAL_TV2 = 88;
	public static final short VAL_TV3 = 89;
	public static final short VAL_HASTVOLTS = 90;
	public static final short VAL_HASDNPUNSOL = 91;
	public static final short VAL_VA1 = 92;
	public static final short VAL_VA2 = 93;
	public static final short VAL_VA3 = 94;
	public static final short VAL_IA1 = 95;
	public static final short VAL_IA2 = 96;
	public static final short VAL_IA3 = 97;
	public static final short VAL_HASDNPPROFILES = 98;
	public static final short VAL_DNPPROF_RELAYVER = 99;
	public static final short VAL_DNPPROF_F_USERVER = 100;
	public static final short VAL_DNPPROF_R_USERVER = 101;
	public static final short VAL_DNPPROF_F_HASH_0 = 102;
	public static final short VAL_DNPPROF_F_HASH_1 = 103;
	public static final short VAL_DNPPROF_F_HASH_2 = 104;
	public static final short VAL_DNPPROF_F_HASH_3 = 105;
	public static final short VAL_DNPPROF_R_HASH_0 = 106;
	public static final short VAL_DNPPROF_R_HASH_1 = 107;
	public static final short VAL_DNPPROF_R_HASH_2 = 108;
	public static final short VAL_DNPPROF_R_HASH_3 = 109;
	public static final short VAL_DNPPROF_F_LOADED = 110;
	public static final short VAL_DNPPROF_R_LOADED = 111;
	/**
	 * This is 128 although it sits among the 110s. The FC hash group further down stops at 127,
	 * and VAL_HASRMSTX starts at 129, so 128 is not assigned twice.
	 */
	public static final short VAL_DNPPROF_R_BAUD = 128;
	public static final short VAL_DNPPROF_DEFAULTS = 113;
	public static final short VAL_READDIGOUT3 = 114;
	public static final short VAL_HASSOFTDEADNET = 115;
	public static final short VAL_SAMPPERCYCLE = 116;
	public static final short VAL_HASPHROTNA = 117;
	public static final short VAL_NWPSTATUS = 119;
	public static final short VAL_HASNWPSTATNONE = 118;
	public static final short VAL_DNP_CTRL_INH_ACTIVE = 120;
	public static final short VAL_IOC_ENABLED = 121;
	public static final short VAL_IOC_TRIP = 122;
	public static final short VAL_HASPTRATIO = 123;
	public static final short VAL_DNPPROF_FC_HASH_0 = 124;
	public static final short VAL_DNPPROF_FC_HASH_1 = 125;
	public static final short VAL_DNPPROF_FC_HASH_2 = 126;
	public static final short VAL_DNPPROF_FC_HASH_3 = 127;
	public static final short VAL_HASRMSTX = 129;
	public static final short VAL_RMS_FLAGA = 130;
	public static final short VAL_RMS_FLAGB = 131;
	public static final short VAL_RMS_FLAGC = 132;
	public static final short VAL_RMS_FLAGD = 133;
	public static final short VAL_RMS_FLAGE = 134;
	public static final short VAL_RMS_FLAGF = 135;
	public static final short VAL_RMS_FLAGG = 136;
	public static final short VAL_RMS_FLAGH = 137;
	public static final short VAL_RMS_FLAGK = 138;
	public static final short VAL_RMS_FLAGM = 139;
	public static final short VAL_RMS_ANA1 = 140;
	public static final short VAL_RMS_ANA2 = 141;
	public static final short VAL_APTRIPDELAY = 142;
	public static final short VAL_BCYCLES = 143;

	public static final short VAL_HAS_AP_LVCLOSE = 144;
	public static final short VAL_HAS_AUTOEX = 145;
	public static final short VAL_AUTOEX_STATUS = 146;
	public static final short VAL_AUTOEX_RELAYFAILRSN = 147;
	public static final short VAL_AUTOEX_NPFAILRSN = 148;
	public static final short VAL_AUTOEX_DEFERCOUNT = 149;
	public static final short VAL_AUTOEX_NPTIMER = 150;
	public static final short VAL_AUTOEX_RELAYTIMER = 151;
	public static final short VAL_AUTOEX_NEARBYSTAT = 152;
	public static final short VAL_HAS_INCOM = 153;
	public static final short VAL_HAS_METADATA = 154;
	public static final short VAL_AUXTYPE_LETTER = 155;
	public static final short VAL_AUXTYPE_NUMBER = 156;
	public static final short VAL_AUXTYPE_SUBLETTER = 157;
	public static final short VAL_HASLOGSWITHBOTHDI = 158;
	public static final short VAL_HASPVTRIP = 159;
	public static final short VAL_PV_GREEN_ACTIVE = 160;
	public static final short VAL_PVHIST_BIN1 = 161;
	public static final short VAL_PVHIST_BIN2 = 162;
	public static final short VAL_PVHIST_BIN3 = 163;
	public static final short VAL_PVHIST_BIN4 = 164;
	public static final short VAL_PVHIST_BIN5 = 165;
	public static final short VAL_PVHIST_BIN6 = 166;
	public static final short VAL_PVHIST_BIN7 = 167;
	public static final short VAL_PVHIST_BIN8 = 168;
	public static final short VAL_PVHIST_BIN9 = 169;
	public static final short VAL_PVHIST_BIN10 = 170;
	public static final short VAL_HASPVHIST = 171;
	public static final short VAL_PVHIST_ELAPSED = 172;
	public static final short VAL_FTO_TRIP = 173;
	public static final short VAL_FTO_CLOSE = 174;
	
	/**
	 * INFO_ codes 1 to 5 are short to match GetAPIInfoJava's selector and so GetAPIInfo's
	 * parameter.
	 */
	public static final short INFO_APIVER = 1;
	public static final short INFO_APIDATE = 2;
	public static final short INFO_HASDNP = 3;
	public static final short INFO_APIDATVER = 4;
	public static final short INFO_HASVALIDDATA = 5;

	// Error codes
	public static final int ERR_STAT_FAIL          = 1;
	/**
	 * These are int, while ERR_VAL_NA, ERR_PARM_NA and ERR_VAL_INVALID are short. Comparing an int
	 * result with either kind still works, because a short widens to int in the comparison.
	 */
	public static final int ERR_MON_FAIL           = 2;
	public static final int ERR_PARMS_FAIL         = 3;
	public static final int ERR_ETI_FAIL           = 4;
	public static final int ERR_FAULT_FAIL         = 5;
	public static final int ERR_V2XD_FAIL          = 6;
	public static final int ERR_MODE_NA            = 9;
	public static final int ERR_READ_FAIL          = 10;
	public static final int ERR_NOT_INIT           = 11; // Call to a non-initalized class
	public static final int ERR_VER_NA             = 12; // Invalid Version
	public static final int ERR_V2DATE_FAIL        = 13;
	public static final int ERR_CMD_FAIL           = 14;
	public static final int ERR_DOIT_NA            = 15; // This command is not applicable to this RELAY
	public static final int ERR_WAVE_FAIL          = 16;
	public static final int ERR_BAUD_FAIL          = 17;
	public static final short ERR_VAL_INVALID      = 18;
	public static final int ERR_NULL_PTR           = 19; // Null parm passed
	public static final int ERR_INCOMPATABLE       = 20;
	public static final int ERR_V2CT_FAIL          = 23;
	public static final int ERR_V3XP_FAIL          = 24;
	public static final int ERR_CHC_FAIL           = 25;
	public static final int ERR_PARMRANGE          = 26; // Invalid Parameter
	public static final int ERR_NC_FAIL            = 27;
	public static final int ERR_BUCKET_FAIL        = 28;
	public static final int ERR_RELAY_TOO_NEW      = 29;
	public static final int ERR_FFT_FAIL           = 30;
	public static final int ERR_DNP_FAIL           = 31;
	public static final int ERR_NOTSUPPORTED       = 32;
	public static final int ERR_DNPPROFW_FAIL      = 33;
	public static final int ERR_DNPPROFR_FAIL      = 34;
	public static final int ERR_DNPPROF_WRONGVER   = 35;
	public static final int ERR_DNPPROF_CONV       = 36;
	public static final int ERR_CMD_NA             = 37;
	public static final int ERR_NOTSAFEFORCLOSE    = 38;
	public static final int ERR_RMS_RD_FAIL        = 39;
	public static final int ERR_RMS_WR_FAIL        = 40;
	public static final int ERR_METADATA_RD_FAIL   = 41;
	
	public static final int ANAFLAG_TYPE_OVER     = 1;
	public static final int ANAFLAG_TYPE_UNDER    = 2;
	public static final int ANAFLAG_TYPE_WINDOW_IN    = 3;
	public static final int ANAFLAG_TYPE_WINDOW_OUT   = 4;
	public static final int ANAFLAG_TYPE_DIGTHRESH    = 5;
	
	public static final int CT_STANDARD = 1;
	public static final int CT_SPECIAL = 2;
	
	public static final int TYPE_WH = 0; // GetValJava values
	public static final int TYPE_GE = 1;
	public static final int TYPE_MEASURED = 2;

	public static final int TYPE_SET = 1; // SetValJava values

	public static final int STATUSPOL_AFLAG   = 1;
	public static final int STATUSPOL_BFLAG   = 0;

	public static final int REASON_TRIP = 0;
	public static final int REASON_CLOSE = 1;

	/**
	 * Codes 21 and 22 sit here rather than in the error block above, between ERR_INCOMPATABLE (20)
	 * and ERR_V2CT_FAIL (23) in value.
	 */
	public static final int ERR_LOGO_FAIL      = 21;
	public static final int ERR_LOGO_NOADDR    = 22;
	
	public static final int CHECKCLOSE_OK      = 0;
    public static final int CHECKCLOSE_NOGOOD  = 1;
    public static final int CHECKCLOSE_COMMERR = 2;
    
	public static final int PUTPKTGOTACK  = 8;
    public static final int PUTPKTNOACK   = 9;

    public static final int CLOSEMODE_AVG3 = 0;
    public static final int CLOSEMODE_AND3 = 1;
    public static final int CLOSEMODE_AVG3P1 = 2;
    public static final int CLOSEMODE_AVG3P2 = 3;
    public static final int CLOSEMODE_AVG3P3 = 4;
    public static final int CLOSEMODE_CIRCLE= 5;
    public static final int CLOSEMODE_OR = 6;
    
    public static final int SETTINGSBUF_VALID = 0;
    public static final int SETTINGSBUF_VALUE = 1;
    
    public static final int MODE_SENSITIVE = 0;
    public static final int MODE_WATTVAR = 1;
    public static final int MODE_TIMEDELAY = 2;
    public static final int MODE_PVTRIP = 3;
    public static final int MODE_INSENSE = 4;
    public static final int MODE_WATTVARDELAY= 8;
    public static final int MODE_XD = 16;    
    
    public static final int STATE_CUTOFF = 1;
    public static final int STATE_CLOSE = 2;
    public static final int STATE_OPEN = 3;
    public static final int STATE_FLOAT = 7;
    public static final int STATE_BLOCKED = 9;

    public static final int NOSOH    = 1; // = '['
    public static final int NOTSOH   = 2; // != '['
    public static final int NOCMD    = 3;
    public static final int NOLEN    = 4;
    public static final int NODAT    = 5;
    public static final int NOCSUM   = 6;
    public static final int BADCSUM  = 7;
    
	/**
	 * 0xffff is 65535, the all-ones 16-bit value. It lies far above every other STATUS_ value
	 * here, which run from 0 to 14, so it cannot clash with them.
	 */
	public static final int STATUS_NA = 0xffff;
	/**
	 * Several STATUS_ names share values. STATUS_OPEN and STATUS_NONE are both 0, STATUS_CLOSED
	 * and STATUS_ANA1 are both 1, and STATUS_POWERDIR and STATUS_REMOTE are both 13, so a value
	 * alone does not tell which group a caller meant.
	 */
	public static final int STATUS_CLOSED        = 1;     
	public static final int STATUS_OPEN          = 0;                         
	public static final int STATUS_NONE          = 0;
	public static final int STATUS_ANA1 = 1;           
	public static final int STATUS_ANA2 = 2;           
	public static final int STATUS_ANA3 = 3;           
	public static final int STATUS_ANA4 = 4;           
	public static final int STATUS_ANA5 = 5;           
	public static final int STATUS_ANA6 = 6;           
	public static final int STATUS_ANA7 = 7;           
	public static final int STATUS_ANA8 = 8;           
	public static final int STATUS_DIG1 = 9;           
	public static final int STATUS_DIG2   = 10;                      
	public static final int STATUS_DIG3   = 11;                      
	public static final int STATUS_DIG4   = 12;                      
	public static final int STATUS_POWERDIR    = 13;           
	public static final int STATUS_REMOTE      = 13;           
	public static final int STATUS_CALLTRIP    = 14;      

	public static final int PVHISTSIZE = 60;
	
	public static final int FFT_N1 = 1;
	public static final int FFT_N2 = 2;
	public static final int FFT_N3 = 3;
	public static final int FFT_I1 = 4;
	public static final int FFT_I2 = 5;
	public static final int FFT_I3 = 6;
	
    /**
     * Calls the native getter once and maps its reply. For example, {0, 1234} gives Val(true,
     * 1234), while any non-zero status, such as {7, 1234}, gives Val(false, 0), which drops both
     * the value and the status code. The reply must be non-null with at least one element, and
     * with at least two on success, or this method throws.
     */
    public static Val GetVal(short what) {
    	Val ret;
    	long[] retval =  RelayAPI.NativeCalls.GetValJava(what);
    	// Only element 0 is tested, and only against 0; the array length is never checked, so
    	// retval[1] is read only on the success path.
    	if (retval[0] == 0) ret = new Val(true,retval[1]); else ret = new Val(false,0);
    	return ret;
    }
    
    /**
     * Uses the same mapping as GetVal, applied to GetAPIInfoJava; for example, a reply {0, n} to
     * INFO_APIVER yields Val(true, n), and any non-zero status yields Val(false, 0).
     */
    public static Val GetAPIInfo(short what) {
    	Val ret;
    	long[] retval = RelayAPI.NativeCalls.GetAPIInfoJava(what);
    	if (retval[0] == 0) ret = new Val(true,retval[1]); else ret = new Val(false,0);
    	return ret;
    }
    
    /**
     * Uses the same mapping again, applied to GetParmJava. Because a non-zero status becomes
     * Val(false, 0), a caller that needs the failing code must call GetParmJava directly and read
     * element 0.
     */
    public static  Val GetParm(short what){
    	Val ret;
    	long[] retval = RelayAPI.NativeCalls.GetParmJava(what);
    	if (retval[0] == 0) ret = new Val(true,retval[1]); else ret = new Val(false,0);
    	return ret;
    }
}
