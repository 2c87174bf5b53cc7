package com.lorrozo.commander;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MonitorActivity extends FragmentActivity {

	// Constants
	protected static final String TAG = "MonitorActivity";

	private static int HType = MiscFuncs.AppSettings.HType;

	private static String[] hTypeList;
	private static String[] unitsList;

	private boolean celsius;
	private Button celsiusButton;
	private Button fahrenheitButton;

	private Button pollButton;
	private boolean pollOn;
	private boolean hasRead;
	private boolean firstTime = true;
	private long pollCount;

	// on screen UI
	private ProgressDialog pd;

	private ArrayList<Toast> toasts;

	private RelayAPI.Val hasCBResult;
	private RelayAPI.Val nullResult;
	private RelayAPI.Val tempResult;
	private MenuItem btState;
	private long temperature;

	private Button do1Button;
	private Button do2Button;
	private Button do3Button;

	// monitorExiting is set to true when stopping to prevent form updates
	// while we're leaving
	private boolean monitorExiting;

	// A task to do the reading of the monitor data
	private AsyncTask<Void, Void, Void> monitorTask;

	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the sections. We use a {@link FragmentPagerAdapter}
	 * derivative, which will keep every loaded fragment in memory. If this
	 * becomes too memory intensive, it may be best to switch to a
	 * {@link android.support.v4.app.FragmentStatePagerAdapter}.
	 */

	SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * Runs on the UI thread. Worker code sends MESSAGE_TOAST to show a toast and
	 * MESSAGE_READ_FINISHED after each read attempt.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MainActivity.MESSAGE_TOAST:
				// Toast message
				MiscFuncs.displayToast(getApplicationContext(), toasts,
						msg.getData().getString(MiscFuncs.handler_msg));
				break;

			case MainActivity.MESSAGE_READ_FINISHED:
				// Analogs polled
				if (pd != null) {
					pd.dismiss();
				}

				// It is also sent after a failed read; hasRead is then false and the form
				// keeps its old values.
				if (hasRead) {
					if (pollOn) {
						pollCount = pollCount + 1;
					}

					// Update the TextViews and be sure read ok
					updateMonitorAnalogsForm();
				}
				// Refreshes the Bluetooth state icon after every read attempt, whether it passed
				// or failed.
				MiscFuncs.setStateIcons(btState);

				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// We're never connected to start
		setContentView(R.layout.activity_monitor);

		toasts = new ArrayList<Toast>();

		hasRead = false;
		celsius = true;
		pollOn = false;
		pollCount = 0;

		// Set up the action bar to show the up navigation.
		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());

		// Setup the view pager and attach it to the main layout
		final ViewPager mViewPager = (ViewPager) findViewById(R.id.MonitorPager);
		// Before onCreate returns, the native library receives the saved units so the first read
		// already uses them.
		mViewPager.setPageTransformer(true, new myPageTransformer());
		mViewPager.setAdapter(mSectionsPagerAdapter);

		SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.SlidingTabs);

		mSlidingTabLayout.setDistributeEvenly(true);

		mSlidingTabLayout.setViewPager(mViewPager);

		// Set units coming into this from the MainActivity
		RelayAPI.NativeCalls.SetUnitsJava(MiscFuncs.AppSettings.MonitorUnits, 1);

		// Load the menu arrays
		hTypeList = getResources().getStringArray(
				R.array.monitor_relay_type_menu);

		unitsList = getResources().getStringArray(R.array.units_menu);
	}

	/**
	 * This displays the default cog wheel settings when created. Always true
	 * because we want to see the options
	 * 
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.monitor, menu);
		btState = menu.findItem(R.id.mainTopBluetoothState);

		MiscFuncs.setStateIcons(btState);

		// Make sure the relevant buttons exist/don't exist
		buildOtherButtons();
		setupAuxIO();

		return true;
	}

	/**
	 * This is the handler for cog menu items
	 * 
	 */

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AlertDialog.Builder optionsBuilder;

		boolean retval = true;

		switch (item.getItemId()) {

		case android.R.id.home:
			// Navigate home
			MiscFuncs.killToasts(toasts);
			this.finish();
			break;

		case R.id.monitorTopOptions:
			optionsBuilder = new AlertDialog.Builder(this);

			optionsBuilder.setTitle(R.string.menu_options).setItems(
					R.array.monitor_options_menu,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							AlertDialog.Builder alertBuilder;
							// The 'which' argument contains the index position
							// of the selected item
							if (which == 0) {
								alertBuilder = new AlertDialog.Builder(
										MonitorActivity.this);
								alertBuilder
										.setTitle(R.string.menu_units)
										.setItems(
												R.array.units_menu,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// The 'which' argument
														// contains the index
														// position of the
														// selected item
														if (which == 0) {
															// Menu position to setting: 0 gives percent, 1 relay,
															// anything else protector. buildStatusMsg depends on
															// this mapping.
															MiscFuncs.AppSettings.MonitorUnits = RelayAPI.U_PERCENT;
														} else if (which == 1) {
															MiscFuncs.AppSettings.MonitorUnits = RelayAPI.U_RELAY;
														} else {
															MiscFuncs.AppSettings.MonitorUnits = RelayAPI.U_PROTECTOR;
														}
														// Also set units in
														// library now
														RelayAPI.NativeCalls
																.SetUnitsJava(
																		MiscFuncs.AppSettings.MonitorUnits,
																		1);

														MiscFuncs
																.SaveAppSettings(getApplicationContext());

														// Without a successful read there are no values to
														// redraw, so only the status text is refreshed.
														if (hasRead) {
															// Update the
															// TextViews because
															// only updated
															// during read

															updateMonitorAnalogsForm();
														}

														// Update status text
														displayStatusMsg();
													}
												});
								alertBuilder.show();

							} else if (which == 1) {
								alertBuilder = new AlertDialog.Builder(
										MonitorActivity.this);

								alertBuilder
										.setTitle(R.string.menu_relay_type)
										.setItems(
												R.array.monitor_relay_type_menu,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// The 'which' argument
														// contains the index
														// position of the
														// selected item
														MiscFuncs.AppSettings.HType = which;

														MiscFuncs
																.SaveAppSettings(getApplicationContext());

														// With no read yet, only the visibility of the DI/DO
														// controls changes for the new type.
														if (hasRead) {
															// Update the
															// TextViews
															// because only
															// updated during
															// read
															updateMonitorAnalogsForm();
														} else {
															// At least add the
															// appropriate DIOs
															setupAuxIO();
														}

														// Update status text
														displayStatusMsg();
													}
												});
								alertBuilder.show();
							}
						}
					});

			optionsBuilder.show();
			break;

		case R.id.monitorTopRead:
			// Only if we havent asked to poll
			if (!pollOn) {
				doReadMonitor();
			}
			break;

		default:
			retval = super.onOptionsItemSelected(item);
			break;
		}

		return retval;
	}

	public void buildOtherButtons() {

		// Do the poll button - pressing it and checking if a thread is running
		// polling
		// as well as setting the right text in the poll counter
		pollButton = (Button) findViewById(R.id.pollButton);

		pollButton.setOnClickListener(new View.OnClickListener() {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public void onClick(View v) {
				// Polling must be on before the task starts, because the task's loop checks pollOn
				// after its first full read.
				if (!pollOn) {
					setPolling(true);

					// Do the first read immediately. If any reads fail, the
					// polling will stop and "on" is set to false
					doReadMonitor();
				} else {
					// Turn off polling
					setPolling(false);
				}
			}
		});

		// Do the buttons DO1, DO2 and DO3 so we can respond to up/down
		// taps
		do1Button = (Button) findViewById(R.id.do1Button);

		do1Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RelayAPI.Val do1Result;

				// A DO can be toggled only after a successful read, while polling is off and the
				// last read has ended, so the GetVal state below is current and no other native
				// call is running at the same time.
				if (hasRead && !pollOn && monitorTask.getStatus() == AsyncTask.Status.FINISHED) {
					// get the current state
					do1Result = RelayAPI.GetVal(RelayAPI.VAL_READDIGOUT1);

					if (do1Result.val != 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								MonitorActivity.this);
						builder.setMessage(R.string.do_one_off)
								.setCancelable(false)
								.setPositiveButton(R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// Set it off
												int do1DoItResult = RelayAPI.NativeCalls
														.DoItJava(
																RelayAPI.DO_DIGOUT1_OFF, 0);
												if (do1DoItResult != 0) {
													Toast.makeText(
															getApplicationContext(),
															R.string.do_one_fail,
															Toast.LENGTH_LONG)
															.show();
												} else {
													Toast.makeText(
															getApplicationContext(),
															R.string.do_one_pass,
															Toast.LENGTH_LONG)
															.show();
													// Update buttons in case
													// state changed
													updateMonitorAnalogsForm();
												}
											}
										})
								.setNegativeButton(R.string.no,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								MonitorActivity.this);
						builder.setMessage(R.string.do_one_on)
								.setCancelable(false)
								.setPositiveButton(R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// Set it on
												int do1DoItResult = RelayAPI.NativeCalls
														.DoItJava(
																RelayAPI.DO_DIGOUT1_ON, 0);
												if (do1DoItResult != 0) {
													Toast.makeText(
															getApplicationContext(),
															R.string.do_one_fail,
															Toast.LENGTH_LONG)
															.show();
												} else {
													Toast.makeText(
															getApplicationContext(),
															R.string.do_one_pass,
															Toast.LENGTH_LONG)
															.show();
													// Update buttons in case
													// state changed
													updateMonitorAnalogsForm();
												}
											}
										})
								.setNegativeButton(R.string.no,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
			}
		});

		do2Button = (Button) findViewById(R.id.do2Button);

		do2Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RelayAPI.Val do2Result;

				if (hasRead && !pollOn && monitorTask.getStatus() == AsyncTask.Status.FINISHED) {
					// get the current state
					do2Result = RelayAPI.GetVal(RelayAPI.VAL_READDIGOUT2);

					if (do2Result.val != 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								MonitorActivity.this);
						builder.setMessage(R.string.do_two_off)
								.setCancelable(false)
								.setPositiveButton(R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// Set it off
												int do2DoItResult = RelayAPI.NativeCalls
														.DoItJava(
																RelayAPI.DO_DIGOUT2_OFF, 0);
												if (do2DoItResult != 0) {
													Toast.makeText(
															getApplicationContext(),
															R.string.do_two_fail,
															Toast.LENGTH_LONG)
															.show();
												} else {
													Toast.makeText(
															getApplicationContext(),
															R.string.do_two_pass,
															Toast.LENGTH_LONG)
															.show();
													// Update buttons in case
													// state changed
													updateMonitorAnalogsForm();
												}
											}
										})
								.setNegativeButton(R.string.no,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								MonitorActivity.this);
						builder.setMessage(R.string.do_two_on)

						.setCancelable(false)
								.setPositiveButton(R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// Set it on
												int do2DoItResult = RelayAPI.NativeCalls
														.DoItJava(
																RelayAPI.DO_DIGOUT2_ON, 0);
												if (do2DoItResult != 0) {
													Toast.makeText(
															getApplicationContext(),
															R.string.do_two_fail,
															Toast.LENGTH_LONG)
															.show();
												} else {
													Toast.makeText(
															getApplicationContext(),
															R.string.do_two_pass,
															Toast.LENGTH_LONG)
															.show();
													// Update buttons in case
													// state changed
													updateMonitorAnalogsForm();
												}
											}
										})
								.setNegativeButton(R.string.no,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
			}
		});

		do3Button = (Button) findViewById(R.id.do3Button);

		do3Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RelayAPI.Val do3Result;

				if (hasRead && !pollOn && monitorTask.getStatus() == AsyncTask.Status.FINISHED) {
					// get the current state
					do3Result = RelayAPI.GetVal(RelayAPI.VAL_READDIGOUT3);

					if (do3Result.val != 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								MonitorActivity.this);
						builder.setMessage(R.string.do_three_off)
								.setCancelable(false)
								.setPositiveButton(R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// Set it off
												int do3DoItResult = RelayAPI.NativeCalls
														.DoItJava(
																RelayAPI.DO_DIGOUT3_OFF, 0);
												if (do3DoItResult != 0) {
													Toast.makeText(
															getApplicationContext(),
															R.string.do_three_fail,
															Toast.LENGTH_LONG)
															.show();
												} else {
													Toast.makeText(
															getApplicationContext(),
															R.string.do_three_pass,
															Toast.LENGTH_LONG)
															.show();
													// Update buttons in case
													// state changed
													updateMonitorAnalogsForm();
												}
											}
										})
								.setNegativeButton(R.string.no,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								MonitorActivity.this);
						builder.setMessage(R.string.do_three_on)

						.setCancelable(false)
								.setPositiveButton(R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// Set it on
												int do3DoItResult = RelayAPI.NativeCalls
														.DoItJava(
																RelayAPI.DO_DIGOUT3_ON, 0);
												if (do3DoItResult != 0) {
													Toast.makeText(
															getApplicationContext(),
															R.string.do_three_fail,
															Toast.LENGTH_LONG)
															.show();
												} else {
													Toast.makeText(
															getApplicationContext(),
															R.string.do_three_pass,
															Toast.LENGTH_LONG)
															.show();
													// Update buttons in case
													// state changed
													updateMonitorAnalogsForm();
												}
											}
										})
								.setNegativeButton(R.string.no,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
			}
		});

		// On load we need to set the background and clickable status
		celsiusButton = (Button) findViewById(R.id.celsiusButton);

		// setBackground needs API 16 or higher, so older devices use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			celsiusButton.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.button_pressed_shape, null));

		} else {
			celsiusButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.button_pressed_shape, null));
		}

		// Celsius is the default, so its button starts in the pressed state and ignores taps until
		// Fahrenheit is chosen.
		celsiusButton.setClickable(false);

		celsiusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unit buttons do nothing before the first successful read, because no temperature
				// has been stored yet.
				if (hasRead) {
					// Make Celsius button look selected
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						fahrenheitButton
								.setBackgroundDrawable((ResourcesCompat.getDrawable(
                                                getResources(),
										R.drawable.button_unpressed_shape, null)));
						celsiusButton
								.setBackgroundDrawable(ResourcesCompat.getDrawable(
                                        getResources(),
										R.drawable.button_pressed_shape, null));
					} else {
						fahrenheitButton
								.setBackground(ResourcesCompat.getDrawable(
                                        getResources(),
										R.drawable.button_unpressed_shape, null));
						celsiusButton.setBackground((ResourcesCompat.getDrawable(
                                getResources(),
								R.drawable.button_pressed_shape, null)));
					}
					celsiusButton.setClickable(false);
					fahrenheitButton.setClickable(true);
					celsius = true;
					UIFuncsRelayAPI.updateTextView(
							(TextView) findViewById(R.id.tempDataCell),
							Long.toString(temperature) + "\u00b0 C");
				}
			}
		});

		// On load we need to set the background and clickable state
		fahrenheitButton = (Button) findViewById(R.id.fahrenheitButton);

		fahrenheitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (hasRead) {
					// Make Fahrenheit button look selected
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						fahrenheitButton
								.setBackgroundDrawable(ResourcesCompat.getDrawable(
                                                getResources(),
										R.drawable.button_pressed_shape, null));
						celsiusButton
								.setBackgroundDrawable(ResourcesCompat.getDrawable(
                                                getResources(),
										R.drawable.button_unpressed_shape, null));
					} else {
						fahrenheitButton
								.setBackground(ResourcesCompat.getDrawable(
                                                getResources(),
										R.drawable.button_pressed_shape, null));
						celsiusButton
								.setBackground(ResourcesCompat.getDrawable(
                                                getResources(),
										R.drawable.button_unpressed_shape, null));
					}
					celsiusButton.setClickable(true);
					fahrenheitButton.setClickable(false);
					celsius = false;
					// Converts the stored Celsius value and rounds it to whole degrees. For
					// example, 25 gives 25 × 9 / 5 + 32 = 77.
					UIFuncsRelayAPI
							.updateTextView(
									(TextView) findViewById(R.id.tempDataCell),
									Long.toString(Math.round((temperature * 9.0 / 5.0) + 32.0))
											+ "\u00b0 F");
				}
			}
		});
	}

	// This is used by the function below to complete the reads

	public boolean readMonitorAnalogs(boolean update) {
		boolean continueread;
		int err = 0;

		continueread = false;

		// Get state of DIOs and relay settings

		if (update) {
			err = RelayAPI.NativeCalls.ReadMonStatJava();
		} else {
			err = RelayAPI.NativeCalls.ReadRelayJava();
		}

		if (err != 0) {
			// ERR_RELAY_TOO_NEW gets its own toast about the relay being too new; every other nonzero
			// code uses the generic read-failed toast.
			if (err == RelayAPI.ERR_RELAY_TOO_NEW) {
				MiscFuncs.sendToast(getApplicationContext(), mHandler,
						R.string.toast_relay_too_new);
			} else {
				MiscFuncs.sendToast(getApplicationContext(), mHandler,
						R.string.toast_no_read);
			}
			hasRead = false;
			pollOn = false;

			RelayAPI.NativeCalls.PurgeData();

		} else {
			// Success
			if (!pollOn) {
				MiscFuncs.sendToast(getApplicationContext(), mHandler,
						R.string.toast_read);
			}

			hasRead = true;
			continueread = true;
		}

		return continueread;

	}

	// Runs a thread that will do the reads from IO
	void doReadMonitor() {

		MiscFuncs.killToasts(toasts);

		// Get ready to do the task
		pd = new ProgressDialog(MonitorActivity.this);

		// The reads run in the background of an AsyncTask
		monitorTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {

				// Setup progress pd
				pd.setTitle(R.string.reading);
				pd.setMessage(getString(R.string.please_wait));
				pd.setCancelable(false);
				pd.setIndeterminate(true);

				pd.show();
			}

			@Override
			protected Void doInBackground(Void... params) {

				// Do the first full read, then keep reading the monitor
				// values while polling is on

				if (Globals.mBTService.getState() == BluetoothService.STATE_CONNECTED) {
					// We can just pass in false to get all the data
					readMonitorAnalogs(false);
				} else {
					if (Globals.mBTService.waitConnect(Globals.connectTimeOut)) {
						readMonitorAnalogs(false);
					} else {
						MiscFuncs.updateStatus(getApplicationContext(),
								mHandler, R.string.bt_no_connect);
						MiscFuncs.sendToast(getApplicationContext(), mHandler,
								R.string.bt_no_connect);
						return null;
					}
				}

				// MESSAGE_READ_FINISHED closes the progress dialog and redraws the form.
				if (!isCancelled()) {
					mHandler.obtainMessage(MainActivity.MESSAGE_READ_FINISHED).sendToTarget();
				}

				// Loop here while polling
				while (pollOn && !isCancelled()) {

					// Read the digital values now
					if (Globals.mBTService.getState() == BluetoothService.STATE_CONNECTED) {
						// Only reading monitor values
						readMonitorAnalogs(true);
					} else {
						// lets try to reconnect
						if (Globals.mBTService.waitConnect(Globals.connectTimeOut)) {
							readMonitorAnalogs(true);
						} else {
							// Could not reconnect, so stop polling
							MiscFuncs.updateStatus(getApplicationContext(),
									mHandler, R.string.bt_no_connect);
							MiscFuncs.sendToast(getApplicationContext(),
									mHandler, R.string.bt_no_connect);
							break;
						}
					}

					// Update with new data
					if (!isCancelled()) {
						mHandler.obtainMessage(MainActivity.MESSAGE_READ_FINISHED).sendToTarget();
					}
				}

				return null;
			}

			/**
			 * Turn off polling at the end. This is done so that we can turn off
			 * any progress bar/spinner no matter how the loop is exited,
			 * whether through a read error or a task end request
			 */

			@Override
			protected void onPostExecute(Void result) {
				setPolling(false);

				// This will clear the poll state and the progress bar
				if (pd != null) {
					pd.dismiss();
				}
			}
		};

		// Run the worker thread
		monitorTask.execute((Void[]) null);
	}

	// setBackground needs API 16+, older versions use setBackgroundDrawable
	// ResourcesCompat.getDrawable handles a lint warning
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setPolling(boolean poll) {
		if (poll) {
			if (pollButton != null) {
				pollButton.setText(getString(R.string.monitor_poll_on));
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					pollButton.setBackgroundDrawable(ResourcesCompat.getDrawable(
                                    getResources(),
							R.drawable.monitor_poll_button_on, null));
				} else {
					pollButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                                    R.drawable.monitor_poll_button_on, null));
				}
			}
			pollCount = 0;
			pollOn = true;
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			// Turn off polling and set the other options
			if (pollButton != null) {
				pollButton.setText(getString(R.string.monitor_poll_off));
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					pollButton.setBackgroundDrawable(ResourcesCompat.getDrawable(
                                    getResources(), R.drawable.monitor_poll_button,
							null));
				} else {
					pollButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                                    R.drawable.monitor_poll_button, null));
				}
			}
			pollOn = false;
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	// Setup the DO and DI buttons for different Hardware types

	public void setupAuxIO() {

		// Get pointers to all the Aux IO items
		TextView a3Text = (TextView) findViewById(R.id.a3Text);
		TextView a4Text = (TextView) findViewById(R.id.a4Text);
		TextView a5Text = (TextView) findViewById(R.id.a5Text);
		TextView a6Text = (TextView) findViewById(R.id.a6Text);
		TextView a7Text = (TextView) findViewById(R.id.a7Text);
		TextView a8Text = (TextView) findViewById(R.id.a8Text);

		CheckBox di1Check = (CheckBox) findViewById(R.id.di1Check);
		CheckBox di2Check = (CheckBox) findViewById(R.id.di2Check);
		CheckBox di3Check = (CheckBox) findViewById(R.id.di3Check);
		CheckBox di4Check = (CheckBox) findViewById(R.id.di4Check);

		CheckBox do1Check = (CheckBox) findViewById(R.id.do1Check);
		CheckBox do2Check = (CheckBox) findViewById(R.id.do2Check);
		CheckBox do3Check = (CheckBox) findViewById(R.id.do3Check);

		// Test for special case of being in a relay list inconsistent with
		// HType in relay
		HType = MiscFuncs.AppSettings.HType;

		// When VAL_NULL, VAL_AUXTYPE_LETTER and VAL_AUXTYPE_NUMBER are all valid, the relay reports
		// its own type and that wins over the menu setting. The reported number is 1-based, so a
		// reported 3 selects case 2.
		nullResult = RelayAPI.GetVal(RelayAPI.VAL_NULL);
		if (nullResult.valid) {
			RelayAPI.Val auxLetter = RelayAPI.GetVal(RelayAPI.VAL_AUXTYPE_LETTER);
			if (auxLetter.valid) {
				RelayAPI.Val auxNumber = RelayAPI.GetVal(RelayAPI.VAL_AUXTYPE_NUMBER);
				if (auxNumber.valid) {
					// Off by one
					HType = (int) (auxNumber.val - 1);
				}
			}
		}

		displayStatusMsg();

		switch (HType) {
		case 0:
			a5Text.setText("--");
			a6Text.setText("--");
			a7Text.setText("--");
			a8Text.setText("--");

			// DI1, DI2, checkbox only
			di1Check.setVisibility(View.VISIBLE);
			di2Check.setVisibility(View.VISIBLE);
			di3Check.setVisibility(View.INVISIBLE);
			di4Check.setVisibility(View.INVISIBLE);

			// DO1, DO2, checkbox and button
			do1Check.setVisibility(View.VISIBLE);
			do2Check.setVisibility(View.VISIBLE);
			do3Check.setVisibility(View.INVISIBLE);

			do1Button.setVisibility(View.VISIBLE);
			do2Button.setVisibility(View.VISIBLE);
			do3Button.setVisibility(View.INVISIBLE);

			break;
		case 1:
			// Same as the first type but no DIs
			a5Text.setText("--");
			a6Text.setText("--");
			a7Text.setText("--");
			a8Text.setText("--");

			// No DI checkboxes
			di1Check.setVisibility(View.INVISIBLE);
			di2Check.setVisibility(View.INVISIBLE);
			di3Check.setVisibility(View.INVISIBLE);
			di4Check.setVisibility(View.INVISIBLE);

			// DO1, DO2, checkbox and button
			do1Check.setVisibility(View.VISIBLE);
			do2Check.setVisibility(View.VISIBLE);
			do3Check.setVisibility(View.INVISIBLE);

			do1Button.setVisibility(View.VISIBLE);
			do2Button.setVisibility(View.VISIBLE);
			do3Button.setVisibility(View.INVISIBLE);

			break;
		case 2:
			a5Text.setText("--");
			a6Text.setText("--");
			a7Text.setText("--");
			a8Text.setText("--");

			// DI1, DI2, checkbox only
			di1Check.setVisibility(View.VISIBLE);
			di2Check.setVisibility(View.VISIBLE);
			di3Check.setVisibility(View.INVISIBLE);
			di4Check.setVisibility(View.INVISIBLE);

			// DO1, checkbox and button
			do1Check.setVisibility(View.VISIBLE);
			do2Check.setVisibility(View.INVISIBLE);
			do3Check.setVisibility(View.INVISIBLE);

			do1Button.setVisibility(View.VISIBLE);
			do2Button.setVisibility(View.INVISIBLE);
			do3Button.setVisibility(View.INVISIBLE);
			break;
		case 3:

			a3Text.setText("--");
			a4Text.setText("--");
			a5Text.setText("--");
			a6Text.setText("--");
			a7Text.setText("--");
			a8Text.setText("--");

			// DI1, DI2, DI3, DI4 checkboxes
			di1Check.setVisibility(View.VISIBLE);
			di2Check.setVisibility(View.VISIBLE);
			di3Check.setVisibility(View.VISIBLE);
			di4Check.setVisibility(View.VISIBLE);

			// DO1, checkbox and button
			do1Check.setVisibility(View.VISIBLE);
			do2Check.setVisibility(View.INVISIBLE);
			do3Check.setVisibility(View.INVISIBLE);

			do1Button.setVisibility(View.VISIBLE);
			do2Button.setVisibility(View.INVISIBLE);
			do3Button.setVisibility(View.INVISIBLE);
			break;
		case 4:
			a5Text.setText("--");
			a6Text.setText("--");
			a7Text.setText("--");
			a8Text.setText("--");

			// DI1, DI2, DI3, DI4 checkboxes
			di1Check.setVisibility(View.VISIBLE);
			di2Check.setVisibility(View.VISIBLE);
			di3Check.setVisibility(View.VISIBLE);
			di4Check.setVisibility(View.VISIBLE);

			// No DOs
			do1Check.setVisibility(View.INVISIBLE);
			do2Check.setVisibility(View.INVISIBLE);
			do3Check.setVisibility(View.INVISIBLE);

			do1Button.setVisibility(View.INVISIBLE);
			do2Button.setVisibility(View.INVISIBLE);
			do3Button.setVisibility(View.INVISIBLE);

			break;
		case 5:
			// Remove A7 and A8
			a7Text.setText("--");
			a8Text.setText("--");

			// DI1, DI2, checkbox only
			di1Check.setVisibility(View.VISIBLE);
			di2Check.setVisibility(View.VISIBLE);
			di3Check.setVisibility(View.INVISIBLE);
			di4Check.setVisibility(View.INVISIBLE);

			// No DOs
			do1Check.setVisibility(View.INVISIBLE);
			do2Check.setVisibility(View.INVISIBLE);
			do3Check.setVisibility(View.INVISIBLE);

			do1Button.setVisibility(View.INVISIBLE);
			do2Button.setVisibility(View.INVISIBLE);
			do3Button.setVisibility(View.INVISIBLE);
			break;
		case 6:
			a5Text.setText("--");
			a6Text.setText("--");
			a7Text.setText("--");
			a8Text.setText("--");

			// DI1, DI2, DI3, DI4 checkboxes
			di1Check.setVisibility(View.VISIBLE);
			di2Check.setVisibility(View.VISIBLE);
			di3Check.setVisibility(View.VISIBLE);
			di4Check.setVisibility(View.VISIBLE);

			// DO3 only
			do1Check.setVisibility(View.INVISIBLE);
			do2Check.setVisibility(View.INVISIBLE);
			do3Check.setVisibility(View.VISIBLE);

			do1Button.setVisibility(View.INVISIBLE);
			do2Button.setVisibility(View.INVISIBLE);
			do3Button.setVisibility(View.VISIBLE);
			break;
		case 7:
			a5Text.setText("--");
			a6Text.setText("--");
			a7Text.setText("--");
			a8Text.setText("--");

			// DI1, DI2, DI3, DI4 checkboxes
			di1Check.setVisibility(View.VISIBLE);
			di2Check.setVisibility(View.VISIBLE);
			di3Check.setVisibility(View.VISIBLE);
			di4Check.setVisibility(View.VISIBLE);

			// DO1 and DO3
			do1Check.setVisibility(View.VISIBLE);
			do2Check.setVisibility(View.INVISIBLE);
			do3Check.setVisibility(View.VISIBLE);

			do1Button.setVisibility(View.VISIBLE);
			do2Button.setVisibility(View.INVISIBLE);
			do3Button.setVisibility(View.VISIBLE);
			break;
		case 8:
			// Remove A8
			a8Text.setText("--");

			// DI1, DI2, DI3, DI4 checkboxes
			di1Check.setVisibility(View.VISIBLE);
			di2Check.setVisibility(View.VISIBLE);
			di3Check.setVisibility(View.VISIBLE);
			di4Check.setVisibility(View.VISIBLE);

			// DO1 only
			do1Check.setVisibility(View.VISIBLE);
			do2Check.setVisibility(View.INVISIBLE);
			do3Check.setVisibility(View.INVISIBLE);

			do1Button.setVisibility(View.VISIBLE);
			do2Button.setVisibility(View.INVISIBLE);
			do3Button.setVisibility(View.INVISIBLE);
			break;
		// For an unknown type, all inputs and outputs are shown and no analog fields are blanked.
		default:
			// Unknown hardware type, show all the ins and outs

			di1Check.setVisibility(View.VISIBLE);
			di2Check.setVisibility(View.VISIBLE);
			di3Check.setVisibility(View.VISIBLE);
			di4Check.setVisibility(View.VISIBLE);

			do1Check.setVisibility(View.VISIBLE);
			do2Check.setVisibility(View.VISIBLE);
			do3Check.setVisibility(View.VISIBLE);

			do1Button.setVisibility(View.VISIBLE);
			do2Button.setVisibility(View.VISIBLE);
			do3Button.setVisibility(View.VISIBLE);

			break;
		}

	}

	/**
	 * Can be called from any thread. The work is posted to the UI thread, and nothing is posted
	 * once monitorExiting is set.
	 */
	public void updateMonitorAnalogsForm() {

		// Update the form with the values from the last read

		if (!monitorExiting)
		// If we are exiting don't do updates
		{
			runOnUiThread(new Runnable() {
				public void run() {

					// Populate the buttons
					if (firstTime) {

						// Build the Do button behavior
						buildOtherButtons();

						// Control which items show up
						setupAuxIO();

						firstTime = false;
					}

					nullResult = RelayAPI.GetVal(RelayAPI.VAL_NULL);

					// VAL_NULL being valid is used as the sign that the last read produced data.
					// When it isn't valid, the readings stay as they were.
					if (nullResult.valid) {
						// Now do all (well, most) of the units for this window
						UIFuncsRelayAPI
								.updateTextView(
										(TextView) findViewById(R.id.netVoltOneCell),
										RelayAPI.VAL_NV1, 1);
						UIFuncsRelayAPI
								.updateTextView(
										(TextView) findViewById(R.id.netVoltTwoCell),
										RelayAPI.VAL_NV2, 1);
						UIFuncsRelayAPI
								.updateTextView(
										(TextView) findViewById(R.id.netVoltThreeCell),
										RelayAPI.VAL_NV3, 1);

						UIFuncsRelayAPI
								.updateTextView(
										(TextView) findViewById(R.id.transVoltOneCell),
										RelayAPI.VAL_TV1, 1);
						UIFuncsRelayAPI
								.updateTextView(
										(TextView) findViewById(R.id.transVoltTwoCell),
										RelayAPI.VAL_TV2, 1);
						UIFuncsRelayAPI
								.updateTextView(
										(TextView) findViewById(R.id.transVoltThreeCell),
										RelayAPI.VAL_TV3, 1);

						UIFuncsRelayAPI
								.updateTextView(
										(TextView) findViewById(R.id.vdMagOneCell),
										RelayAPI.VAL_VDMAG1, 1);
						UIFuncsRelayAPI
								.updateTextView(
										(TextView) findViewById(R.id.vdMagTwoCell),
										RelayAPI.VAL_VDMAG2, 1);
						UIFuncsRelayAPI
								.updateTextView(
										(TextView) findViewById(R.id.vdMagThreeCell),
										RelayAPI.VAL_VDMAG3, 1);

						UIFuncsRelayAPI
								.updateTextView(
										(TextView) findViewById(R.id.diffVoltOneCell),
										RelayAPI.VAL_VD1, 1);
						UIFuncsRelayAPI
								.updateTextView(
										(TextView) findViewById(R.id.diffVoltTwoCell),
										RelayAPI.VAL_VD2, 1);
						UIFuncsRelayAPI
								.updateTextView(
										(TextView) findViewById(R.id.diffVoltThreeCell),
										RelayAPI.VAL_VD3, 1);

						UIFuncsRelayAPI.updateTextView(
								(TextView) findViewById(R.id.angleOneCell),
								RelayAPI.VAL_A1, 0, "\u00b0");
						UIFuncsRelayAPI.updateTextView(
								(TextView) findViewById(R.id.angleTwoCell),
								RelayAPI.VAL_A2, 0, "\u00b0");
						UIFuncsRelayAPI.updateTextView(
								(TextView) findViewById(R.id.angleThreeCell),
								RelayAPI.VAL_A3, 0, "\u00b0");

						// The current fields follow the selected units. In the A case, the extra
						// argument 10 is passed to updateTextView. No current field is updated for
						// any other MonitorUnits value.
						if (MiscFuncs.AppSettings.MonitorUnits == RelayAPI.U_RELAY) {
							UIFuncsRelayAPI.updateTextView(
									(TextView) findViewById(R.id.currentOneCell),
									RelayAPI.VAL_I1, 1, " mA");
							UIFuncsRelayAPI.updateTextView(
									(TextView) findViewById(R.id.currentTwoCell),
									RelayAPI.VAL_I2, 1, " mA");
							UIFuncsRelayAPI.updateTextView(
									(TextView) findViewById(R.id.currentThreeCell),
									RelayAPI.VAL_I3, 1, " mA");
							((TextView) findViewById(R.id.currentTitleCell))
									.setText(getString(R.string.monitor_relay_current)
											+ " (mA)");
						} else if (MiscFuncs.AppSettings.MonitorUnits == RelayAPI.U_PROTECTOR) {
							UIFuncsRelayAPI.updateTextView(
									(TextView) findViewById(R.id.currentOneCell),
									RelayAPI.VAL_I1, 1, 10, " A");
							UIFuncsRelayAPI.updateTextView(
									(TextView) findViewById(R.id.currentTwoCell),
									RelayAPI.VAL_I2, 1, 10, " A");
							UIFuncsRelayAPI.updateTextView(
									(TextView) findViewById(R.id.currentThreeCell),
									RelayAPI.VAL_I3, 1, 10, " A");
							((TextView) findViewById(R.id.currentTitleCell))
									.setText(getString(R.string.monitor_relay_current)
											+ " (A)");
						} else if (MiscFuncs.AppSettings.MonitorUnits == RelayAPI.U_PERCENT) {
							UIFuncsRelayAPI.updateTextView(
									(TextView) findViewById(R.id.currentOneCell),
									RelayAPI.VAL_I1, 3, " %");
							UIFuncsRelayAPI.updateTextView(
									(TextView) findViewById(R.id.currentTwoCell),
									RelayAPI.VAL_I2, 3, " %");
							UIFuncsRelayAPI.updateTextView(
									(TextView) findViewById(R.id.currentThreeCell),
									RelayAPI.VAL_I3, 3, " %");
							((TextView) findViewById(R.id.currentTitleCell))
									.setText(getString(R.string.monitor_relay_current)
											+ " (%)");
						}

						tempResult = RelayAPI.GetVal(RelayAPI.VAL_TEMP);

						// Store the temperature
						if (tempResult.valid) {
							temperature = tempResult.val;

							if (celsius) {
								UIFuncsRelayAPI.updateTextView(
										(TextView) findViewById(R.id.tempDataCell),
										Long.toString(temperature) + "\u00b0 C");
							} else {
								UIFuncsRelayAPI.updateTextView(
										(TextView) findViewById(R.id.tempDataCell),
										Long.toString(Math
												.round((temperature * 9.0 / 5.0) + 32.0))
												+ "\u00b0 F");
							}
						} else {
							// A temperature that isn't valid is stored as 0, so a later tap on
							// Celsius or Fahrenheit shows 0° C or 32° F.
							temperature = 0;
						}
					}

					// Update the AUX IO statuses
					if (nullResult.valid) {
						UIFuncsRelayAPI
								.updateTextView(
										(TextView) findViewById(R.id.a1Text),
										RelayAPI.VAL_ANALOG1_VOLTS, 2);
						UIFuncsRelayAPI
								.updateTextView(
										(TextView) findViewById(R.id.a2Text),
										RelayAPI.VAL_ANALOG2_VOLTS, 2);
						UIFuncsRelayAPI
								.updateTextView(
										(TextView) findViewById(R.id.a3Text),
										RelayAPI.VAL_ANALOG3_VOLTS, 2);
						UIFuncsRelayAPI
								.updateTextView(
										(TextView) findViewById(R.id.a4Text),
										RelayAPI.VAL_ANALOG4_VOLTS, 2);
						UIFuncsRelayAPI
								.updateTextView(
										(TextView) findViewById(R.id.a5Text),
										RelayAPI.VAL_ANALOG5_VOLTS, 2);
						UIFuncsRelayAPI
								.updateTextView(
										(TextView) findViewById(R.id.a6Text),
										RelayAPI.VAL_ANALOG6_VOLTS, 2);
						UIFuncsRelayAPI
								.updateTextView(
										(TextView) findViewById(R.id.a7Text),
										RelayAPI.VAL_ANALOG7_VOLTS, 2);
						UIFuncsRelayAPI
								.updateTextView(
										(TextView) findViewById(R.id.a8Text),
										RelayAPI.VAL_ANALOG8_VOLTS, 2);

						UIFuncsRelayAPI
								.updateCheckbox(
										(CheckBox) findViewById(R.id.di1Check),
										RelayAPI.VAL_DIGIN1);
						UIFuncsRelayAPI
								.updateCheckbox(
										(CheckBox) findViewById(R.id.di2Check),
										RelayAPI.VAL_DIGIN2);
						UIFuncsRelayAPI
								.updateCheckbox(
										(CheckBox) findViewById(R.id.di3Check),
										RelayAPI.VAL_DIGIN3);
						UIFuncsRelayAPI
								.updateCheckbox(
										(CheckBox) findViewById(R.id.di4Check),
										RelayAPI.VAL_DIGIN4);
						UIFuncsRelayAPI
								.updateCheckbox(
										(CheckBox) findViewById(R.id.do1Check),
										RelayAPI.VAL_READDIGOUT1);
						UIFuncsRelayAPI
								.updateCheckbox(
										(CheckBox) findViewById(R.id.do2Check),
										RelayAPI.VAL_READDIGOUT2);
						UIFuncsRelayAPI
								.updateCheckbox(
										(CheckBox) findViewById(R.id.do3Check),
										RelayAPI.VAL_READDIGOUT3);
					}

					hasCBResult = RelayAPI.GetVal(RelayAPI.VAL_COMBOARDDETECT);
					// Runs again after every read, because the relay may now report its own
					// hardware type.
					setupAuxIO();

					pollButton = (Button) findViewById(R.id.pollButton);
					// While polling, the poll button shows the number of completed reads;
					// otherwise it goes back to its idle look.
					if (pollOn) {
						pollButton.setText(getString(R.string.monitor_poll_polls)
								+ " "
								+ Long.toString(pollCount)
								+ "\n"
								+ getString(R.string.monitor_poll_press2stop));
					} else {
						setPolling(false);
					}
				}
			});
		}
	}

	// Create a string for display to the user of the units and relay selected
	public static String buildStatusMsg(Context ctx) {

		String str;
		String units;

		if (MiscFuncs.AppSettings.MonitorUnits == RelayAPI.U_PERCENT) {
			// Index 0 of unitsList matches U_PERCENT, index 1 matches U_RELAY, and any other value
			// uses index 2. This is the same order the units dialog uses when it sets
			// MonitorUnits, so the two mappings must be changed together.
			units = unitsList[0];
		} else if (MiscFuncs.AppSettings.MonitorUnits == RelayAPI.U_RELAY) {
			units = unitsList[1];
		} else {
			units = unitsList[2];
		}

		// A relay-reported type outside monitor_relay_type_menu (0 gives -1) shows as N/A, as
		// setupAuxIO falls back to its default case for unknown types.
		str = String.format(ctx.getString(R.string.unitsSelected), units) + " "
				+ ctx.getString(R.string.and) + " "
				+ String.format(ctx.getString(R.string.hTypeSelected),
						(HType >= 0 && HType < hTypeList.length) ? hTypeList[HType] : ctx.getString(R.string.na));

		return str;
	}

	// To allow for more than one view, generate the status message
	public void displayStatusMsg() {

		// Both status views must exist, the fragments may not be loaded yet

		if (findViewById(R.id.statusTextMonitor) != null
				&& findViewById(R.id.statusTextAnalog) != null) {

			String msg = buildStatusMsg(this);

			UIFuncsRelayAPI.updateTextView(
					(TextView) findViewById(R.id.statusTextMonitor), msg);
			UIFuncsRelayAPI.updateTextView(
					(TextView) findViewById(R.id.statusTextAnalog), msg);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		monitorExiting = false;
	}

	// If resuming make sure mBTService exists
	@Override
	public synchronized void onResume() {
		super.onResume();

		// This screen cannot work without the Bluetooth service, so it closes at once.
		if (Globals.mBTService == null) {
			// Not connected yet!
			this.finish();
		}
	}

	/**
	 * If pausing and polling previously stop polling to relieve the load on the
	 * BT radio in case we're still talking. Don't need to reset the poll button
	 * because the data is all initialized when we restart by pressing read
	 * again.
	 */

	@Override
	public synchronized void onPause() {
		super.onPause();

		// Turn off polling if we were talking
		if (pollOn) {
			setPolling(false);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Stop form updates and give the task time to finish
		monitorExiting = true;

		try {
			if (monitorTask != null) {
				// Blocks the UI thread for up to 5 seconds so a running read can finish before the
				// activity stops; a timeout, interruption or task failure is caught and only
				// logged. If the task is still inside waitConnect it keeps running after this
				// returns.
				monitorTask.get(5000, TimeUnit.MILLISECONDS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		MiscFuncs.killToasts(toasts);
	}

	/**
	 * Exit gracefully if for some reason the thread is still running when the
	 * activity is killed.
	 */

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (monitorTask != null) {
			// cancel(true) interrupts the worker, but the polling loop checks only pollOn and
			// isCancelled() between reads, so a read already in progress still runs to its end.
			monitorTask.cancel(true);
		}
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class MonitorFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		public static final String ARG_SECTION_NUMBER = "section_number";

		public MonitorFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.fragment_monitor, container,
					false);

			UIFuncsRelayAPI.updateTextView(
					(TextView) v.findViewById(R.id.statusTextMonitor),
					MonitorActivity.buildStatusMsg(getActivity()));

			return v;
		}

	}

	public static class AnalogFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		public static final String ARG_SECTION_NUMBER = "section_number";

		public AnalogFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.fragment_analogs, container,
					false);

			UIFuncsRelayAPI.updateTextView(
					(TextView) v.findViewById(R.id.statusTextAnalog),
					MonitorActivity.buildStatusMsg(getActivity()));

			return v;
		}
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Getting item method is called whenever swipe fragment or tap
			// respectively
			Fragment fragment = null;

			// Page 0 is the monitor view and every other position is the analogs view. This
			// matches getCount, which returns 2.
			if (position == 0) {
				fragment = new MonitorFragment();
				Bundle data = new Bundle();
				// Augmenting the selected position with one for each position
				data.putInt(AnalogFragment.ARG_SECTION_NUMBER, position + 1);
				fragment.setArguments(data);
			} else {
				AnalogFragment anFrag = new AnalogFragment();
				Bundle data = new Bundle();
				data.putInt(AnalogFragment.ARG_SECTION_NUMBER, position + 1);
				anFrag.setArguments(data);
				fragment = anFrag;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			// Tab count is 2
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();
			// A position other than 0 or 1 returns a null title.
			String pageTitle = null;

			// Set the per page title
			switch (position) {
			case 0:
				pageTitle = getString(R.string.menu_monitor).toUpperCase(l);
				break;
			case 1:
				pageTitle = getString(R.string.menu_analogs).toUpperCase(l);
				break;
			}

			return pageTitle;
		}
	}

}
