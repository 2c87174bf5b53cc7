package com.lorrozo.commander;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The Class UIFuncsDynamicDropDown.
 */
public class UIFuncsDynamicDropDown extends UIFuncsDynamicControl {

    protected TableRow m_Row;
    protected TextView m_TitleText;
    protected TextView m_ValueText;
    private boolean m_hiddenUI;

    /**
     * When non-null, this array runs parallel to m_valuesList: index i of the list shows the label
     * for relay value m_values[i], so both must have the same order and length.
     */
    protected int[] m_values = null;							// values for the values in the drop-down list of parameters
    private String m_offString = null;

    private String m_NAstring = null;
    public boolean specialSet = false;

    protected List<String> m_valuesList;

    private boolean m_forcehide = false;
    protected int m_multiplier;
    protected int m_dec2disp;							// number of decimal places to display
    protected String m_unit;								// unit to show in this parameter
    protected short m_RelayAPIwhatparm;


    private UpdateFormCallBack m_updateCB;

    private int m_title,m_info;								// strings/info for screen display

    protected int m_flags;									// special flags

    /**
     * Instantiates a new UIFuncsDynamicDropDown.
     *
     * @param act            Activity where this exists
     * @param updateCB            Callback function to get when the form needs to be updated
     * @param list             List of items to display in the parameter value drop-down
     * @param unit            The unit of measure associated with this drop down
     * @param RelayAPIwhatparm            Commander RelayAPI parameter specifier for this drop-down
     * @param table            The table that the dynamic control is part of
     * @param title            The title (string resource) displayed to the left of the drop-down
     * @param info            The info string (in XML resources) associated with this control
     */
    public UIFuncsDynamicDropDown(Activity act, UpdateFormCallBack updateCB, List<String> list,
                                  String unit, short RelayAPIwhatparm, TableLayout table,
                                  int title, int info)
    {
        this(act,updateCB,list,null,unit,RelayAPIwhatparm,table,title,info,0);
    }

    /**
     * Instantiates a new UIFuncsDynamicDropDown.
     *
     * @param act            Activity where this exists
     * @param updateCB            Callback function to get when the form needs to be updated
     * @param list             List of items to display in the parameter value drop-down
     * @param values            The relay values matching the items in the list
     * @param unit            The unit of measure associated with this drop down
     * @param RelayAPIwhatparm            Commander RelayAPI parameter specifier for this drop-down
     * @param table            The table that the dynamic control is part of
     * @param title            The title (string resource) displayed to the left of the drop-down
     * @param info            The info string (in XML resources) associated with this control
     */
    public UIFuncsDynamicDropDown(Activity act, UpdateFormCallBack updateCB, List<String> list,
                                  int[] values, String unit,
                                  short RelayAPIwhatparm, TableLayout table,
                                  int title, int info)
    {
        this(act,updateCB,list,values,unit,RelayAPIwhatparm,table,title,info,0);
    }

    // our drop downs are a title text, an info button, a value text and a drop-down button.

    /**
     * Instantiates a new UIFuncsDynamicDropDown.
     *
     * @param act            Activity where this exists
     * @param updateCB            Callback function to get when the form needs to be updated
     * @param min            The minimum value in the list
     * @param max            The maximum value in the list
     * @param inc            The increment that items in the list are incremented by
     * @param max2            The maximum value in the optional second list
     * @param inc2            The increment of the optional second list
     * @param unit            The actual units of measure that this dynamic control should display
     * @param mult            A multiplier to convert what is saved in the relay into the appropriate set of units
     * @param dec2disp            Number of decimals of accuracy to display
     * @param RelayAPIwhatparm            Commander RelayAPI parameter specifier for this drop-down
     * @param table            The table that the dynamic control is part of
     * @param title            The title (string resource) displayed to the left of the drop-down
     * @param info            The info string (in XML resources) associated with this control
     * @param flags            Any flags to use during class behavior (eg dispZeroAsOff shows 0 as the off string)
     */
    public UIFuncsDynamicDropDown(Activity act, UpdateFormCallBack updateCB,
                                  double min, double max, double inc,
                                  double max2, double inc2,
                                  String unit, int mult, int dec2disp, short RelayAPIwhatparm, TableLayout table,
                                  int title, int info,
                                  int flags)
    {


        m_multiplier = mult;
        m_dec2disp = dec2disp;
        m_unit = unit;
        m_RelayAPIwhatparm = RelayAPIwhatparm;
        m_updateCB = updateCB;
        m_title = title;
        m_info = info;

        m_flags = flags;
        m_offString = act.getResources().getString(R.string.off);
        m_NAstring = act.getResources().getString(R.string.na);

        m_values = null;
        m_valuesList = populateList(min, max, inc, max2, inc2, m_unit, m_dec2disp);

        buildDropDownRow(act);


        if (m_Row != null) {
            table.addView(m_Row);
        }

    }

