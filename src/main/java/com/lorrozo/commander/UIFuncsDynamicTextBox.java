/*
 * Builds one table row that shows a numeric parameter read through RelayAPI, with a title, an info
 * button that opens a help dialog, and a dropdown button that opens an entry dialog for a new
 * value. The constructor stores its settings, calls buildTextBoxRow, and adds the row to the table
 * only if one was made. updateDynamicTextBox later re-reads the parameter, sets the row's
 * visibility and text, and reports whether the form needs a rebuild. The entry dialog parses text
 * as decimal or hex according to valAsHex and accepts only values from m_min to m_max. An accepted
 * value goes through setValue, then callOnClick, then the update callback.
 */
package com.lorrozo.commander;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

public class UIFuncsDynamicTextBox extends UIFuncsDynamicControl {

	/**
	 * Flag bit: when set, values are shown as uppercase hex and typed input is parsed in base 16.
	 */
	public static final int valAsHex=0x80;
	/**
	 * Flag bit: when set, any change in the displayed text makes updateDynamicTextBox return true.
	 */
	public static final int causeRebuildOnChange=0x02;
	protected short m_RelayAPIwhatparm;
    protected TextView m_TitleText;
    protected TextView m_ValueText;

    private UpdateFormCallBack m_updateCB;
    private int m_title;
    private int m_info;
    /**
     * Records whether the last update hid the row. It starts false, so the first update that finds
     * the parameter invalid flips it and requests a rebuild.
     */
    private boolean m_hiddenUI;
    protected TableRow m_Row;
    protected int m_flags;
    /**
     * Inclusive lower bound for typed values; it also appears in the out-of-range message.
     */
    private long m_min;
    private long m_max;

    /**
     * Does nothing here. The dialog calls it right after setValue, so an override runs after each
     * accepted write.
     */
    @Override
    protected void callOnClick() {

    }

    /**
     * Sends the value to the native side under this row's parameter id. The dialog calls it only
     * after checking the value against m_min..m_max.
     */
    protected void setValue(long newval)
    {
        RelayAPI.NativeCalls.SetParmJava(m_RelayAPIwhatparm, newval);
    }

    /**
     * title and info are string resource ids. If buildTextBoxRow leaves m_Row null, nothing is
     * added to the table, and later updates do nothing for this instance.
     */
    public UIFuncsDynamicTextBox(Activity act, UpdateFormCallBack updateCB, long min, long max, short RelayAPIwhatparm, TableLayout table, int title, int info, int flags)
    {
        m_RelayAPIwhatparm = RelayAPIwhatparm;
        m_updateCB =updateCB;
        m_title = title;
        m_info = info;
        m_flags = flags;
        m_min = min;
        m_max =max;

        buildTextBoxRow(act);

        if(m_Row!=null)
        	table.addView(m_Row);
    }

