/*
 * Builds one read-only table row that shows a value read from RelayAPI, with a title, an info
 * button that opens a help dialog, and the value text. The constructor stores the resource ids and
 * the value id, builds the row once and adds it to the given table only if it was drawn. After
 * that the caller polls updateDynamicLabel, which sets the row's visibility, fills in the value
 * text and returns true when the hidden state flips so the caller can rebuild the form. Whether
 * the row exists at all is decided only once, at construction.
 */
package com.lorrozo.commander;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

//########################################################################################
//########################################################################################
//## LABEL #################################################################################
//########################################################################################
//########################################################################################
public class UIFuncsDynamicLabel extends UIFuncsDynamicControl {

	
    protected TableRow m_Row;
    protected TextView m_TitleText;
    protected TextView m_ValueText;
    /**
     * Hidden state from the last update; updateDynamicLabel returns true only when this flips. It
     * starts false, so a first update that shows the row reports no change.
     */
    private boolean m_hiddenUI;
    private int m_title;
    private int m_info;
	/**
	 * Value id read with GetVal, both to decide whether the row is built and to fill the value
	 * text.
	 */
	protected short m_RelayAPIwhatval;
    /**
     * Optional map from the raw value to the text shown; when null the number itself is shown.
     */
    protected SparseArray<String> m_valuesList;
    
    public UIFuncsDynamicLabel(final Activity act, short RelayAPIwhatval, TableLayout table, int title, int info) {
		this(act, null, RelayAPIwhatval, table, title, info, 0);
	}
    
    public UIFuncsDynamicLabel(final Activity act, SparseArray<String> list, short RelayAPIwhatval, TableLayout table, int title, int info) {
		this(act, list, RelayAPIwhatval, table, title, info, 0);
	}
    

    public UIFuncsDynamicLabel(final Activity act, SparseArray<String> list, short RelayAPIwhatval, TableLayout table,
        int title, int info, int flags)
    {
        m_RelayAPIwhatval = RelayAPIwhatval;
        m_title = title;
        m_info = info;
        m_valuesList = list;
        
        buildLabelRow(act);
        
        // m_Row stays null when buildLabelRow decides not to draw it, so such a label is never
        // added to the table and every later update returns false without touching any view.
        if(m_Row != null)
        {
            table.addView(m_Row);
        }
    }

    protected void callOnUpdate() { }

    public boolean updateDynamicLabel()
    {
        boolean needsRebuild = false;

        if(m_Row != null)
        {
            
            // If VAL_NULL is not valid, the row is shown whatever its own value is. This is
            // the same rule buildLabelRow uses to decide whether to draw it.
            RelayAPI.Val parmResult = RelayAPI.GetVal(RelayAPI.VAL_NULL);
            if(parmResult.valid)
            {
                //valid so far, check if this control is active or not
                parmResult = RelayAPI.GetVal(m_RelayAPIwhatval);
                if(parmResult.valid)
                {
                    m_Row.setVisibility(View.VISIBLE);
                    // Returning true only on a flip lets the caller rebuild once per change rather
                    // than on every poll.
                    if (m_hiddenUI) { m_hiddenUI = false; needsRebuild = true; }
			
                    //need to update the text here to whatever RelayAPIwhat
                    if(null != m_valuesList) {
                        // The long value is cast to int to use as the key, so a value of 3 with a
                        // list holding {3: "Open"} shows "Open"; a value with no entry makes
                        // SparseArray.get return null.
                        m_ValueText.setText(m_valuesList.get((int)parmResult.val));
                    } else
                        m_ValueText.setText(Long.toString(parmResult.val));

                    // Hook for subclasses, run only after a valid value has been written to the
                    // text.
                    callOnUpdate();
                }
                else
                {
                    //this control does not apply
                    m_Row.setVisibility(View.INVISIBLE);
                    // INVISIBLE keeps the row's space in the layout, so hiding it does not shift
                    // the rows below.
                    if (!m_hiddenUI) { m_hiddenUI = true; needsRebuild = true; }
                }
            }
            else
            {
                //not valid so not active...show it
                m_Row.setVisibility(View.VISIBLE);
                if (m_hiddenUI) { m_hiddenUI = false; needsRebuild = true; }
            }
        }
        return needsRebuild;
    }

    /**
     * Uses the same validity rule as updateDynamicLabel, but only once; when the row is not drawn,
     * m_Row is left null and no views are created.
     */
    protected void buildLabelRow(final Activity act)
    {
		boolean drawrow;
        
        // Row layout, weights out of 100:
        // <-35 Title-> <-15 info btn-> <-38 Value->
        
        m_Row = null;
        TableLayout.LayoutParams rowLP = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f);
        TableRow.LayoutParams linearLP = new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
        LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 35);
        LinearLayout.LayoutParams infoLP = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 15);
        LinearLayout.LayoutParams editLP = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 38);

        RelayAPI.Val parmResult = RelayAPI.GetVal(RelayAPI.VAL_NULL);//this control is draw conditional to valid RelayAPIwhatcapability
         if (parmResult.valid) 
        { 
            parmResult = RelayAPI.GetVal(m_RelayAPIwhatval);
    		if (parmResult.valid) { drawrow = true; } 
    		else { drawrow = false;	}
        }
        else
        {
            drawrow = true;
        }

    	if (drawrow)
    	{
            m_Row = new TableRow(act);
            m_Row.setLayoutParams(rowLP);

            m_TitleText = new TextView(act);
            m_TitleText.setGravity(Gravity.CENTER);
            m_TitleText.setLayoutParams(textLP);
            // m_title and m_info are string resource ids, so setText and setMessage look up the
            // text rather than show the number.
            m_TitleText.setText(m_title);
            m_TitleText.setTextColor(ContextCompat.getColor(act.getApplicationContext(),R.color.Black));
		
            ImageButton m_InfoButton = new ImageButton(act);
            m_InfoButton.setLayoutParams(infoLP);
            //Force centering of the icon
            m_InfoButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            m_InfoButton.setImageDrawable(ResourcesCompat.getDrawable(act.getResources(), R.drawable.info_button_selector, null));
            // setBackground exists only from API 16 (JELLY_BEAN), so older devices use
            // setBackgroundDrawable; both clear the button background so only the icon shows.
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
    				
            m_ValueText = new TextView(act);
            // The title appears as a hint in the value field until the first valid update sets
            // real text.
            m_ValueText.setHint(m_title);
            m_ValueText.setGravity(Gravity.CENTER);
            m_ValueText.setLayoutParams(editLP);
            m_ValueText.setTextColor(ContextCompat.getColor(act.getApplicationContext(),R.color.Black));
				
            LinearLayout m_DataLinear = new LinearLayout(act);
            m_DataLinear.setLayoutParams(linearLP);
            // The child weights add up to 35 + 15 + 38 = 88 out of this sum of 100, so 12 parts of
            // the row's width are left empty.
            m_DataLinear.setWeightSum(100);
            m_DataLinear.addView(m_TitleText);
            m_DataLinear.addView(m_InfoButton);
            m_DataLinear.addView(m_ValueText);
            m_Row.addView(m_DataLinear);
    	}
    }
}
