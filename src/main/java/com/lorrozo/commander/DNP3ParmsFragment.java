/*
 * Shows and edits the relay's DNP3 settings as rows of dynamic controls in a single table, plus
 * read-only labels that include a UTC clock and a profile hash. onCreateView inflates the layout
 * and calls updateFormCallBack. That call builds the rows once through buildUI, then, only when
 * the relay reports valid data, asks each control in turn to refresh. Any control whose refresh
 * returns true ends that pass, and the whole table is rebuilt with every control refreshed. The
 * fields v and firstTime are the shared state: v is the live root view, and firstTime says the
 * rows still need building.
 */
package com.lorrozo.commander;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

public class DNP3ParmsFragment extends ParmsFragment implements UIFuncsDynamicControl.UpdateFormCallBack
{

	/**
	 * Root of the inflated layout; set in onCreateView and cleared in onDestroyView, so buildUI
	 * can tell whether there is a view to fill.
	 */
	private View v;
	/**
	 * True until buildUI has run against a live view; onCreateView sets it again so that a new
	 * view gets its rows built.
	 */
	private boolean firstTime = true;

	private UIFuncsDynamicTextBox dtb_DNPAddr;
	private UIFuncsDynamicDropDown dd_NWPStatInput;
	private UIFuncsDynamicDropDown dd_NWPStatusType;
	private UIFuncsDynamicCheckBox dcb_ZeroGE;
	private UIFuncsDynamicCheckBox dcb_SendAux12bit;
	private UIFuncsDynamicDropDown dd_DNPCtrlInhInput;
	private UIFuncsDynamicCheckBox dcb_EnableUnSol;
	private UIFuncsDynamicTextBox dtb_DestAddr;
	private UIFuncsDynamicDropDown dd_RespTimeout;
	private UIFuncsDynamicPTRatio dpt_HVScale;
	private UIFuncsDynamicLabel dl_CBRev;
	private UIFuncsDynamicLabel dl_RTC;
	private UIFuncsDynamicLabel dl_ProfVer;
	private UIFuncsDynamicLabel dl_ProfHash;
	
	/**
	 * Creates the fragment with val stored in its arguments bundle under the key "val", which the
	 * framework keeps when it recreates the fragment.
	 */
	static DNP3ParmsFragment init(int val)
	{
		DNP3ParmsFragment frag = new DNP3ParmsFragment();
 
		// Supply val input as an argument.
		Bundle args = new Bundle();
		args.putInt("val", val);
		frag.setArguments(args);

		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		v = inflater.inflate(R.layout.fragment_parms, container, false);
        // Reset for each new view, because controls built for an earlier view are gone; the
        // updateFormCallBack call below then builds them afresh.
        firstTime = true;
        
		// and update status info
		TextView statusMsg = (TextView) v.findViewById(R.id.statusText);		
		UIFuncsRelayAPI.updateTextView(statusMsg, ParmsActivity.buildStatusMsg(getActivity()));
		
		// With false, the controls are built and then refreshed one by one, and a full rebuild
		// happens only if one of them asks for it.
		updateFormCallBack(false);
		
		return(v);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Runs only for a form that is already built, forcing a full rebuild and refresh each time
		// the page becomes visible; the first showing is handled by onCreateView instead.
		if (isVisibleToUser && !firstTime) {
			// this basically means form is changing to active
			updateFormCallBack(true);
		}
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        v = null; // now cleaning up!
    }

