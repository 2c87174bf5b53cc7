/*
 * Runs the relay operations screen. Each button asks for confirmation and then runs one device
 * command on an AsyncTask. The options menu either toggles the safe-close button or opens a dialog
 * to read or program a DNP address. Each background step uses the Bluetooth service at once if it
 * is connected, and otherwise waits up to Globals.connectTimeOut. Progress is reported by passing
 * mHandler to MiscFuncs, so status text and toasts reach the UI thread. Shared state lives in the
 * static MiscFuncs.AppSettings, in dnpAddr and dnpAddrSet, and in the toasts list, which is
 * cleared when the screen is left.
 */
package com.lorrozo.commander;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * This Activity controls display of the Operations list
 * 
 */
public class OperationsActivity extends Activity {

	protected static final String TAG = "OperationsActivity";

	/**
	 * Toasts shown by this screen are kept here so MiscFuncs.killToasts can cancel them when the
	 * user goes up, opens hex upload, starts an operation or the activity stops.
	 */
	private ArrayList<Toast> toasts;
	/**
	 * Bluetooth state item from the action bar menu. It is assigned in onCreateOptionsMenu, and
	 * its icon is refreshed when each background task ends.
	 */
	private MenuItem btState;
	/**
	 * Kept as a field because the options menu shows or hides it when safe close is toggled, after
	 * buildButtons has set its first visibility.
	 */
	private Button safeCloseButton;
	
