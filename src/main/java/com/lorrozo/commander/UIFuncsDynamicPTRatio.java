package com.lorrozo.commander;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

//########################################################################################
//########################################################################################
//## PTRATIO CHECKBOX#######################################################################
//########################################################################################
//########################################################################################
public class UIFuncsDynamicPTRatio extends UIFuncsDynamicControl {

    /**
     * Tracks whether PARM_DNP_VSCALE was something other than 125 on the last poll. A flip makes the
     * form rebuild.
     */
    private boolean m_oldval = false;
    /**
     * This flag is set by buildCheckBoxRow and the click handler, but only the constructor reads
     * it. A change therefore affects only instances built after it.
     */
    private static boolean m_hide_dd = false;//static so it is shared between instances
    private boolean m_forcehide = false;
    private CheckBox m_checkbox;
    protected TableRow m_Row;
    private int m_title;
    private int m_info;
    private boolean m_hiddenUI;
    protected TextView m_TitleText;
    protected TextView m_SpacerText;
    private UpdateFormCallBack m_updateCB;
    private UIFuncsDynamicDropDown m_dd_PTRatio;


    /**
     * buildCheckBoxRow must run before the m_hide_dd check because it sets that flag. The dropdown
     * is added to the table after the row, so it appears below the checkbox.
     */
    public UIFuncsDynamicPTRatio(final Activity act, UpdateFormCallBack updateCB, TableLayout table, int title, int info)
    {
        m_updateCB = updateCB;
        m_title = title;
        m_info = info;
        
        // These are the choices offered in the dropdown, which writes to the same PARM_DNP_VSCALE
        // that this checkbox writes.
        ArrayList<String> ptRatioList = new ArrayList<>();
        ptRatioList.add("220");
        ptRatioList.add("231");
        ptRatioList.add("240");
        ptRatioList.add("277");
        ptRatioList.add("347");
        	
        buildCheckBoxRow(act);
        
        if(m_Row != null)
        {
            table.addView(m_Row);
        }

        if(!m_hide_dd)
        {
            m_dd_PTRatio = new UIFuncsDynamicDropDown(act, updateCB, ptRatioList, null, ":125", RelayAPI.PARM_DNP_VSCALE, table, R.string.dnp_three_pt_ratio, R.string.info_dnp_HV_scale_PT);
        }
    }

    /**
     * Takes effect on the next update or build. It does not hide the row immediately.
     */
    public void setForceHide(boolean forcehide) { m_forcehide = forcehide; }

    @Override
    protected void callOnClick() { }
    protected void setValue(long newval)
    {
        // Writes PARM_DNP_VSCALE directly. The click handler then calls the form callback to redraw.
        RelayAPI.NativeCalls.SetParmJava(RelayAPI.PARM_DNP_VSCALE, newval);
    }

    public boolean updateDynamicPTRatio()
    {
        boolean needsRebuild = false;
        if (m_Row != null)
        {
            RelayAPI.Val parmResult = RelayAPI.GetVal(RelayAPI.VAL_NULL);
            if (parmResult.valid) 
            { 
                // Read with GetParm, the same call the build step uses, so both agree on whether
                // the row applies.
                parmResult = RelayAPI.GetParm(RelayAPI.PARM_DNP_VSCALE); //get existing value for indicator
                if (m_forcehide || !parmResult.valid)
                {
                    //this control does not apply
                    m_Row.setVisibility(View.INVISIBLE);
                    if (!m_hiddenUI) { m_hiddenUI = true; needsRebuild = true; }
                }
                else
                {
                    m_Row.setVisibility(View.VISIBLE);
                    if (m_hiddenUI) { m_hiddenUI = false; needsRebuild = true; }
                    // Rebuild only when the value moves between 125 and not-125, so the dropdown
                    // can be created or dropped by a rebuild.
                    if (m_oldval != (parmResult.val != 125)) 
                        { m_oldval = (parmResult.val != 125); needsRebuild = true; } //so we keep value between loops and only rebuild if needed 

                    if (parmResult.val == 125) { //NO triple -> unchecked
                        m_checkbox.setChecked(false); 
                    } else { //any other value -> it's a triple -> checked
                        m_checkbox.setChecked(true); 
                    }
                }
            }
            else
            {
                //not valid so not active...show it
                m_Row.setVisibility(View.VISIBLE);
                if (m_hiddenUI) { m_hiddenUI = false; needsRebuild = true; }
            }
        }

        // The dropdown is refreshed even when this row was never drawn.
        if(m_dd_PTRatio != null)
            m_dd_PTRatio.updateDynamicDropDown();// update the DD while shown

        return needsRebuild;
    }

