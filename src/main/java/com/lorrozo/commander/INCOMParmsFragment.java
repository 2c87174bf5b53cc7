/*
 * Builds and refreshes a settings form inside the dataTable of fragment_parms: one hex address
 * box, one drop-down and ten checkboxes, each bound to a RelayAPI parameter ID and given this
 * fragment as its UpdateFormCallBack. onCreateView inflates the layout, shows the status message
 * and calls updateFormCallBack(false), which builds the controls on first use. Each refresh checks
 * that RelayAPI reports valid data, lets the controls update themselves, and rebuilds the whole
 * table once if a read just happened or any control reports a change. firstTime and rootView are
 * the shared state that decide when building can happen.
 */
package com.lorrozo.commander;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.Arrays;

public class INCOMParmsFragment extends ParmsFragment implements UIFuncsDynamicControl.UpdateFormCallBack {
    /**
     * True until buildUI runs with a live view; onCreateView sets it again so a new view gets its
     * controls built, and while it is true becoming visible triggers no refresh.
     */
    private boolean firstTime = true;
    /**
     * Null after onDestroyView until the next onCreateView; buildUI does nothing while it is null.
     */
    private View rootView;

    private UIFuncsDynamicTextBox dtb_INCOMAddr;
    private UIFuncsDynamicDropDown dd_NWPStatusType;
    private UIFuncsDynamicCheckBox dcb_Aux2Used;
    private UIFuncsDynamicCheckBox dcb_Aux2Alarm;
    private UIFuncsDynamicCheckBox dcb_Aux2NC;
    private UIFuncsDynamicCheckBox dcb_Aux3Used;
    private UIFuncsDynamicCheckBox dcb_Aux3Alarm;
    private UIFuncsDynamicCheckBox dcb_Aux3NC;
    private UIFuncsDynamicCheckBox dcb_Aux4Used;
    private UIFuncsDynamicCheckBox dcb_Aux4Alarm;
    private UIFuncsDynamicCheckBox dcb_Aux4NC;
    private UIFuncsDynamicCheckBox dcb_PFConv;

    /**
     * Factory that stores val in the arguments bundle under the key "val"; nothing in this class
     * reads it back.
     */
    static INCOMParmsFragment init(int val) {
        INCOMParmsFragment f = new INCOMParmsFragment();

        // Supply val input as an argument.
        Bundle args = new Bundle();
        args.putInt("val", val);
        f.setArguments(args);

        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_parms, container, false);
        firstTime = true;
        TextView statusMsg = (TextView)rootView.findViewById(R.id.statusText);
        UIFuncsRelayAPI.updateTextView(statusMsg, ParmsActivity.buildStatusMsg(this.getActivity()));

