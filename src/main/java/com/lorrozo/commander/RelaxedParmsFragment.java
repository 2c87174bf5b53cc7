/*
 * Builds and refreshes the relaxed-parameter page with the same scheme as MiscParmsFragment.
 * buildUI clears the shared table and adds four dynamic drop-downs, each tied to one PARM_RELAX_
 * parameter. updateFormCallBack, handed to every control as its callback, builds the table on its
 * first call per view and refreshes the controls once relay data is valid. A read, a control whose
 * update returns true, or the page becoming visible again leads to a full rebuild, followed by one
 * update of each new control.
 */
package com.lorrozo.commander;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

/**
 * Fragment intended to hold Relaxed Parameters set  
 *
 */
public class RelaxedParmsFragment extends ParmsFragment implements UIFuncsDynamicControl.UpdateFormCallBack{

	private UIFuncsDynamicDropDown dd_RelaxRV, dd_RelaxRA, dd_RelaxPO, dd_RelaxAT;
	/**
	 * True until buildUI has filled the table for the current view; it gates the refresh in
	 * setUserVisibleHint.
	 */
	private boolean firstTime = true;
	/**
	 * Root view used by buildUI; it is null after onDestroyView, and buildUI does nothing while it
	 * is null.
	 */
	private View v;

	static RelaxedParmsFragment init(int val) {
		RelaxedParmsFragment frag = new RelaxedParmsFragment();
		Bundle args = new Bundle();
		args.putInt("val", val);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_parms, container, false);
		// Reset for every new view so the call below builds the four controls into the new table.
		firstTime = true;
		
		// Initialize status message in here too
		UIFuncsRelayAPI.updateTextView((TextView) v.findViewById(R.id.statusText),
				ParmsActivity.buildStatusMsg(getActivity()));
		updateFormCallBack(false);
		return v;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Before the first build this does nothing; afterwards, becoming visible rebuilds the
		// table and reloads all four values.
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
			firstTime = false;
			TableLayout paramsTable = (TableLayout) v
					.findViewById(R.id.dataTable);
			// Removes the previous rows, since each build adds four new controls to the same
			// table.
			paramsTable.removeAllViews();
			dd_RelaxRV = new UIFuncsDynamicDropDown(getActivity(), this, 0,
					10, 0.1, "V", 10, 1, //$NON-NLS-1$
					RelayAPI.PARM_RELAX_RV, paramsTable,
					R.string.Relaxed_RV,
					R.string.info_relaxed_rv);
			dd_RelaxRA = new UIFuncsDynamicDropDown(getActivity(), this, -25,
					10, 1, "°", 1, 0, //$NON-NLS-1$
					RelayAPI.PARM_RELAX_RA, paramsTable,
					R.string.Relaxed_RA,
					R.string.info_relaxed_ra);
			dd_RelaxPO = new UIFuncsDynamicDropDown(getActivity(), this, 0, 1,
					0.1, "V", 10, 1, //$NON-NLS-1$
					RelayAPI.PARM_RELAX_VDN, paramsTable,
					R.string.Relaxed_PO,
					R.string.info_relaxed_ph_offset);
			// Uses the longer constructor with five numbers before the unit, as dd_AdjDeadNet
			// does, with a leading space before the localized seconds text.
			dd_RelaxAT = new UIFuncsDynamicDropDown(getActivity(), this, 1,
					10, 1, 200, 10, " " + getString(R.string.sec), 1, 0, //$NON-NLS-1$
					RelayAPI.PARM_RELAX_TD, paramsTable,
					R.string.Relaxed_AT,
					R.string.info_active_time);
		}
	}
	
	@Override
	public void updateFormCallBack(boolean onRead) {
		boolean needsRebuild = false;
		// onRead forces a rebuild even when no control's update returns true.
		if (onRead) 
			needsRebuild = true;
		if (firstTime)
			buildUI();
		
		RelayAPI.Val validResult = RelayAPI.GetAPIInfo(RelayAPI.INFO_HASVALIDDATA);
		// Only fills the form once INFO_HASVALIDDATA is valid and nonzero; the controls keep their
		// previous contents until then.
		if ((validResult.valid) && (validResult.val != 0)) {
			// Main page data
			super.updateFormCallBack(onRead);
			// The !needsRebuild check comes first, so once one control returns true the remaining
			// ones are skipped here; e.g. if dd_RelaxRA returns true, dd_RelaxPO and dd_RelaxAT
			// are updated only after the rebuild.
			if (!needsRebuild && dd_RelaxRV.updateDynamicDropDown())
				needsRebuild = true;
			if (!needsRebuild && dd_RelaxRA.updateDynamicDropDown())
				needsRebuild = true;
			if (!needsRebuild && dd_RelaxPO.updateDynamicDropDown())
				needsRebuild = true;
			if (!needsRebuild && dd_RelaxAT.updateDynamicDropDown())
				needsRebuild = true;
			// buildUI replaces all four controls, so each one is updated once and its return value
			// is ignored, which keeps this call from rebuilding again.
			if (needsRebuild) {
				buildUI();
				dd_RelaxRV.updateDynamicDropDown();
				dd_RelaxRA.updateDynamicDropDown();
				dd_RelaxPO.updateDynamicDropDown();
				dd_RelaxAT.updateDynamicDropDown();
			}
		}
	}

}
