/*
 * Builds and refreshes the anti-pump, bucket and anti-pump trip settings page as rows of check
 * boxes and drop-downs in the shared parameter table. The first update after a view is created
 * builds the rows; later updates ask each control to refresh from the relay data. When any control
 * reports that it needs a rebuild, or a read has just finished, the whole table is rebuilt and
 * every control is refilled. Nothing is filled until the relay reports valid data.
 */
package com.lorrozo.commander;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Fragment intended to hold the Anti-Pump parameters set
 *
 */
public class APPRParmsFragment extends ParmsFragment implements UIFuncsDynamicControl.UpdateFormCallBack{

	/**
	 * Same build and rebuild pattern as the other dynamic parameter pages, one row for each
	 * anti-pump, bucket and anti-pump trip setting.
	 */
	private UIFuncsDynamicCheckBox dcb_AntiPump, dcb_BuckOn, dcb_APInstantTrip;
	private UIFuncsDynamicDropDown dd_PumpMode, dd_PumpCount, dd_PumpTime, dd_PumpDelay, dd_TopUp;
	private UIFuncsDynamicDropDown dd_BuckAdd, dd_BuckHighLim, dd_BuckLowLim, dd_APVThresh, dd_APTripDelay;
	/**
	 * True from view creation until buildUI has run against a live view; updateFormCallBack uses
	 * it to build the rows once, and setUserVisibleHint uses it to skip refreshes before any rows
	 * exist.
	 */
	private boolean firstTime = true;
	/**
	 * Root of the inflated page, or null after onDestroyView; buildUI does nothing while it is
	 * null, so firstTime also stays true.
	 */
	private View v;

	/**
	 * Puts val into the fragment arguments under "val", which the framework keeps when it
	 * recreates the fragment.
	 */
	static APPRParmsFragment init(int val) {
		APPRParmsFragment frag = new APPRParmsFragment();
		Bundle args = new Bundle();
		args.putInt("val", val);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_parms, container, false);
		// A recreated view has an empty table, so the next update must build the rows again even
		// if an older view had been built.
		firstTime = true;

