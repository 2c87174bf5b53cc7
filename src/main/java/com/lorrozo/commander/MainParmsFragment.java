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

/**
 * Parameter page for the relay. The form is built once and then only rebuilt when a refresh brings
 * new data, the special CT state changes, or a control reports that its value changed.
 */
public class MainParmsFragment extends ParmsFragment implements UIFuncsDynamicControl.UpdateFormCallBack {
    //Screen Elements
    private UIFuncsDynamicLabel dl_RelayState;
    private UIFuncsDynamicDropDown dd_CT;
    private UIFuncsDynamicDropDown dd_SPCT;
    private UIFuncsDynamicDropDown dd_PC;
    private UIFuncsDynamicDropDown dd_RV;
    private UIFuncsDynamicDropDown dd_RA;
    private UIFuncsDynamicCheckBox dcb_EnableCircle;
    private UIFuncsDynamicDropDown dd_ULA;
    private UIFuncsDynamicDropDown dd_XP;
    private UIFuncsDynamicDropDown dd_TripMode;
    private UIFuncsDynamicDropDown dd_ST;
    private UIFuncsDynamicDropDown dd_IC;
    private UIFuncsDynamicDropDown dd_TD;
    private UIFuncsDynamicDropDown dd_XD;
    private UIFuncsDynamicDropDown dd_IT;
    private UIFuncsDynamicDropDown dd_WC;
    private UIFuncsDynamicDropDown dd_WA;

    private View view;
    /**
     * True until buildUI has run against a live view. updateFormCallBack uses it to build the form
     * once, and setUserVisibleHint uses it to skip refreshing before that first build.
     */
    private boolean firstTime = true;
    /**
     * Remembers whether the special CT rows were shown at the last check, so a change in either
     * direction forces a rebuild.
     */
    private boolean specialCT;

    /**
     * The int is stored in the arguments under "val", so it survives when the fragment is
     * recreated.
     */
    static MainParmsFragment init(int val) {
        MainParmsFragment fragVal = new MainParmsFragment();
        Bundle args = new Bundle();
        args.putInt("val", val);
        fragVal.setArguments(args);
        return (fragVal);
    }