    protected void buildCheckBoxRow(final Activity act)
    {
        boolean drawrow_check;
        m_Row = null;
    
        TableLayout.LayoutParams rowLP = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f);
        TableRow.LayoutParams linearLP = new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
        LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 35);
        LinearLayout.LayoutParams infoLP = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 15);
        LinearLayout.LayoutParams spacerLP = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 38);
        // The weights 35 + 15 + 38 + 12 add up to the full weight sum of 100.
        LinearLayout.LayoutParams checkLP = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 12);

        RelayAPI.Val parmResult = RelayAPI.GetVal(RelayAPI.VAL_NULL);//this control is draw conditional to valid RelayAPIwhatcapability
         if (parmResult.valid) 
        {

            parmResult = RelayAPI.GetParm(RelayAPI.PARM_DNP_VSCALE);
            if (m_forcehide || !parmResult.valid)
            {
                drawrow_check =  false;
            }
            else
            {
                drawrow_check =true;
                //done last as it needs the first result above to be valid
                parmResult = RelayAPI.GetVal(RelayAPI.VAL_HASPTRATIO);//get the EHV indicator
                // The dropdown is kept only when VAL_HASPTRATIO is valid and equals 1 and
                // PARM_DNP_VSCALE is not 125. In every other branch reached here it is hidden.
                if (parmResult.valid&&(parmResult.val==1))
                {
                    // PARM_DNP_VSCALE is read again because parmResult now holds the
                    // VAL_HASPTRATIO reading.
                    parmResult = RelayAPI.GetParm(RelayAPI.PARM_DNP_VSCALE);//get existing value for indicator

                    //hide the dd when the value is not a triple, show it otherwise
                    if(parmResult.val==125) {
                        m_hide_dd = true;
                    } else
                        m_hide_dd = false;
                }
                else
                {
                    m_hide_dd = true;
                }
            }

         }
         else
         {
            // If VAL_NULL is not valid, the row is drawn, and m_hide_dd keeps whatever value it had
            // before.
            drawrow_check =true;
         }

         if (drawrow_check)
         {
            m_Row = new TableRow(act);
            m_Row.setLayoutParams(rowLP);

            m_TitleText = new TextView(act);
            m_TitleText.setGravity(Gravity.CENTER);
            m_TitleText.setLayoutParams(textLP);
            m_TitleText.setText(m_title);
            m_TitleText.setTextColor(ContextCompat.getColor(act.getApplicationContext(),R.color.Black));

            ImageButton m_InfoButton = new ImageButton(act);
            m_InfoButton.setLayoutParams(infoLP);
            //Force centering of the icon
            m_InfoButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            m_InfoButton.setImageDrawable(ResourcesCompat.getDrawable(act.getResources(), R.drawable.info_button_selector, null));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
            {
                m_InfoButton.setBackgroundDrawable(null);
            } else 
            {
                m_InfoButton.setBackground(null);
            }
            m_InfoButton.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v) 
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(act);
                    builder.setMessage(m_info)
                    .setCancelable(true)
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() 
                    {
                        public void onClick(DialogInterface dialog, int id) 
                        {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });

            m_checkbox = new CheckBox(act);
            m_checkbox.setGravity(Gravity.CENTER);
            m_checkbox.setButtonDrawable(R.drawable.checkbox);
            m_checkbox.setLayoutParams(checkLP);
            m_checkbox.setTextColor(ContextCompat.getColor(act.getApplicationContext(),R.color.Black));
            m_checkbox.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View view) 
                {
                    // When VAL_NULL is not valid, nothing is written, but the form callback below still
                    // runs.
                    RelayAPI.Val parmResult = RelayAPI.GetVal(RelayAPI.VAL_NULL);//this control is draw conditional to valid RelayAPIwhatcapability
                     if (parmResult.valid) 
                    {

                        parmResult = RelayAPI.GetVal(RelayAPI.VAL_HASPTRATIO);//get the EHV indicator
                        if (parmResult.valid&&(parmResult.val==1))
                        {
                            // Checking keeps any existing non-125 value and replaces only 125 with
                            // 277. For example, a value of 240 stays 240, and 125 becomes 277.
                            if (m_checkbox.isChecked()) 
                            { 
                                //switch to 3 PT ratios
                                if (RelayAPI.GetParm(RelayAPI.PARM_DNP_VSCALE).val==125)
                                    setValue(277);//only change the current value if it wasn't a triple yet
                                //allow the PT Ratio DD to be initialized
                                m_hide_dd = false;
                            } 
                            else 
                            {
                                setValue(125);
                                m_hide_dd = true;// hide the 3PT ratio DD change
                            }
                        }
                        else
                        {
                            // In this branch, checking always writes 277 and unchecking always
                            // writes 125, with no dropdown.
                            m_hide_dd = true;// for non-EHV, always hide the 3PT ratio DD change
                            if (m_checkbox.isChecked())
                            { 
                                setValue(277); //set to triple ratio of 277                             
                            } 
                            else 
                            {
                                setValue(125);
                            }
                        }
                        
                    }

                    //updates drawstates and UI
                    callOnClick();
                    // Passing false marks this as a user change rather than a data load, so the
                    // whole form is redrawn and the dropdown lists refresh.
                    m_updateCB.updateFormCallBack(false);//Not a data load, need to redraw all to refresh dropdowns's list
                }
            });


            m_SpacerText = new TextView(act);
            m_SpacerText.setLayoutParams(spacerLP);
            m_SpacerText.setText("");

            LinearLayout m_DataLinear = new LinearLayout(act);
            m_DataLinear.setLayoutParams(linearLP);
            m_DataLinear.setWeightSum(100);
            m_DataLinear.addView(m_TitleText);
            m_DataLinear.addView(m_InfoButton);
            m_DataLinear.addView(m_SpacerText);
            m_DataLinear.addView(m_checkbox);
            m_Row.addView(m_DataLinear);
         }
	}
}
