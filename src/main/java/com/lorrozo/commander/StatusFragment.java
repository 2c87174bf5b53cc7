/*
 * Builds and refreshes a read-only table of relay status flags, with one UIFuncsDynamicCheckBox
 * row per flag. After each new view, the first updateFormCallBack call runs buildUI, which fills
 * the data table with 22 rows. Later calls first check that the relay API reports valid data. They
 * then ask the rows in turn to update, and when a row reports true, or when the call follows a
 * read, they clear the table, recreate every row and update each once. StatusActivity calls
 * updateFormCallBack with true after a successful read.
 */
package com.lorrozo.commander;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

public class StatusFragment extends ParmsFragment implements UIFuncsDynamicControl.UpdateFormCallBack
{	
	/**
	 * Null between onDestroyView and the next onCreateView. buildUI does nothing while it is null.
	 */
	private View rootView;
    /**
     * Set true each time a view is created and cleared by buildUI, so the first refresh on a new
     * view builds the rows.
     */
    private boolean firstTime;
	private UIFuncsDynamicCheckBox dcb_Float,dcb_Trip,dcb_Close,dcb_Blocked,dcb_HardTrip,dcb_PAW;
	
	private UIFuncsDynamicCheckBox dcb_DiffLow,dcb_NVTL,dcb_FacDef,dcb_Relaxed,dcb_CommRelay;
	private UIFuncsDynamicCheckBox dcb_AntiPumpBlock,dcb_MotorCutoff,dcb_PhRotWrong,dcb_DefDNPProf;
	private UIFuncsDynamicCheckBox dcb_DeadNetClose,dcb_NWPStat,dcb_DNPCtrlInhib,dcb_IOCActive,dcb_IOCLockout;
	private UIFuncsDynamicCheckBox dcb_NWP_FTO,dcb_NWP_FTC;
	
	/**
	 * Stores the page position in the arguments bundle under "val". The framework keeps fragment
	 * arguments when it recreates the fragment.
	 */
	static StatusFragment init(int val)
    {
    	StatusFragment frag = new StatusFragment();
    	
    	Bundle args = new Bundle();
    	args.putInt("val", val);
    	frag.setArguments(args);
    	
        return frag;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the pager adds the returned view itself.
		rootView = inflater.inflate(R.layout.fragment_parms, container, false);
		firstTime = true;
		
		TextView statusTxtVw = (TextView)rootView.findViewById(R.id.statusText);
		UIFuncsRelayAPI.updateTextView(statusTxtVw, StatusActivity.buildStatusMsg(getActivity()));
		// Called with false because no read has happened yet. Because firstTime is true, it builds
		// the rows before checking for valid data.
		this.updateFormCallBack(false);
		return rootView;
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Dropped so that buildUI cannot touch a view that is no longer attached.
		rootView = null;
	}
	