    public MainParmsFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_parms, container, false);
        // A new view has an empty table, so these flags are reset and the first update builds
        // every row again.
        firstTime = true;
        specialCT = false;
        UIFuncsRelayAPI.updateTextView((TextView) view.findViewById(R.id.statusText),ParmsActivity.buildStatusMsg(getActivity()));
        // Builds the form synchronously before the view is returned. buildUI reads the field view,
        // which was assigned just above.
        updateFormCallBack(false);
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only refreshes once the form exists. Before the first build, the controls that
        // updateFormCallBack uses are still null.
        if (isVisibleToUser && !firstTime)
            updateFormCallBack(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing view makes buildUI do nothing until onCreateView runs again.
        view = null;
    }

    private void buildUI() {
        if (view != null) {
            firstTime = false;
            Resources res = getResources();

            TableLayout paramsTable = (TableLayout) view.findViewById(R.id.dataTable);
            // Every rebuild starts from an empty table, so controls are never added twice.
            paramsTable.removeAllViews();

            dl_RelayState = new UIFuncsDynamicLabel(getActivity(), null, RelayAPI.VAL_STATE, paramsTable,
                    R.string.parameters_relay_state, R.string.info_relay_state) {
                @Override
                protected void callOnUpdate() {
                    // Each level is read only when the one before it is valid. A blocked value of
                    // 1 takes priority over the state code. If any read is invalid, the label
                    // keeps its previous text.
                    RelayAPI.Val parmResult = RelayAPI.GetVal(RelayAPI.VAL_NULL);
                    if (parmResult.valid) {
                        parmResult = RelayAPI.GetVal(RelayAPI.VAL_BLOCK);
                        if (parmResult.valid) {
                            if (parmResult.val == 1)
                                m_ValueText.setText(R.string.relay_blocked);
                            else {

                                parmResult = RelayAPI.GetVal(RelayAPI.VAL_STATE);
                                if (parmResult.valid) {
                                    if (parmResult.val == RelayAPI.STATE_OPEN)
                                        m_ValueText.setText(R.string.relay_trip);
                                    else if (parmResult.val == RelayAPI.STATE_CLOSE)
                                        m_ValueText.setText(R.string.relay_close);
                                    else if (parmResult.val == RelayAPI.STATE_FLOAT)
                                        m_ValueText.setText(R.string.relay_float);
                                    else
                                        m_ValueText.setText(R.string.relay_state_na);
                                }
                            }
                        }
                    }
                }
            };

            //CT Ratio
            ArrayList<String> ctRatioList = new ArrayList<>();
            ctRatioList.add("800:5");
            ctRatioList.add("1200:5");
            ctRatioList.add("1600:5");
            ctRatioList.add("2000:5");
            ctRatioList.add("2500:5");
            ctRatioList.add("3000:5");
            ctRatioList.add("3500:5");
            ctRatioList.add(getString(R.string.special_ct));
            // Integer.MAX_VALUE is a marker for the special-CT entry, which is the last label. Its
            // position must stay in step with ctRatioList.
            int[] CTRatioVallist = {800,1200,1600,2000,2500,3000,3500,Integer.MAX_VALUE};
            dd_CT = new UIFuncsDynamicDropDown(getActivity(),this,ctRatioList,CTRatioVallist,"", RelayAPI.PARM_CTRATIO, paramsTable,
                    R.string.parameters_ct_ratio,R.string.info_ct, UIFuncsDynamicDropDown.causeRebuildOnChange) {
                @Override
                protected void setValue(long newval) {
                    // Picking the special entry writes nothing to the relay. It only sets a flag
                    // that makes the next update add the special CT rows. A standard ratio writes
                    // the ratio and zeroes PARM_STANDARDPC.
                    if (newval == Integer.MAX_VALUE) {
                        specialSet = true;
                    } else {
                        specialSet = false;
                        RelayAPI.NativeCalls.SetParmJava(RelayAPI.PARM_CTRATIO,newval);
                        //Special CT Ratio
                        RelayAPI.NativeCalls.SetParmJava(RelayAPI.PARM_STANDARDPC,0L);
                    }
                }
            };

            //Check for Special CT Ratio
            RelayAPI.Val parmResult = RelayAPI.GetVal(RelayAPI.VAL_NULL);
            // specialCT keeps the special rows visible after the user picks the special entry,
            // before the relay itself reports the state.
            if (parmResult.valid && (RelayAPI.NativeCalls.CTSpecial() == RelayAPI.CT_SPECIAL || specialCT)) {
                dd_CT.specialSet = true;
                //Special CT Ratio
                dd_SPCT = new UIFuncsDynamicDropDown(getActivity(),this,50,4500,50,":5",1,0,RelayAPI.PARM_CTRATIO,paramsTable,
                        R.string.parameters_special_ct, R.string.info_special_ct,UIFuncsDynamicDropDown.causeRebuildOnChange);
                //PhaseCompensation
                dd_PC = new UIFuncsDynamicDropDown(getActivity(), this, -90, 90, 1, "\u00b0", 1, 0, RelayAPI.PARM_PC, paramsTable,
                        R.string.parameters_phase_compensation, R.string.info_phase_compensation);
            }

            //Reclose Voltage
            dd_RV = new UIFuncsDynamicDropDown(getActivity(), this, 0, 10, 0.1,"V",10,1,RelayAPI.PARM_RV, paramsTable,
                    R.string.parameters_reclose_volts, R.string.info_reclose_volts);

            //Reclose Angle
            dd_RA = new UIFuncsDynamicDropDown(getActivity(),this,-25,10,1,"\u00b0",1,0,RelayAPI.PARM_RA, paramsTable,
                    R.string.parameters_reclose_angle, R.string.info_reclose_angle);

            //Circle Close
            dcb_EnableCircle = new UIFuncsDynamicCheckBox(getActivity(),this,RelayAPI.PARM_CLOSEALG,RelayAPI.PARM_CIRCCLOSE,paramsTable,
                    R.string.parameters_circle_close, R.string.info_circle_close,
                    RelayAPI.CLOSEMODE_CIRCLE,RelayAPI.CLOSEMODE_AVG3P1,UIFuncsDynamicCheckBox.causeRebuildOnChange);

            //Upper Limit Angle
            dd_ULA = new UIFuncsDynamicDropDown(getActivity(),this,60,90,1,"\u00b0",1,0,RelayAPI.PARM_ULA,paramsTable,
                    R.string.parameters_limit_angle,R.string.info_limit_angle);

            //Cross Phase Voltage
            dd_XP = new UIFuncsDynamicDropDown(getActivity(),this,10,50,1,"V",1,0,RelayAPI.PARM_XPHASETRIP,paramsTable,
                    R.string.parameters_cross_phase, R.string.info_cross_phase,UIFuncsDynamicDropDown.dispZeroAsOff);

            //Trip Mode
            int[] vallist = {RelayAPI.MODE_SENSITIVE,RelayAPI.MODE_TIMEDELAY,RelayAPI.MODE_INSENSE,
                    RelayAPI.MODE_WATTVAR,RelayAPI.MODE_WATTVARDELAY};
            // The values are in menu order, not numeric order. They must line up one to one with
            // the entries in the string array.
            dd_TripMode = new UIFuncsDynamicDropDown(getActivity(),this,
                    Arrays.asList(res.getStringArray(R.array.parameters_mode_array)),
                    vallist,"", RelayAPI.PARM_TRIPMODE, paramsTable, R.string.parameters_mode, R.string.info_mode,
                    UIFuncsDynamicDropDown.causeRebuildOnChange);

            //Sensitive Trip
            dd_ST = new UIFuncsDynamicDropDown_Current(getActivity(),this,1,50,0.1,1000,1,"mA",10,1,"A",100,2,"%",1000,3, RelayAPI.PARM_ST, paramsTable,
                    R.string.parameters_sensitive_trip, R.string.info_sensitive_trip);

            //Instantaneous Current
            dd_IC = new UIFuncsDynamicDropDown_Current(getActivity(),this,.05,.1,.05,10,0.1,"A",10000,2,"A",100,0,"%",1000,0,RelayAPI.PARM_IC, paramsTable,
                    R.string.parameters_instantaneous_current, R.string.info_instantaneous_current);

            //Time Delay
            dd_TD = new UIFuncsDynamicDropDown(getActivity(),this,1,10,1,2000,10," " + getString(R.string.sec),1,0,RelayAPI.PARM_TD, paramsTable,
                    R.string.parameters_time_delay, R.string.info_time_delay);

            //Extended Time Delay
            dd_XD = new UIFuncsDynamicDropDown(getActivity(),this,0,255,1," " + getString(R.string.sec),1,0,RelayAPI.PARM_XD, paramsTable,
                    R.string.parameters_extended_delay, R.string.info_extended_delay);

            //Insensitive Trip
            dd_IT = new UIFuncsDynamicDropDown_Current(getActivity(),this,.05,.1,.05,10,0.1,"A",10000,2,"A",100,0,"%",1000,0,RelayAPI.PARM_IT, paramsTable,
                    R.string.parameters_insensitive_trip, R.string.info_insensitive_trip);

            //Watt w/Var Current
            dd_WC = new UIFuncsDynamicDropDown_Current(getActivity(),this,.05,.1,.05,10,0.1,"A",10000,2,"A",100,0,"%",1000,0,RelayAPI.PARM_WC, paramsTable,
                    R.string.parameters_watt_var_current, R.string.info_watt_var_current);

            //Watt w/Var Angle
            dd_WA = new UIFuncsDynamicDropDown(getActivity(),this,-90,90,5,"\u00b0",1,0,RelayAPI.PARM_WA, paramsTable,
                    R.string.parameters_watt_var_angle, R.string.info_watt_var_angle);
        }
    }

    @Override
    public void updateFormCallBack(boolean onRead) {
        // Once any control reports a change, the remaining checks are skipped because the whole
        // form is rebuilt anyway.
        boolean needsRebuild = false;

        if (onRead) {
            // A read from the relay forces a rebuild and clears any pending special-CT choice, so
            // the relay's own state decides the layout.
            needsRebuild = true;
            specialCT = false;
            dd_CT.specialSet = false;
        }

        //Rebuild the User Interface if needed
        if (firstTime)
            buildUI();

        //Check if valid
        RelayAPI.Val validResult = RelayAPI.GetAPIInfo(RelayAPI.INFO_HASVALIDDATA);
        // Nothing further is done until the API reports a valid, nonzero value. The form then
        // keeps whatever it showed before.
        if (!validResult.valid || validResult.val == 0)
            return;

        //Check basic variable settings
        super.updateFormCallBack(onRead);

        //If we received new data rebuild form if needed
        if (dd_CT.updateDynamicDropDown())
            needsRebuild = true;

        //Check for Special CT Ratio
        RelayAPI.Val parmResult = RelayAPI.GetVal(RelayAPI.VAL_NULL);
        if (parmResult.valid) {
            // Shows the special rows when the relay reports CT_SPECIAL or the user picked the special
            // entry. The rebuild flag is set only when that display state actually changes.
            if (!(RelayAPI.NativeCalls.CTSpecial() == RelayAPI.CT_SPECIAL || dd_CT.specialSet)) {
                if (specialCT) {
                    needsRebuild = true;
                    specialCT = false;
                }
            } else if (!specialCT) {
                needsRebuild = true;
                specialCT = true;
            }
        }

        //If we received new data rebuild form if needed
        if (!needsRebuild && dd_SPCT != null && dd_SPCT.updateDynamicDropDown())
            needsRebuild = true;

        //If we received new data rebuild form if needed
        if (!needsRebuild && dd_PC != null && dd_PC.updateDynamicDropDown())
            needsRebuild = true;

        //If we received new data rebuild form if needed
        if (!needsRebuild && dl_RelayState.updateDynamicLabel())
            needsRebuild = true;

        //If we received new data rebuild form if needed
        if (!needsRebuild && dd_RV.updateDynamicDropDown())
            needsRebuild = true;

        //If we received new data rebuild form if needed
        if (!needsRebuild && dd_RA.updateDynamicDropDown())
            needsRebuild = true;

        //If we received new data rebuild form if needed
        if (!needsRebuild && dcb_EnableCircle.updateDynamicCheckBox())
            needsRebuild = true;

        //If we received new data rebuild form if needed
        if (!needsRebuild && dd_ULA.updateDynamicDropDown())
            needsRebuild = true;

        //If we received new data rebuild form if needed
        if (!needsRebuild && dd_XP.updateDynamicDropDown())
            needsRebuild = true;

        //If we received new data rebuild form if needed
        if (!needsRebuild && dd_ST.updateDynamicDropDown())
            needsRebuild = true;

        //If we received new data rebuild form if needed
        if (!needsRebuild && dd_TripMode.updateDynamicDropDown())
            needsRebuild = true;

        //If we received new data rebuild form if needed
        if (!needsRebuild && dd_IC.updateDynamicDropDown())
            needsRebuild = true;

        //If we received new data rebuild form if needed
        if (!needsRebuild && dd_TD.updateDynamicDropDown())
            needsRebuild = true;

        //If we received new data rebuild form if needed
        if (!needsRebuild && dd_XD.updateDynamicDropDown())
            needsRebuild = true;

        //If we received new data rebuild form if needed
        if (!needsRebuild && dd_IT.updateDynamicDropDown())
            needsRebuild = true;

        //If we received new data rebuild form if needed
        if (!needsRebuild && dd_WC.updateDynamicDropDown())
            needsRebuild = true;

        //If we received new data rebuild form if needed
        if (!needsRebuild && dd_WA.updateDynamicDropDown())
            needsRebuild = true;

        //Rebuild the User Interface if needed
        if (needsRebuild) {
            // A rebuild creates new control objects, so each one has to be updated again below to
            // load its current value.
            buildUI();

            dd_CT.updateDynamicDropDown();

            //Check for Special CT Ratio
            parmResult = RelayAPI.GetVal(RelayAPI.VAL_NULL);
            // The same condition buildUI used. dd_SPCT and dd_PC were created only in that case,
            // and otherwise they may be null or left over from an earlier build.
            if (parmResult.valid && (RelayAPI.NativeCalls.CTSpecial() == RelayAPI.CT_SPECIAL || specialCT)) {
                dd_SPCT.updateDynamicDropDown();
                dd_PC.updateDynamicDropDown();
            }

            dl_RelayState.updateDynamicLabel();
            dd_RV.updateDynamicDropDown();
            dd_RA.updateDynamicDropDown();
            dd_XP.updateDynamicDropDown();
            dd_ST.updateDynamicDropDown();
            dd_IC.updateDynamicDropDown();
            dd_TD.updateDynamicDropDown();
            dd_XD.updateDynamicDropDown();
            dd_IT.updateDynamicDropDown();
            dd_WC.updateDynamicDropDown();
            dd_WA.updateDynamicDropDown();
            dd_TripMode.updateDynamicDropDown();

            dcb_EnableCircle.updateDynamicCheckBox();
            dd_ULA.updateDynamicDropDown();
        }
    }
}