    /**
     * Returns true when the row switches between hidden and shown, or, with causeRebuildOnChange
     * set, when the displayed text changes.
     */
    public boolean updateDynamicTextBox()
    {
    	boolean needsRebuild = false;
    	if(m_Row!=null)
    	{
	    	// When VAL_NULL is invalid the row is shown regardless of the parameter; the same rule
	    	// decides whether the row is built at all.
	    	RelayAPI.Val parmResult = RelayAPI.GetVal(RelayAPI.VAL_NULL);
	        if(parmResult.valid)
	        {
	            parmResult = RelayAPI.GetParm(m_RelayAPIwhatparm);
	            if(parmResult.valid)
	            {
	            	m_Row.setVisibility(View.VISIBLE);
	                if(m_hiddenUI==true)
	                {
	                    m_hiddenUI = false;
	                    needsRebuild = true;
	                }
	                String newvalue;
	                // Example: a value of 255 shows as "0FF" with valAsHex and as "255" without
	                // it; %03X pads to at least three digits.
	                if(((m_flags&valAsHex)!=0))
	                	newvalue = String.format("%03X", parmResult.val);
	                else
	                	newvalue = Long.toString(parmResult.val);
	                // The comparison uses the text still on screen before it is replaced. With the
	                // flag set, the first update after a build also counts as a change, because
	                // the text starts empty.
	                if(((m_flags & causeRebuildOnChange) != 0) && (!m_ValueText.getText().toString().equalsIgnoreCase(newvalue)))
	                    needsRebuild = true;
	            m_ValueText.setText(newvalue);
	            }
	            else
	            {
	            	// INVISIBLE rather than GONE keeps the row's space in the table.
	            	m_Row.setVisibility(View.INVISIBLE);
	                if(!m_hiddenUI)
	                {
	                    m_hiddenUI = true;
	                    needsRebuild = true;
	                }
	            }
	        }
	        else
	        {
	        	// When VAL_NULL is invalid the parameter is not read, so the row's text is left as
	        	// it was.
	        	m_Row.setVisibility(View.VISIBLE);
	            if(m_hiddenUI)
	            {
	                m_hiddenUI = false;
	                needsRebuild = true;
	            }
	        }
    	}
        return needsRebuild;
    }