	private void buildUI()
	{ 

		// Nothing to build once the view has been destroyed
		if (v == null) return;
		
		// Cleared only once a view exists, so a later call on a live view still builds the rows.
		firstTime = false;
		Resources res = getResources();

		TableLayout paramsTable = (TableLayout) v.findViewById(R.id.dataTable);
		// Clears the rows from any earlier build, so a rebuild replaces the controls instead of
		// adding a second set.
		paramsTable.removeAllViews();

		// The 0 and 65535 arguments match the unsigned 16-bit range of the address.
		dtb_DNPAddr = new UIFuncsDynamicTextBox(getActivity(), this, 0, 65535,
				RelayAPI.PARM_DNP_ADDR, paramsTable, 
				R.string.dnp_three_dnp_address, R.string.info_dnp_address, 0);
		// Both input drop-downs read the same string array, and each is paired with an int array
		// of 0 to 12 (ZeroTo12 here, CBVals below).
		final int[] ZeroTo12 = { 0,1,2,3,4,5,6,7,8,9,10,11,12 };
		dd_NWPStatInput = new UIFuncsDynamicDropDown(getActivity(), this,
				Arrays.asList(res.getStringArray(R.array.dnp_three_status_input_array)),
				ZeroTo12, "",RelayAPI.PARM_DNP_NWPSTATUSANA, paramsTable,
				R.string.dnp_three_nwp_status_input, R.string.info_nwp_status_input, UIFuncsDynamicDropDown.causeRebuildOnChange);
		final int[] ZeroTo1 = { 0,1 };
		dd_NWPStatusType = new UIFuncsDynamicDropDown(getActivity(), this,
				Arrays.asList(res.getStringArray(R.array.dnp_three_status_type_array)),
				ZeroTo1, "",RelayAPI.PARM_DNP_NWPSTATUSSENSE, paramsTable,
				R.string.dnp_three_nwp_status_type, R.string.info_nwp_status_type, UIFuncsDynamicDropDown.causeRebuildOnChange);
		dpt_HVScale = new UIFuncsDynamicPTRatio(getActivity(), this, paramsTable,
				R.string.dnp_three_scale_dnp, R.string.info_dnp_HV_scale);
		final int CBVals[] = {0,1,2,3,4,5,6,7,8,9,10,11,12};

		dcb_ZeroGE = new UIFuncsDynamicCheckBox(getActivity(), this,
				RelayAPI.PARM_DNP_ZEROGE, paramsTable, R.string.dnp_three_zero_ge_data, 
				R.string.info_dnp_zero_GE, 0, 1, UIFuncsDynamicCheckBox.causeRebuildOnChange);
		dcb_SendAux12bit = new UIFuncsDynamicCheckBox(getActivity(), this,
				RelayAPI.PARM_DNP_ANABITS, paramsTable, R.string.dnp_three_send_dnp_analogs,
				R.string.info_dnp_12bit, 12, 8, UIFuncsDynamicCheckBox.causeRebuildOnChange);
		
		dd_DNPCtrlInhInput = new UIFuncsDynamicDropDown(getActivity(), this,
				Arrays.asList(res.getStringArray(R.array.dnp_three_status_input_array)),
				CBVals, "",RelayAPI.PARM_DNP_CTRL_INH_INPUT, paramsTable,
				R.string.dnp_three_ctrl_inhibit, R.string.info_dnp_control_inhibit);
		dcb_EnableUnSol = new UIFuncsDynamicCheckBox(getActivity(), this,
				RelayAPI.PARM_DNP_UNSRESPMODE, paramsTable, R.string.dnp_three_unsolicited_responses,
					 R.string.info_dnp_enable_unsol, UIFuncsDynamicCheckBox.causeRebuildOnChange);	
	
		dtb_DestAddr = new UIFuncsDynamicTextBox(getActivity(), this, 0, 65535,
				RelayAPI.PARM_DNP_DESTADDR, paramsTable,
				R.string.dnp_three_destination_address, R.string.info_destination_address, 0);
		dd_RespTimeout = new UIFuncsDynamicDropDown(getActivity(), this, 1.0, 60.0, 1.0, " " + getString(R.string.sec),
				1, 0, RelayAPI.PARM_DNP_UNSRESPTO, paramsTable,
				R.string.dnp_three_response_timeout, R.string.info_response_timeout);
		
		dl_CBRev = new UIFuncsDynamicLabel(getActivity(), RelayAPI.VAL_COMBOARDREV,
				paramsTable, R.string.dnp_three_CBRev, R.string.info_dnp_CB_rev);
		// VAL_RTC is the relay clock in seconds; the unsolicited-responses check box above is
		// PARM_DNP_UNSRESPMODE, the same number in the parameter table.
		dl_RTC = new UIFuncsDynamicLabel(getActivity(), RelayAPI.VAL_RTC,
				paramsTable,R.string.dnp_three_rtc, R.string.info_dnp_rtc) {
			@Override
			protected void callOnUpdate()
			{
				long time;
				RelayAPI.Val parmResult = RelayAPI.GetVal(RelayAPI.VAL_RTC);
		 		if (parmResult.valid) {
		 			// Date takes milliseconds, so the seconds count is multiplied by 1000; for
		 			// example, 90 becomes 90000 ms.
		 			time = parmResult.val*1000;
		 			Date date = new Date( time );
		 			SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss zzz");
		 			// Formatting in UTC makes the shown time the same whatever the phone's time
		 			// zone, and the zzz pattern prints the zone name.
		 			format.setTimeZone(TimeZone.getTimeZone("UTC"));
		 			m_ValueText.setText(format.format(date));
		 		} else {
		 			m_ValueText.setText(R.string.na);
		 		}
			}
		};	
		
		dl_ProfVer = new UIFuncsDynamicLabel(getActivity(), RelayAPI.VAL_DNPPROF_DEFAULTS,
				paramsTable,R.string.dnp_three_prof_userver, R.string.info_dnp_prof_ver) {
			@Override
			protected void callOnUpdate()
			{
				String s;
				// This label is built with VAL_DNPPROF_DEFAULTS but reads its value from
				// VAL_DNPPROF_R_USERVER.
				RelayAPI.Val parmResult = RelayAPI.GetVal(RelayAPI.VAL_DNPPROF_R_USERVER);
			   
				if (parmResult.valid) {
					// The version is shown as a plain decimal number.
					s = Long.toString(parmResult.val);
		 			m_ValueText.setText(s);
		 		} else {
		 			m_ValueText.setText(R.string.na);
		 		}
			}
		};	
		
		dl_ProfHash = new UIFuncsDynamicLabel(getActivity(), RelayAPI.VAL_DNPPROF_DEFAULTS,
				paramsTable,R.string.dnp_three_prof_hash, R.string.info_dnp_prof_hash) {
			@Override
			protected void callOnUpdate()
			{
				String str = "";
		 		long data;
		 		String recstr;
		 		
				// The hash is shown as four 32-bit words, VAL_DNPPROF_R_HASH_3 down to _0, separated
				// by spaces. Only _3's valid flag is checked; the other three are printed
				// whatever their flag.
				RelayAPI.Val parmResult = RelayAPI.GetVal(RelayAPI.VAL_DNPPROF_R_HASH_3);
				if (parmResult.valid) {
					data = parmResult.val & 0xFFFFFFFF;
					// The (int) cast keeps the low 32 bits, and %08X pads them to eight hex
					// digits; for example, words 1, 2, 3, 4 for _3 to _0 give 0x00000001 00000002
					// 00000003 00000004.
					recstr = String.format("%08X ",(int)data);	
					
					parmResult = RelayAPI.GetVal(RelayAPI.VAL_DNPPROF_R_HASH_2);
					data = parmResult.val & 0xFFFFFFFF;
					recstr += String.format("%08X ",(int)data);	

					parmResult = RelayAPI.GetVal(RelayAPI.VAL_DNPPROF_R_HASH_1);
					data = parmResult.val & 0xFFFFFFFF;
					recstr += String.format("%08X ",(int)data);		

					parmResult = RelayAPI.GetVal(RelayAPI.VAL_DNPPROF_R_HASH_0);
					data = parmResult.val & 0xFFFFFFFF;
					recstr += String.format("%08X",(int)data);					
					
					str = "0x" + recstr.toUpperCase();
				
		 			m_ValueText.setText(str);
		 		} else {
		 			m_ValueText.setText(R.string.na);
		 		}
			}
		};	
	}
	