        // False means no forced rebuild; because firstTime is true here, the controls are built
        // before any of them is updated.
        updateFormCallBack(false);

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Skipped before the first build, since onCreateView already builds the form; later
            // visits pass true, which forces a full rebuild.
            if (!firstTime) {
                updateFormCallBack(true);
            }
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }


    private void buildUI() {
        if(rootView != null) {
            firstTime = false;

            Resources res = getResources();

            TableLayout paramsTable = (TableLayout)rootView.findViewById(R.id.dataTable);
            // Clears the old rows so a rebuild does not stack a second copy of every control; the
            // fields below are then replaced by new instances.
            paramsTable.removeAllViews();

            // The limits 0 and 4095 (0xFFF, three hex digits) are passed with valAsHex, so the
            // address is edited as hex.
            dtb_INCOMAddr = new UIFuncsDynamicTextBox(this.getActivity(), this, 0, 4095, RelayAPI.PARM_INCOM_ADDR, paramsTable, R.string.incom_address, R.string.info_incom_address, UIFuncsDynamicTextBox.valAsHex);

            // Stored values matched by position with the entries of the string array: the first
            // entry stands for 0, the second for 1.
            int vallist[] = { 0, 1 };
            dd_NWPStatusType = new UIFuncsDynamicDropDown(this.getActivity(), this, Arrays.asList(res.getStringArray(R.array.dnp_three_status_type_array)), vallist, "", RelayAPI.PARM_DNP_NWPSTATUSSENSE, paramsTable, R.string.dnp_three_nwp_status_type, R.string.info_nwp_status_type, UIFuncsDynamicDropDown.causeRebuildOnChange);

            dcb_Aux2Used = new UIFuncsDynamicCheckBox(this.getActivity(), this, RelayAPI.PARM_INCOM_DIG_OPTS_AUX2_USED, paramsTable, R.string.incom_Aux2Used, R.string.info_incom_AuxUsed);
            dcb_Aux2Alarm = new UIFuncsDynamicCheckBox(this.getActivity(), this, RelayAPI.PARM_INCOM_DIG_OPTS_AUX2_ALARM, paramsTable, R.string.incom_Aux2Alarm, R.string.info_incom_AuxAlarm);
            dcb_Aux2NC = new UIFuncsDynamicCheckBox(this.getActivity(), this, RelayAPI.PARM_INCOM_DIG_OPTS_AUX2_NC, paramsTable, R.string.incom_Aux2NC, R.string.info_incom_AuxNC);

            dcb_Aux3Used = new UIFuncsDynamicCheckBox(this.getActivity(), this, RelayAPI.PARM_INCOM_DIG_OPTS_AUX3_USED, paramsTable, R.string.incom_Aux3Used, R.string.info_incom_AuxUsed);
            dcb_Aux3Alarm = new UIFuncsDynamicCheckBox(this.getActivity(), this, RelayAPI.PARM_INCOM_DIG_OPTS_AUX3_ALARM, paramsTable, R.string.incom_Aux3Alarm, R.string.info_incom_AuxAlarm);
            dcb_Aux3NC = new UIFuncsDynamicCheckBox(this.getActivity(), this, RelayAPI.PARM_INCOM_DIG_OPTS_AUX3_NC, paramsTable, R.string.incom_Aux3NC, R.string.info_incom_AuxNC);

            dcb_Aux4Used = new UIFuncsDynamicCheckBox(this.getActivity(), this, RelayAPI.PARM_INCOM_DIG_OPTS_AUX4_USED, paramsTable, R.string.incom_Aux4Used, R.string.info_incom_AuxUsed);
            dcb_Aux4Alarm = new UIFuncsDynamicCheckBox(this.getActivity(), this, RelayAPI.PARM_INCOM_DIG_OPTS_AUX4_ALARM, paramsTable, R.string.incom_Aux4Alarm, R.string.info_incom_AuxAlarm);
            dcb_Aux4NC = new UIFuncsDynamicCheckBox(this.getActivity(), this, RelayAPI.PARM_INCOM_DIG_OPTS_AUX4_NC, paramsTable, R.string.incom_Aux4NC, R.string.info_incom_AuxNC);

            dcb_PFConv = new UIFuncsDynamicCheckBox(this.getActivity(), this, RelayAPI.PARM_INCOM_DIG_OPTS_PF_CONV, paramsTable, R.string.incom_PFConv, R.string.info_incom_PFConv);
        }
    }


    @Override
    public void updateFormCallBack(boolean onRead) {
        // Decides whether the form is torn down and rebuilt at the end; a read always forces it.
        boolean needsUpdate = false;

        if(onRead) {
            needsUpdate = true;
        }

        if(firstTime) {
            buildUI();
        }

        boolean hasValidData = false;
        // Data counts as valid only when the query itself is valid and returns a nonzero value;
        // otherwise no control is touched.
        RelayAPI.Val validResult = RelayAPI.GetAPIInfo(RelayAPI.INFO_HASVALIDDATA);
        if(validResult.valid) {
            hasValidData = validResult.val != 0;
        }

        if(hasValidData) {
            super.updateFormCallBack(onRead);

            // The !needsUpdate guard short-circuits: once one control returns true, the later ones
            // are not called here. For example, if the drop-down returns true, the ten checkboxes
            // are skipped and refreshed only after the rebuild below.
            if(!needsUpdate && dtb_INCOMAddr.updateDynamicTextBox()) { needsUpdate = true; }
            if(!needsUpdate && dd_NWPStatusType.updateDynamicDropDown()) { needsUpdate = true; }
            if(!needsUpdate && dcb_Aux2Used.updateDynamicCheckBox()) { needsUpdate = true; }
            if(!needsUpdate && dcb_Aux2Alarm.updateDynamicCheckBox()) { needsUpdate = true; }
            if(!needsUpdate && dcb_Aux2NC.updateDynamicCheckBox()) { needsUpdate = true; }
            if(!needsUpdate && dcb_Aux3Used.updateDynamicCheckBox()) { needsUpdate = true; }
            if(!needsUpdate && dcb_Aux3Alarm.updateDynamicCheckBox()) { needsUpdate = true; }
            if(!needsUpdate && dcb_Aux3NC.updateDynamicCheckBox()) { needsUpdate = true; }
            if(!needsUpdate && dcb_Aux4Used.updateDynamicCheckBox()) { needsUpdate = true; }
            if(!needsUpdate && dcb_Aux4Alarm.updateDynamicCheckBox()) { needsUpdate = true; }
            if(!needsUpdate && dcb_Aux4NC.updateDynamicCheckBox()) { needsUpdate = true; }
            if(!needsUpdate && dcb_PFConv.updateDynamicCheckBox()) { needsUpdate = true; }

            // The rebuild replaces every control, so each new one is updated again to show current
            // values; these return values are ignored, so the rebuild runs at most once per call.
            if(needsUpdate) {
                buildUI();

                dtb_INCOMAddr.updateDynamicTextBox();
                dd_NWPStatusType.updateDynamicDropDown();
                dcb_Aux2Used.updateDynamicCheckBox();
                dcb_Aux2Alarm.updateDynamicCheckBox();
                dcb_Aux2NC.updateDynamicCheckBox();
                dcb_Aux3Used.updateDynamicCheckBox();
                dcb_Aux3Alarm.updateDynamicCheckBox();
                dcb_Aux3NC.updateDynamicCheckBox();
                dcb_Aux4Used.updateDynamicCheckBox();
                dcb_Aux4Alarm.updateDynamicCheckBox();
                dcb_Aux4NC.updateDynamicCheckBox();
                dcb_PFConv.updateDynamicCheckBox();
            }
        }
    }
}