		// Initialize status message in here too
		UIFuncsRelayAPI.updateTextView((TextView) v.findViewById(R.id.statusText),
				ParmsActivity.buildStatusMsg(getActivity()));
		// Builds the rows at once and fills them if valid data is already held; otherwise the rows
		// appear unfilled.
		updateFormCallBack(false);
		return v;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Runs only after a first build, and passes true so the page is rebuilt from the current
		// data each time it is shown.
		if ((isVisibleToUser==true)&&(firstTime==false)) {
			updateFormCallBack(true);
		}
	}

	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    // Drops the reference so that buildUI does not touch a view that has been destroyed.
	    v = null;
	}

	/**
	 * Creates one row per setting, in a fixed order that updateFormCallBack repeats when it
	 * refills. Each call makes new control objects, and earlier ones stop being shown.
	 */
	private void buildUI() {
		if (v != null) {
			firstTime = false;
			TableLayout paramsTable = (TableLayout) v
					.findViewById(R.id.dataTable);
			// Clears the old rows first; without this, a rebuild would add a second copy of every
			// row.
			paramsTable.removeAllViews();
			dcb_AntiPump = new UIFuncsDynamicCheckBox(getActivity(), this,
					RelayAPI.PARM_ANTIPUMP, paramsTable,
					R.string.ap_anti_pump, R.string.info_ap_anti_pump);
			// The values are the RelayAPI PUMPMODE_ codes, in the order of the string array.
			int[] pumpModes = { RelayAPI.PUMPMODE_OFF, RelayAPI.PUMPMODE_ANTIPUMP,
					RelayAPI.PUMPMODE_BUCKET, RelayAPI.PUMPMODE_AP_LVCLOSE };
			// Only the pump mode drop-down is given causeRebuildOnChange; the rest use the
			// numeric-range constructor.
			dd_PumpMode = new UIFuncsDynamicDropDown(getActivity(), this,
					Arrays.asList(getResources().getStringArray(R.array.ap_pump_mode_array)),
					pumpModes, "", RelayAPI.PARM_PUMPMODE, paramsTable,
					R.string.ap_pump_mode, R.string.info_ap_pump_mode, UIFuncsDynamicDropDown.causeRebuildOnChange);
			dd_PumpCount = new UIFuncsDynamicDropDown(getActivity(), this, 1,
					10, 1, "", 1, 0, //$NON-NLS-1$
					RelayAPI.PARM_PUMPCOUNT, paramsTable,
					R.string.ap_pump_count, R.string.info_ap_pump_count);
			dd_PumpTime = new UIFuncsDynamicDropDown(getActivity(), this, 1,
					60, 1, " " + getString(R.string.min), 1, 0, //$NON-NLS-1$
					RelayAPI.PARM_PUMPTIME, paramsTable,
					R.string.ap_pump_time, R.string.info_ap_pump_time);
			dd_PumpDelay = new UIFuncsDynamicDropDown(getActivity(), this, 1,
					60, 1, " " + getString(R.string.min), 1, 0, //$NON-NLS-1$
					RelayAPI.PARM_PUMPDELAY, paramsTable,
					R.string.ap_pump_delay, R.string.info_ap_pump_delay);
			dd_TopUp = new UIFuncsDynamicDropDown(getActivity(), this, 1,
					60, 1, " " + getString(R.string.min), 1, 0, //$NON-NLS-1$
					RelayAPI.PARM_TOPUP, paramsTable,
					R.string.ap_top_up, R.string.info_ap_top_up);
			dcb_BuckOn = new UIFuncsDynamicCheckBox(getActivity(), this,
					RelayAPI.PARM_BUCKON, paramsTable,
					R.string.ap_bucket_on, R.string.info_ap_bucket_on);
			dd_BuckAdd = new UIFuncsDynamicDropDown(getActivity(), this, 1,
					10, 1, "", 1, 0, //$NON-NLS-1$
					RelayAPI.PARM_BUCKADD, paramsTable,
					R.string.ap_bucket_add, R.string.info_ap_bucket_add);
			dd_BuckHighLim = new UIFuncsDynamicDropDown(getActivity(), this, 1,
					100, 1, "", 1, 0, //$NON-NLS-1$
					RelayAPI.PARM_BUCKHIGHLIM, paramsTable,
					R.string.ap_bucket_high, R.string.info_ap_bucket_high);
			// Passes 0 and 99 where the high limit passes 1 and 100.
			dd_BuckLowLim = new UIFuncsDynamicDropDown(getActivity(), this, 0,
					99, 1, "", 1, 0, //$NON-NLS-1$
					RelayAPI.PARM_BUCKLOWLIM, paramsTable,
					R.string.ap_bucket_low, R.string.info_ap_bucket_low);
			// Unlike the other drop-downs it passes a step of 0.1, and 10 and 1 where the rest
			// pass 1 and 0.
			dd_APVThresh = new UIFuncsDynamicDropDown(getActivity(), this, 0,
					10, 0.1, "V", 10, 1, //$NON-NLS-1$
					RelayAPI.PARM_AP_VTHRESH, paramsTable,
					R.string.ap_v_thresh, R.string.info_ap_v_thresh);
			dd_APTripDelay = new UIFuncsDynamicDropDown(getActivity(), this, 1,
					255, 1, " " + getString(R.string.cycles), 1, 0, //$NON-NLS-1$
					RelayAPI.PARM_AP_TRIPDELAY, paramsTable,
					R.string.ap_trip_delay, R.string.info_ap_trip_delay);
			dcb_APInstantTrip = new UIFuncsDynamicCheckBox(getActivity(), this,
					RelayAPI.PARM_AP_INSTANTTRIP, paramsTable,
					R.string.ap_instant_trip, R.string.info_ap_instant_trip);
		}
	}

	@Override
	public void updateFormCallBack(boolean onRead) {
		// A read forces a rebuild, so after a read the per-control checks below are skipped and
		// every control is refilled in the rebuild step.
		boolean needsRebuild = false;
		if (onRead)
			needsRebuild = true;
		// Builds the rows when none exist yet; if the view is gone this does nothing and firstTime
		// stays true.
		if (firstTime)
			buildUI();

		RelayAPI.Val validResult = RelayAPI.GetAPIInfo(RelayAPI.INFO_HASVALIDDATA);
		// Only fills the form once INFO_HASVALIDDATA is valid and nonzero; the controls keep their
		// previous contents until then.
		if ((validResult.valid) && (validResult.val != 0)) {
			// Main page data
			super.updateFormCallBack(onRead);
			// Each update returns true when its control needs a rebuild. The !needsRebuild test
			// stops at the first one that does: if dd_PumpMode returns true, dd_PumpCount through
			// dcb_APInstantTrip are not called here and are filled only after the rebuild.
			if (!needsRebuild && dcb_AntiPump.updateDynamicCheckBox())
				needsRebuild = true;
			if (!needsRebuild && dd_PumpMode.updateDynamicDropDown())
				needsRebuild = true;
			if (!needsRebuild && dd_PumpCount.updateDynamicDropDown())
				needsRebuild = true;
			if (!needsRebuild && dd_PumpTime.updateDynamicDropDown())
				needsRebuild = true;
			if (!needsRebuild && dd_PumpDelay.updateDynamicDropDown())
				needsRebuild = true;
			if (!needsRebuild && dd_TopUp.updateDynamicDropDown())
				needsRebuild = true;
			if (!needsRebuild && dcb_BuckOn.updateDynamicCheckBox())
				needsRebuild = true;
			if (!needsRebuild && dd_BuckAdd.updateDynamicDropDown())
				needsRebuild = true;
			if (!needsRebuild && dd_BuckHighLim.updateDynamicDropDown())
				needsRebuild = true;
			if (!needsRebuild && dd_BuckLowLim.updateDynamicDropDown())
				needsRebuild = true;
			if (!needsRebuild && dd_APVThresh.updateDynamicDropDown())
				needsRebuild = true;
			if (!needsRebuild && dd_APTripDelay.updateDynamicDropDown())
				needsRebuild = true;
			if (!needsRebuild && dcb_APInstantTrip.updateDynamicCheckBox())
				needsRebuild = true;
			// The rebuild replaces every control, so each one is refilled here in the same order
			// as the table rows. The return values are ignored, so one change causes at most one
			// rebuild.
			if (needsRebuild) {
				buildUI();
				dcb_AntiPump.updateDynamicCheckBox();
				dd_PumpMode.updateDynamicDropDown();
				dd_PumpCount.updateDynamicDropDown();
				dd_PumpTime.updateDynamicDropDown();
				dd_PumpDelay.updateDynamicDropDown();
				dd_TopUp.updateDynamicDropDown();
				dcb_BuckOn.updateDynamicCheckBox();
				dd_BuckAdd.updateDynamicDropDown();
				dd_BuckHighLim.updateDynamicDropDown();
				dd_BuckLowLim.updateDynamicDropDown();
				dd_APVThresh.updateDynamicDropDown();
				dd_APTripDelay.updateDynamicDropDown();
				dcb_APInstantTrip.updateDynamicCheckBox();
			}
		}
	}

}
