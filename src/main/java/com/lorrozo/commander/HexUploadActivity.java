/*
 * Drives a relay firmware upgrade over a Bluetooth link through a finite state machine in runFSM,
 * which is fed by dialog button clicks and by the results of background tasks. On creation it
 * reads the header of two bundled firmware images, shows their versions and keeps their dates.
 * Pressing upload asks for confirmation, reads the relay, checks its software version and
 * settings, compares dates, and after more confirmations runs SendFirmware to upload the matching
 * image. After the upload it reads the relay again and, when the settings were not kept, resets
 * it, restores any stashed parameters and may reapply a DNP profile. Each step stores the next
 * state in FSMstate before it starts a dialog or task, and that dialog or task reports back by
 * calling runFSM again.
 */
package com.lorrozo.commander;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as the NoticeDialogFragment listener, so each of the three dialog buttons becomes an FSM
 * event. The task bodies write fields such as relayRead, commOK and uploadOK on background
 * threads, and runFSM reads them when onPostExecute passes control back to it on the UI thread.
 */
public class HexUploadActivity extends Activity implements
NoticeDialogFragment.NoticeDialogListener
{
	/**
	 * Log tag for the resource and stream errors caught below.
	 */
	protected static final String TAG = "HexUploadActivity";

    //Finite State Machine states
    final static int FSMstate_Start = 0, FSMstate_ConfirmDoUpload = 1, FSMstate_InitialRead = 2, FSMstate_AskGEWH = 3, 
			FSMstate_ConfirmUpDownGrade = 4, FSMstate_ConfirmHandle = 5, FSMstate_Uploading = 6,
			FSMstate_PostUploadRead = 7, FSMstate_ResetRelay = 8, FSMstate_ApplyDNPProf = 9, FSMstate_UpgradeComplete = 10;

	//Finite State Machine actions
	final static int FSM_start = 0, FSM_btnPos = 1, FSM_btnNeut = 2, FSM_btnNeg = 3,
			FSM_tskComplete = 4,  FSM_tskFail = 5, FSM_tskBTFail = 6, FSM_tskCanceled = 7;

	//Task types
	final static int tskDoRead = 1, tskDoUpload = 2, tskDoReset = 3, tskDoApplyDNPProf = 4;

	/**
	 * Toasts shown by this screen, kept so MiscFuncs.killToasts can remove them when a new upload
	 * starts and in onStop.
	 */
	private ArrayList<Toast> toasts;
	/**
	 * Bluetooth state menu item; its icon is refreshed each time a task finishes.
	 */
	private MenuItem btState;
	/**
	 * True between onPause and onPostResume; while it is set, showNoticeDialog stores the dialog
	 * instead of showing it.
	 */
	boolean isPaused = false;
	/**
	 * Current FSM state; an FSM_start event always resets it to FSMstate_Start before dispatch.
	 */
	int FSMstate = FSMstate_Start;
	/**
	 * Comes from VAL_RELAYTYPE after a good read, or from the user's GE/WH choice when the read
	 * fails; it selects the header date to compare, the firmware resource and the upload target.
	 */
	int relayType;
	/**
	 * uploadOK is set only by SendFirmware, relayRead by parmsRead and parmsReset,
	 * goodSettingsForFirmwareUpgrade only when parameters were stashed, and commOK by tskDoRelay
	 * to tell a failed relay task from a failed link.
	 */
	boolean uploadOK, relayRead, goodSettingsForFirmwareUpgrade, commOK;
	/**
	 * Values read from the relay; initial_v9ProtoVerVal is taken before the upload so the read
	 * after the upload can be compared with it.
	 */
	RelayAPI.Val relayTypeVal, facDefsVal, codeDateVal, relayVerVal, SWVerVal, v9ProtoVerVal, initial_v9ProtoVerVal;
	/**
	 * Header dates of the two bundled images, set in openHexFile_ProcessMetaData and packed like
	 * VAL_CODEDATE, with month in the top byte, day in the next byte and a 16-bit year.
	 */
	long GEDate, WHDate;

	/**
	 * Holds one deferred dialog. A second request while paused overwrites the first, so only the
	 * latest one is shown on resume.
	 */
	boolean pendDialog = false;
	int pendDialogTitle;
	int pendDialogMessage;
	int pendDialogBtnNeg;
	int pendDialogBtnNeut;
	int pendDialogBtnPos;

    /**
     * Shows the dialog at once, or stores its arguments while paused. At that point the activity
     * state may already be saved, and showing a fragment then throws IllegalStateException.
     */
    public void showNoticeDialog(int title, int msg, int btnNeg, int btnNeut, int btnPos)
    {		
        if (isPaused)
        {
			pendDialogTitle = title;
			pendDialogMessage = msg;
			pendDialogBtnNeg = btnNeg;
			pendDialogBtnNeut = btnNeut;
			pendDialogBtnPos = btnPos;
			pendDialog = true;
        }
        else
        {
			DialogFragment dialog = NoticeDialogFragment.newInstance(title, msg, btnNeg, btnNeut, btnPos);
			dialog.show(getFragmentManager(), "NoticeDialogFragment");
        }
    }

    /**
     * Two-button form: 0 fills the neutral slot, so the buttons map to FSM_btnNeg and FSM_btnPos.
     */
    public void showNoticeDialog(int title, int msg, int btnNeg, int btnPos)
    {
		showNoticeDialog(title, msg, btnNeg, 0, btnPos);
    }
    
    /**
     * One-button form: the single button takes the negative slot, so its click arrives as
     * FSM_btnNeg. The states that show it are FSMstate_UpgradeComplete, which accepts any event,
     * and FSMstate_Start, which ignores it.
     */
    public void showNoticeDialog(int title, int msg, int btn)
    {
		showNoticeDialog(title, msg, btn, 0, 0);
    }
    
	/**
	 * Each button click goes to runFSM as an event, and the current FSMstate decides what it
	 * means.
	 */
	@Override
    public void onDialogPositiveClick(DialogFragment dialog)
    {
    	runFSM(FSM_btnPos);
    }
    
	@Override
    public void onDialogNeutralClick(DialogFragment dialog)
    {
    	runFSM(FSM_btnNeut);
	}

	@Override
    public void onDialogNegativeClick(DialogFragment dialog)
    {
    	runFSM(FSM_btnNeg);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		toasts = new ArrayList<Toast>();

		// Setup view
		setContentView(R.layout.activity_hexupload);

        // Show the Up button in the action bar.
        setupActionBar();

		buildButtons();

		// Runs at startup so WHDate and GEDate are set before runFSM first compares dates.
		openHexFile_ProcessMetaData();
		
	}

    /**
     * Set up the {@link android.app.ActionBar}.
     */
    private void setupActionBar()
    {
        ActionBar ab = getActionBar();
        if (ab != null)
			ab.setDisplayHomeAsUpEnabled(true);
    }

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.hexupload, menu);
		// Kept so the task completions can refresh the Bluetooth icon.
		btState = menu.findItem(R.id.mainTopBluetoothState);
		MiscFuncs.setStateIcons(btState);
		return true;
	}

	/** 
	 * Define button behavior
	 */
	public void buildButtons()
	{
		// Pressing upload clears old toasts and the status box, then sends FSM_start, which
		// restarts the machine from any state.
		Button uploadButton = (Button) findViewById(R.id.upload_button);
		uploadButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MiscFuncs.killToasts(toasts);
				UIFuncsRelayAPI.updateTextView((TextView) findViewById(R.id.FWUploadStatus), "");
				runFSM(FSM_start);
			}
		});
	}

	// The Handler that gets information back from the Upload task
	private final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The no-argument Handler binds to the thread that creates it. Here that is the main
			// thread, so messages posted by background tasks are handled on the UI thread. Message
			// codes other than these two are ignored.
			switch (msg.what) {
			case MainActivity.MESSAGE_TOAST: // send toast
				MiscFuncs.displayToast(getApplicationContext(), toasts,
						msg.getData().getString(MiscFuncs.handler_msg));
				break;
			case MainActivity.MESSAGE_STATUS: // update status
				// The text is stored in the shared MiscFuncs.msgStatus before it is shown on the
				// status line.
				MiscFuncs.msgStatus = msg.getData().getString(MiscFuncs.handler_msg);
				updateFormStatus();
				break;
			}
		}
	};

	private void updateFormStatus()
	{
		UIFuncsRelayAPI.updateTextView( (TextView) findViewById(R.id.statusText), MiscFuncs.msgStatus);
	}

	/**
	 * Single entry point for every event: FSM_start, the three dialog buttons and the four task
	 * outcomes. Each case sets the next state before it shows a dialog or starts a task, because
	 * the reply comes back later as another runFSM call that must find the new state. Events a
	 * state does not expect fall to default and change nothing. Always returns 0.
	 */
	private int runFSM(int what)
	{
		// Setting the state before the switch lets the Start case below handle a restart even when
		// the machine is in the middle of a run.
		if(what == FSM_start) FSMstate = FSMstate_Start;

		switch(FSMstate)
		{
		case FSMstate_Start:
			if(what == FSM_start)
			{
				FSMstate = FSMstate_ConfirmDoUpload;
				showNoticeDialog(R.string.title_activity_hexupload, R.string.confirm_fwupdate, R.string.no, R.string.yes);
			}
			break;
		case FSMstate_ConfirmDoUpload:
			switch(what)
			{
			case FSM_btnPos: //Yes
				FSMstate = FSMstate_InitialRead;
				// Yes reads the relay; the task's outcome comes back as FSM_tskComplete,
				// FSM_tskFail or FSM_tskBTFail.
				startTask(tskDoRead);
				break;
			case FSM_btnNeg: //No
				FSMstate = FSMstate_Start;
				MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.hexUpload_UploadCanceled);
				updateStatusBox(R.string.hexUpload_UploadCanceled);
				break;
			default:
				break;
			}
			break;
		case FSMstate_InitialRead:
			switch(what)
			{
			case FSM_tskComplete:
				// Cleared first so every exit from this case, including the early stop on an old
				// software version, leaves it false unless the parameters are stashed below.
				goodSettingsForFirmwareUpgrade = false;
				if(relayRead)
				{
					//Make sure S/W version is OK for FW upload
					SWVerVal = RelayAPI.GetVal(RelayAPI.VAL_SWVERSION);
					// Software versions below 0x0009 end the run here. For example, 0x0008 shows
					// toast_noFWupdate and returns to Start without writing anything to the relay.
					if(SWVerVal.val < 0x0009)
					{
						MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_noFWupdate);
						updateStatusBox(R.string.toast_noFWupdate);
						FSMstate = FSMstate_Start;
						break;
					}
					//Get the initial DNP protocol version
					initial_v9ProtoVerVal = RelayAPI.GetVal(RelayAPI.VAL_V9PROTOVER);
					//Make sure settings are OK for FW upload
					int ret;
					facDefsVal = RelayAPI.GetVal(RelayAPI.VAL_FACDEFAULTS);
					// A return of 0 counts as a passed range check, the same meaning parmsReset
					// gives it.
					ret = RelayAPI.NativeCalls.ParmsCheckJava();
					goodSettingsForFirmwareUpgrade = false;
					// The parameters are stashed, and restored after the reset, only when
					// VAL_FACDEFAULTS is 0 and ParmsCheckJava returns 0. This flag also decides
					// whether the DNP profile is reapplied later.
					if(facDefsVal.val == 0 && ret == 0)
					{
						 RelayAPI.NativeCalls.StashParms();
						 goodSettingsForFirmwareUpgrade = true;
					}

					// The Yes/No dialog shown at the end of this case is answered in
					// FSMstate_ConfirmUpDownGrade.
					FSMstate = FSMstate_ConfirmUpDownGrade;
	
					relayTypeVal = RelayAPI.GetVal(RelayAPI.VAL_RELAYTYPE);
					relayType = (int) relayTypeVal.val;
					
					codeDateVal = RelayAPI.GetVal(RelayAPI.VAL_CODEDATE);
					relayVerVal = RelayAPI.GetVal(RelayAPI.VAL_VERSION);

					String tmpStr;
					
					// Both values must be valid for the current version line to be printed; the
					// date comparison below runs either way. Example: relayVerVal 0x0102 gives 01
					// and 02, and codeDateVal 0x03152014 gives mm 03, dd 15 and yyyy 2014, printed
					// as 01.02 03/15/2014 with a dot separator.
					if(relayVerVal.valid && codeDateVal.valid)
					{
						//Send firmware version and build time
						
						//Get decimal separator for locale
						DecimalFormatSymbols dfs = new DecimalFormatSymbols();
						// The locale's decimal separator goes between the two version bytes, so a
						// locale that uses a comma prints 01,02.
						char decSeparator = dfs.getDecimalSeparator();
						//Turn time stamp into a string						
						int tmp1, tmp2, mm, dd, yyyy;
						tmp1 = (int)((relayVerVal.val >> 8) & 0xff);
						tmp2 = (int)(relayVerVal.val & 0xff);
						mm = (int)((codeDateVal.val >> 24) & 0xff);
						dd = (int)((codeDateVal.val >> 16) & 0xff);
						yyyy = (int)(codeDateVal.val & 0xffff);

						// Locale.toString gives forms such as pt_BR, compared here ignoring case;
						// only that locale puts the day before the month.
						if (Locale.getDefault().toString().equalsIgnoreCase("pt_br")) {
							//Day before month
							tmpStr = String.format("%s: %02X%c%02X %02X/%02X/%04X", getString(R.string.hexUpload_currentFW), tmp1, decSeparator, tmp2, dd, mm, yyyy);
						}else {
							//Month before day
							tmpStr = String.format("%s: %02X%c%02X %02X/%02X/%04X", getString(R.string.hexUpload_currentFW), tmp1, decSeparator, tmp2, mm, dd, yyyy);
						}
						updateStatusBox(tmpStr);
					}
					
					// A GE relayType compares the relay's code date with the date from the gefirmware
					// header; any other value uses the whfirmware date. The result 0, 1 or -1
					// picks the same, newer or older confirmation.
					if(relayType == RelayAPI.TYPE_GE) ret = RelayAPI.NativeCalls.DateCompJava(GEDate, codeDateVal.val);
					else ret = RelayAPI.NativeCalls.DateCompJava(WHDate, codeDateVal.val);

					int msgID = 0;
					if(ret == 0)
					{
						msgID = R.string.confirm_fw_same;
					}
					else if(ret == 1)
					{
						msgID = R.string.confirm_fw_newer;
					}
					else if(ret == -1)
					{
						msgID = R.string.confirm_fw_older;
					}

					// The answer to this dialog is handled in FSMstate_ConfirmUpDownGrade, set
					// above.
					showNoticeDialog(R.string.title_activity_hexupload, msgID, R.string.no, R.string.yes);
				}
				else FSMstate = FSMstate_Start;
				break;
			case FSM_tskFail:
				// A failed read leaves the relay type unknown, so the user picks it: positive is
				// GE, neutral is WH and negative cancels. This path skips the version, settings
				// and date checks.
				FSMstate = FSMstate_AskGEWH;
				showNoticeDialog(R.string.title_activity_hexupload, R.string.confirm_relaytype,
						R.string.cancel, R.string.WH, R.string.GE);
				break;
			// tskDoRelay has already reported the lost link through the status line and a toast,
			// so this only returns to Start.
			case FSM_tskBTFail:
				FSMstate = FSMstate_Start;
				break;
			default:
				break;
			}
			break;
		case FSMstate_ConfirmUpDownGrade:
			switch(what)
			{
			case FSM_btnPos: //Yes
				// Yes leads to the confirm_blockedopen question; only a Yes to that one starts the
				// upload.
				FSMstate = FSMstate_ConfirmHandle;
				showNoticeDialog(R.string.title_activity_hexupload, R.string.confirm_blockedopen,
						R.string.no, R.string.yes);
				break;
			case FSM_btnNeg: //No
				FSMstate = FSMstate_Start;
				MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.hexUpload_UploadCanceled);
				updateStatusBox(R.string.hexUpload_UploadCanceled);
				break;
			default:
				break;
			}
			break;
		case FSMstate_AskGEWH:
			switch(what)
			{
			// Positive selects GE, neutral selects WH, and both lead to the same
			// blocked-open confirmation.
			case FSM_btnPos: //GE
				relayType = RelayAPI.TYPE_GE;
				FSMstate = FSMstate_ConfirmHandle;
				showNoticeDialog(R.string.title_activity_hexupload, R.string.confirm_blockedopen,
						R.string.no, R.string.yes);
				break;
			case FSM_btnNeut: //WH
				relayType = RelayAPI.TYPE_WH;
				FSMstate = FSMstate_ConfirmHandle;
				showNoticeDialog(R.string.title_activity_hexupload, R.string.confirm_blockedopen,
						R.string.no, R.string.yes);
				break;
			case FSM_btnNeg: //Cancel
				FSMstate = FSMstate_Start;
				MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.hexUpload_UploadCanceled);
				updateStatusBox(R.string.hexUpload_UploadCanceled);
				break;
			}
			break;
		case FSMstate_ConfirmHandle:
			switch(what)
			{
			case FSM_btnPos: //Yes
				// The upload runs in SendFirmware rather than tskDoRelay and reports
				// FSM_tskComplete, FSM_tskCanceled or FSM_tskFail.
				FSMstate = FSMstate_Uploading;
				startTask(tskDoUpload);
				break;
			case FSM_btnNeg: //No
				FSMstate = FSMstate_Start;
				MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.hexUpload_UploadCanceled);
				updateStatusBox(R.string.hexUpload_UploadCanceled);
				break;
			default:
				break;
			}
			break;
		case FSMstate_Uploading:
			switch(what)
			{
			case FSM_tskComplete:
				// A finished upload is checked by reading the relay again.
				FSMstate = FSMstate_PostUploadRead;
				startTask(tskDoRead);
				break;
			case FSM_tskCanceled:
				// A cancel goes straight back to Start, so the OK on the failure dialog arrives in
				// FSMstate_Start and is ignored there.
				FSMstate = FSMstate_Start;
				MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.hexUpload_UploadCanceled);
				updateStatusBox(R.string.hexUpload_UploadCanceled);
				showNoticeDialog(R.string.title_activity_hexupload, R.string.hexUpload_UploadFailed, R.string.ok);
				break;
			case FSM_tskFail:
				// A failed upload moves to FSMstate_UpgradeComplete, where the OK click returns
				// the machine to Start.
				FSMstate = FSMstate_UpgradeComplete;
				MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.hexUpload_UploadFailed);
				updateStatusBox(R.string.hexUpload_UploadFailed);
				showNoticeDialog(R.string.title_activity_hexupload, R.string.hexUpload_UploadFailed, R.string.ok);
				break;
			case FSM_tskBTFail:
				FSMstate = FSMstate_Start;
				break;
			default:
				break;
			}
			break;
		case FSMstate_PostUploadRead:
			switch(what)
			{
			case FSM_tskComplete:
				//Make sure DNP profile was preserved
				int ret;
				// These are values from the read that just finished, compared below with those
				// taken before the upload.
				v9ProtoVerVal = RelayAPI.GetVal(RelayAPI.VAL_V9PROTOVER);
				facDefsVal = RelayAPI.GetVal(RelayAPI.VAL_FACDEFAULTS);
				ret = RelayAPI.NativeCalls.ParmsCheckJava();
				// The settings count as preserved only if VAL_FACDEFAULTS reads 0, the range check
				// passes, and an initial VAL_V9PROTOVER was captured. When relayRead is
				// true, VAL_V9PROTOVER must also match its value before the upload. Any other result
				// takes the reset path.
				if(facDefsVal.val == 0 && ret == 0 && (initial_v9ProtoVerVal != null) &&
						(!relayRead || initial_v9ProtoVerVal.val == v9ProtoVerVal.val))
				{
					//DNP profile was preserved.
					MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.hexUpload_UpOKSetOK);
					updateStatusBox(R.string.hexUpload_UpOKSetOK);
					FSMstate = FSMstate_UpgradeComplete;
					showNoticeDialog(R.string.title_activity_hexupload, R.string.hexUpload_UpOKSetOK, R.string.ok);
				}
				else
				{
					MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.hexUpload_UpOKNeedReprog);
					updateStatusBox(R.string.hexUpload_UpOKNeedReprog);
					// The settings were not kept, so the relay is reset and any stashed parameters
					// are restored by parmsReset.
					FSMstate = FSMstate_ResetRelay;
					startTask(tskDoReset);
				}
				break;
			case FSM_tskFail:
				FSMstate = FSMstate_UpgradeComplete;
				MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.hexUpload_UploadFailed);
				updateStatusBox(R.string.hexUpload_UploadFailed);
				showNoticeDialog(R.string.title_activity_hexupload, R.string.hexUpload_UploadFailed, R.string.ok);
				break;
			case FSM_tskBTFail:
				FSMstate = FSMstate_UpgradeComplete;
				MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.hexUpload_UploadFailed);
				updateStatusBox(R.string.hexUpload_UploadFailed);
				showNoticeDialog(R.string.title_activity_hexupload, R.string.hexUpload_UploadFailed, R.string.ok);
				break;
			default:
				break;
			}
			break;
		case FSMstate_ResetRelay:
			switch(what)
			{
			case FSM_tskComplete:
				int whatMsg;
				boolean needsDNP = false;
				// The DNP profile is reapplied only when parameters were stashed and
				// UpdateDNPProfileAfterFWUpgrade returns non-zero; otherwise the run ends here.
				if(goodSettingsForFirmwareUpgrade) needsDNP = RelayAPI.NativeCalls.UpdateDNPProfileAfterFWUpgrade() != 0;
				if(needsDNP)
				{
					
					//Apply DNP settings from old FW
					FSMstate = FSMstate_ApplyDNPProf;
					startTask(tskDoApplyDNPProf);
				}
				else
				{
					// With stashed parameters the result is reported as parameters returned;
					// without them the user is told the relay needs reprogramming.
					if(goodSettingsForFirmwareUpgrade) whatMsg = R.string.hexUpload_UpOKParmsRet;
					else whatMsg = R.string.hexUpload_UpOKNeedReprog;
					MiscFuncs.updateStatus(getApplicationContext(), mHandler, whatMsg);
					updateStatusBox(whatMsg);
					FSMstate = FSMstate_UpgradeComplete;
					showNoticeDialog(R.string.title_activity_hexupload, whatMsg, R.string.ok);
				}
				break;
			case FSM_tskFail:
				FSMstate = FSMstate_UpgradeComplete;
				MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.hexUpload_UploadFailed);
				updateStatusBox(R.string.hexUpload_UploadFailed);
				showNoticeDialog(R.string.title_activity_hexupload, R.string.hexUpload_UploadFailed, R.string.ok);
				break;
			case FSM_tskBTFail:
				FSMstate = FSMstate_UpgradeComplete;
				MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.hexUpload_UploadFailed);
				updateStatusBox(R.string.hexUpload_UploadFailed);
				showNoticeDialog(R.string.title_activity_hexupload, R.string.hexUpload_UploadFailed, R.string.ok);
				break;
			default:
				break;
			}
			break;
		case FSMstate_ApplyDNPProf:
			switch(what)
			{
			case FSM_tskComplete:
				MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.hexUpload_UpOKParmsDNPRet);
				updateStatusBox(R.string.hexUpload_UpOKParmsDNPRet);
				FSMstate = FSMstate_UpgradeComplete;
				showNoticeDialog(R.string.title_activity_hexupload, R.string.hexUpload_UpOKParmsDNPRet, R.string.ok);
				break;
			case FSM_tskFail:
				FSMstate = FSMstate_UpgradeComplete;
				MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.hexUpload_UploadFailed);
				updateStatusBox(R.string.hexUpload_UploadFailed);
				showNoticeDialog(R.string.title_activity_hexupload, R.string.hexUpload_UploadFailed, R.string.ok);
				break;
			case FSM_tskBTFail:
				FSMstate = FSMstate_UpgradeComplete;
				MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.hexUpload_UploadFailed);
				updateStatusBox(R.string.hexUpload_UploadFailed);
				showNoticeDialog(R.string.title_activity_hexupload, R.string.hexUpload_UploadFailed, R.string.ok);
				break;
			default:
				break;
			}
			break;
		case FSMstate_UpgradeComplete:
			// End state: the OK on its dialog, or any other event, returns the machine to Start.
			FSMstate = FSMstate_Start;
			break;
		}
		return 0;
	}
	
	/**
	 * Maps a task type to its background job. Read, reset and DNP profile share tskDoRelay and its
	 * spinner, while the upload uses SendFirmware with a progress bar and a cancel button. Unknown
	 * types do nothing. Always returns 0.
	 */
	private int startTask(int what)
	{
		switch(what)
		{
		case tskDoRead:
			tskDoRelay(tskDoRead);
			break;
		case tskDoReset:
			tskDoRelay(tskDoReset);
			break;
		case tskDoUpload:
			SendFirmware taskSendFirmware = new SendFirmware();
			taskSendFirmware.execute((Void[])null);		
			break;
		case tskDoApplyDNPProf:
			tskDoRelay(tskDoApplyDNPProf);
			break;
		}
		return 0;
	}

	/**
	 * Runs one relay task on an AsyncTask behind a spinner that cannot be cancelled, then turns
	 * the outcome into an FSM event in onPostExecute on the UI thread. tskResult belongs to the
	 * task, while commOK is a field of the activity. Always returns 0.
	 */
	private int tskDoRelay(final int which)
    {
        final ProgressDialog pd = new ProgressDialog(this);
        AsyncTask<Void, Void, Void> taskRead = new AsyncTask<Void, Void, Void>()
        {
        	boolean tskResult;

            @Override
            protected void onPreExecute()
            {
            	// Reset on each run so a reused result cannot leak into this task.
            	tskResult = false;
            	pd.setMessage(getString(R.string.please_wait));
                pd.setCancelable(false);
                pd.setIndeterminate(true);
                switch(which) {
	                case tskDoRead:
	                	pd.setTitle(R.string.reading);
	                	break;
	                case tskDoReset:
	                	pd.setTitle(R.string.reseting);
	                	break;
	                case tskDoApplyDNPProf:
	                	pd.setTitle(R.string.hexUpload_updatingDNPProf);
	                	// The DNP profile step replaces the normal wait message with the longer
	                	// one.
	                	pd.setMessage(getString(R.string.please_wait_a_min));
	                	break;
                }
                pd.show();
            }

            @Override
            protected Void doInBackground(Void... params)
            {
            	tskResult = false;
        		// When not connected, this waits up to Globals.connectTimeOut ms for a
        		// connection. commOK separates a failed relay task from a failed link, which
        		// selects FSM_tskFail or FSM_tskBTFail.
        		if (Globals.mBTService.getState() == BluetoothService.STATE_CONNECTED)
        		{
        			tskResult = callRelayTsk(which);
        			// commOK is true even when callRelayTsk returned false, because it only
        			// records that the link was up.
        			commOK = true;
        		} else
        		{
        			if (Globals.mBTService.waitConnect(Globals.connectTimeOut))
        			{
        				tskResult = callRelayTsk(which);
        				commOK = true;
        			} else
        			{
        				MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.bt_no_connect);
        				MiscFuncs.sendToast(getApplicationContext(), mHandler, R.string.bt_no_connect);
        				commOK = false;
        			}
        		}
                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                pd.dismiss();
				MiscFuncs.setStateIcons(btState);
                // For example, a read that fails over a working link gives FSM_tskFail, while a
                // connect timeout gives FSM_tskBTFail.
                if(tskResult) runFSM(FSM_tskComplete);
                else
                {
                	if(commOK) runFSM(FSM_tskFail);
                	else runFSM(FSM_tskBTFail);
                }
            }
        };
        
       	taskRead.execute((Void[])null);
		return 0;
        
	}

	/**
	 * Runs on the background thread; a task type not listed returns false.
	 */
	private boolean callRelayTsk(int which)
	{
		boolean ret = false;
		
		switch(which) {
		case tskDoRead:
			ret = parmsRead();
			break;
		case tskDoReset:
			ret = parmsReset();
			break;
		case tskDoApplyDNPProf:
			ret = applyDNPprof();
			break;
		}
		return ret;
	}

	/**
	 * Reads all relay data through the native layer and reports progress both on the status line
	 * through mHandler and in the scrolling box.
	 */
	private boolean parmsRead()
	{
		boolean ok = false;

		// relayRead is cleared first, so it is true only after ReadRelayJava returns 0. ERR_RELAY_TOO_NEW
		// gets its own message, and any failure purges the read data.
		relayRead = false;

    	// Read the relay
    	int err;
		MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.reading);
		// A non-zero err means the read failed.
		err = RelayAPI.NativeCalls.ReadRelayJava();
		if(err != 0) {
			if(err == RelayAPI.ERR_RELAY_TOO_NEW)
			{
				MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_relay_too_new);
				updateStatusBox(R.string.toast_relay_too_new);
			}
			else
			{
				MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_no_read);
				updateStatusBox(R.string.toast_no_read);
			}
			RelayAPI.NativeCalls.PurgeData();
		}
		else
		{
			MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_read);
			updateStatusBox(R.string.toast_read);
			relayRead = true;
			ok = true;
   		}
		return ok;
	}

	/**
	 * Returns true only after the profile is programmed and the relay is read again. With
	 * goodSettingsForFirmwareUpgrade false it returns false without a message, which tskDoRelay
	 * reports as FSM_tskFail when the link was up.
	 */
	private boolean applyDNPprof()
	{
		boolean ok = false;
		int err;
		
		if(goodSettingsForFirmwareUpgrade)
		{
			// Repeats the check runFSM made before it started this task.
			if(RelayAPI.NativeCalls.UpdateDNPProfileAfterFWUpgrade() != 0)
			{
				MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.hexUpload_updatingDNPProf);
				updateStatusBox(R.string.hexUpload_updatingDNPProf);
				err = RelayAPI.NativeCalls.ProgDNPProf();
				if(err != 0)
				{
					MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.hexUpload_errUpdatingDNPProf);
					updateStatusBox(R.string.hexUpload_errUpdatingDNPProf);
				}
				else
				{
					//Read parms
					if(parmsRead())
					{
						ok = true;
					}
					else
					{
						MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.hexUpload_errUpdatingDNPProf);
						updateStatusBox(R.string.hexUpload_errUpdatingDNPProf);
					}
				}
			}
			else updateStatusBox(R.string.hexUpload_errUpdatingDNPProf);
		}
		return ok;
	}
	
	/**
	 * Brings the relay to a known state in a fixed order: read, unblock, defaults, read, check
	 * VAL_FACDEFAULTS is not 1, app defaults, restore stashed parameters, program, read, range
	 * check, then check VAL_FACDEFAULTS again. Each step runs only if the one before it succeeded,
	 * and ok and relayRead become true only at the end.
	 */
	private boolean parmsReset()
	{
		boolean ok = false;
		int err;
		
		// Cleared first so a failed reset never leaves an earlier read marked as good.
		relayRead = false;

    	// Read the relay
		MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.reading);
		updateStatusBox(R.string.reading);

		err = RelayAPI.NativeCalls.ReadRelayJava();
		if(err != 0) {
			if(err == RelayAPI.ERR_RELAY_TOO_NEW)
			{
				MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_relay_too_new);
				updateStatusBox(R.string.toast_relay_too_new);
			}
			else
			{
				MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_no_read);
				updateStatusBox(R.string.toast_no_read);
			}
			RelayAPI.NativeCalls.PurgeData();
		}
		else
		{

			MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.unblocking);
			updateStatusBox(R.string.unblocking);
			
			// Unblock
			if(RelayAPI.NativeCalls.DoItJava(RelayAPI.DO_UNBLOCK, 0) != 0) {
				MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_unblock_fail);
				updateStatusBox(R.string.toast_unblock_fail);
				RelayAPI.NativeCalls.PurgeData();
			}
			else {
				MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.setting_defaults);
				updateStatusBox(R.string.setting_defaults);

				//Set to default
				if(RelayAPI.NativeCalls.DoItJava(RelayAPI.DO_DEFAULTS, 0) != 0) {
					MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_defaults_fail);
					updateStatusBox(R.string.toast_defaults_fail);
					RelayAPI.NativeCalls.PurgeData();
				}
				else
				{
					// Read the relay
					MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.reading);
					updateStatusBox(R.string.reading);

					err = RelayAPI.NativeCalls.ReadRelayJava();
					if(err != 0) {
						if(err == RelayAPI.ERR_RELAY_TOO_NEW)
						{
							MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_relay_too_new);
							updateStatusBox(R.string.toast_relay_too_new);
						}
						else
						{
							MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_no_read);
							updateStatusBox(R.string.toast_no_read);
						}
						RelayAPI.NativeCalls.PurgeData();
					}
					else
					{
						//Check use factory defaults
						RelayAPI.Val val = RelayAPI.GetVal(RelayAPI.VAL_FACDEFAULTS);
						// VAL_FACDEFAULTS reading 1 after the defaults command counts as a failed
						// reset.
						if(val.val == 1) {
							MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_reset_fail);
							updateStatusBox(R.string.toast_reset_fail);
							RelayAPI.NativeCalls.PurgeData();
						}
						else
						{
							//Set to the defaults as displayed in the Java app
							RelayAPI.NativeCalls.SetToDefaultsJava();
							// The fixed values 60 and 0 are set after the app defaults and before
							// the stashed parameters are restored, so the restore comes last.
							RelayAPI.NativeCalls.SetParmJava(RelayAPI.PARM_NVTL, 60);
							RelayAPI.NativeCalls.SetParmJava(RelayAPI.PARM_OFFAFTERPULSES, 0);

							//Restore the stashed parameters
							if(goodSettingsForFirmwareUpgrade)
							{
								RelayAPI.NativeCalls.UseStashParms();
								MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.hexUpload_restoreParms);
								updateStatusBox(R.string.hexUpload_restoreParms);
								RelayAPI.NativeCalls.UseStashParms();
							}
							//Program the new NVRAM values
							MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.programming);
							updateStatusBox(R.string.programming);
					        // Writes to the relay every value set above, in one step.
					        if (RelayAPI.NativeCalls.ProgRelayJava() != 0) {
					            RelayAPI.NativeCalls.PurgeData();
					            relayRead = false;
								MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_no_prog);
								updateStatusBox(R.string.toast_no_prog);
					        }
					        else
					        {
								//Verify
					        	//Read the relay
					        	MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.reading);
					        	updateStatusBox(R.string.reading);

					        	// This read checks what the relay holds after programming.
					        	err = RelayAPI.NativeCalls.ReadRelayJava();
								if(err != 0) {
									if(err == RelayAPI.ERR_RELAY_TOO_NEW)
									{
										MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_relay_too_new);
										updateStatusBox(R.string.toast_relay_too_new);
									}
									else
									{
										MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_no_read);
										updateStatusBox(R.string.toast_no_read);
									}
									RelayAPI.NativeCalls.PurgeData();
								}
								else
								{
									//Check parameter ranges
					                if (RelayAPI.NativeCalls.ParmsCheckJava() != 0) {
										// A range-check failure shows its message but keeps the
										// read data, unlike the other failures in this method.
										MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_range_check_fail);
										updateStatusBox(R.string.toast_range_check_fail);
					                }
					                else {
										//Check use factory defaults
										val = RelayAPI.GetVal(RelayAPI.VAL_FACDEFAULTS);
										if(val.val == 1) {
					    					MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_reset_fail);
					    					updateStatusBox(R.string.toast_reset_fail);
									        RelayAPI.NativeCalls.PurgeData();
										}
										else {
											MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_reset_pass);
											updateStatusBox(R.string.toast_reset_pass);
											// Only this branch sets relayRead and ok, so every
											// other path returns false.
											relayRead = true;
											ok = true;
										}
					                }
					        	}
					        }
						}
					}
				}
			}
		}
		return ok;
	}

    /**
     * Appends one line to the FWUploadStatus box. It uses runOnUiThread because parmsRead,
     * parmsReset and applyDNPprof call it from background threads. The scroll is posted again so
     * it runs after the new text is laid out, keeping the last line in view.
     */
    void updateStatusBox(final int resId)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
				UIFuncsRelayAPI.updateTextView((TextView) findViewById(R.id.FWUploadStatus),
						((TextView) findViewById(R.id.FWUploadStatus)).getText().toString() +
						"\n" + getString(resId));
				final ScrollView sv = (ScrollView) findViewById(R.id.scrollView1);
				sv.post(new Runnable() {        
				    @Override
				    public void run() {
				        sv.fullScroll(View.FOCUS_DOWN);
				    }
				});
            }
        });
    }

    /**
     * Same as the resource form, for text built at run time, such as the version line and upload
     * log messages.
     */
    void updateStatusBox(final String text)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
				UIFuncsRelayAPI.updateTextView((TextView) findViewById(R.id.FWUploadStatus),
						((TextView) findViewById(R.id.FWUploadStatus)).getText().toString() +
						"\n" + text);
				final ScrollView sv = (ScrollView) findViewById(R.id.scrollView1);
				sv.post(new Runnable() {        
				    @Override
				    public void run() {
				        sv.fullScroll(View.FOCUS_DOWN);
				    }
				});
            }
        });
    }

	/**
	 * Reads the first hex line of each bundled firmware resource, has the native layer parse it,
	 * and shows the version and build date for WH and GE. Both images use the static
	 * HexUploadLib.frwFile, so the WH stream is closed before the GE stream is opened. Always
	 * returns true; a problem shows as FWFileError text.
	 */
	private boolean openHexFile_ProcessMetaData()
	{

			try
			{
				HexUploadLib.frwFile = getResources().openRawResource(R.raw.whfirmware);
				byte[] fileDat;
				long[] metaData;
				
				fileDat = HexUploadLib.ReadHexLine();
				// FILETYPE_FRWFILE is the only return value treated as valid metadata. Any other value
				// shows the file error text for that firmware.
				if(HexUploadLib.NativeCalls.SetHexFileMetaData(fileDat) == HexUploadLib.FILETYPE_FRWFILE)
				{
					metaData = HexUploadLib.NativeCalls.GetHexFileMetaData();

					// Example: metaData[1] 0x02 and metaData[2] 0x35 give 02.03, since dividing by
					// 0x10 keeps only the high hex digit.
					String hexVer = String.format("%02X.%02X", metaData[1], metaData[2] / 0x10);
					// Kept whole for DateCompJava; the fields below only format it, so 0x03152014
					// prints as 03/15/2014.
					WHDate = metaData[3];
					int yyyy = (int)(metaData[3] & 0xffff);
					int mm = (int)((metaData[3] >> 24) & 0xff);
					int dd = (int)((metaData[3] >> 16) & 0xff);
					String hexDate = String.format("%02X/%02X/%04X", mm, dd, yyyy);
					String s;
					s = getString(R.string.hexUpload_WHFirmware) + " " + hexVer + " " + hexDate;
					UIFuncsRelayAPI.updateTextView((TextView) findViewById(R.id.WHFirmwareVer), s);
				}
				else UIFuncsRelayAPI.updateTextView((TextView) findViewById(R.id.WHFirmwareVer), getString(R.string.hexUpload_FWFileError));
				
				try
				{
					HexUploadLib.frwFile.close();
				} catch (IOException e1)
				{
					Log.e(TAG, e1.getMessage());
				}
				HexUploadLib.frwFile = getResources().openRawResource(R.raw.gefirmware);
				fileDat = HexUploadLib.ReadHexLine();
				if(HexUploadLib.NativeCalls.SetHexFileMetaData(fileDat) == HexUploadLib.FILETYPE_FRWFILE)
				{
					metaData = HexUploadLib.NativeCalls.GetHexFileMetaData();

					String hexVer = String.format("%02X.%02X", metaData[1], metaData[2] / 0x10);
					GEDate = metaData[3];
					int yyyy = (int)(metaData[3] & 0xffff);
					int mm = (int)((metaData[3] >> 24) & 0xff);
					int dd = (int)((metaData[3] >> 16) & 0xff);
					String hexDate = String.format("%02X/%02X/%04X", mm, dd, yyyy);
					String s;
					s = getString(R.string.hexUpload_GEFirmware) + " " + hexVer + " " + hexDate;
					UIFuncsRelayAPI.updateTextView((TextView) findViewById(R.id.GEFirmwareVer), s);
				}
				else UIFuncsRelayAPI.updateTextView((TextView) findViewById(R.id.GEFirmwareVer), getString(R.string.hexUpload_FWFileError));

			} catch (Resources.NotFoundException e)
			{
				// A missing resource at either step marks both lines as errors, even if the WH
				// line was already filled.
				UIFuncsRelayAPI.updateTextView((TextView) findViewById(R.id.WHFirmwareVer), getString(R.string.hexUpload_FWFileError));
				UIFuncsRelayAPI.updateTextView((TextView) findViewById(R.id.GEFirmwareVer), getString(R.string.hexUpload_FWFileError));
				Log.e(TAG, e.getMessage());
			} finally
			{
				// frwFile is shared; the WH stream was closed above, the GE one is closed here.
				if(HexUploadLib.frwFile != null)
				{
					try
					{
						HexUploadLib.frwFile.close();
					} catch (IOException e1)
					{
						Log.e(TAG, e1.getMessage());
					}
				}
			}
			return true;
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public synchronized void onResume()
	{
		super.onResume();
		// The screen cannot work without the Bluetooth service, so it closes.
		if(Globals.mBTService == null)
        {
			finish();
		}
	}

	@Override
	public synchronized void onPostResume()
	{
		super.onPostResume();
		// isPaused is cleared before the pending dialog is shown, so showNoticeDialog shows it
		// instead of deferring it again.
		isPaused = false;
		if(pendDialog)
		{
			pendDialog = false;
	        showNoticeDialog(pendDialogTitle, pendDialogMessage,
					pendDialogBtnNeg, pendDialogBtnNeut, pendDialogBtnPos);
		}
	}

	@Override
	public synchronized void onPause()
	{
		super.onPause();
		// From here until onPostResume, dialogs are deferred.
		isPaused = true;
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Removes any toasts still on screen once the activity is no longer visible.
		MiscFuncs.killToasts(toasts);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Uploads the firmware image for relayType through the native hex loader while a horizontal 0
	 * to 100 progress dialog with a cancel button is shown. Progress and messages pass through
	 * fields on Globals.mBTService: progProgress, progMessage, progMsgType and progCanceled.
	 * onPostExecute turns the result into FSM_tskComplete, FSM_tskCanceled or FSM_tskFail.
	 */
	public class SendFirmware extends ProgressAsyncTask
	{
		final ProgressDialog pd = new ProgressDialog(HexUploadActivity.this);
		boolean wasCanceled = false;

		@Override
		public void myPublishProgress()
		{
			// Publishes the current progProgress; onProgressUpdate reads that field again rather
			// than its argument.
			publishProgress(Globals.mBTService.progProgress);
		}
		
		@Override
		protected void onPreExecute()
		{
			
			// The shared progress fields are reset, and this task is registered as progTask,
			// before the upload starts, so values from an earlier upload do not carry over.
			Globals.mBTService.progCanceled = false;
			Globals.mBTService.progProgress = 0;
			Globals.mBTService.progTask = this;
			uploadOK = false;
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// A null format hides the count text and leaves only the bar and percentage.
			pd.setProgressNumberFormat(null);
			pd.setMax(100);
			pd.setTitle(R.string.reading);
			pd.setMessage(getString(R.string.please_wait));
			pd.setCancelable(false);
			pd.setIndeterminate(false);
			wasCanceled = false;
            pd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
					// Cancel raises progCanceled and wasCanceled. onPostExecute reports a cancel
					// only if the upload did not succeed.
					Globals.mBTService.progCanceled = true;
					wasCanceled = true;
					dialog.dismiss();
                }
            });
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			int ret;
			try
			{
				// The image has to match relayType, and the same choice selects the upload target
				// below.
				if(relayType == RelayAPI.TYPE_GE)
				{
					HexUploadLib.frwFile = getResources().openRawResource(R.raw.gefirmware);
				}
				else
				{
					HexUploadLib.frwFile = getResources().openRawResource(R.raw.whfirmware);
				}
			} catch (Resources.NotFoundException e)
			{
				Log.e(TAG, e.getMessage());
			}

    		if (Globals.mBTService.getState() == BluetoothService.STATE_CONNECTED)
    		{
				// The callbacks are registered just before DoHexUploadJava and stopped after it; a
				// return of 0 is the only success.
				HexUploadLib.NativeCalls.SetProgressCallback();
				HexUploadLib.NativeCalls.SetMessageCallback();
				if(relayType == RelayAPI.TYPE_GE) ret = HexUploadLib.NativeCalls.DoHexUploadJava((byte) HexUploadLib.TARGET_MNPR9_GE);
				else ret = HexUploadLib.NativeCalls.DoHexUploadJava((byte) HexUploadLib.TARGET_MNPR9_WH);
				if(ret == 0) uploadOK = true;
    		} else
    		{
    			// If there is no connection, this waits up to Globals.connectTimeOut ms for one. On a
    			// timeout the file is closed and the callbacks are never registered, so uploadOK
    			// stays false and the FSM gets a task failure.
    			if (Globals.mBTService.waitConnect(Globals.connectTimeOut))
    			{
    				HexUploadLib.NativeCalls.SetProgressCallback();
    				HexUploadLib.NativeCalls.SetMessageCallback();
    				if(relayType == RelayAPI.TYPE_GE) ret = HexUploadLib.NativeCalls.DoHexUploadJava((byte) HexUploadLib.TARGET_MNPR9_GE);
    				else ret = HexUploadLib.NativeCalls.DoHexUploadJava((byte) HexUploadLib.TARGET_MNPR9_WH);
    				if(ret == 0) uploadOK = true;
    			} else
    			{
    				MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.bt_no_connect);
    				MiscFuncs.sendToast(getApplicationContext(), mHandler, R.string.bt_no_connect);
    				if(HexUploadLib.frwFile != null)
    				{
    					try
    					{
    						HexUploadLib.frwFile.close();
    					} catch (IOException e1)
    					{
    						Log.e(TAG, e1.getMessage());
    					}
    				}
    				return null;
    			}
    		}
    		HexUploadLib.NativeCalls.StopProgressCallback();
    		HexUploadLib.NativeCalls.StopMessageCallback();
			// MESSAGE_READ_FINISHED is sent to mHandler, whose switch only acts on toasts and status,
			// so this message changes nothing on screen.
			mHandler.obtainMessage(MainActivity.MESSAGE_READ_FINISHED).sendToTarget();
			if(HexUploadLib.frwFile != null)
			{
				try
				{
					HexUploadLib.frwFile.close();
				} catch (IOException e)
				{
					Log.e(TAG, e.getMessage());
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			// Reads progProgress directly, so the Integer argument is not used.
			pd.setProgress(Globals.mBTService.progProgress);
			if(Globals.mBTService.progMessage != null)
			{
				// MSGTYPE_STATUS sends the message to the dialog and MSGTYPE_LOG appends it to the
				// status box. The type is then cleared so the same message is not handled twice.
				if((Globals.mBTService.progMsgType & HexUploadLib.MSGTYPE_STATUS) != 0) {
					pd.setMessage(Globals.mBTService.progMessage);
				}
				if((Globals.mBTService.progMsgType & HexUploadLib.MSGTYPE_LOG) != 0) {
					updateStatusBox(Globals.mBTService.progMessage);
				}
				Globals.mBTService.progMsgType = 0;
			}
		}

		@Override
		protected void onPostExecute(Void result)
		{
			pd.dismiss();
			MiscFuncs.setStateIcons(btState);
			// Success wins over a cancel: a cancel pressed after DoHexUploadJava returned 0 still
			// reports FSM_tskComplete.
			if(uploadOK){ runFSM(FSM_tskComplete);
			}else if (wasCanceled){
				runFSM(FSM_tskCanceled);
			}else{
				runFSM(FSM_tskFail);
			}
		}
	}
}