    /**
     * Creates m_Row only when VAL_NULL is invalid, or it is valid and the parameter is valid;
     * otherwise m_Row stays null and no views are made.
     */
    protected void buildTextBoxRow(final Activity act)
    {
    	// Reset first so that the constructor and updateDynamicTextBox see null whenever the row
    	// is not drawn.
    	m_Row=null;
    	
        // The four child weights (35 + 15 + 38 + 12) add up to the weight sum of 100 set on the
        // inner layout, so these are percentages of the row width; a zero width lets the weight
        // decide.
        TableLayout.LayoutParams rowLP = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
        TableRow.LayoutParams linearLP = new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 35 );
        LinearLayout.LayoutParams infoLP = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 15 );
        LinearLayout.LayoutParams editLP = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 38 );
        LinearLayout.LayoutParams dropLP = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 12 );
        final ImageButton m_InfoButton;
        final ImageButton m_DropdownButton;

        boolean drawrow = false;
		RelayAPI.Val parmResult = RelayAPI.GetVal(RelayAPI.VAL_NULL);
        if(parmResult.valid)
        {
            parmResult = RelayAPI.GetParm(m_RelayAPIwhatparm);
            if(parmResult.valid)
            	drawrow =true;
        }
        else
        	drawrow = true;
        if(drawrow)
        {
            m_Row = new TableRow(act);
            m_Row.setLayoutParams(rowLP);

            m_TitleText = new TextView(act);
            m_TitleText.setGravity(Gravity.CENTER);
            m_TitleText.setLayoutParams(textLP);
            m_TitleText.setText(m_title);
            m_TitleText.setTextColor(ContextCompat.getColor(act.getApplicationContext() , R.color.Black));

            m_InfoButton = new ImageButton(act);
            m_InfoButton.setLayoutParams(infoLP);
            m_InfoButton.setScaleType(ScaleType.CENTER_INSIDE);
            
            //checks android api lvl to null the background of the ImageButton
            m_InfoButton.setImageDrawable(ResourcesCompat.getDrawable( act.getResources(), R.drawable.info_button_selector, null));
            // setBackground exists only from API 16. Clearing the background leaves just the
            // selector image visible.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                m_InfoButton.setBackgroundDrawable(null);
            else
                m_InfoButton.setBackground(null);

            m_InfoButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                	AlertDialog.Builder builder = new AlertDialog.Builder(act);
                    builder.setMessage(m_info)
                			.setCancelable(true)
        					.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
        						public void onClick(DialogInterface dialog, int id) {
        							dialog.cancel();
        						}
        					});

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
            // A read-only view; the title hint shows until an update writes the first value.
            m_ValueText = new TextView(act);
            m_ValueText.setHint(m_title);
            m_ValueText.setGravity(Gravity.CENTER);
            m_ValueText.setLayoutParams(editLP);
            m_ValueText.setTextColor(ContextCompat.getColor(act.getApplicationContext() , R.color.Black));

            m_DropdownButton = new ImageButton(act);
            m_DropdownButton.setLayoutParams(dropLP);
            m_DropdownButton.setImageResource(R.drawable.arrow_down_float);
            m_DropdownButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    View promptsView = LayoutInflater.from(act).inflate(R.layout.input_prompt, null);
                    AlertDialog.Builder ab = new AlertDialog.Builder(act);
                    ab.setView(promptsView);
                    ab.setTitle(m_info);

                    final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);

                    TextView textTitle = (TextView) promptsView.findViewById(R.id.textView1);
                    textTitle.setText(m_info);

                    // Not cancelable, so only OK or Cancel closes the dialog.
                    ab.setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            long val;

                            // Example: with valAsHex set, "1A" parses as 26.
                            if (((m_flags & valAsHex) != 0))
                                val = Long.valueOf(userInput.getText().toString(), 16);
                            else
                                val = Long.valueOf(userInput.getText().toString());

                            // The bounds are checked again here. An out-of-range value shows a
                            // toast and leaves the parameter unchanged.
                            if ((val >= m_min) && (val <= m_max)) {
                                setValue(val);
                                callOnClick();
                                m_updateCB.updateFormCallBack(false);
                            } else {
                                String errString;
                                if (((m_flags & valAsHex) != 0))
                                    errString = act.getString(m_title) + String.format(act.getString(R.string.must_be_between_hex), m_min, m_max);
                                else
                                    errString = act.getString(m_title) + String.format(act.getString(R.string.must_be_between), m_min, m_max);
                                Toast.makeText(act.getApplicationContext(), errString, Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                            .setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                    final AlertDialog dialog = ab.create();
                    dialog.show();
                    // getButton works only after show(). OK starts disabled because the input is
                    // empty.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

                    // The whole text is re-parsed on every edit. Empty or non-numeric text throws
                    // NumberFormatException, which disables OK. Example: with bounds 0..100, "150"
                    // disables OK and "99" enables it.
                    userInput.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void afterTextChanged(Editable s) {
                            //Make sure we don't try to send over-limit values.
                            try {
                                long val;
                                if (((m_flags & valAsHex) != 0))
                                    val = Long.valueOf(userInput.getText().toString(), 16);
                                else
                                    val = Long.valueOf(userInput.getText().toString());

                                if ((val >= m_min) && (val <= m_max))
                                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                                else
                                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                            } catch (NumberFormatException ne) {
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                            }
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }
                    });

                    // The keyboard's Done action presses OK only for a valid in-range value.
                    // handled stays false, so the default editor action still runs.
                    userInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                        @Override
                        public boolean onEditorAction(TextView v, int actionId,
                                                      KeyEvent event) {
                            boolean handled = false;

                            try {
                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                    long val;
                                    if (((m_flags & valAsHex) != 0))
                                        val = Long.valueOf(userInput.getText().toString(), 16);
                                    else
                                        val = Long.valueOf(userInput.getText().toString());

                                    if ((val >= m_min) && (val <= m_max))
                                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                                }
                            } catch (NumberFormatException e) {
                                handled = false;
                            }
                            return handled;
                        }
                    });
                }
            });
            // The row holds this single layout, which holds title, info, value and dropdown in
            // that order.
            LinearLayout m_DataLinear = new LinearLayout(act); 
            m_DataLinear.setLayoutParams(linearLP);
            m_DataLinear.setWeightSum(100);
            m_DataLinear.addView(m_TitleText);
            m_DataLinear.addView(m_InfoButton);
            m_DataLinear.addView(m_ValueText);
            m_DataLinear.addView(m_DropdownButton);

            m_Row.addView(m_DataLinear);
        }
    }
}
