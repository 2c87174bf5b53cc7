/*
 * Builds and refreshes a page of relay settings. On each new view, buildUI clears the shared table
 * and adds one dynamic drop-down or check box per RelayAPI parameter. updateFormCallBack is handed
 * to every control as its UpdateFormCallBack and refreshes those controls. The firstTime flag
 * links the two: it is set when a view is created and cleared by buildUI, so the table is built
 * once per view and later visibility changes force a full rebuild instead. The status header comes
 * from ParmsFragment's updateFormCallBack, which runs before the controls are refreshed.
 */
package com.lorrozo.commander;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class MiscParmsFragment extends ParmsFragment implements UIFuncsDynamicControl.UpdateFormCallBack {
	private UIFuncsDynamicDropDown dd_CTA, dd_TTA, dd_RTD, dd_STD, dd_Pulses;
	private UIFuncsDynamicDropDown dd_LVT, dd_NVTL, dd_PhSel, dd_PhOffset;
	private UIFuncsDynamicCheckBox dcb_TripOffAfterPulses;
	private UIFuncsDynamicDropDown dd_AdjDeadNet;
	private UIFuncsDynamicDropDown dd_IOCEnableInput;
        private UIFuncsDynamicDropDown_Current dd_IOCSetting;	
	/**
	 * True until buildUI has filled the table for the current view; setUserVisibleHint refreshes
	 * the form only after it turns false.
	 */
	private boolean firstTime = true;
	/**
	 * Inflated root kept so buildUI can find the table; it is null between onDestroyView and the
	 * next onCreateView, and buildUI does nothing while it is null.
	 */
	private View v;

	/**
	 * Stores the int under "val" in the fragment's arguments; nothing in this class reads it back.
	 */
	static MiscParmsFragment init(int val) {
		MiscParmsFragment frag = new MiscParmsFragment();
		Bundle args = new Bundle();
		args.putInt("val", val);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_parms, container, false);
		// Reset for every new view, so the call below builds the controls into this view's table
		// instead of skipping the build.
		firstTime = true;
		// Initialize status message in here too
		UIFuncsRelayAPI.updateTextView((TextView) v.findViewById(R.id.statusText),
				ParmsActivity.buildStatusMsg(getActivity()));
		// Passing false avoids a forced second build right after the first one, unless a control's
		// update returns true.
		updateFormCallBack(false);
		return v;
	}
	
	
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Skipped before the first build, since onCreateView already fills the form; after that,
		// becoming visible forces a full rebuild with current values.
		if ((isVisibleToUser==true)&&(firstTime==false)) {
			updateFormCallBack(true);	
		}
	}
	
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    v = null;
	}


	private void buildUI() {
		if (v != null) {
			Resources res = getResources();
			// Cleared before the controls are made, so later calls to updateFormCallBack refresh
			// the controls rather than build them again.
			firstTime = false;
			TableLayout paramsTable = (TableLayout) v
					.findViewById(R.id.dataTable);
			// Every build creates fresh control objects, so the old rows must go first or the new
			// rows would be added below them.
			paramsTable.removeAllViews();
			// Each control reads and writes the RelayAPI parameter it names; the
			// angle runs from 85 to 95 in steps of 1.
			dd_CTA = new UIFuncsDynamicDropDown(getActivity(), this, 85,
					95, 1, "°", 1, 0, //$NON-NLS-1$
					RelayAPI.PARM_CLOSEANG, paramsTable,
					R.string.misc_parms_close_tilt_angle,
					R.string.info_close_tilt_angle);
			dd_TTA = new UIFuncsDynamicDropDown(getActivity(), this, 85,
					95, 1, "°", 1, 0, //$NON-NLS-1$
					RelayAPI.PARM_TILT, paramsTable,
					R.string.misc_parms_trip_tilt_angle,
					R.string.info_trip_tilt_angle);
			dd_PhOffset = new UIFuncsDynamicDropDown(getActivity(), this, 0, 1,
					0.1, "V", 10, 1, //$NON-NLS-1$
					RelayAPI.PARM_VDN, paramsTable,
					R.string.misc_parms_phasing_offset,
					R.string.info_phasing_offset, UIFuncsDynamicDropDown.onlyShowV9);

			dd_NVTL = new UIFuncsDynamicDropDown(getActivity(), this, 0, 150,
					5, "V", 1, 0, //$NON-NLS-1$
					RelayAPI.PARM_NVTL, paramsTable,
					R.string.misc_parms_net_volts_too_low,
					R.string.info_net_volts_too_low);
			dd_LVT = new UIFuncsDynamicDropDown(getActivity(), this, 10,
					150, 5, "V", 1, 0, //$NON-NLS-1$
					RelayAPI.PARM_LVTRIP, paramsTable,
					R.string.misc_parms_low_voltage_trip,
					R.string.info_low_voltage_trip, UIFuncsDynamicDropDown.dispZeroAsOff);
			// The six orders are paired with vallist by position, so "ABC" maps to 0 and "CBA" to
			// 5; reordering either list changes which value each entry stands for.
			ArrayList<String> phSelList = new ArrayList<String>();
			phSelList.add("ABC"); //$NON-NLS-1$
			phSelList.add("ACB"); //$NON-NLS-1$
			phSelList.add("BAC"); //$NON-NLS-1$
			phSelList.add("CAB"); //$NON-NLS-1$
			phSelList.add("BCA"); //$NON-NLS-1$
			phSelList.add("CBA"); //$NON-NLS-1$
			int[] vallist = { 0, 1, 2, 3, 4, 5 };
			dd_PhSel = new UIFuncsDynamicDropDown(getActivity(), this,
					phSelList, vallist, "", //$NON-NLS-1$
					RelayAPI.PARM_PHSEL, paramsTable,
					R.string.misc_parms_phase_select,
					R.string.info_phase_select);
			// The unit text starts with a space so the number and the localized word are kept
			// apart, e.g. 12 followed by " " and the cycles string.
			dd_RTD = new UIFuncsDynamicDropDown(getActivity(), this, 1, 255, 1,
					" " + getString(R.string.cycles), 1, 0, //$NON-NLS-1$
					RelayAPI.PARM_RT, paramsTable,
					R.string.misc_parms_reclose_time_delay,
					R.string.info_reclose_time_delay);
			dd_STD = new UIFuncsDynamicDropDown(getActivity(), this, 1, 255, 1,
					" " + getString(R.string.cycles), 1, 0, //$NON-NLS-1$
					RelayAPI.PARM_STD, paramsTable,
					R.string.misc_parms_sens_trip_delay,
					R.string.info_sensitive_trip_delay);
			dd_Pulses = new UIFuncsDynamicDropDown(getActivity(), this, 0, 5,
					1, "", 1, 0, //$NON-NLS-1$
					RelayAPI.PARM_PULSE, paramsTable,
					R.string.misc_parms_trip_pulses,
					R.string.info_trip_pulses);
			dcb_TripOffAfterPulses = new UIFuncsDynamicCheckBox(getActivity(),
					this, RelayAPI.PARM_OFFAFTERPULSES, paramsTable,
					R.string.misc_parms_trip_contact_check,
					R.string.info_off_after_trip_pulses);
			// Uses the longer constructor, with five numbers before the unit instead of three;
			// RelaxedParmsFragment uses it the same way for dd_RelaxAT.
			dd_AdjDeadNet = new UIFuncsDynamicDropDown(getActivity(), this, 13,
					30, 1, 100, 5, "V", 1, 0, //$NON-NLS-1$
					RelayAPI.PARM_SOFTDEADNET, paramsTable,
					R.string.misc_parms_Adjustable_Dead_Network,
					R.string.info_adjustable_dead_network, UIFuncsDynamicDropDown.dispZeroAsOff);
			// Fourteen codes, 0 to 13, matched by position to the entries of
			// ioc_enable_input_array.
			int vallist2[] = {
					0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 };
			dd_IOCEnableInput = new UIFuncsDynamicDropDown(getActivity(), this,
					Arrays.asList(res.getStringArray(R.array.ioc_enable_input_array)), vallist2, "", //$NON-NLS-1$
					RelayAPI.PARM_IOC_ENABLE_INPUT, paramsTable, R.string.misc_parms_IOC_Enable_Input, R.string.info_ioc_enable_input, UIFuncsDynamicDropDown.causeRebuildOnChange);

			// Built with a separate current-specific class that takes three unit strings, "A", "A"
			// and "%", each followed by its own numeric arguments.
			dd_IOCSetting = new UIFuncsDynamicDropDown_Current(getActivity(), this, 2.5, 7.5, 0.1, "A", //$NON-NLS-1$
					10000, 2, "A", //$NON-NLS-1$
					100, 0, "%", //$NON-NLS-1$
					1000, 0, RelayAPI.PARM_IOC_THRESH, paramsTable, R.string.misc_parms_IOC_Setting, R.string.info_ioc_trip_setting);
		}
	}

	@Override
	public void updateFormCallBack(boolean onRead) {
		// A read (onRead true) always ends in a rebuild; otherwise a rebuild happens only when a
		// control's update returns true.
		boolean needsRebuild = false;
		if (onRead)
			needsRebuild = true;
		if (firstTime)
			buildUI();
		RelayAPI.Val validResult = RelayAPI.GetAPIInfo(RelayAPI.INFO_HASVALIDDATA);
		// Only fills the form once INFO_HASVALIDDATA is valid and nonzero; otherwise the controls keep
		// their previous contents.
		if ((validResult.valid) && (validResult.val != 0)) {
			// Main page data
			super.updateFormCallBack(onRead);
			// Each check tests !needsRebuild first, so after the first control that returns true
			// the rest are not updated here; for example, if dd_NVTL returns true, dd_LVT through
			// dd_IOCSetting wait for the rebuild pass.
			if (!needsRebuild && dd_CTA.updateDynamicDropDown())
				needsRebuild = true;
			if (!needsRebuild && dd_TTA.updateDynamicDropDown())
				needsRebuild = true;
			if (!needsRebuild && dd_PhOffset.updateDynamicDropDown())
				needsRebuild = true;
			if (!needsRebuild && dd_NVTL.updateDynamicDropDown())
				needsRebuild = true;
			if (!needsRebuild && dd_LVT.updateDynamicDropDown())
				needsRebuild = true;
			if (!needsRebuild && dd_PhSel.updateDynamicDropDown())
				needsRebuild = true;
			if (!needsRebuild && dd_RTD.updateDynamicDropDown())
				needsRebuild = true;
			if (!needsRebuild && dd_STD.updateDynamicDropDown())
				needsRebuild = true;
			if (!needsRebuild && dd_Pulses.updateDynamicDropDown())
				needsRebuild = true;
			if (!needsRebuild && dcb_TripOffAfterPulses.updateDynamicCheckBox())
				needsRebuild = true;
			if (!needsRebuild && dd_AdjDeadNet.updateDynamicDropDown())
				needsRebuild = true;
			if (!needsRebuild && dd_IOCEnableInput.updateDynamicDropDown())
				needsRebuild = true;
			if (!needsRebuild && dd_IOCSetting.updateDynamicDropDown())
				needsRebuild = true;
			
			
			// A rebuild replaces every control object, so each new one is updated once to show its
			// current value; the return values are ignored here, so this call triggers no second
			// rebuild.
			if (needsRebuild) {
				buildUI();
				dd_CTA.updateDynamicDropDown();
				dd_TTA.updateDynamicDropDown();
				dd_PhOffset.updateDynamicDropDown();
				dd_NVTL.updateDynamicDropDown();
				dd_LVT.updateDynamicDropDown();
				dd_PhSel.updateDynamicDropDown();
				dd_RTD.updateDynamicDropDown();
				dd_STD.updateDynamicDropDown();
				dd_Pulses.updateDynamicDropDown();
				dcb_TripOffAfterPulses.updateDynamicCheckBox();
				dd_AdjDeadNet.updateDynamicDropDown();
				dd_IOCEnableInput.updateDynamicDropDown();
				dd_IOCSetting.updateDynamicDropDown();
			}
		}
	}

}
