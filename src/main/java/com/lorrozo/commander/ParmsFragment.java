/*
 * Base class for the parameter pages; it fills the status header that their layouts share. Both
 * methods look up views through getView() each time, so they do nothing when the fragment has no
 * view. Subclasses call updateFormCallBack from their own override once valid data is present. It
 * calls updateFormStatus first, so the status text is refreshed even before the relay data is
 * valid.
 */
package com.lorrozo.commander;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ParmsFragment extends Fragment {
	/**
	 * Fills the shared status header; it does nothing when there is no view and leaves the fields
	 * unchanged until INFO_HASVALIDDATA is valid and nonzero.
	 */
	public void updateFormCallBack(boolean onRead) {
		// The default locale's decimal separator joins the two version bytes, so the version reads
		// like a number in the user's locale.
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		char decSeparator = dfs.getDecimalSeparator();
		if (getView() != null) {
			updateFormStatus();
		// Status information, from the "top"
			RelayAPI.Val validResult = RelayAPI.GetAPIInfo(RelayAPI.INFO_HASVALIDDATA);
			if ((validResult.valid) && (validResult.val != 0)) {
				UIFuncsRelayAPI.updateTextView(
						(TextView) getView().findViewById(
								R.id.statSerialNumberView), RelayAPI.VAL_SERIAL,
								0);
				RelayAPI.Val versionResult = RelayAPI.GetVal(RelayAPI.VAL_VERSION);
				if (versionResult.valid) {
					// The high and low bytes are each printed as two hex digits; e.g. 0x0312 shows
					// as "03.12", or "03,12" where the separator is a comma.
					int tmp1 = (int) ((versionResult.val >> 8) & 0xFF);
					int tmp2 = (int) (versionResult.val & 0xFF);
					UIFuncsRelayAPI.updateTextView((TextView) getView()
							.findViewById(R.id.statVersionView),
							String.format("%02X%c%02X", tmp1, decSeparator, tmp2)); //$NON-NLS-1$
				} else {
					UIFuncsRelayAPI.updateTextView(
							(TextView) getView().findViewById(R.id.statVersionView), "--"); //$NON-NLS-1$
				}

				RelayAPI.Val typeResult = RelayAPI.GetVal(RelayAPI.VAL_RELAYTYPE);
				if (typeResult.valid) {
					// TYPE_WH is the only code shown as "WH"; TYPE_GE and every other code show
					// "GE".
					switch ((int) typeResult.val) {
					case RelayAPI.TYPE_WH:
						UIFuncsRelayAPI.updateTextView((TextView) getView()
								.findViewById(R.id.statTypeView), "WH"); //$NON-NLS-1$
						break;
					case RelayAPI.TYPE_GE:
						UIFuncsRelayAPI.updateTextView((TextView) getView()
								.findViewById(R.id.statTypeView), "GE"); //$NON-NLS-1$
						break;
					default:
						UIFuncsRelayAPI.updateTextView((TextView) getView()
								.findViewById(R.id.statTypeView), "GE"); //$NON-NLS-1$
						break;
					}
				} else {
					UIFuncsRelayAPI.updateTextView(
							(TextView) getView().findViewById(R.id.statTypeView), "--"); //$NON-NLS-1$
				}
				RelayAPI.Val revDateResult = RelayAPI.GetVal(RelayAPI.VAL_CODEDATE);
				if (revDateResult.valid) {
					// The value packs the month in bits 24–31, the day in bits 16–23 and the year
					// in the low 16 bits, each printed as hex digits, so a month byte of 0x12
					// shows as "12".
					int mm = (int) ((revDateResult.val >> 24) & 0xFF);
					int dd = (int) ((revDateResult.val >> 16) & 0xFF);
					int yyyy = (int) (revDateResult.val & 0x0000FFFF);
	                // Only a default locale of exactly pt_BR, in any letter case, puts the day
	                // first; every other locale, including plain "pt", puts the month first.
	                if(Locale.getDefault().toString().equalsIgnoreCase("pt_br")){ //$NON-NLS-1$
						UIFuncsRelayAPI.updateTextView((TextView) getView()
								.findViewById(R.id.statFWDateView),
								String.format("%02X/%02X/%04X", dd, mm, yyyy)); //$NON-NLS-1$
	                }
	                else {
						UIFuncsRelayAPI.updateTextView((TextView) getView()
								.findViewById(R.id.statFWDateView),
								String.format("%02X/%02X/%04X", mm, dd, yyyy)); //$NON-NLS-1$
	                }
				} else {
					UIFuncsRelayAPI.updateTextView(
							(TextView) getView().findViewById(R.id.statFWDateView), "--"); //$NON-NLS-1$
				}
				UIFuncsRelayAPI.updateTextView((TextView) getView()
						.findViewById(R.id.statCyclesView),
						RelayAPI.VAL_CYCLES, 0);
			}
		}
	}

	public void updateFormStatus() {
		if (getView() != null) {
			UIFuncsRelayAPI.updateTextView(
					(TextView) getView().findViewById(R.id.statusText),
					MiscFuncs.msgStatus);
		}
	}
}
