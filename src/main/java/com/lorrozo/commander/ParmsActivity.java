/*
 * Shows the relay's parameters on six tabbed pages and runs read, program and reset operations on
 * the relay over Bluetooth, driven by a small state machine in runFSM. Menu items send start
 * events to runFSM, which asks for confirmation through showNoticeDialog, and the dialog buttons
 * send their events back into runFSM. Each relay operation runs in tskDoRelay on an AsyncTask that
 * calls the native RelayAPI routines and reports complete, fail or Bluetooth-fail to runFSM from
 * onPostExecute. Status text and toasts raised in the background pass through mHandler, which
 * stores the text in the shared MiscFuncs.msgStatus and refreshes every live fragment. Dialogs
 * requested while the activity is paused are held until onPostResume, and hasRead must be set by a
 * successful read or reset before programming is allowed.
 */
package com.lorrozo.commander;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class ParmsActivity extends FragmentActivity implements NoticeDialogFragment.NoticeDialogListener {
	/**
	 * Page count used by getCount, by the offscreen page limit and by both refresh loops; it must
	 * match the positions 0 to 5 handled in getItem and getPageTitle.
	 */
	public static final int NumParmsPages = 6;
	protected static final String TAG = "ParmsActivity";
	/**
	 * Set only by a read that is not factory defaults or by a reset that passes every check;
	 * parmsProg refuses to program while it is false and checkFWUpdate returns false without it.
	 * Each read or reset clears it first.
	 */
	private boolean hasRead = false;
	/**
	 * Static so the static buildStatusMsg can index it; onCreate fills it from units_menu, so
	 * buildStatusMsg needs onCreate to have run first.
	 */
	private static String[] unitsList;
    /**
     * Static map from page position to its live fragment, written by getItem and instantiateItem
     * and cleared per position by destroyItem; being static, it outlives a single activity
     * instance.
     */
    private static SparseArray<ParmsFragment> mFragMap = new SparseArray<ParmsFragment>();
	/**
	 * True from onPause until onPostResume; showNoticeDialog queues dialogs instead of showing
	 * them while it is set.
	 */
	boolean isPaused = false;
	/**
	 * Written on the worker thread; lets onPostExecute tell a relay operation that failed on a
	 * live link (true) from a connection that never came up (false).
	 */
	boolean commOK = false;
	
	/**
	 * Events fed to runFSM. The three start events force the state before dispatch; button and
	 * task events are interpreted by whatever state is current.
	 */
	static final int FSM_startRead = 0;
	static final int FSM_startProg = 7;
	static final int FSM_startReset = 8;
	static final int FSM_btnPos = 1;
	static final int FSM_btnNeut = 2;
	static final int FSM_btnNeg = 3;
	static final int FSM_tskComplete = 4;
	static final int FSM_tskFail = 5;
	static final int FSM_tskBTFail = 6;
	
	/**
	 * Task selectors shared by startTask, tskDoRelay and callRelayTsk.
	 */
	static final int tskDoRead = 1;
	static final int tskDoProg = 2;
	static final int tskDoReset = 3;
	
	/**
	 * StartRead also serves as the idle state that finished, cancelled or disconnected flows
	 * return to.
	 */
	static final int FSMstate_StartRead = 0;
	static final int FSMstate_ReadParms = 1;
	static final int FSMstate_CheckWVParms = 2;
	static final int FSMstate_AskUpgrade = 3;
	static final int FSMstate_StartProg = 4;
	static final int FSMstate_ConfirmProg = 5;
	static final int FSMstate_ProgRelay = 7;
	static final int FSMstate_StartReset = 8;
	static final int FSMstate_ResetRelay = 9;
	static final int FSMstate_ConfirmReset = 10;
	
	/**
	 * Current state; only runFSM changes it, and every caller (menu, dialog buttons,
	 * onPostExecute) runs on the UI thread.
	 */
	int FSMstate = 0;
	
	/**
	 * Arguments of a dialog requested while paused, replayed once in onPostResume. Only one is
	 * held: a second request while paused overwrites the first.
	 */
	boolean pendDialog = false;
	int pendDialogTitle;
	int pendDialogMessage;
	int pendDialogBtnNeg;
	int pendDialogBtnNeut;
	int pendDialogBtnPos;
	
    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link android.support.v4.app.FragmentPagerAdapter} derivative, which will
     * keep every loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
	private ParmsPagerAdapter mParmsPagerAdapter;
	/**
	 * Assigned in onCreateOptionsMenu, so they stay null until the menu exists; runFSM and
	 * onPostExecute use them.
	 */
	private MenuItem btState;
	private MenuItem progButton;
	
	/**
	 * Toasts this activity has shown, kept so MiscFuncs.killToasts can cancel them on navigation
	 * and in onStop.
	 */
	private ArrayList<Toast> toasts;
	
	/**
	 * Runs messages posted from the background task on the UI thread, so fragments are only
	 * touched there. Both message kinds carry their text under MiscFuncs.handler_msg.
	 */
	private final Handler mHandler = new Handler() {
	     public void handleMessage(Message msg) {
	    	 switch (msg.what) {
	     		case MainActivity.MESSAGE_STATUS:
	     			// The status text lives in the shared MiscFuncs field, which each fragment
	     			// reads when updateFormStatus refreshes it.
	     			MiscFuncs.msgStatus = msg.getData().getString(MiscFuncs.handler_msg);
	     			updateFormStatus();
	     			break;
	     			
	     		case MainActivity.MESSAGE_TOAST:
	     			MiscFuncs.displayToast(getApplicationContext(), toasts, msg.getData().getString(MiscFuncs.handler_msg));
		     		
	     			break;

	     	}
	     }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parms);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		toasts = new ArrayList<Toast>();
		
		// Create the adapter that will return a fragment for each of the
		// sections of the activity.
		mParmsPagerAdapter = new ParmsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setPageTransformer(true, new myPageTransformer());
        mViewPager.setAdapter(mParmsPagerAdapter);
        // A limit of six is more than the pages on either side of any tab, so all pages stay
        // created and the refresh loops can reach every fragment through mFragMap.
        mViewPager.setOffscreenPageLimit(NumParmsPages); // keep all pages loaded
        
        SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.SlidingTabs);

        mSlidingTabLayout.setDistributeEvenly(true);
        
        /** This is the setViewPager method that's key to synchronizing the
        *   sliding tabs view with the viewpager */
        mSlidingTabLayout.setViewPager(mViewPager);

		// Sends the saved units choice to the native layer before any page formats values; the
		// second argument is 1 at every call in this activity.
		RelayAPI.NativeCalls.SetUnitsJava(MiscFuncs.AppSettings.SettingsUnits, 1);

		// pop-off a toast describing how to use scrolling view
		MiscFuncs.displayToast(getApplicationContext(), toasts, R.string.toast_inform_scrollview);
		
		// Must run before buildStatusMsg, which indexes this array.
		unitsList = getResources().getStringArray(R.array.units_menu);

		// build the message bar status msg
		MiscFuncs.msgStatus  = buildStatusMsg(this);
		
		// Pages may not exist yet at this point; updateFormStatus skips positions with no
		// fragment.
		updateFormStatus();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.parms, menu);
		btState = menu.findItem(R.id.mainTopBluetoothState);
		progButton = menu.findItem(R.id.parmsTopProgram);
		// Program stays hidden and disabled until runFSM sees a completed read or a reset followed
		// by a read.
		progButton.setVisible(false);
		progButton.setEnabled(false);
		// Sets the Bluetooth icon from the current connection state; also called after each task
		// and after a failed read.
		MiscFuncs.setStateIcons(btState);
		
		return true;
	}
	
	/**
	 * Convenience method when no neutral button is used
	 */
	public void showNoticeDialog(int title, int msg, int btnNeg, int btnPos) {
		// A button ID of 0 is how the dialog is told that the button is absent.
		showNoticeDialog(title, msg, btnNeg, 0, btnPos); // default for buttons without IDs passed is 0
	}
	
	/**
	 * Convenience method for a single button dialog
	 */
	public void showNoticeDialog(int title, int msg, int btn) {
		showNoticeDialog(title, msg, btn, 0, 0); // default for buttons without IDs passed is 0
	}
	
	/**
	 * Committing a DialogFragment after the activity has saved its state risks an
	 * IllegalStateException, so requests made while paused are stored and replayed by onPostResume
	 * instead.
	 */
	public void showNoticeDialog(int title, int msg, int btnNeg, int btnNeut, int btnPos) {
		// save pending dialog info
		if (isPaused) {
			pendDialogTitle = title;
			pendDialogMessage = msg;
			pendDialogBtnNeg = btnNeg;
			pendDialogBtnNeut = btnNeut;
			pendDialogBtnPos = btnPos;
			pendDialog = true;	
		}
		else {
			// Create an instance of the dialog fragment and show it
			DialogFragment dialog = NoticeDialogFragment.newInstance(title, msg, btnNeg, btnNeut, btnPos);
			dialog.show(getFragmentManager(), "NoticeDialogFragment");
		}
		
	}
	
	/**
	 * OK on any alert
	 */
	public void onDialogPositiveClick(DialogFragment dialog) {
		// Every dialog's buttons map straight to state machine events; the current state decides
		// what a button means.
		runFSM(FSM_btnPos);
	}
	
	public void onDialogNeutralClick(DialogFragment dialog) {
		runFSM(FSM_btnNeut);
	}
	
	/**
	 * Cancel any alert
	 */
	public void onDialogNegativeClick(DialogFragment dialog) {
		runFSM(FSM_btnNeg);
	}
	
	/**
	 * Start events first force the matching start state, then the switch on FSMstate handles the
	 * event; the return value is always 0. Example: Program menu gives FSM_startProg, state
	 * StartProg, then ConfirmProg with a dialog; Yes gives FSM_btnPos, state ProgRelay and
	 * tskDoProg. ProgRelay has no case here, so the outcome event of that task leaves the state
	 * unchanged until the next start event.
	 */
	private int runFSM(int what) {
		if (what == FSM_startRead) {
			FSMstate = FSMstate_StartRead;
		}
		else if (what == FSM_startProg) {
			FSMstate = FSMstate_StartProg;
		}
		else if (what == FSM_startReset) {
			FSMstate = FSMstate_StartReset;
		}
		switch (FSMstate) {
		
		/*********************** Read Relay State Machine ***************************/
			case FSMstate_StartRead:
				// The guard makes any other event arriving in the idle state a no-op.
				if (what == FSM_startRead) {
					FSMstate = FSMstate_ReadParms;
					startTask(tskDoRead);
				}
				break;
				
			case FSMstate_ReadParms:
				switch (what) {
					case FSM_tskComplete:
						// checkWVOK returns a mask: 0 for standard values, 1 for PARM_WA, 2 for
						// PARM_WC, 3 for both. A nonzero mask shows a one-button notice, and its
						// OK continues in CheckWVParms.
						switch (checkWVOK()) {
							case 0:
								if (checkFWUpdate()) {
									FSMstate = FSMstate_AskUpgrade;
									showNoticeDialog(R.string.hexupload_uploadFirmware, R.string.newer_fw_available, R.string.no, R.string.yes);
								}	
								break;
							case 1:
								FSMstate = FSMstate_CheckWVParms;
								showNoticeDialog(R.string.confirm_WVSettings, R.string.info_nonstd_WVA, R.string.ok);
								break;
							case 2:
								FSMstate = FSMstate_CheckWVParms;
								showNoticeDialog(R.string.confirm_WVSettings, R.string.info_nonstd_WVC, R.string.ok);
								break;
							case 3:
								FSMstate = FSMstate_CheckWVParms;
								showNoticeDialog(R.string.confirm_WVSettings, R.string.info_nonstd_WVA_WVC, R.string.ok);
								break;
						}
						// Runs for every mask value, even while a notice is showing: pages reload
						// from the fresh values and Program becomes available.
						updateFormCallBack(true);
						progButton.setVisible(true);
						progButton.setEnabled(true);
						break;
						
					// The link was up but the read failed, so Program is hidden again; the state
					// stays ReadParms until the next start event.
					case FSM_tskFail:
						progButton.setVisible(false);
						progButton.setEnabled(false);
						MiscFuncs.setStateIcons(btState);
						break;
						
					// No connection was made, so the flow goes back to idle.
					case FSM_tskBTFail:
						FSMstate = FSMstate_StartRead;
						break;
				}
				break;
				
			// Reached by any button of the one-button WV notice; the event value is not checked.
			// It then offers the upgrade or finishes the read.
			case FSMstate_CheckWVParms:
				// after informative WV message
				if (checkFWUpdate()) {
					FSMstate = FSMstate_AskUpgrade;
					showNoticeDialog(R.string.hexupload_uploadFirmware, R.string.newer_fw_available, R.string.no, R.string.yes);
				}
				else {
					FSMstate = FSMstate_StartRead;
					updateFormCallBack(true);
					progButton.setVisible(true);
					progButton.setEnabled(true);
				}
				break;
				
			// No finishes the read as normal; Yes kills this activity's toasts so they do not
			// linger over HexUploadActivity, then opens it.
			case FSMstate_AskUpgrade:
				switch (what) {
					case FSM_btnNeg:
						updateFormCallBack(true);
						progButton.setVisible(true);
						progButton.setEnabled(true);
						FSMstate = FSMstate_StartRead;
						break;
						
					case FSM_btnPos:
						FSMstate = FSMstate_StartRead;
						MiscFuncs.killToasts(toasts);
						startActivity(new Intent(getApplicationContext(), HexUploadActivity.class));
						break;
				}
				break;
		
		/******************* Program Relay State Machine ***********************************/
			case FSMstate_StartProg:
				// Same mask as after a read: standard values get a plain No/Yes confirm, otherwise
				// a notice naming the nonstandard setting with Cancel/Program buttons. Either way
				// the answer is handled in ConfirmProg.
				if (what == FSM_startProg) {
					FSMstate = FSMstate_ConfirmProg;
					switch (checkWVOK()) {
						case 0: 
							showNoticeDialog(R.string.confirm_operation, R.string.confirm_program, R.string.no, R.string.yes);
							break;
						case 1: 
							showNoticeDialog(R.string.confirm_WVSettings, R.string.info_nonstd_WVA, R.string.cancel, R.string.program);
							break;
						case 2:
							showNoticeDialog(R.string.confirm_WVSettings, R.string.info_nonstd_WVC, R.string.cancel, R.string.program);
							break;
						case 3: 
							showNoticeDialog(R.string.confirm_WVSettings, R.string.info_nonstd_WVA_WVC, R.string.cancel, R.string.program);
							break;
					}
				}
				break;
				
			case FSMstate_ConfirmProg:
				switch (what) {
					// Cancel returns to idle without touching the relay; Yes starts the program
					// task.
					case FSM_btnNeg:
						FSMstate = FSMstate_StartRead;
						break;
						
					case FSM_btnPos:
						FSMstate = FSMstate_ProgRelay;
						startTask(tskDoProg);
						break;
				}
				break;
		/*********************Reset Relay State Machine ***************************************/
			case FSMstate_StartReset:
				if (what == FSM_startReset) {
					FSMstate = FSMstate_ConfirmReset;
					showNoticeDialog(R.string.confirm_operation, R.string.confirm_reset, R.string.no, R.string.yes);
				}
				break;
				
			// No returns to idle; Yes starts the multi-step reset task.
			case FSMstate_ConfirmReset:
				switch (what) {
					case FSM_btnNeg:
						FSMstate = FSMstate_StartRead;
						break;
						
					case FSM_btnPos:
						FSMstate = FSMstate_ResetRelay;
						startTask(tskDoReset);
						break;
				}
				break;
				
			// After a successful reset a read follows so the pages show the relay's new values;
			// that read's outcome is handled by ReadParms.
			case FSMstate_ResetRelay:
				switch (what) {
					case FSM_tskFail:
						FSMstate = FSMstate_StartRead;
						break;
						
					case FSM_tskComplete:
						FSMstate = FSMstate_ReadParms;
						startTask(tskDoRead);
						break;	
						
					case FSM_tskBTFail:
						FSMstate = FSMstate_StartRead;
						break;
				}
				break;
		}
		
		
		return 0;
	}
	
	/**
	 * Only forwards to tskDoRelay; an unknown ID starts nothing. The return value is always 0.
	 */
	private int startTask(int tsk) {
		switch (tsk) {
			case tskDoRead:
				tskDoRelay(tskDoRead);
				break;
				
			case tskDoProg:
				tskDoRelay(tskDoProg);
				break;
				
			case tskDoReset:
				tskDoRelay(tskDoReset);
				break;
		}
		
		return 0;
	}
	
	/**
	 * Runs the chosen relay operation off the UI thread behind a modal, non-cancellable progress
	 * dialog. onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker.
	 * The outcome goes to runFSM: complete if the operation returned true, fail if the link was up
	 * but it returned false, Bluetooth-fail if no connection came up.
	 */
	private int tskDoRelay(final int which) {
		final ProgressDialog pd = new ProgressDialog(ParmsActivity.this);

		AsyncTask<Void, Void, Void> taskRead = new AsyncTask<Void, Void, Void>() {
			// Written in the worker and read in onPostExecute; AsyncTask makes the worker's writes
			// visible to onPostExecute.
			boolean tskResult;

			@Override
			protected void onPreExecute() {
				tskResult = false;
				pd.setMessage(getString(R.string.please_wait));
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				switch (which) {
					case tskDoRead:
						pd.setTitle(R.string.reading);
						break;
						
					case tskDoProg:
						pd.setTitle(R.string.programming);
						break;
						
					case tskDoReset:
						pd.setTitle(R.string.reseting);
						break;
						
				}
				pd.show();
			}

			@Override
			protected Void doInBackground(Void... arg0) {
				tskResult = false;
				// Already connected: the operation runs at once, and commOK is set even when it
				// fails, so a failure is reported as FSM_tskFail rather than a Bluetooth failure.
				if (Globals.mBTService.getState() == BluetoothService.STATE_CONNECTED) {
					
					tskResult = callRelayTsk(which);
					commOK = true;
				}
				else {
					// Waits up to Globals.connectTimeOut ms for a connection before giving up. The status text and
					// toast go through mHandler because this runs in the background.
					if (Globals.mBTService.waitConnect(Globals.connectTimeOut)) {
						tskResult = callRelayTsk(which);
						commOK = true;
					}
					else {
						MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.bt_no_connect);
						MiscFuncs.sendToast(getApplicationContext(), mHandler, R.string.bt_no_connect);
						commOK = false;
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(final Void result) {
				// The progress dialog goes before runFSM shows any follow-up dialog, and the icon
				// is refreshed because the connection may have changed during the task.
				pd.dismiss();
				MiscFuncs.setStateIcons(btState);
				
				if (tskResult == true) {
					runFSM(FSM_tskComplete);
				}
				else if (commOK) {
					runFSM(FSM_tskFail);
				}
				else {
					runFSM(FSM_tskBTFail);
				}
			}
		};
		// The task takes no parameters, so a null varargs array is passed.
		taskRead.execute((Void [])null);
		
		return 0;
	}
	
	/**
	 * Maps a task ID to its blocking relay routine; an unknown ID returns false.
	 */
	private boolean callRelayTsk(int which) {
		boolean ret = false;
		switch (which) {
			case tskDoRead:
				ret = parmsRead();
				break;
				
			case tskDoProg:
				ret = parmsProg();
				break;
				
			case tskDoReset:
				ret = parmsReset();
				break;
		}
		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every listed item counts as handled; only the default branch defers to the superclass.
		boolean handled = true;
		
		switch (item.getItemId()) {
			// The Up arrow closes this screen after cancelling its toasts.
			case android.R.id.home:
				MiscFuncs.killToasts(toasts);
				finish();
				break;
				
			case R.id.mainTopBluetoothState:
				Toast.makeText(this, "BluetoothState", Toast.LENGTH_SHORT).show();
				break;
				
			case R.id.parmsTopOptions:
				MiscFuncs.killToasts(toasts);
				AlertDialog.Builder builder = new AlertDialog.Builder(ParmsActivity.this);
				builder.setTitle(R.string.menu_options)
					   .setItems(R.array.parameters_options_menu, new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int which) {
							   // Index 0 is units and 1 is the firmware prompt, following the
							   // order of parameters_options_menu.
							   if (which == 0) {
								   // units
								   AlertDialog.Builder builder2 = new AlertDialog.Builder(ParmsActivity.this);
								   builder2.setTitle(R.string.menu_units)
										   .setItems(R.array.units_menu, new DialogInterface.OnClickListener() {
											   public void onClick(DialogInterface dialog, int which) {
												   if (which == 0) {
													   // The units menu order maps to percent, relay and
													   // protector. buildStatusMsg uses the same mapping, so
													   // the two must change together.
													   MiscFuncs.AppSettings.SettingsUnits = RelayAPI.U_PERCENT;
												   }
												   else if (which == 1) {
													   MiscFuncs.AppSettings.SettingsUnits = RelayAPI.U_RELAY;
												   }
												   else {
													   MiscFuncs.AppSettings.SettingsUnits = RelayAPI.U_PROTECTOR;
												   }
												   // The native layer gets the new units first so that
												   // updateFormCallBack(false) redraws the pages in
												   // them; false marks a redraw that is not the result
												   // of a read.
												   RelayAPI.NativeCalls.SetUnitsJava(MiscFuncs.AppSettings.SettingsUnits, 1);
												   MiscFuncs.SaveAppSettings(getApplicationContext());
												   // build the message bar status msg
												   MiscFuncs.msgStatus  = buildStatusMsg(ParmsActivity.this);
												   
												   updateFormStatus();
												   updateFormCallBack(false);
											   }
										   });
								   builder2.show();
							   }
							   else if (which == 1) {
								   // firmware update alert
								   AlertDialog.Builder builder2 = new AlertDialog.Builder(ParmsActivity.this);
								   builder2.setTitle(R.string.menu_units)
										   .setItems(R.array.firmware_prompt_menu, new DialogInterface.OnClickListener() {
											   public void onClick(DialogInterface dialog, int which) {
												   // Index 0 turns the prompt on and 1 turns it off;
												   // any other index leaves it unchanged, but settings
												   // are still saved and the status rebuilt.
												   if (which == 0) {
													   MiscFuncs.AppSettings.FirmwarePrompt = true;
												   }
												   else if (which == 1) {
													   MiscFuncs.AppSettings.FirmwarePrompt = false;
												   }
												   // The status message includes the prompt state, so
												   // it is rebuilt and pushed to every page after the
												   // change.
												   RelayAPI.NativeCalls.SetUnitsJava(MiscFuncs.AppSettings.SettingsUnits, 1);
												   MiscFuncs.SaveAppSettings(getApplicationContext());
												   // build the message bar status msg
												   MiscFuncs.msgStatus  = buildStatusMsg(ParmsActivity.this);
												   
												   updateFormStatus();
												   updateFormCallBack(false);
											   }
										   });
								   builder2.show();
							   }
						   }
					   });
				builder.show();
				break;
				
			// Reset, Program and Read each cancel pending toasts and send their start event, which
			// restarts the state machine whatever state it was in.
			case R.id.parmsTopReset:
				MiscFuncs.killToasts(toasts);
				runFSM(FSM_startReset);
				break;
				
			case R.id.parmsTopProgram:
				MiscFuncs.killToasts(toasts);
				runFSM(FSM_startProg);
				break;
				
			case R.id.parmsTopRead:
				MiscFuncs.killToasts(toasts);
				runFSM(FSM_startRead);
				break;
				
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}
	
	/**
	 * Runs on the worker thread and reports through mHandler. Returns true only when ReadRelayJava
	 * returns 0 and VAL_FACDEFAULTS is not 1; for example err 0 with that flag at 0 sets hasRead
	 * and returns true.
	 */
	private boolean parmsRead() {
		boolean result = false;
		int err;
		hasRead = false;
		MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.reading);
		// A nonzero result is an error code; 0 means the native copy now holds the relay's values.
		err = RelayAPI.NativeCalls.ReadRelayJava();
		
		
		if (err != 0) {
			// ERR_RELAY_TOO_NEW gets its own message because the relay is newer than this app supports.
			// Every read failure purges native data so stale values cannot be programmed.
			if (err == RelayAPI.ERR_RELAY_TOO_NEW)
				MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_relay_too_new);
			else 
				MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_no_read);

			RelayAPI.NativeCalls.PurgeData();
		}
		else {
			// VAL_FACDEFAULTS equal to 1 marks factory defaults. Such a read counts as a failure, so
			// the program button stays off.
			RelayAPI.Val facDefsVal = RelayAPI.GetVal(RelayAPI.VAL_FACDEFAULTS);
			if (facDefsVal.val == 1) {
				MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_facdefs);
			}
			else {
				MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_read);
				hasRead = true;
				result = true;
			}
		}
		
		
		return result;
	}
	
	/**
	 * Programs the values held natively, which requires a prior read. A program error purges the
	 * data and clears hasRead; a range-check failure keeps both, so the values can be corrected
	 * and programmed again.
	 */
	private boolean parmsProg() {
		boolean result = false;
		int err;
		if (hasRead) {
			MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.programming);
			err = RelayAPI.NativeCalls.ProgRelayJava();
			if (err != 0) {
				RelayAPI.NativeCalls.PurgeData();
				hasRead = false;
				MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_no_prog);
			}
			else {
				// range check the programmed parameters
				err = RelayAPI.NativeCalls.ParmsCheckJava();
				if (err != 0) {
					MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_range_check_fail);
				}
				else {
					MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_prog);
					result = true;
				}
			}
		}
		else {
			MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_read_before_prog);
		}
		
		return result;
	}
	
	/**
	 * Runs read, unblock, set defaults, read, factory-default check, load defaults with two
	 * overrides, program, read, range check and a final factory-default check. The first failing
	 * step stops the chain and reports its own message; hasRead and the true result come only
	 * after the last check passes.
	 */
	private boolean parmsReset() {
		boolean result = false;
		int err;
		hasRead = false;
		MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.reading);
		err = RelayAPI.NativeCalls.ReadRelayJava();

		if (err != 0) {
			if (err == RelayAPI.ERR_RELAY_TOO_NEW)
				MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_relay_too_new);
			else 
				MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_no_read);

			RelayAPI.NativeCalls.PurgeData();
		}
		else {
			// do a facility unblock
			MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.unblocking);
			// The unblock and defaults commands are both sent with 0 as the second argument.
			err = RelayAPI.NativeCalls.DoItJava(RelayAPI.DO_UNBLOCK, 0);
			if (err != 0) {
				MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_unblock_fail);
				RelayAPI.NativeCalls.PurgeData();
			}
			else {
				// do a facility set defaults
				MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.setting_defaults);
				err = RelayAPI.NativeCalls.DoItJava(RelayAPI.DO_DEFAULTS, 0);
				if (err != 0) {
					MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_defaults_fail);
					RelayAPI.NativeCalls.PurgeData();
				}
				else {
					// read back values to be sure they're all good now
					MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.reading);
					err = RelayAPI.NativeCalls.ReadRelayJava();
					if (err != 0) {
						if (err == RelayAPI.ERR_RELAY_TOO_NEW)
							MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_relay_too_new);
						else 
							MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_no_read);

						RelayAPI.NativeCalls.PurgeData();
					}
					else {
						// check to make sure factory defaults are not set
						RelayAPI.Val facDefsVal = RelayAPI.GetVal(RelayAPI.VAL_FACDEFAULTS);
						// double check that facility defaults are unset 
						if (facDefsVal.val == 1) {
							MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_reset_fail);
							RelayAPI.NativeCalls.PurgeData();
						}
						else {
							// load defaults and override two parameters before programming
							RelayAPI.NativeCalls.SetToDefaultsJava();
							// PARM_NVTL becomes 60 and PARM_OFFAFTERPULSES 0 over the defaults before
							// they are written.
							RelayAPI.NativeCalls.SetParmJava(RelayAPI.PARM_NVTL, 60);
							RelayAPI.NativeCalls.SetParmJava(RelayAPI.PARM_OFFAFTERPULSES, 0);
							MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.programming);
							// hasRead was already cleared at the start of the reset, so a failure
							// here leaves programming blocked.
							err = RelayAPI.NativeCalls.ProgRelayJava();
							if (err != 0) {
								RelayAPI.NativeCalls.PurgeData();
								hasRead = false;
								MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_no_prog);
							}
							else {
								MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.reading);
								// Reading back what was just written lets the range check and flag
								// test see the relay's stored values rather than the local copy.
								err = RelayAPI.NativeCalls.ReadRelayJava();
								if (err != 0) {
									if (err == RelayAPI.ERR_RELAY_TOO_NEW)
										MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_relay_too_new);
									else 
										MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_no_read);

									RelayAPI.NativeCalls.PurgeData();
								}
								else {
									err = RelayAPI.NativeCalls.ParmsCheckJava();
									if (err != 0) {
										MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_range_check_fail);
									}
									else {
										facDefsVal = RelayAPI.GetVal(RelayAPI.VAL_FACDEFAULTS);
										// double check that facility defaults are unset 
										if (facDefsVal.val == 1) {
											MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_reset_fail);
											RelayAPI.NativeCalls.PurgeData();
										}
										else {
											MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_reset_pass);
											hasRead = true;
											result = true;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns true only when the prompt is on, a read succeeded, the software version is at least
	 * 9, version and code date are valid, the resource's first hex line parses as a firmware file
	 * and DateCompJava returns 1. A missing resource yields false.
	 */
	private boolean checkFWUpdate() {
		boolean ret = false;
		if (MiscFuncs.AppSettings.FirmwarePrompt) {
			if (hasRead) {
				RelayAPI.Val relayTypeVal = RelayAPI.GetVal(RelayAPI.VAL_RELAYTYPE);
				// The type arrives in the Val's numeric field and is narrowed to int for the
				// comparison with TYPE_GE.
				int relayType = (int) relayTypeVal.val;

				RelayAPI.Val codeDateVal = RelayAPI.GetVal(RelayAPI.VAL_CODEDATE);
				RelayAPI.Val relayVerVal = RelayAPI.GetVal(RelayAPI.VAL_VERSION);
				RelayAPI.Val SWVerVal = RelayAPI.GetVal(RelayAPI.VAL_SWVERSION);
				
				// no firmware upgrade check for software versions lower than 9
				if (SWVerVal.val < 9)
					return ret;
				
				if (relayVerVal.valid && codeDateVal.valid) {	
					int frwFile;
					// A GE relay picks the GE image; any other type picks the WH one.
					if (relayType == RelayAPI.TYPE_GE) {
						frwFile = R.raw.gefirmware;
					}
					else {
						frwFile = R.raw.whfirmware;
					}
					
					try {
						// ReadHexLine reads from this static stream, so it must be set before the
						// call; the finally block closes it.
						HexUploadLib.frwFile = getResources().openRawResource(frwFile);
						// Only the first line of the image is read; it is enough for
						// SetHexFileMetaData to identify the file and load its metadata.
						byte[] fileDat = HexUploadLib.ReadHexLine();
	
						// Metadata slot 3 is compared only when the setter returns FILETYPE_FRWFILE. A comparison
						// result of 1 means an update is offered.
						if (HexUploadLib.NativeCalls.SetHexFileMetaData(fileDat) == HexUploadLib.FILETYPE_FRWFILE) {
							long[] metaData = HexUploadLib.NativeCalls.GetHexFileMetaData();
							// compare the firmware file's date with the relay's code date
							ret = RelayAPI.NativeCalls.DateCompJava(metaData[3], codeDateVal.val) == 1;
						}
	
					} catch (Resources.NotFoundException e) {
						ret = false;
					} finally {
						// Closes the stream after success, no match or a missing resource alike; a
						// close error is only logged.
						if (HexUploadLib.frwFile != null) {
							try {
								HexUploadLib.frwFile.close();
							} catch (IOException e) {
								Log.e(TAG, e.getMessage());
							}
						}
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns a bit mask: bit 1 set when PARM_WA is above zero, bit 2 set when PARM_WC is
	 * below 50000. Invalid values set no bit. For example, PARM_WA = 5 and PARM_WC = 40000 give 3.
	 */
	private int checkWVOK() {
		// Read after a relay read, since it inspects the values held natively.
		int ret = 0;
		
		RelayAPI.Val parmResult = RelayAPI.GetParm(RelayAPI.PARM_WA);
        if (parmResult.valid) {
        	if (parmResult.val > 0)
        		ret |= 1;
        }
      
        // read the second parameter in fixed units for the threshold check
        RelayAPI.NativeCalls.SetUnitsJava(RelayAPI.U_RELAY, 1);
        parmResult = RelayAPI.GetParm(RelayAPI.PARM_WC);
        if (parmResult.valid) {
        	if (parmResult.val < 50000)
        		ret |= 2;
        }
	
        // Restores the user's units, so the native layer ends in the same units it started in.
        RelayAPI.NativeCalls.SetUnitsJava(MiscFuncs.AppSettings.SettingsUnits, 1);
        
		return ret;
	}
	
	/**
	 * Forwards to every live page; onRead is true after relay reads and false after settings
	 * changes. Positions with no fragment are skipped.
	 */
	private void updateFormCallBack(boolean onRead) {
		ParmsFragment frag;
		for (int i = 0; i < NumParmsPages; i++) {
        	frag = mParmsPagerAdapter.getFragment(i);
        	if (frag != null)
        		frag.updateFormCallBack(onRead);
		}
	}
	
	/**
	 * Each page reads the shared MiscFuncs.msgStatus, so that field must be set before this runs.
	 */
	private void updateFormStatus() {
		ParmsFragment frag;
		for (int i = 0; i < NumParmsPages; i++) {
        	frag = mParmsPagerAdapter.getFragment(i);
        	if (frag != null)
        		frag.updateFormStatus();
		}
	}
	    
	/**
	 * Builds the status bar message from the units and firmware prompt settings
	 */
	public static String buildStatusMsg(Context ctx) {
		String msg;
		String units;
		// U_PERCENT maps to the first entry, U_RELAY to the second, and anything else to the third,
		// matching the units menu.
		if (MiscFuncs.AppSettings.SettingsUnits == RelayAPI.U_PERCENT) {
			units = unitsList[0];
		}
		else if (MiscFuncs.AppSettings.SettingsUnits == RelayAPI.U_RELAY) {
			units = unitsList[1];
		}
		else {
			units = unitsList[2];
		}
		// Both forms start with the selected units; with the prompt on the message then repeats
		// the scrolling hint, with it off it says the firmware prompt is off.
		if (MiscFuncs.AppSettings.FirmwarePrompt) {
			msg = String.format(ctx.getString(R.string.unitsSelected), units) + " " + ctx.getString(R.string.selected);
			msg += " -- " + ctx.getString(R.string.toast_inform_scrollview);
		}
		else {
			msg = String.format(ctx.getString(R.string.unitsSelected), units) + " " + ctx.getString(R.string.selected);
			msg += " -- " + ctx.getString(R.string.FWPromptIs) + " " + ctx.getString(R.string.off);
		}

		return msg;
	}

	/**
     * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class ParmsPagerAdapter extends FragmentPagerAdapter {

        public ParmsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each new fragment is stored under its position so getFragment can find it; a position
         * outside 0 to 5 returns null.
         */
        @Override
        public Fragment getItem(int position) {
        	ParmsFragment frag;
            switch (position) {
                case 0:
                    frag = MainParmsFragment.init(position);
                    mFragMap.put(position, frag);
                    return frag;
                    
                case 1:
                    frag = APPRParmsFragment.init(position);
                    mFragMap.put(position, frag);
                    return frag;
                    
                case 2:
                    frag = RelaxedParmsFragment.init(position);
                    mFragMap.put(position, frag);
                    return frag;
                
                case 3:
                    frag = MiscParmsFragment.init(position);
                    mFragMap.put(position, frag);
                    return frag;
                    
                case 4:
                    frag = DNP3ParmsFragment.init(position);
                    mFragMap.put(position, frag);
                    return frag;
                    
                case 5:
                    frag = INCOMParmsFragment.init(position);
                    mFragMap.put(position, frag);
                    return frag;
               
                default:
                    return null;
            }
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A fragment restored with a recreated activity does not pass through getItem.
            ParmsFragment frag = (ParmsFragment) super.instantiateItem(container, position);
            mFragMap.put(position, frag);
            return frag;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mFragMap.remove(position);
            super.destroyItem(container, position, object);
        }
        
        /**
         * Returns null for any position that has no created fragment.
         */
        public ParmsFragment getFragment(int key) {
            return mFragMap.get(key);
        }

        @Override
        public int getCount() {
            return NumParmsPages;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are uppercased using the device's default locale rules.
            Locale l = Locale.getDefault();
            String s;
            switch (position) {
            	default: s = null; break;
            	case 0:  s = getString(R.string.main_main_parameters).toUpperCase(l); break;
            	case 1:  s = getString(R.string.main_anti_pump).toUpperCase(l); break;
            	case 2:  s = getString(R.string.main_relaxed_close).toUpperCase(l); break;
            	case 3:  s = getString(R.string.main_misc_parameters).toUpperCase(l); break;
            	case 4:  s = getString(R.string.main_dnp_three).toUpperCase(l); break;
            	case 5:  s = getString(R.string.main_INCOM).toUpperCase(l); break;
            }
            return s;
        }
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    }
    
	@Override
    public synchronized void onResume() {
    	super.onResume();
        
        // Without a Bluetooth service no relay operation can run, so the screen closes.
        if (Globals.mBTService == null) {
        	finish();	// if the bt service wasn't previously created, just dump the user back to the main screen
        }
    }
	
	 @Override
	    public synchronized void onPostResume() {
	    	super.onPostResume();
	        // The flag is cleared here, after the activity's fragments are resumed, so a queued
	        // dialog can be committed safely and is shown once.
	        isPaused = false;
	        if (pendDialog) {
	        	pendDialog = false;
	        	showNoticeDialog(pendDialogTitle, pendDialogMessage, pendDialogBtnNeg, pendDialogBtnNeut, pendDialogBtnPos);
	        }
	    }
	    
	    @Override
	    public synchronized void onPause() {
	    	super.onPause();
	    	 // From here until onPostResume, showNoticeDialog queues rather than shows.
	    	 isPaused = true;
	    }

	    @Override
	    public void onStop() {
	    	super.onStop();
	        
	        // Toasts are cancelled whenever the activity leaves the screen, so they do not outlive
	        // it.
	        MiscFuncs.killToasts(toasts);
	    }

	    @Override
	    public void onDestroy() {
	    	super.onDestroy();

	    }

}