	private void buildUI()
	{
		if(rootView != null)
		{
			firstTime = false;
			
			TableLayout paramsTable = (TableLayout)rootView.findViewById(R.id.dataTable);
			// Cleared first so that a rebuild replaces the rows instead of adding a second set.
			paramsTable.removeAllViews();
			
			// The first three rows each tick for one VAL_STATE value
			dcb_Float = new UIFuncsDynamicCheckBox(
					getActivity(), this, RelayAPI.VAL_STATE,
					paramsTable, R.string.relay_float, 
					R.string.info_status_float,
					RelayAPI.STATE_FLOAT, 0L, UIFuncsDynamicCheckBox.viewOnly | UIFuncsDynamicCheckBox.spreadView);
			dcb_Trip = new UIFuncsDynamicCheckBox(
					getActivity(), this, RelayAPI.VAL_STATE,
					paramsTable, R.string.relay_trip, 
					R.string.info_status_trip,
					RelayAPI.STATE_OPEN, 0L, UIFuncsDynamicCheckBox.viewOnly | UIFuncsDynamicCheckBox.spreadView);
			dcb_Close = new UIFuncsDynamicCheckBox(
					getActivity(), this, RelayAPI.VAL_STATE, 
					paramsTable, R.string.relay_close, 
					R.string.info_status_close,
					RelayAPI.STATE_CLOSE, 0L, UIFuncsDynamicCheckBox.viewOnly | UIFuncsDynamicCheckBox.spreadView);
			
			// The remaining rows use the shorter constructor, with no state constant and no 0L
			// argument. Each is tied only to its own RelayAPI value id.
			dcb_Blocked = new UIFuncsDynamicCheckBox(
					getActivity(), this, RelayAPI.VAL_BLOCK, 
					paramsTable, R.string.relay_blocked, 
					R.string.info_status_blocked, UIFuncsDynamicCheckBox.viewOnly | UIFuncsDynamicCheckBox.spreadView);
			dcb_HardTrip = new UIFuncsDynamicCheckBox(
					getActivity(), this, RelayAPI.VAL_HARDTRIP, 
					paramsTable, R.string.relay_hard_trip, 
					R.string.info_status_hard_trip, UIFuncsDynamicCheckBox.viewOnly | UIFuncsDynamicCheckBox.spreadView);
			dcb_PAW = new UIFuncsDynamicCheckBox(
					getActivity(), this, RelayAPI.VAL_REASONPHANG, 
					paramsTable, R.string.relay_phase_angle_wrong, 
					R.string.info_status_phase_angle_wrong, UIFuncsDynamicCheckBox.viewOnly | UIFuncsDynamicCheckBox.spreadView);
			dcb_DiffLow = new UIFuncsDynamicCheckBox(
					getActivity(), this, RelayAPI.VAL_REASONVOLTS, 
					paramsTable, R.string.relay_diff_volts_too_low, 
					R.string.info_status_diff_low, UIFuncsDynamicCheckBox.viewOnly | UIFuncsDynamicCheckBox.spreadView);
			dcb_NVTL = new UIFuncsDynamicCheckBox(
					getActivity(), this, RelayAPI.VAL_NETVOLTSLOW, 
					paramsTable, R.string.relay_net_volts_too_low, 
					R.string.info_status_net_volts_low, UIFuncsDynamicCheckBox.viewOnly | UIFuncsDynamicCheckBox.spreadView);
			dcb_FacDef = new UIFuncsDynamicCheckBox(
					getActivity(), this, RelayAPI.VAL_FACDEFAULTS, 
					paramsTable, R.string.relay_using_defaults, 
					R.string.info_status_defaults, UIFuncsDynamicCheckBox.viewOnly | UIFuncsDynamicCheckBox.spreadView);
			dcb_Relaxed = new UIFuncsDynamicCheckBox(
					getActivity(), this, RelayAPI.VAL_RELAXEDACTIVE, 
					paramsTable, R.string.relay_relaxed_close_active, 
					R.string.info_status_relaxed, UIFuncsDynamicCheckBox.viewOnly | UIFuncsDynamicCheckBox.spreadView);
			dcb_CommRelay = new UIFuncsDynamicCheckBox(
					getActivity(), this, RelayAPI.VAL_COMBOARDDETECT, 
					paramsTable, R.string.relay_comm_board_detected, 
					R.string.info_status_comm_relay, UIFuncsDynamicCheckBox.viewOnly | UIFuncsDynamicCheckBox.spreadView);
			dcb_AntiPumpBlock = new UIFuncsDynamicCheckBox(
					getActivity(), this, RelayAPI.VAL_REASONANTIPUMP, 
					paramsTable, R.string.relay_anti_pump_block, 
					R.string.info_status_anti_pump_block, UIFuncsDynamicCheckBox.viewOnly | UIFuncsDynamicCheckBox.spreadView);
			dcb_MotorCutoff = new UIFuncsDynamicCheckBox(
					getActivity(), this, RelayAPI.VAL_REASONCUTOFF,
					paramsTable, R.string.relay_motor_cutoff_inhibit,
					R.string.info_status_motor_cutoff, UIFuncsDynamicCheckBox.viewOnly | UIFuncsDynamicCheckBox.spreadView);
			dcb_PhRotWrong = new UIFuncsDynamicCheckBox(
					getActivity(), this, RelayAPI.VAL_REASONPHWRONG,
					paramsTable, R.string.relay_phase_rotation_wrong,
					R.string.info_status_phase_rot_wrong,
					UIFuncsDynamicCheckBox.viewOnly | UIFuncsDynamicCheckBox.spreadView);
			dcb_DefDNPProf = new UIFuncsDynamicCheckBox(
					getActivity(), this, RelayAPI.VAL_DNPPROF_DEFAULTS,
					paramsTable, R.string.relay_using_default_dnp_profile,
					R.string.info_status_dnp_def, UIFuncsDynamicCheckBox.viewOnly | UIFuncsDynamicCheckBox.spreadView);
			dcb_DeadNetClose = new UIFuncsDynamicCheckBox(
					getActivity(), this, RelayAPI.VAL_DEADNET,
					paramsTable, R.string.relay_dead_network_close,
					R.string.info_status_dead_net_close, UIFuncsDynamicCheckBox.viewOnly | UIFuncsDynamicCheckBox.spreadView);
			dcb_NWPStat = new UIFuncsDynamicCheckBox(
					getActivity(), this, RelayAPI.VAL_NWPSTATUS,
					paramsTable, R.string.relay_NWP_status,
					R.string.info_status_nwp_stat, UIFuncsDynamicCheckBox.viewOnly | UIFuncsDynamicCheckBox.spreadView);
			dcb_NWP_FTO = new UIFuncsDynamicCheckBox(
					getActivity(), this, RelayAPI.VAL_FTO_TRIP,
					paramsTable, R.string.relay_NWP_FTO,
					R.string.info_status_nwp_fto, UIFuncsDynamicCheckBox.viewOnly | UIFuncsDynamicCheckBox.spreadView);
			dcb_NWP_FTC = new UIFuncsDynamicCheckBox(
					getActivity(), this, RelayAPI.VAL_FTO_CLOSE,
					paramsTable, R.string.relay_NWP_FTC,
					R.string.info_status_nwp_ftc, UIFuncsDynamicCheckBox.viewOnly | UIFuncsDynamicCheckBox.spreadView);
			dcb_DNPCtrlInhib = new UIFuncsDynamicCheckBox(
					getActivity(), this, RelayAPI.VAL_DNP_CTRL_INH_ACTIVE,
					paramsTable, R.string.relay_dnp_ctl_inh,
					R.string.info_status_dnp_ctrl_inhibit, UIFuncsDynamicCheckBox.viewOnly | UIFuncsDynamicCheckBox.spreadView);
			dcb_IOCActive = new UIFuncsDynamicCheckBox(
					getActivity(), this, RelayAPI.VAL_IOC_ENABLED,
					paramsTable, R.string.relay_ioc_enabled,
					R.string.info_status_ioc_maint_mode, UIFuncsDynamicCheckBox.viewOnly | UIFuncsDynamicCheckBox.spreadView);
			dcb_IOCLockout = new UIFuncsDynamicCheckBox(
					getActivity(), this, RelayAPI.VAL_IOC_TRIP,
					paramsTable, R.string.relay_ioc_lockout,
					R.string.info_status_ioc_lockout, UIFuncsDynamicCheckBox.viewOnly | UIFuncsDynamicCheckBox.spreadView);
		}
	}
	