    /**
     * Instantiates a new UIFuncsDynamicDropDown with a single range and no flags.
     */
    public UIFuncsDynamicDropDown(Activity act, UpdateFormCallBack updateCB,
                                  double min, double max, double inc,
                                  String unit, int mult, int dec2disp, short RelayAPIwhatparm, TableLayout table,
                                  int title, int info)
    {
        this(act,updateCB,min,max,inc,0,0,unit,mult,dec2disp,RelayAPIwhatparm,table,title,info,0);
    }

    /**
     * Instantiates a new UIFuncsDynamicDropDown with a single range.
     */
    public UIFuncsDynamicDropDown(Activity act, UpdateFormCallBack updateCB,
                                  double min, double max, double inc,
                                  String unit, int mult, int dec2disp, short RelayAPIwhatparm, TableLayout table,
                                  int title, int info,
                                  int flags)
    {
        this(act,updateCB,min,max,inc,0,0,unit,mult,dec2disp,RelayAPIwhatparm,table,title,info,flags);
    }

    /**
     * Instantiates a new UIFuncsDynamicDropDown with a second range and no flags.
     */
    public UIFuncsDynamicDropDown(Activity act, UpdateFormCallBack updateCB,
                                  double min, double max, double inc,
                                  double max2, double inc2,
                                  String unit, int mult, int dec2disp, short RelayAPIwhatparm, TableLayout table,
                                  int title, int info)
    {
        this(act,updateCB,min,max,inc,max2,inc2,unit,mult,dec2disp,RelayAPIwhatparm,table,title,info,0);
    }

    public void setForceHide(boolean forcehide)
    {
        m_forcehide = forcehide;
    }

    /**
     * Call on click - virtual in this class, but meant to be partially over-rideable
     */
    @Override
    protected void callOnClick() {
        // virtual for overriding
    }

    /**
     * Set a RelayAPI parameter to a new value
     *
     * @param newval            the new value to use
     */
    protected void setValue(long newval)
    {
        RelayAPI.NativeCalls.SetParmJava(m_RelayAPIwhatparm, newval);
    }

    // display a relay value of 0 as the off string
    public static final int dispZeroAsOff = 1;

    // when the relay value matches no entry of the value list, show the last entry of the list
    public static final int hasSpecial = 4;

    // only show the row for v9
    public static final int onlyShowV9 = 64;

    // request a rebuild of the form when the displayed value changes
    public static final int causeRebuildOnChange = 2;



    /**
     * Instantiates a new UIFuncsDynamicDropDown.
     *
     * @param act            Activity where this exists
     * @param updateCB            Callback function to get when the form needs to be updated
     * @param list            List of items to display in the parameter value drop-down
     * @param values            The relay values matching the items in the list
     * @param unit            The actual units of measure that this dynamic control should display
     * @param RelayAPIwhatparm            Commander RelayAPI parameter specifier for this drop-down
     * @param table            The table that the dynamic control is part of
     * @param title            The title (string resource) displayed to the left of the drop-down
     * @param info            The info string (in XML resources) associated with this control
     * @param flags            Any flags to use during class behavior
     */
    public UIFuncsDynamicDropDown(Activity act, UpdateFormCallBack updateCB, List<String> list,
                                  int[] values, String unit,
                                  short RelayAPIwhatparm, TableLayout table,
                                  int title, int info,
                                  int flags)
    {
        m_flags = flags;
        m_multiplier = 1;
        m_dec2disp = 0;
        m_unit = unit;
        m_RelayAPIwhatparm = RelayAPIwhatparm;
        m_updateCB = updateCB;
        m_title = title;
        m_info = info;

        m_valuesList = list;

        // append the unit (if not null) to all entries
        if (m_unit != null) {
            for (int i = 0; i < m_valuesList.size(); i++) {
                m_valuesList.set(i, m_valuesList.get(i) + m_unit);
            }
        }

        m_values = values;
        m_offString = act.getResources().getString(R.string.off);
        m_NAstring = act.getResources().getString(R.string.na);

        buildDropDownRow(act);
        if (m_Row != null) {
            table.addView(m_Row);
        }

    }