	/**
	 * Result of the last DNP address read. valid is cleared before each read and set, with the
	 * address, only when the device returns status 0; onPostExecute uses it to fill the field or
	 * close the dialog.
	 */
	private RelayAPI.Val dnpAddr = new RelayAPI.Val(false, 0L);
	/**
	 * Last typed address that passed the 0 to 65535 check; Program sends this value. It keeps its
	 * previous value while the field holds an invalid or out-of-range entry.
	 */
	long dnpAddrSet = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before buildButtons, so the button handlers and mHandler always have a list to
		// add toasts to.
		toasts = new ArrayList<Toast>();
		setContentView(R.layout.activity_operations);
		setupActionBar();
		// Must come after setContentView, since it looks up each button by id in that layout.
		buildButtons();
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {
		ActionBar ab = getActionBar();
		if (ab != null) {
			// Up navigation then arrives in onOptionsItemSelected as android.R.id.home, which
			// clears toasts and finishes.
			ab.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is
		// present.
		getMenuInflater().inflate(R.menu.operations, menu);
		// Cached so each task's onPostExecute can refresh the icon after the connection state may
		// have changed.
		btState = menu.findItem(R.id.mainTopBluetoothState);
		MiscFuncs.setStateIcons(btState);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Toasts are cancelled first so none linger over the screen shown next.
			MiscFuncs.killToasts(toasts);
			finish();
			break;
		case R.id.mainTopBluetoothState:
			Toast.makeText(this, "BluetoothState", Toast.LENGTH_SHORT).show();
			break;
		case R.id.operationsTopOptions :
			AlertDialog.Builder builder = new AlertDialog.Builder(this);		
			// Item 0 toggles safe close and item 1 opens the DNP address dialog; any other index
			// does nothing.
			builder.setTitle(R.string.menu_options)
			.setItems(R.array.operations_options_menu, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The 'which' argument contains the index position
					// of the selected item
					if (which == 0) {
						// Turning safe close off needs only a yes/no confirmation, while turning
						// it on needs the response code derived below.
						if (MiscFuncs.AppSettings.closeEnabled) {
				    		new AlertDialog.Builder(OperationsActivity.this)
				    		.setTitle(R.string.operations_disable_close)
				    		.setMessage(getText(R.string.operations_disable_close_prompt))
				    		.setIcon(android.R.drawable.ic_dialog_alert)
				    		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				    			public void onClick(DialogInterface dialog, int whichButton) {
				    				//Disable safe close
				    				MiscFuncs.AppSettings.closeEnabled = false;
				    				// Saved at once so the choice persists; INVISIBLE hides the
				    				// button but keeps its space in the layout.
				    				MiscFuncs.SaveAppSettings(getApplicationContext());
				    				safeCloseButton.setVisibility(View.INVISIBLE);
				    			}
				    		})
				    		.setNegativeButton(android.R.string.no, null)
				    		.show();
						} else {
							//Enabling safe close requires correct user entry...
							String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
							//Keep last four digits
							final String askCode = android_id.substring(Math.max(0, android_id.length() - 4));
							// The last four characters of the Android ID are parsed as
							// hexadecimal, then mixed and cut to at most four decimal digits.
							// Example: askCode "00ff" gives 255, then 255 * (1991 + 255) = 572730,
							// and the last four digits give responseString "2730". A product
							// shorter than four digits is kept whole.
							long responseCode = Long.parseLong(askCode, 16);
							//Pick anything to modify the value...
							responseCode = responseCode * (1991 + responseCode);
							//Definitely don't want the value to go off-length...
							final String responseString = String.valueOf(responseCode).substring(Math.max(0, String.valueOf(responseCode).length() - 4));
							
							//Get the input_prompt.xml view
							LayoutInflater li = LayoutInflater.from(OperationsActivity.this);
							// Both option dialogs use input_prompt: textView1 holds the prompt and
							// editTextDialogUserInput holds the entry.
							View promptsView = li.inflate(R.layout.input_prompt, null);
	 
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
									OperationsActivity.this);
	 
							// Set the prompt view on the dialog builder
							alertDialogBuilder.setView(promptsView);
							alertDialogBuilder.setTitle(getString(R.string.operations_enable_close));
	 
							final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
							final TextView textTitle = (TextView) promptsView.findViewById(R.id.textView1);
							// Only askCode is shown; the user must type the matching
							// responseString before OK can be pressed.
							textTitle.setText(getString(R.string.operations_enable_close_prompt) + " \"" + askCode + "\"");
	 
							// Set dialog message
							alertDialogBuilder
							.setCancelable(false)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {
											//Enable safe close
											MiscFuncs.AppSettings.closeEnabled = true;
											// Reached only once the watcher has enabled OK,
											// meaning the entry matched responseString; the
											// setting is saved and the button shown.
											MiscFuncs.SaveAppSettings(getApplicationContext());
											safeCloseButton.setVisibility(View.VISIBLE);
										}
									})
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {
											dialog.cancel();
										}
									});
	 
							// Create alert dialog
							final AlertDialog alertDialog = alertDialogBuilder.create();
	 
							// Show it - we do this here so we can disable the OK button
							alertDialog.show();
							// The button is fetched after show(), since the dialog builds its
							// buttons when shown; OK starts disabled until the typed code matches.
							alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	 
							// Numeric input fits the expected reply, which String.valueOf always
							// produces as decimal digits.
							userInput.setInputType(InputType.TYPE_CLASS_NUMBER);
							userInput.addTextChangedListener(new TextWatcher() {

				 	            @Override
				 	            public void afterTextChanged(Editable s) 
				 	            {
				 	            	try {
				 	            		String userVal = userInput.getText().toString();
				 	            		// Checked on every edit, so deleting one digit from a
				 	            		// correct entry disables OK again.
				 	            		if (userVal.compareToIgnoreCase(responseString) == 0) {
				 	            			alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				 	            		} else {
				 	            			alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				 	            		}
				 	            	} catch (NumberFormatException e) {
				 	            		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				 	            	}
				 	            }

				 	            @Override
				 	            public void onTextChanged(CharSequence s, int start, int before, int count) {
				 	            }

				 	            @Override
				 	            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				 	            }

				 	        });

							// Done submits only a matching code; returning false lets the
							// keyboard's default Done handling run too.
							userInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {	// Detect ENTER key and simulate pressing of default button
				    		    @Override
				    		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				    		        boolean handled = false;
				    		        if (actionId == EditorInfo.IME_ACTION_DONE) {
				    		        	String userVal = userInput.getText().toString();
				    		        	if (userVal.compareToIgnoreCase(responseString) == 0) {
				    		        		// performClick runs the OK listener, which enables and
				    		        		// saves safe close.
				    		        		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				    		        	}
				    		        }
				    		        return handled;
				    		    }
				    		});
						}
					} else if (which == 1) {
						//Set DNP Address - only v2/v3
						//Get the input_prompt.xml view
						LayoutInflater li = LayoutInflater.from(OperationsActivity.this);
						View promptsView = li.inflate(R.layout.input_prompt, null);
 
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
								OperationsActivity.this);
 
						// Set the prompt view on the dialog builder
						alertDialogBuilder.setView(promptsView);
						alertDialogBuilder.setTitle(getString(R.string.set_dnp_address_v2v3));
 
						final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
						final TextView textTitle = (TextView) promptsView.findViewById(R.id.textView1);
						textTitle.setText(getString(R.string.dnp_three_dnp_address));

						// Set dialog message
						alertDialogBuilder
						.setCancelable(false)
						.setPositiveButton(R.string.program, null)
	                    .setNeutralButton(R.string.read, null)
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										dialog.cancel();
									}
								});
 
						// Create alert dialog
						final AlertDialog alertDialog = alertDialogBuilder.create();
 
						// Wire up the buttons once the dialog is shown
						alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			                @Override
			                public void onShow(DialogInterface dialog) {

			                    // Read and Program were given null listeners and get
			                    // View.OnClickListeners here. Setting a listener directly on the
			                    // button replaces the dialog's own click handling, so the dialog
			                    // stays open while a task runs.
			                    Button b = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
			                    b.setOnClickListener(new View.OnClickListener() {
			                        @Override
			                        public void onClick(View view) {
			                        	// Not cancelable, so the address dialog cannot be used
			                        	// while the device read is in progress.
			                        	final ProgressDialog pd= new ProgressDialog(OperationsActivity.this);
			                    		AsyncTask<Void,Void,Void> task=new AsyncTask<Void,Void,Void>(){

			                    			@Override
			                    			protected void onPreExecute() {
			                    				pd.setTitle(R.string.reading);
			                    				pd.setMessage(getString(R.string.please_wait));
			                    				pd.setCancelable(false);
			                    				pd.setIndeterminate(true);
			                    				pd.show();
			                    			}

			                    			@Override
			                    			protected Void doInBackground(Void... arg0) {
			                    				// If the Bluetooth service is already connected,
			                    				// the read goes ahead at once. Otherwise it waits up
			                    				// to Globals.connectTimeOut ms for a connection before giving up.
			                    				if (Globals.mBTService.getState() == BluetoothService.STATE_CONNECTED){
			                    					// Status goes through mHandler because
			                    					// doInBackground runs off the UI thread.
			                    					MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.reading);
			                    					// Cleared before the call so a failed read does not
			                    					// leave an earlier address marked valid.
			                    					dnpAddr.valid = false;
			                    					dnpAddr.val = 0;
			                    					// Element 0 is the status, with 0 meaning success;
			                    					// element 1 carries the address only on success.
			                    					long[] b = RelayAPI.NativeCalls.GetLogoCommJava();
			                    					if (b[0] == 0L) {
			                    						MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.read_DNP);
			                    						dnpAddr.valid = true;
			                    						dnpAddr.val = b[1];
			                    					} else if (b[0] == RelayAPI.ERR_NOTSUPPORTED) {
			                    						//Inappropriate device
			                    						RelayAPI.NativeCalls.PurgeData();
			                    						// ERR_NOTSUPPORTED gets its own message, while any
			                    						// other non-zero status is a generic read error;
			                    						// both paths purge device data first.
			                    						MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.only_on_v2_v3);
			                    					} else {
			                    						//Something happened...
			                    						RelayAPI.NativeCalls.PurgeData();
			                    						MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.err_read_DNP);
			                    					}
			                    				} else if (Globals.mBTService.waitConnect(Globals.connectTimeOut)){
			                    					// Same read as the connected branch, reached only
			                    					// when waitConnect reports a connection within the
			                    					// timeout.
			                    					MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.reading);
			                    					//Ok, we're connected.
			                    					dnpAddr.valid = false;
			                    					dnpAddr.val = 0;
			                    					long[] b = RelayAPI.NativeCalls.GetLogoCommJava();
			                    					if (b[0] == 0L) {
			                    						MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.read_DNP);
			                    						dnpAddr.valid = true;
			                    						dnpAddr.val = b[1];
			                    					} else if (b[0] == RelayAPI.ERR_NOTSUPPORTED) {
			                    						//Inappropriate device
			                    						RelayAPI.NativeCalls.PurgeData();
			                    						MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.only_on_v2_v3);
			                    					} else {
			                    						//Something happened...
			                    						RelayAPI.NativeCalls.PurgeData();
			                    						MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.err_read_DNP);
			                    					}
			                    				} else {
			                    					// No connection within the timeout, so the failure
			                    					// is shown both on the status line and as a toast.
			                    					MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.bt_no_connect);
			                    					MiscFuncs.sendToast(getApplicationContext(), mHandler, R.string.bt_no_connect);
			                    				}
			                    				return null;
			                    			}

			                    			@Override
			                    			protected void onPostExecute(Void result) {
			                    				// onPostExecute runs on the UI thread, so the
			                    				// dialogs and the text field are touched only here.
			                    				pd.dismiss();
			                    				MiscFuncs.setStateIcons(btState);
			                    				if (dnpAddr.valid){
				                    				// Setting the text fires the TextWatcher, which
				                    				// stores the value in dnpAddrSet and enables Program
				                    				// when it is within 0 to 65535.
				                    				userInput.setText(Long.toString(dnpAddr.val));
			                    				} else {
			                    					userInput.setText("");
				                    				// A failed or unsupported read closes the address
				                    				// dialog; the reason is already on the status line.
				                    				alertDialog.dismiss();
			                    				}
			                    			}
			                    		};

			                    		// The cast passes a null varargs array, so doInBackground
			                    		// gets null as arg0, which it ignores.
			                    		task.execute((Void[])null);
			                        }
			                    });

			                    // Program can be clicked only after the watcher has enabled it,
			                    // and it sends dnpAddrSet, the last valid value.
			                    b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			                    b.setOnClickListener(new View.OnClickListener() {
			                        @Override
			                        public void onClick(View view) {
			                    		final ProgressDialog pd= new ProgressDialog(OperationsActivity.this);
			                    		AsyncTask<Void,Void,Void> task=new AsyncTask<Void,Void,Void>(){

			                    			@Override
			                    			protected void onPreExecute() {
			                    				pd.setTitle(R.string.programming);
			                    				pd.setMessage(getString(R.string.please_wait));
			                    				pd.setCancelable(false);
			                    				pd.setIndeterminate(true);
			                    				pd.show();
			                    			}

			                    			@Override
			                    			protected Void doInBackground(Void... arg0) {
			                    				if (Globals.mBTService.getState() == BluetoothService.STATE_CONNECTED){
			                    					MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.programming);
			                    					// Status 0 is success; ERR_NOTSUPPORTED and other
			                    					// codes are handled as in the read.
			                    					int b = RelayAPI.NativeCalls.SetLogoCommJava(dnpAddrSet, 0L);
			                    					if (b == 0) {
			                    						MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.prog_DNP);
			                    					} else if (b == RelayAPI.ERR_NOTSUPPORTED) {
			                    						//Inappropriate device
			                    						RelayAPI.NativeCalls.PurgeData();
			                    						MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.only_on_v2_v3);
			                    					} else {
			                    						//Something happened...
			                    						RelayAPI.NativeCalls.PurgeData();
			                    						MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.err_prog_DNP);
			                    					}
			                    				} else if (Globals.mBTService.waitConnect(Globals.connectTimeOut)){
			                    					MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.programming);
			                    					//Ok, we're connected.
			                    					int b = RelayAPI.NativeCalls.SetLogoCommJava(dnpAddrSet, 0L);
			                    					if (b == 0) {
			                    						MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.prog_DNP);
			                    					} else if (b == RelayAPI.ERR_NOTSUPPORTED) {
			                    						//Inappropriate device
			                    						RelayAPI.NativeCalls.PurgeData();
			                    						MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.only_on_v2_v3);
			                    					} else {
			                    						//Something happened...
			                    						RelayAPI.NativeCalls.PurgeData();
			                    						MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.err_prog_DNP);
			                    					}
			                    				} else {
			                    					MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.bt_no_connect);
			                    					MiscFuncs.sendToast(getApplicationContext(), mHandler, R.string.bt_no_connect);
			                    				}
			                    				return null;
			                    			}

			                    			@Override
			                    			protected void onPostExecute(Void result) {
			                    				pd.dismiss();
			                    				// Unlike Read, Program closes the address dialog
			                    				// whatever the outcome.
			                    				alertDialog.dismiss();
			                    				MiscFuncs.setStateIcons(btState);
			                    			}
			                    		};

			                    		task.execute((Void[])null);
			                        }
			                    });
			                }
			            });
						alertDialog.show();
						// Program starts disabled and is enabled once a valid address is typed or
						// read.
						alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
 
						userInput.setInputType(InputType.TYPE_CLASS_NUMBER);
						userInput.addTextChangedListener(new TextWatcher() {

			 	            @Override
			 	            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			 	            }

			 	            @Override
			 	            public void onTextChanged(CharSequence s, int start, int before, int count) {
			 	            }

			 	            @Override
			 	            public void afterTextChanged(Editable s) 
			 	            {
			 	            	try {
			 	            		// Long.valueOf throws on an empty field or on more digits than
			 	            		// a long holds, and the catch then disables Program. Example:
			 	            		// "70000" parses but fails the range check, so Program is
			 	            		// disabled and dnpAddrSet keeps its earlier value.
			 	            		long val = Long.valueOf(userInput.getText().toString());
			 	            		if ((val >= 0) && (val <= 65535)) {
			 	            			dnpAddrSet = val;
			 	            			alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
			 	            		} else {
			 	            			alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			 	            		}
			 	            	} catch (NumberFormatException e) {
			 	            		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			 	            	}
			 	            }

			 	        });
			
			    		userInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {	// Detect ENTER key and simulate pressing of default button
			    		    @Override
			    		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    		        boolean handled = false;
			    		        if (actionId == EditorInfo.IME_ACTION_DONE) {
			    		        	try {
						        		// Done repeats the watcher's range check and clicks
						        		// Program only for 0 to 65535; an empty or out-of-range
						        		// entry leaves the dialog unchanged.
						        		long val = Long.valueOf(userInput.getText().toString());
				   	            		if ((val >= 0) && (val <= 65535)) {
				    		        		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				    		                handled = false;	// Otherwise the keyboard remains on
				   	            		}
			    		        	} catch (NumberFormatException e) {
			    		        		// Empty or invalid entry: nothing to program
			    		        	}
			    		        }
			    		        return handled;
			    		    }
			    		});
					}
				}
			});

			builder.show();

			break;
		default:
			// Any other item goes to the superclass, and its result is returned.
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	/**
	 * Wires each operation button to doIt with its command, value and messages. The value is 0 for
	 * trip, block and unblock, 1 for the two close commands, and the current Unix time for the RTC
	 * sync. A failNaMsg of 0 means the command has no separate not-available message.
	 */
	public void buildButtons() {

		{	// TRIP
			Button tripButton = (Button) findViewById(R.id.trip_button);
			tripButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doIt(RelayAPI.DO_TRIP, 0L, R.string.confirm_trip, R.string.toast_trip_pass, R.string.toast_trip_fail, 0);
				}
			});
		}

		{	// BLOCK
			Button blockButton = (Button) findViewById(R.id.block_button);
			blockButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doIt(RelayAPI.DO_BLOCK, 0L, R.string.confirm_block, R.string.toast_block_pass, R.string.toast_block_fail, 0);
				}
			});
		}

		{	// UNBLOCK
			Button unblockButton = (Button) findViewById(R.id.unblock_button);
			unblockButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doIt(RelayAPI.DO_UNBLOCK, 0L, R.string.confirm_unblock, R.string.toast_unblock_pass, R.string.toast_unblock_fail, 0);
				}
			});
		}

		{	// RELAXED_CLOSE
			Button relaxedButton = (Button) findViewById(R.id.relaxed_close_button);
			relaxedButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doIt(RelayAPI.DO_RELAXCLOSE, 1L, R.string.confirm_relaxed_close, R.string.toast_relaxed_close_pass, R.string.toast_relaxed_close_fail, R.string.toast_relaxed_close_na);
				}
			});
		}

		{	// SAFE CLOSE
			//Only show safe close if it is enabled in the app settings
			safeCloseButton = (Button) findViewById(R.id.safe_close_button);
			safeCloseButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doIt(RelayAPI.DO_SAFECLOSE, 1L, R.string.confirm_safe_close, R.string.toast_safe_close_pass, R.string.toast_safe_close_fail, R.string.toast_safe_close_nogood);
				}
			});
			
			// Visibility follows the saved setting whenever the buttons are built; the options
			// menu changes it afterwards.
			if (MiscFuncs.AppSettings.closeEnabled) {
				safeCloseButton.setVisibility(View.VISIBLE);
			} else {
				safeCloseButton.setVisibility(View.INVISIBLE);
			}
		}
		
		{	// SYNC RTC
			Button rtcButton = (Button) findViewById(R.id.rtc_button);
			rtcButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					//Get unixTime
					long unixTime = System.currentTimeMillis() / 1000L;
					// unixTime is whole seconds, because integer division drops the fraction:
					// 12345678 ms becomes 12345 s.
					doIt(RelayAPI.DO_SETRTC, unixTime, R.string.confirm_syncrtc, R.string.toast_syncrtc_pass, R.string.toast_syncrtc_fail, R.string.toast_syncrtc_na);
				}
			});
		}

		{	// HEX UPLOAD
			Button hexUploadButton = (Button) findViewById(R.id.hexupload_button);
			hexUploadButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Toasts are cleared before leaving for the hex upload screen.
					MiscFuncs.killToasts(toasts);
					startActivity(new Intent(getApplicationContext(), HexUploadActivity.class));
				}
			});
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Do nothing just yet
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		// Every background task dereferences Globals.mBTService, so the screen closes if it is
		// null on resume.
		if (Globals.mBTService == null) {
			finish();
		}
	}

	private void updateFormStatus(){
		// Shows the shared MiscFuncs.msgStatus, which mHandler sets from MESSAGE_STATUS.
		UIFuncsRelayAPI.updateTextView((TextView) findViewById(R.id.statusText), MiscFuncs.msgStatus);
	}
	@Override
	public synchronized void onPause() {
		super.onPause();

		// Do nothing just yet
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clears toasts once the screen is no longer visible.
		MiscFuncs.killToasts(toasts);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Do nothing just yet
	}
	
    /**
     * Without a saved BTName, only a toast appears. Otherwise a yes/no dialog leads to an
     * AsyncTask that connects if needed and calls doAction. askMsg is read here on the UI thread;
     * the other parameters are final so the anonymous classes can capture them.
     */
    private void doIt(final short doWhat, final long val, int askMsg, final int successMsg, final int failMsg, final int failNaMsg) {
    	//So in this case, ensure we have the device on which we want to operate at least programmed into the connection (i.e. otherwise it will fail rather miserably...)
    	if (MiscFuncs.AppSettings.BTName != null) {
    		// Clears old toasts so they do not cover the confirmation.
    		MiscFuncs.killToasts(toasts);
    		
            new AlertDialog.Builder(this)
            .setTitle(R.string.confirm_operation)
            .setMessage(getApplicationContext().getText(askMsg))
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int whichButton) {
            		// Created on the UI thread in the click handler; onPreExecute shows it and
            		// onPostExecute dismisses it.
            		final ProgressDialog pd= new ProgressDialog(OperationsActivity.this);
            		AsyncTask<Void,Void,Void> task=new AsyncTask<Void,Void,Void>(){

            			@Override
            			protected void onPreExecute() {
            				pd.setTitle(R.string.operating);
            				pd.setMessage(getString(R.string.please_wait));
            				pd.setCancelable(false);
            				pd.setIndeterminate(true);
            				pd.show();
            			}

            			@Override
            			protected Void doInBackground(Void... arg0) {
            				// This uses the same connect-or-wait rule as the DNP read: act at once
            				// when connected, otherwise wait up to Globals.connectTimeOut ms.
            				if (Globals.mBTService.getState() == BluetoothService.STATE_CONNECTED){
            					doAction(doWhat, val, successMsg, failMsg, failNaMsg);
            				} else if (Globals.mBTService.waitConnect(Globals.connectTimeOut)){
            					//Ok, we're connected.
            					doAction(doWhat, val, successMsg, failMsg, failNaMsg);
            				} else {
            					// Not connected, and no connection within the timeout, so doAction
            					// is skipped and the failure is shown on the status line and as a
            					// toast.
            					MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.bt_no_connect);
            					MiscFuncs.sendToast(getApplicationContext(), mHandler, R.string.bt_no_connect);
            				}
            				return null;
            			}

            			@Override
            			protected void onPostExecute(Void result) {
            				pd.dismiss();
            				// Refreshes the Bluetooth icon, since connecting may have changed the
            				// state.
            				MiscFuncs.setStateIcons(btState);
            			}
            		};

            		task.execute((Void[])null);
            	}

            })
            .setNegativeButton(android.R.string.no, null)
            .show();
    	} else {
    		//No can do
    		MiscFuncs.displayToast(getApplicationContext(), toasts, R.string.toast_need_bt);
    	}
    }
	
    /**
     * Runs one command through DoItJava and maps its status. 0 shows successMsg and returns true.
     * ERR_CMD_NA or ERR_NOTSAFEFORCLOSE show failNaMsg only when the caller gave one, and every
     * other failure shows failMsg. For trip, failNaMsg is 0, so ERR_CMD_NA shows failMsg.
     */
    private boolean doAction(short doWhat, long val, int successMsg, int failMsg, int failNaMsg) {
    	//Everything in this block runs in a background thread...
    	boolean retVal = false;
		MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.operating);
		//Run the operation on the device
		int b = RelayAPI.NativeCalls.DoItJava(doWhat, val);
		if (b == 0) {
			MiscFuncs.updateStatus(getApplicationContext(), mHandler, successMsg);
			retVal = true;
		} else if ((failNaMsg != 0) && (b == RelayAPI.ERR_CMD_NA || b == RelayAPI.ERR_NOTSAFEFORCLOSE)) {
			//Operation not available on this device
			RelayAPI.NativeCalls.PurgeData();
			// Pending device data is purged on both failure paths before the message is shown.
			MiscFuncs.updateStatus(getApplicationContext(), mHandler, failNaMsg);
		} else {
			//Something happened...
			RelayAPI.NativeCalls.PurgeData();
			MiscFuncs.updateStatus(getApplicationContext(), mHandler, failMsg);
		}
		return retVal;
    }

    
	/* Deal with handler messages */
	private final Handler mHandler = new Handler() {
        // The Handler is created with the activity on the main thread, so these messages run
        // there; background code reaches the UI only through it.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MainActivity.MESSAGE_TOAST:	// toast message
                	// Toasts go into the tracked list so killToasts can cancel them later.
                	MiscFuncs.displayToast(getApplicationContext(), toasts, msg.getData().getString(MiscFuncs.handler_msg));
                	break;
                case MainActivity.MESSAGE_STATUS:	// status update
                	// The text is stored in the shared MiscFuncs.msgStatus, then copied into
                	// statusText by updateFormStatus.
                	MiscFuncs.msgStatus = msg.getData().getString(MiscFuncs.handler_msg);
                	updateFormStatus();
                	break;
            }
        }
	};
}
