package com.lorrozo.commander;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * One table row holding a checkbox bound to a RelayAPI parameter; the row is built once and later
 * only shown or hidden, while the caller decides from the update result whether to rebuild the
 * form.
 */
public class UIFuncsDynamicCheckBox extends UIFuncsDynamicControl
{
	public static final int causeRebuildOnChange = 0x02;	// set this if this parameter change should cause a rebuild when it changes in this control
	public static final int noUpdateAPI = 0x08;				// this control does not need to send update commands to API values
	public static final int viewOnly = 0x10;				// this control has been disabled and is view only
	public static final int spreadView = 0x20;				// this should have a spread view
	public static final int hideIfOff = 0x40;				// if this one is off then hide the display
	//
	// private class members
	//
	
	private CheckBox m_checkbox;
	private boolean m_oldval = false;
	private boolean m_hiddenUI;
	private long m_onVal = 1; // on value of the control
	private long m_offVal = 0; // off value of the control
	private boolean m_forcehide = false; // force hide of the control regardless of API state
	
	//
	// constructor for the class
	//

	public UIFuncsDynamicCheckBox(Activity act, UpdateFormCallBack updateCB, 
			short RelayAPIwhatparm, short RelayAPIcheckparm, TableLayout table, int title, int info, long onVal, long offVal, int flags)
	{
		// Fields are set before the row is built, because buildCheckBoxRow reads flags, parameters
		// and values.
		m_flags = flags;
		m_RelayAPIwhatparm = RelayAPIwhatparm;
		m_RelayAPIcheckparm = RelayAPIcheckparm;
		m_updateCB = updateCB;
		m_title = title;
		m_info = info;
		m_onVal = onVal;
		m_offVal = offVal;

		buildCheckBoxRow(act);
		if (m_Row != null)
			table.addView(m_Row);
	}

	public void setForceHide(boolean forcehide)
	{
		m_forcehide = forcehide;
	}

	protected void callOnClick()
	{
		// do nothing in the base class
	}

	// set the value if using the API
	protected void setValue(long newval)
	{
		RelayAPI.NativeCalls.SetParmJava(m_RelayAPIwhatparm, newval);
	}

	public UIFuncsDynamicCheckBox(Activity act, UpdateFormCallBack updateCB, 
			short RelayAPIwhatparm, TableLayout table, int title, int info) {
		// A check parameter of 0 means none; on and off default to 1 and 0.
		this(act, updateCB, RelayAPIwhatparm, (short) 0, table, title, info, 1, 0, 0);
	}

	public UIFuncsDynamicCheckBox(Activity act, UpdateFormCallBack updateCB, 
			short RelayAPIwhatparm, TableLayout table, int title, int info, int flags) {
		this(act, updateCB, RelayAPIwhatparm, (short) 0, table, title, info, 1, 0, flags);
	}

	public UIFuncsDynamicCheckBox(Activity act, UpdateFormCallBack updateCB, 
			short RelayAPIwhatparm, TableLayout table, int title, int info, long onVal, long offVal) {
		this(act, updateCB, RelayAPIwhatparm, (short) 0, table, title, info, onVal, offVal, 0);
	}

	public UIFuncsDynamicCheckBox(Activity act, UpdateFormCallBack updateCB, 
			short RelayAPIwhatparm, TableLayout table, int title, int info, long onVal, long offVal, int flags) {
		this(act, updateCB, RelayAPIwhatparm, (short) 0, table, title, info, onVal, offVal, flags);
	}
	