    /**
     * Update dynamic drop down
     *
     * @return true if the form needs to be rebuilt
     */
    public boolean updateDynamicDropDown() {
        boolean needsRebuild = false;
        if (m_Row != null) {
            // GetVal(VAL_NULL) is used as a gate: if it is not valid, the parameter itself is not read
            // and the row is kept visible instead of hidden.
            RelayAPI.Val parmResult = RelayAPI.GetVal(RelayAPI.VAL_NULL);
            if (parmResult.valid) {
                parmResult = RelayAPI.GetParm(m_RelayAPIwhatparm);
                if (parmResult.valid) {
                    m_Row.setVisibility(View.VISIBLE);
                    if (m_hiddenUI) {
                        m_hiddenUI = false;
                        needsRebuild = true;
                    }
                    String newvalue;
                    if (((m_flags & dispZeroAsOff) != 0) && (parmResult.val == 0))
                    {
                        // 0 is shown as the off string
                        newvalue = m_offString;
                    } else {
                        if (m_values != null) {
                            if (!specialSet) {
                                // find the list entry whose value matches the relay value
                                newvalue = m_NAstring;
                                for (int i = 0; i < m_values.length; i++) {
                                    if (m_values[i] == parmResult.val) {
                                        // The list constructor already appended the unit to
                                        // every entry.
                                        newvalue = m_valuesList.get(i);
                                        break;
                                    }
                                }
                                // The N/A string doubles as the "no match" sentinel, so a list
                                // entry whose text equals it would be treated as unmatched.
                                if (((m_flags & hasSpecial) != 0) && newvalue.compareTo(m_NAstring) == 0) {
                                    // no match: show the last entry of the list
                                    newvalue = m_valuesList.get(m_values.length - 1);
                                    // Once set, specialSet is never cleared in this class, so
                                    // later updates keep showing the last entry even if the relay
                                    // value later matches another one.
                                    specialSet = true;
                                }
                            } else {
                                newvalue = m_valuesList.get(m_values.length - 1);
                            }
                        } else {
                            if (m_dec2disp == 0) {
                                // Integer division truncates toward zero: a relay value of 25 with
                                // multiplier 10 gives 2, not 2.5, before the nearest list entry is
                                // looked up.
                                int temp = ((int) parmResult.val / m_multiplier);    // convert back to default units
                                newvalue = Integer.toString(temp) + m_unit;
                                // Snapping to the nearest entry keeps the shown text identical to
                                // a list item, which the drop-down relies on to find the current
                                // position with indexOf.
                                newvalue = findNearest(newvalue, m_valuesList);
                            } else {
                                // Builds a format such as "%.2f" from m_dec2disp; the doubled
                                // percent sign yields a literal percent in the format string.
                                String fmt = String.format("%%.%df",m_dec2disp);
                                // Example: relay value 125, multiplier 100, two decimals gives
                                // "1.25" before the unit is added. Formatting uses the default
                                // locale, matching the parse in item2val.
                                String temp = String.format(fmt,(double) parmResult.val / (double) m_multiplier);
                                newvalue = temp + m_unit;
                                newvalue = findNearest(newvalue, m_valuesList);
                            }
                        }
                    }
                    if ((m_flags & causeRebuildOnChange) != 0) {
                        // set flag to rebuild if the value changed
                        if (!(m_ValueText.getText().toString()).equalsIgnoreCase(newvalue)) {
                            needsRebuild = true;
                        }
                    }
                    m_ValueText.setText(newvalue);
                } else {
                    // INVISIBLE keeps the row's space in the table; the rebuild flag is raised
                    // only on the transition into the hidden state.
                    m_Row.setVisibility(View.INVISIBLE);
                    if (!m_hiddenUI) {
                        m_hiddenUI = true;
                        needsRebuild = true;
                    }
                }
            } else {
                // couldn't get the API type, so keep the row visible
                m_Row.setVisibility(View.VISIBLE);
                if (m_hiddenUI) {
                    m_hiddenUI = false;
                    needsRebuild = true;
                }

            }
        }
        return needsRebuild;
    }