	/**
	 * Callback the rows and the activity use to ask for a refresh. onRead true means new relay
	 * data has just arrived, which forces a full rebuild. false means a light refresh that
	 * rebuilds only when a row reports true.
	 */
	@Override
	public void updateFormCallBack(boolean onRead)
	{
		boolean needsRebuild = false;
		
		if(onRead)
		{
			needsRebuild = true;
		}
		
		// Runs before the validity check, so on a new view the row fields are created even when
		// there is no valid data yet.
		if(firstTime)
		{
			buildUI();
		}
		
		// Asks the relay API whether it currently holds valid data. The result carries a valid
		// flag and a value, and both are checked below.
		RelayAPI.Val validResult = RelayAPI.GetAPIInfo(RelayAPI.INFO_HASVALIDDATA);
		
		// If INFO_HASVALIDDATA is not valid or is zero, the method returns before touching any
		// checkbox. The checkbox fields may still be null at that point, and no rebuild is forced
		// even after a read.
		if(validResult.valid && validResult.val != 0)
		{
			// The parent class is notified only when valid data exists. With no data the call
			// returns before this.
			super.updateFormCallBack(onRead);
		}
		else
		{
			return;
		}
		
		// Each checkbox is only asked while needsRebuild is still false, so the chain stops at
		// the first one that reports true. A read (onRead) skips the whole chain and goes straight
		// to a full rebuild.
		if(!needsRebuild)
		{
			needsRebuild = dcb_Float.updateDynamicCheckBox();
		}
		
		if(!needsRebuild)
		{
			needsRebuild = dcb_Trip.updateDynamicCheckBox();
		}
		
		if(!needsRebuild)
		{
			needsRebuild = dcb_Close.updateDynamicCheckBox();
		}
		
		if(!needsRebuild)
		{
			needsRebuild = dcb_Blocked.updateDynamicCheckBox();
		}
		
		if(!needsRebuild)
		{
			needsRebuild = dcb_HardTrip.updateDynamicCheckBox();
		}
		
		if(!needsRebuild)
		{
			needsRebuild = dcb_PAW.updateDynamicCheckBox();
		}
		
		if(!needsRebuild)
		{
			needsRebuild = dcb_DiffLow.updateDynamicCheckBox();
		}
		
		if(!needsRebuild)
		{
			needsRebuild = dcb_NVTL.updateDynamicCheckBox();
		}
		
		if(!needsRebuild)
		{
			needsRebuild = dcb_FacDef.updateDynamicCheckBox();
		}
		
		if(!needsRebuild)
		{
			needsRebuild = dcb_Relaxed.updateDynamicCheckBox();
		}
		
		if(!needsRebuild)
		{
			needsRebuild = dcb_CommRelay.updateDynamicCheckBox();
		}
		
		if(!needsRebuild)
		{
			needsRebuild = dcb_AntiPumpBlock.updateDynamicCheckBox();
		}
		
		if(!needsRebuild)
		{
			needsRebuild = dcb_MotorCutoff.updateDynamicCheckBox();
		}
		
		if(!needsRebuild)
		{
			needsRebuild = dcb_PhRotWrong.updateDynamicCheckBox();
		}
		
		if(!needsRebuild)
		{
			needsRebuild = dcb_DefDNPProf.updateDynamicCheckBox();
		}
		
		if(!needsRebuild)
		{
			needsRebuild = dcb_DeadNetClose.updateDynamicCheckBox();
		}
		
		if(!needsRebuild)
		{
			needsRebuild = dcb_NWPStat.updateDynamicCheckBox();
		}
		
		if(!needsRebuild)
		{
			needsRebuild = dcb_NWP_FTO.updateDynamicCheckBox();
		}
		if(!needsRebuild)
		{
			needsRebuild = dcb_NWP_FTC.updateDynamicCheckBox();
		}
		if(!needsRebuild)
		{
			needsRebuild = dcb_DNPCtrlInhib.updateDynamicCheckBox();
		}
		if(!needsRebuild)
		{
			needsRebuild = dcb_IOCActive.updateDynamicCheckBox();
		}
		if(!needsRebuild)
		{
			needsRebuild = dcb_IOCLockout.updateDynamicCheckBox();
		}
		
		// buildUI replaces all 22 row objects, including those just asked, and each new row is
		// then updated once. Their return values are ignored here, so at most one rebuild happens
		// per call. For example, with onRead false and dcb_Trip returning true, only dcb_Float and
		// dcb_Trip were asked; the other 20 were skipped, and then all 22 rows are rebuilt and
		// updated.
		if(needsRebuild)
		{
			this.buildUI();
			dcb_Float.updateDynamicCheckBox();
			dcb_Trip.updateDynamicCheckBox();
			dcb_Close.updateDynamicCheckBox();
			dcb_Blocked.updateDynamicCheckBox();
			dcb_HardTrip.updateDynamicCheckBox();
			dcb_PAW.updateDynamicCheckBox();
			
			dcb_DiffLow.updateDynamicCheckBox();
			dcb_NVTL.updateDynamicCheckBox();
			dcb_FacDef.updateDynamicCheckBox();
			dcb_Relaxed.updateDynamicCheckBox();
			dcb_CommRelay.updateDynamicCheckBox();
			
			dcb_AntiPumpBlock.updateDynamicCheckBox();
			dcb_MotorCutoff.updateDynamicCheckBox();
			dcb_PhRotWrong.updateDynamicCheckBox();
			dcb_DefDNPProf.updateDynamicCheckBox();
			dcb_DeadNetClose.updateDynamicCheckBox();
			dcb_NWPStat.updateDynamicCheckBox();
			dcb_NWP_FTO.updateDynamicCheckBox();
			dcb_NWP_FTC.updateDynamicCheckBox();
			dcb_DNPCtrlInhib.updateDynamicCheckBox();
			dcb_IOCActive.updateDynamicCheckBox();
			dcb_IOCLockout.updateDynamicCheckBox();
		}
	}
}