	@Override
	public void updateFormCallBack(boolean onRead)
	{
		boolean callRead = false; // true = rebuild the form and refresh all controls
		
		// A caller passing true forces the full rebuild, whatever the controls report.
		if (onRead) callRead = true;
		
		// Builds the rows on the first call after a new view, before anything reads the controls.
		if (firstTime) buildUI();
		
		RelayAPI.Val parmResult = RelayAPI.GetAPIInfo(RelayAPI.INFO_HASVALIDDATA);

		// Nothing is refreshed unless INFO_HASVALIDDATA is valid and nonzero.
		if (parmResult.valid && (parmResult.val != 0)) {
			// do updates
			
			super.updateFormCallBack(onRead);
							
			// Each control is asked in turn whether a change needs the form rebuilt; once one
			// returns true, the remaining calls are skipped, since a full refresh follows anyway.
			if (!callRead) callRead = dtb_DNPAddr.updateDynamicTextBox();

			if (!callRead) callRead = dd_NWPStatInput.updateDynamicDropDown();
			if (!callRead) callRead = dd_NWPStatusType.updateDynamicDropDown();
			if (!callRead) callRead = dpt_HVScale.updateDynamicPTRatio();			
			if (!callRead) callRead = dcb_ZeroGE.updateDynamicCheckBox();
			if (!callRead) callRead = dcb_SendAux12bit.updateDynamicCheckBox();
			if (!callRead) callRead = dd_DNPCtrlInhInput.updateDynamicDropDown();
			if (!callRead) callRead = dcb_EnableUnSol.updateDynamicCheckBox();
			if (!callRead) callRead = dtb_DestAddr.updateDynamicTextBox();			
			if (!callRead) callRead = dd_RespTimeout.updateDynamicDropDown();
			if (!callRead) callRead = dl_CBRev.updateDynamicLabel();
			if (!callRead) callRead = dl_RTC.updateDynamicLabel();
			if (!callRead) callRead = dl_ProfVer.updateDynamicLabel();
			if (!callRead) callRead = dl_ProfHash.updateDynamicLabel();
			
			// buildUI makes new control objects, so every one is refreshed after it; the return
			// values here are ignored, so a single call rebuilds at most once.
			if (callRead) {
				buildUI();
				dtb_DNPAddr.updateDynamicTextBox();
				dd_NWPStatInput.updateDynamicDropDown();
				dd_NWPStatusType.updateDynamicDropDown();
				dd_DNPCtrlInhInput.updateDynamicDropDown();
				dcb_ZeroGE.updateDynamicCheckBox();
				dcb_SendAux12bit.updateDynamicCheckBox();
				dpt_HVScale.updateDynamicPTRatio();
				dcb_EnableUnSol.updateDynamicCheckBox();
				dtb_DestAddr.updateDynamicTextBox();
				dd_RespTimeout.updateDynamicDropDown();
				dl_CBRev.updateDynamicLabel();
				dl_RTC.updateDynamicLabel();
				dl_ProfVer.updateDynamicLabel();
				dl_ProfHash.updateDynamicLabel();			
			}
					
		}
	}
}
