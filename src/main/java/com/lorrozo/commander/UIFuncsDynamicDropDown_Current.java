package com.lorrozo.commander;

import android.app.Activity;
import android.widget.TableLayout;

import java.util.List;

/**
 * The Class UIFuncsDynamicDropDown_Current implements dynamic dropdowns that can show RLY, NWP or percent units
 */
public class UIFuncsDynamicDropDown_Current extends UIFuncsDynamicDropDown{


    private List<String> m_valuesList_RLY;
    private List<String> m_valuesList_PCT;
    private List<String> m_valuesList_NWP;
    private String m_unit_RLY;
    private String m_unit_PCT;
    private String m_unit_NWP;

    private int m_multiplier_RLY;
    private int m_multiplier_PCT;
    private int m_multiplier_NWP;
    private int m_dec2disp_RLY;
    private int m_dec2disp_PCT;
    private int m_dec2disp_NWP;

    private int m_currentUnits;

    /**
     * Instantiates a new drop-down that allows relay, NWP or percent
     *
     * @param act                  the activity that owns the control
     * @param updateCB             Callback to call when the view needs to be updated
     * @param min                  Minimum value displayed
     * @param max                  Max value displayed
     * @param inc                  Increment of values displayed
     * @param unit_RLY             The Unit_ ideally "", the units to display when back on RLY
     * @param mult_RLY             The Mult_ ideally 1, the multiplier to apply to RLY values to make them into display units
     * @param dec2disp_RLY         Number of decimals to show in RLY values
     * @param unit_NWP             The RLY equivalent for the NWP parameter
     * @param mult_NWP             The RLY equivalent
     * @param dec2disp_NWP         The RLY equivalent
     * @param unit_PCT             The RLY equivalent
     * @param mult_PCT             The RLY equivalent
     * @param dec2disp_PCT         The RLY equivalent
     * @param RelayAPIwhatparm     Relay parm to control
     * @param table                Table to add this to
     * @param title                Title to attach to field
     * @param info                 Information for this field
     */
    public UIFuncsDynamicDropDown_Current(Activity act, UpdateFormCallBack updateCB, double min, double max, double inc,
                                          String unit_RLY, int mult_RLY, int dec2disp_RLY, String unit_NWP, int mult_NWP, int dec2disp_NWP,
                                          String unit_PCT, int mult_PCT, int dec2disp_PCT,
                                          short RelayAPIwhatparm, TableLayout table, int title, int info)
    {
        this(act,updateCB,min,max,inc,0,0,unit_RLY,mult_RLY,dec2disp_RLY,
                unit_NWP,mult_NWP,dec2disp_NWP,unit_PCT,mult_PCT,dec2disp_PCT,
                RelayAPIwhatparm,table,title,info);
    }