	// update the control from the API, returns true if the form needs a rebuild
	public boolean updateDynamicCheckBox()
	{
		boolean needsRebuild = false;

		RelayAPI.Val checkParmResult = new RelayAPI.Val(false, 0);		
		// When the row was never built, nothing is updated and false is returned, so a control
		// created hidden stays absent until the form is rebuilt.
		if (m_Row != null)
		{
			// VAL_NULL gates everything: when it is not valid, the row is always shown and the
			// bound parameter is not read.
			RelayAPI.Val parmResult = RelayAPI.GetVal(RelayAPI.VAL_NULL);
			if (parmResult.valid) {
				if (((m_flags & viewOnly) != 0)) // view only
					parmResult = RelayAPI.GetVal(m_RelayAPIwhatparm);
				else
					parmResult = RelayAPI.GetParm(m_RelayAPIwhatparm);
				if (m_RelayAPIcheckparm != 0)
					checkParmResult = RelayAPI.GetParm(m_RelayAPIcheckparm);

				// Hidden when forced, when the main parameter is unreadable, or when a check
				// parameter is set and unreadable; setting m_hiddenUI only on the transition
				// reports a rebuild once, not on every update.
				if (m_forcehide || !parmResult.valid || ((m_RelayAPIcheckparm != 0)&&
						(!checkParmResult.valid)))
				{
					m_Row.setVisibility(View.INVISIBLE);
					if (!m_hiddenUI)
					{
						m_hiddenUI = true;
						needsRebuild = true;
					}
				}
				else {
					m_Row.setVisibility(View.VISIBLE);
					// An off control with hideIfOff stays hidden, so it reports no rebuild.
					if (m_hiddenUI && ((m_flags & hideIfOff) == 0 || parmResult.val == m_onVal))
					{
						m_hiddenUI = false;
						needsRebuild = true;
					}

					// m_oldval tracks only whether the value equals m_onVal, so a change between
					// two different off values does not trigger a rebuild.
					if (((m_flags & causeRebuildOnChange) != 0) &&
							(m_oldval != (parmResult.val == m_onVal)))
					{
						m_oldval = (parmResult.val == m_onVal);
						needsRebuild = true;
					}
					// Any value other than m_onVal shows unchecked, not just m_offVal; with onVal
					// 1 and offVal 0, a value of 2 reads as off.
					if (parmResult.val == m_onVal)
						m_checkbox.setChecked(true);
					else
					{
						// Hiding here follows the VISIBLE set above within the same update, so an
						// off control with hideIfOff ends up INVISIBLE.
						if ((m_flags & hideIfOff) != 0) // hide the control
						{
							m_Row.setVisibility(View.INVISIBLE);
							if (!m_hiddenUI)
							{
								m_hiddenUI = true;
								needsRebuild = true;
							}
						}
						m_checkbox.setChecked(false);		
					}
				}
			}
			else { // not valid so always draw
				m_Row.setVisibility(View.VISIBLE);
				if (m_hiddenUI)
				{
					m_hiddenUI = false;
					needsRebuild = true;
				}
			}
		}
		return needsRebuild;
	}


	// build the UI element
	protected void buildCheckBoxRow(final Activity act)
	{
		m_Row = null;		
		TableLayout.LayoutParams rowLP = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT, 1.0f);

