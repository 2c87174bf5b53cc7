package com.lorrozo.commander;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * @brief Dialog Builder: Extension of AlertDialog.Builder, which implements the newInstance interface to create an AlertDialog
 */
public class NoticeDialogFragment extends DialogFragment{
	/* The activity that creates an instance of this dialog fragment must implement this interface in order to receive event callbacks. Each method passes the DialogFragment in case the host needs to query it. */
	public interface NoticeDialogListener {
		public void onDialogPositiveClick(DialogFragment dialog);
		public void onDialogNeutralClick(DialogFragment dialog);
		public void onDialogNegativeClick(DialogFragment dialog);
	}
	// Use 0 if you dont want the item activated, like when message is used instead of title
	static public NoticeDialogFragment newInstance ( int title, int msg, int btnNegMsg, int btnPosMsg)
	{
		// Passes 0 as the neutral button, so this dialog never shows a neutral button.
		return newInstance (title, msg, btnNegMsg, 0, btnPosMsg);
	}
	
	// Use 0 if you dont want the item "msg" to be activated
	static public NoticeDialogFragment newInstance ( int title, int msg, int btnNegMsg, int btnNeutralMsg, int btnPosMsg)
	{
		NoticeDialogFragment frag = new NoticeDialogFragment();
		Bundle args = new Bundle();
		args.putInt("title", title); //$NON-NLS-1$
		args.putInt("msg", msg);     //$NON-NLS-1$
		args.putInt("btnPos", btnPosMsg); //$NON-NLS-1$
		args.putInt("btnNeg", btnNegMsg); //$NON-NLS-1$
		args.putInt("btnNeut", btnNeutralMsg); //$NON-NLS-1$
		frag.setArguments(args);
		return frag;
	}
	
	NoticeDialogListener mListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) { 
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Arguments are read back from the bundle rather than from fields, so they are still there
		// after the fragment is recreated.
		if (getArguments().getInt("msg",0)!=0) //$NON-NLS-1$
			builder.setMessage(getArguments().getInt("msg", 0)); //$NON-NLS-1$
		if (getArguments().getInt("title",0)!=0) //$NON-NLS-1$
			builder.setTitle(getArguments().getInt("title", 0)); //$NON-NLS-1$

		if (getArguments().getInt("btnPos",0)!=0) //$NON-NLS-1$
			builder.setPositiveButton(getArguments().getInt("btnPos", 0), new DialogInterface.OnClickListener() { //$NON-NLS-1$
				// Depends on onAttach having set mListener; each button only reports the click to
				// the host.
				public void onClick(DialogInterface dialog, int id) {
					// Send the positive button event back to the host activity
					mListener.onDialogPositiveClick(NoticeDialogFragment.this);
				}
			});

		if (getArguments().getInt("btnNeut",0)!=0) //$NON-NLS-1$
			builder.setNeutralButton(getArguments().getInt("btnNeut", 0), new DialogInterface.OnClickListener() { //$NON-NLS-1$
				public void onClick(DialogInterface dialog, int id) {
					// Send the neutral button event back to the host activity
					mListener.onDialogNeutralClick(NoticeDialogFragment.this);
				}
			});
		
		if (getArguments().getInt("btnNeg",0)!=0) //$NON-NLS-1$
			builder.setNegativeButton(getArguments().getInt("btnNeg", 0), new DialogInterface.OnClickListener() { //$NON-NLS-1$
				public void onClick(DialogInterface dialog, int id) {
					// Send the negative button event back to the host activity
					mListener.onDialogNegativeClick(NoticeDialogFragment.this);
				}
			});
		// Back and outside touches cannot close the dialog, so the host always gets one of the
		// button callbacks. The fragment's own flag is set, as it overrides the dialog's.
		setCancelable(false);
		// Treat it as a modal dialog (to avoid user escape)
		return builder.create();
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		// The host activity must implement NoticeDialogListener; otherwise attaching fails at once
		// with a message naming the activity.
		super.onAttach(activity);
	// Verify that the host activity implements the callback interface
		try {
			// Instantiate the NoticeDialogListener so we can send events to the host
			mListener = (NoticeDialogListener) activity;
		} catch (ClassCastException e) {
		// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
		}
	}
	
}