    /**
     * Instantiates a new drop-down that allows relay, NWP or percent
     *
     * @param act                  the activity that owns the control
     * @param updateCB             Callback to call when the view needs to be updated
     * @param min                  Minimum value displayed
     * @param max                  Max value displayed
     * @param inc                  Increment of values displayed
     * @param max2                 Max value of the optional second range
     * @param inc2                 Second increment
     * @param unit_RLY             The Unit_ ideally "", the units to display when back on RLY
     * @param mult_RLY             The Mult_ ideally 1, the multiplier to apply to RLY values to make them into display units
     * @param dec2disp_RLY         Number of decimals to show in RLY values
     * @param unit_NWP             The RLY equivalent for the NWP parameter
     * @param mult_NWP             The RLY equivalent
     * @param dec2disp_NWP         The RLY equivalent
     * @param unit_PCT             The RLY equivalent
     * @param mult_PCT             The RLY equivalent
     * @param dec2disp_PCT         The RLY equivalent
     * @param RelayAPIwhatparm     Relay parm to control
     * @param table                Table to add this to
     * @param title                Title to attach to field
     * @param info                 Information for this field
     */
    public UIFuncsDynamicDropDown_Current(Activity act, UpdateFormCallBack updateCB, double min, double max, double inc,
                                          double max2, double inc2, String unit_RLY, int mult_RLY, int dec2disp_RLY, String unit_NWP, int mult_NWP, int dec2disp_NWP,
                                          String unit_PCT, int mult_PCT, int dec2disp_PCT,
                                          short RelayAPIwhatparm, TableLayout table, int title, int info)
    {
        // The base constructor builds the row and list with the RLY settings; the other lists are
        // filled in afterwards.
        super(act,updateCB,min,max,inc,max2,inc2,unit_RLY,mult_RLY,dec2disp_RLY,RelayAPIwhatparm,table,title,info,0);

        m_unit_RLY = unit_RLY;
        m_unit_NWP = unit_NWP;
        m_unit_PCT = unit_PCT;
        m_multiplier_RLY = mult_RLY;
        m_multiplier_NWP = mult_NWP;
        m_multiplier_PCT = mult_PCT;
        m_dec2disp_RLY = dec2disp_RLY;
        m_dec2disp_NWP = dec2disp_NWP;
        m_dec2disp_PCT = dec2disp_PCT;
        // milliamp values are divided by 1000
        double div;
        // m_unit still holds unit_RLY here because updateUnits has not yet run; a null unit_RLY
        // would throw.
        if (m_unit.equalsIgnoreCase("ma"))
            div = 1000;
        else
            div = 1;

        // the rly list was built by the base constructor and is in the member field
        m_valuesList_RLY = m_valuesList;
        // The percent list scales every bound by 20. For example, a mA range of 4 to 20 with div
        // 1000 gives 0.08 to 0.4.
        m_valuesList_PCT = populateList((20*min)/div,(20*max)/div,(20*inc)/div, (20*max2)/div, (20*inc2)/div, m_unit_PCT, m_dec2disp_PCT);

        int ctr;
        RelayAPI.Val parmResult = RelayAPI.GetVal(RelayAPI.VAL_NULL);
        if (parmResult.valid) {
            parmResult = RelayAPI.GetParm(RelayAPI.PARM_CTRATIO);
            if (parmResult.valid) {
                // The NWP scale comes from PARM_CTRATIO divided by 5, falling back to 320 when it
                // cannot be read. Multiplying min, max and inc by the same factor keeps the NWP
                // list the same length as the RLY list.
                ctr = (int)parmResult.val / 5;
            } else {
                ctr = 320;
            }
        } else {
            ctr = 320;
        }
        m_valuesList_NWP = populateList((ctr*min)/div,(ctr*max)/div,(ctr*inc)/div, (ctr*max2)/div, (ctr*inc2)/div, m_unit_NWP, m_dec2disp_NWP);

        // No valid unit code is 0, because updateUnits maps 0 to 1, so the first call always
        // counts as a change.
        m_currentUnits = 0;	// force a change on first updateUnit
        updateUnits();
    }

    /**
     * Update units
     *
     * @return true if the units changed
     */
    private boolean updateUnits() {

        int apiUnits = RelayAPI.NativeCalls.GetUnitsJava();
        boolean changed;
        if(apiUnits == 0) {
            apiUnits = RelayAPI.U_RELAY;
        }

        // A unit code outside 1 to 3 matches no case, so the previous lists stay in use while
        // m_currentUnits still records the new code.
        if (apiUnits != m_currentUnits) {
            switch (apiUnits) {
                case RelayAPI.U_RELAY:
                    m_valuesList = m_valuesList_RLY;
                    m_unit = m_unit_RLY;
                    m_multiplier = m_multiplier_RLY;
                    m_dec2disp = m_dec2disp_RLY;
                    break;
                case RelayAPI.U_PROTECTOR:
                    m_valuesList = m_valuesList_NWP;
                    m_unit = m_unit_NWP;
                    m_multiplier = m_multiplier_NWP;
                    m_dec2disp = m_dec2disp_NWP;
                    break;
                case RelayAPI.U_PERCENT:
                    m_valuesList = m_valuesList_PCT;
                    m_unit = m_unit_PCT;
                    m_multiplier = m_multiplier_PCT;
                    m_dec2disp = m_dec2disp_PCT;
            }
            m_currentUnits = apiUnits;
            changed = true;
        } else
            changed = false;

        return changed;
    }

    /**
     * Update drop down
     */
    @Override
    public boolean updateDynamicDropDown() {
        boolean needsRebuild = false;
        // Units are switched before the base update so that the value is formatted and matched
        // against the active list, unit and multiplier.
        if (updateUnits()) {
            needsRebuild = true;
        }

        if (super.updateDynamicDropDown()) {
            needsRebuild = true;
        }

        return needsRebuild;
    }
}