		// Width 0 with weight 1 lets the inner layout fill the row; child widths below are also 0
		// so the weights split the sum of 100.
		TableRow.LayoutParams checkLinearLP = new TableRow.LayoutParams(
				0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

		LinearLayout.LayoutParams textLP;
		LinearLayout.LayoutParams infoLP;
		LinearLayout.LayoutParams spacerLP;
				LinearLayout.LayoutParams checkLP;

		// Spread view weights total 102 against a weight sum of 100, and only the checkbox and
		// info button are added, so text and spacer weights go unused.
		if ((m_flags & spreadView) != 0) // spread view
		{
			textLP = new LinearLayout.LayoutParams
					(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			infoLP = new LinearLayout.LayoutParams
					(0, LinearLayout.LayoutParams.MATCH_PARENT, 15.0f);
			spacerLP = new LinearLayout.LayoutParams
					(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			checkLP = new LinearLayout.LayoutParams
					(0, LinearLayout.LayoutParams.MATCH_PARENT, 85.0f);
		}
		else // normal view
		{
			textLP = new LinearLayout.LayoutParams
					(0, LinearLayout.LayoutParams.MATCH_PARENT, 35.0f);
			infoLP = new LinearLayout.LayoutParams
					(0, LinearLayout.LayoutParams.MATCH_PARENT, 15.0f);
			spacerLP = new LinearLayout.LayoutParams
					(0, LinearLayout.LayoutParams.MATCH_PARENT, 38.0f);
			checkLP = new LinearLayout.LayoutParams
					(0, LinearLayout.LayoutParams.MATCH_PARENT, 12.0f);
		}

		boolean drawrow;
		RelayAPI.Val checkParmResult = new RelayAPI.Val(false, 0);		
		RelayAPI.Val parmResult = RelayAPI.GetVal(RelayAPI.VAL_NULL);
		if (parmResult.valid) {
			if (((m_flags & viewOnly) != 0)) // view only
				parmResult = RelayAPI.GetVal(m_RelayAPIwhatparm);
			else
				parmResult = RelayAPI.GetParm(m_RelayAPIwhatparm);
			if (m_RelayAPIcheckparm != 0)
				checkParmResult = RelayAPI.GetParm(m_RelayAPIcheckparm);

			// Same visibility rule as the update method; if they differ, a row could be updated
			// that was never created.
			drawrow = !m_forcehide && parmResult.valid
					&& ((m_RelayAPIcheckparm == 0)||(checkParmResult.valid));
		}
		else // not valid so always draw
		{
			drawrow = true;
		}

		// When this is false, m_Row stays null and m_checkbox is never created, which the
		// constructor and update method rely on.
		if(drawrow)
		{
			// setup the table row
			m_Row = new TableRow(act);
			m_Row.setLayoutParams(rowLP);
			// setup the title text
			m_TitleText = new TextView(act);
			m_TitleText.setGravity(Gravity.CENTER);
			m_TitleText.setLayoutParams(textLP);
			m_TitleText.setText(m_title);
			m_TitleText.setTextColor(ContextCompat.getColor(act.getApplicationContext(), R.color.Black));

			// setup the info button
			ImageButton m_InfoButton = new ImageButton(act);
			m_InfoButton.setLayoutParams(infoLP);
			m_InfoButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			m_InfoButton.setImageDrawable(ResourcesCompat.getDrawable(act.getResources(),R.drawable.info_button_selector,null));

			// setBackground exists only from API 16, so older devices use the older call.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				m_InfoButton.setBackgroundDrawable(null);
			}
			else
			{
				m_InfoButton.setBackground(null);
			}

			m_InfoButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					AlertDialog.Builder builder = new AlertDialog.Builder(act);
					builder.setMessage(m_info)
					.setCancelable(true)
					.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int id){
							dialog.cancel();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});

			// create the checkbox
			m_checkbox = new CheckBox(act);
			if ((m_flags & spreadView) != 0) // spread view			
				m_checkbox.setText(m_title);
			m_checkbox.setButtonDrawable(R.drawable.checkbox);
			m_checkbox.setLayoutParams(checkLP);
			m_checkbox.setTextColor(ContextCompat.getColor(act.getApplicationContext(), R.color.Black));
			if (((m_flags & viewOnly) == 0)) // not view only
			{
				m_checkbox.setEnabled(true);
				m_checkbox.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						// With noUpdateAPI the checkbox still toggles and still notifies the form,
						// but no value is written.
						if ((m_flags & noUpdateAPI) == 0) // update the API value
						{
							if(m_checkbox.isChecked())
							{
								setValue(m_onVal);
							}
							else
							{
								setValue(m_offVal);
							}
						}
						// The subclass hook runs after the value is written, so it sees the new
						// value; the form update comes last with forceUpdate false.
						callOnClick();
						m_updateCB.updateFormCallBack(false);
					}
				});
			}
			else // view only
			{
				m_checkbox.setEnabled(false);
			}

			// set up the spacer text
			m_SpacerText = new TextView(act);
			m_SpacerText.setLayoutParams(spacerLP);
			m_SpacerText.setText("");

			// create the UI

			LinearLayout m_DataLinear = new LinearLayout(act);

			m_DataLinear.setLayoutParams(checkLinearLP);
			m_DataLinear.setWeightSum(100);
			if ((m_flags & spreadView) == 0) // regular view
			{
				m_DataLinear.addView(m_TitleText);
				m_DataLinear.addView(m_InfoButton);	
				m_DataLinear.addView(m_SpacerText);				
				m_DataLinear.addView(m_checkbox);
			}
			else // spread view
			{
				m_DataLinear.addView(m_checkbox);
				m_DataLinear.addView(m_InfoButton);
			}
			m_Row.addView(m_DataLinear);
		}
	}

	// UI elements
	protected TableRow m_Row;
	protected TextView m_TitleText;
	protected TextView m_SpacerText;

	// member items
	protected int m_flags;
	private int m_title;
	private int m_info;
	protected short m_RelayAPIwhatparm;
	protected short m_RelayAPIcheckparm;
	private UpdateFormCallBack m_updateCB;

}
