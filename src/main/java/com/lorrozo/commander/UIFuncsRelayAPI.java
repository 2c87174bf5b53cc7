/*
 * Static helpers that copy RelayAPI values into checkboxes and text views, skipping null views.
 * Checkbox updates return the checked state they set, or false. The text overloads all lead into
 * the five-argument form, which scales and formats the value or shows "--".
 */
package com.lorrozo.commander;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

public class UIFuncsRelayAPI {

	/**
	 * Returns the state it applied; a null checkbox is left alone and false is returned.
	 */
	public static boolean updateCheckbox( CheckBox checkbox, boolean val)
	{
		boolean ischecked = false;
		if(checkbox!=null)
		{
			if(val == true)
				{
					checkbox.setChecked(true);
					ischecked = true;
				}
				else
					checkbox.setChecked(false);
			checkbox.setVisibility(View.VISIBLE);
		}
    return ischecked;
    }

	/**
	 * When VAL_NULL reads 0 the checkbox follows whatval and hides if that is invalid; any other
	 * reading leaves the checkbox's state unchanged and just shows it.
	 */
	public static boolean updateCheckbox(CheckBox checkbox, short whatval)
	{
		boolean ischecked = false;
		if(checkbox!=null)
		{
			RelayAPI.Val result = RelayAPI.GetVal(RelayAPI.VAL_NULL);
			if(result.val==0)
			{
				result = RelayAPI.GetVal(whatval);
				if(result.valid)
				{
					ischecked = updateCheckbox(checkbox, (result.val!=0));
					checkbox.setVisibility(View.VISIBLE);
				}
				else
					checkbox.setVisibility(View.INVISIBLE);
			}
			else
				checkbox.setVisibility(View.VISIBLE);
		}
		return ischecked;
	}
	
	public static void updateTextView(TextView tv, String text)
	{
		if(tv!=null)
			tv.setText(text);
	}
	
    public static void updateTextView(TextView tv, short whatval, int decimals)
    {
    	updateTextView(tv, whatval,decimals, 1, "");
    }

    public static void updateTextView(TextView tv, short whatval, int decimals, String units)
    {
    	updateTextView(tv, whatval,decimals, 1, units);
    }
	
	/**
	 * Example: val 1234, decimals 2, divider 1 gives "12.34". With decimals 0 and divider 10 it
	 * uses integer division and gives "123". An invalid value or a zero divider gives "--" with no
	 * units.
	 */
	public static void updateTextView(TextView tv, short whatval, int decimals, int divider, String units)
	{
		RelayAPI.Val result = RelayAPI.GetVal(whatval);
		if(result.valid && (divider!=0))
		{
			if(decimals==0)
			{
				String temp = String.format("%d", result.val/divider);
				updateTextView(tv, temp+units);
			}
			else
			{
				// For decimals 2 this builds the pattern "%.2f".
				String fmt = String.format("%%.%df", decimals);
				double div = Math.pow(10,decimals)*divider;
				String temp = String.format(fmt, result.val/(div));
				updateTextView(tv,temp+units);
			}
		}
		else
			updateTextView(tv,"--");
	}
}