    /**
     * Find nearest value in the list
     *
     * @param val            Value to find the nearest of
     * @param list             List of values to search
     * @return the string
     */
    private String findNearest(String val, List<String> list)
    {
        int len = list.size();
        // Differences are compared in relay units (item value times multiplier), so any difference
        // of 9999 or more is never chosen and index 0 is returned.
        int besti = 0,mindiff = 9999;  // no diff should ever be this high

        for (int i = 0; i < len; i++) {
            // The target value is reparsed on every iteration. An unparsable string counts as 0,
            // so such entries compare as if they were zero.
            int diff = Math.abs(item2val(list.get(i)) - item2val(val));
            if (diff < mindiff) {
                mindiff = diff;
                besti = i;
            }
        }

        return list.get(besti);
    }


    /**
     * Populate list
     *
     * @param min            Minimum value to display
     * @param max            Maximum value to display
     * @param inc            increment
     * @param max2            maximum of the optional second range (0 for none), which starts at max + inc2
     * @param inc2            increment of the second range
     * @param unit            appended to each added value
     * @param dec2disp            number of decimal places to show for all values
     * @return populated list list
     */
    protected List<String> populateList(double min, double max, double inc,
                                        double max2,double inc2,
                                        String unit, int dec2disp)
    {
        ArrayList<String> vList;
        vList = new ArrayList<>();

        double d;

        // When the range does not include 0, an explicit off entry is put at the head of the list
        // so 0 can still be chosen.
        if (((m_flags & dispZeroAsOff) != 0) && min != 0)
        {
            // off is listed first when the range does not start at 0
            vList.add(m_offString);
        }
        // The epsilon keeps the final step from being dropped when repeated FP addition lands just
        // above max. For example, 0.1 + 0.1 + 0.1 gives 0.30000000000000004.
        for (d = min; d <= max+0.0000000001; d += inc) {
            // small epsilon because FP errors can mess things up
            if (((m_flags & dispZeroAsOff) != 0) && d == 0) {
                vList.add(m_offString);
            } else {
                String fmt = String.format("%%.%df",dec2disp);
                String temp = String.format(fmt,d);
                vList.add(temp + unit);
            }
        }
        // The second range starts one inc2 after max. For example, max 10, inc2 5, max2 30 adds
        // 15, 20, 25 and 30 after the first range.
        if (max2 != 0) {
            for (d = (max+inc2); d <= max2+0.0000000001; d += inc2) {
                String fmt = String.format("%%.%df",dec2disp);
                String temp = String.format(fmt,d);
                vList.add(temp + unit);
            }
        }

        return vList;
    }


    /**
     * Item to value conversion
     *
     * @param item            the item
     * @return the int
     */
    int item2val(String item) {
        int val = 0;		// default just in case :(
        NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());

        // The check matches any entry that contains the off text, not only one that equals it.
        if (((m_flags & dispZeroAsOff) != 0) && (item.contains(m_offString)))
        {
            // special case oFF displayed for 0 is 0
            val = 0;
        } else if (m_unit == null || m_unit.isEmpty()) {
            try {
                // Parse failures leave val at 0, so the relay is set to 0 rather than left
                // unchanged.
                val = (int) (nf.parse(item).doubleValue() * m_multiplier);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // indexOf returns -1 if the unit is absent, making substring throw; the entry is
                // expected to contain its unit.
                val = (int) (nf.parse(item.substring(0, item.indexOf(m_unit))).doubleValue() * m_multiplier);    // strip unit, should be numeric alone
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return val;
    }

    /**
     * Build the drop down row
     *
     * @param act            activity that owns this row
     */
    protected void buildDropDownRow(Activity act)
    {
        // check whether the row should be added at all; if not, skip it

        m_Row = null;
        TableLayout.LayoutParams rowLP = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT,1.0f);

        TableRow.LayoutParams linearLP = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1.0f);

        LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,35);
        LinearLayout.LayoutParams infoLP = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,15);
        LinearLayout.LayoutParams editLP = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,38);
        LinearLayout.LayoutParams dropLP = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,12);

        boolean displayIt;
        boolean drawrow;

        // This is the same gate as in updateDynamicDropDown. When GetVal(VAL_NULL) is invalid, the row
        // is always drawn, even for onlyShowV9 rows or when force-hidden.
        RelayAPI.Val parmResult = RelayAPI.GetVal(RelayAPI.VAL_NULL);
        if (parmResult.valid) {

            if ((m_flags & onlyShowV9) != 0) {
                // this one is only drawn for version 9; so get and check that now
                parmResult = RelayAPI.GetVal(RelayAPI.VAL_SWVERSION);
                if (parmResult.valid) {
                    if (parmResult.val != 9) {
                        displayIt = false;
                    } else {
                        displayIt = true;
                    }
                } else {
                    displayIt = false;
                }
            } else {
                displayIt = true;
            }
            parmResult = RelayAPI.GetParm(m_RelayAPIwhatparm);
            // m_forcehide is read only here, so calling setForceHide after construction has no
            // effect on a row that is already built.
            if (!displayIt || m_forcehide || !parmResult.valid) {
                drawrow = false;
            } else {
                drawrow = true;
            }
        } else {
            drawrow = true;
        }

        if (drawrow) {

            m_Row = new TableRow(act);
            m_Row.setLayoutParams(rowLP);

            m_TitleText = new TextView(act);
            m_TitleText.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            m_TitleText.setLayoutParams(textLP);

            m_TitleText.setText(m_title);
            m_TitleText.setTextColor(ContextCompat.getColor(act.getApplicationContext(), R.color.Black));

            ImageButton m_InfoButton = new ImageButton(act);
            m_InfoButton.setLayoutParams(infoLP);
            m_InfoButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            m_InfoButton.setImageDrawable(ResourcesCompat.getDrawable(act.getResources(), R.drawable.info_button_selector,null));

                // setBackground needs API 16; older devices use the deprecated
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    m_InfoButton.setBackgroundDrawable(null);
                } else {
                    m_InfoButton.setBackground(null);
                }
            m_InfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(act);
                    builder.setMessage(m_info)
                            .setCancelable(true)
                            .setNegativeButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
            });


            m_ValueText = new TextView(act);
            m_ValueText.setHint(m_title);
            m_ValueText.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            m_ValueText.setLayoutParams(editLP);
            m_ValueText.setTextColor(ContextCompat.getColor(act.getApplicationContext(), R.color.Black));

            ImageButton m_DropdownButton = new ImageButton(act);
            m_DropdownButton.setLayoutParams(dropLP);
            m_DropdownButton.setImageResource(R.drawable.arrow_down_float);
            m_DropdownButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final AlertDialog.Builder ab = new AlertDialog.Builder(act);
                    ab.setTitle(m_info);

                    ab.setItems(m_valuesList.toArray(new CharSequence[m_valuesList.size()]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichSelection) {
                            String item = m_valuesList.get(whichSelection);
                            // A single-space entry acts as a non-selectable spacer: no value is
                            // written, but callOnClick and the form update still run.
                            if (!item.equals(" ")) {

                                int val;

                                if (m_values != null) {
                                    // With a value array, the selection index maps directly to the
                                    // relay value, so no text parsing takes place.
                                    val = m_values[whichSelection];
                                } else {
                                    val = item2val(item);
                                }

                                setValue(val);
                            }
                            callOnClick();
                            m_updateCB.updateFormCallBack(false); // let the form update the value text
                        }
                    });

                    AlertDialog dialog = ab.create();
                    dialog.show();

                    // scroll the list to middle for the value currently on the edit text
                    final ListView lv = dialog.getListView();
                    // indexOf is given a CharSequence. It only finds a match when the list entry
                    // equals that object, otherwise it returns -1 and no scrolling happens.
                    final int pos = m_valuesList.indexOf(m_ValueText.getText());

                    // The visible positions are only known after layout, so the scroll is posted
                    // instead of being done right away.
                    lv.post(new Runnable() {
                        @Override
                        public void run() {
                            // Subtracting half the visible span centres the current item; a
                            // negative result means it is already near the top.
                            int mypos = pos - (lv.getLastVisiblePosition()-lv.getFirstVisiblePosition())/2;
                            if ( mypos>= 0 ) {
                                lv.setSelection(mypos);
                            }
                        }
                    });

                }
            });

            LinearLayout m_DataLinear = new LinearLayout(act);
            m_DataLinear.setLayoutParams(linearLP);
            m_DataLinear.setWeightSum(100.0f);

            // and add all that all up
            m_DataLinear.addView(m_TitleText);
            m_DataLinear.addView(m_InfoButton);
            m_DataLinear.addView(m_ValueText);
            m_DataLinear.addView(m_DropdownButton);

            m_Row.addView(m_DataLinear);
        }
    }
}
