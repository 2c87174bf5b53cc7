/*
 * Reads waveform data from a relay through the shared Bluetooth service and plots it as a two-axis
 * line chart with AChartEngine. The Read menu item starts a ReadWaves task: its background step
 * connects if needed and calls readWaves, which reads the relay once and then fetches the voltage
 * or current waves picked by wavesChoice. On the UI thread, onPostExecute ticks all six checkboxes
 * and calls updateGraph, which scales the samples into six series. Each checkbox click then calls
 * updateGraphChecks to refill the chart with only the ticked series. The hasRead flag is shared by
 * all these steps and gates every graph update; toasts from the background thread reach the screen
 * through mHandler.
 */
package com.lorrozo.commander;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/*
 * This is the waves graph viewer
 */

public class WavesActivity extends Activity {

	// Debugging
	protected static final String TAG = "WavesActivity";

	// Menu bar
	private MenuItem btState;

	// Toasts
	private ArrayList<Toast> toasts;

	// Have we successfully read data this round?
	private boolean hasRead;

	// Which collection window: 0 = differential voltages, 1 = currents
	private int wavesChoice;

	// Data from the read
	private long waveResults[] = new long[997];
	/**
	 * Mirrors the layout of waveResults as updateGraph uses it: slot 0 is the status word
	 * readWaves checks, and slots 1 to 996 hold six consecutive blocks of 166 samples, scaled to
	 * doubles.
	 */
	private double scaledWaveResults[] = new double[997];

	// UI elements
	private CheckBox netV1Check, netV2Check, netV3Check;
	/**
	 * The vdi checkboxes are relabelled in updateGraph to match the wave type that was last drawn.
	 */
	private CheckBox vdi1Check, vdi2Check, vdi3Check;

	// The graph stuff
	private LinearLayout graphLayout;
	/**
	 * The three net series are built on scale 0, the left axis; the three vdi series are built on
	 * scale 1, the right axis.
	 */
	private XYSeries netV1Series;
	private XYSeries netV2Series;
	private XYSeries netV3Series;
	private XYSeries vdi1Series;
	private XYSeries vdi2Series;
	private XYSeries vdi3Series;
	/**
	 * Rebuilt with two Y scales on every updateGraph call. The series renderers are added to it
	 * only by updateGraphChecks.
	 */
	private XYMultipleSeriesRenderer renderer;
	private XYSeriesRenderer netV1Renderer;
	private XYSeriesRenderer netV2Renderer;
	private XYSeriesRenderer netV3Renderer;
	private XYSeriesRenderer vdi1Renderer;
	private XYSeriesRenderer vdi2Renderer;
	private XYSeriesRenderer vdi3Renderer;
	private XYMultipleSeriesDataset dataset;
	private GraphicalView graphView;

	// Handler for messages from the background task; shows toasts
	private final Handler mHandler = new Handler() {

		// The handler is created while the activity is constructed on the main thread, so its
		// messages are handled there and may show toasts even when they were sent from
		// doInBackground.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// MESSAGE_TOAST is the toast message; its text comes from the bundle key
			// MiscFuncs.handler_msg.
			case MainActivity.MESSAGE_TOAST:
				MiscFuncs.displayToast(getApplicationContext(), toasts,
						msg.getData().getString(MiscFuncs.handler_msg));
				break;
			}
		}
	};

	/*********************
	 * ACTIVITY LIFECYCLE STUFF
	 *********************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_waves);

		toasts = new ArrayList<Toast>();
		hasRead = false;
		wavesChoice = 0;
		setupActionBar();
		setupUIElements();
		// Passes the current MonitorUnits setting down to the native layer before any read.
		// updateGraph later picks its current divisors and axis title from the same setting.
		RelayAPI.NativeCalls.SetUnitsJava(MiscFuncs.AppSettings.MonitorUnits, 1);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void setupActionBar() {
		
		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}
	}

	private void setupUIElements() {
		
		Button diffVoltsButton = (Button) findViewById(R.id.diffVoltsButton);
		diffVoltsButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only records the choice; nothing is redrawn until the next Read fetches that
				// wave type.
				wavesChoice = 0;
			}
		});

		Button currentButton = (Button) findViewById(R.id.currentButton);
		currentButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				wavesChoice = 1;
			}
		});

		netV1Check = (CheckBox) findViewById(R.id.netV1Check);
		netV1Check.setOnClickListener(new CheckBox.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before a successful read the series and renderers do not exist yet, so clicks
				// only toggle the box.
				if (hasRead)
					updateGraphChecks();
			}
		});

		netV2Check = (CheckBox) findViewById(R.id.netV2Check);
		netV2Check.setOnClickListener(new CheckBox.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hasRead)
					updateGraphChecks();
			}
		});

		netV3Check = (CheckBox) findViewById(R.id.netV3Check);
		netV3Check.setOnClickListener(new CheckBox.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hasRead)
					updateGraphChecks();
			}
		});

		vdi1Check = (CheckBox) findViewById(R.id.vdi1Check);
		vdi1Check.setOnClickListener(new CheckBox.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hasRead)
					updateGraphChecks();
			}
		});

		vdi2Check = (CheckBox) findViewById(R.id.vdi2Check);
		vdi2Check.setOnClickListener(new CheckBox.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hasRead)
					updateGraphChecks();
			}
		});

		vdi3Check = (CheckBox) findViewById(R.id.vdi3Check);
		vdi3Check.setOnClickListener(new CheckBox.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hasRead)
					updateGraphChecks();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.waves, menu);

		// set the global connection/read icon
		btState = menu.findItem(R.id.mainTopBluetoothState);
		// Kept in btState so onPostExecute can refresh the same icon after each read.
		MiscFuncs.setStateIcons(btState);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		case R.id.wavesTopRead:
			MiscFuncs.killToasts(toasts);
			// A new task is created on each click because an AsyncTask instance can execute only
			// once.
			ReadWaves taskRead = new ReadWaves();
			taskRead.execute((Void[]) null);
			return true;
			
		case R.id.mainTopBluetoothState:
			Toast.makeText(this, "BluetoothState", Toast.LENGTH_SHORT).show();
			return true;

		case android.R.id.home:
			// Up
			MiscFuncs.killToasts(toasts);
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);

		}
	}

	/*********************
	 * RELAY COMMAND STUFF
	 *********************/

	// Command the relay to read and parse the relevant commands
	private boolean readWaves() {

		// Runs on the background thread. The outcome reaches onPostExecute through hasRead, which
		// is true only when the wave fetch succeeded.
		boolean success = false;

		// Read the relay first if that has not been done yet
		if (!hasRead) {

			// Skipped once hasRead is true, so switching between voltage and current and reading
			// again only fetches the waves.
			int err = RelayAPI.NativeCalls.ReadRelayJava();

			if (err != 0) {

				// ERR_RELAY_TOO_NEW gets its own toast; every other nonzero code gets the generic no-read
				// message. Relay data is purged in both cases so a later attempt starts from
				// scratch.
				if (err == RelayAPI.ERR_RELAY_TOO_NEW) {
					MiscFuncs.sendToast(getApplicationContext(), mHandler,
							R.string.toast_relay_too_new);
				} else {
					MiscFuncs.sendToast(getApplicationContext(), mHandler,
							R.string.toast_no_read);
				}

				RelayAPI.NativeCalls.PurgeData();
				return success;

			} else {
				hasRead = true;
			}
		}

		// report progress while receiving
		RelayAPI.NativeCalls.SetProgressCallbackRX();

		// Read waves data
		short which;
		// wavesChoice 0 requests the voltage waves and wavesChoice 1 the current waves.
		if (wavesChoice == 0)
			which = RelayAPI.WAVES_V;
		else
			which = RelayAPI.WAVES_I;
		// Replaces the array reference with whatever the native call returns. A null result leaves
		// hasRead false, so no graph is drawn.
		waveResults = RelayAPI.NativeCalls.GetWavesJava(which);

		if (waveResults == null) {
			hasRead = false;
		} else {
			RelayAPI.NativeCalls.StopProgressCallback();
			// Element 0 is the status: zero marks a good read, and any other value falls through
			// to the toasts below.
			if (waveResults[0] == 0) {
				hasRead = true;
				success = true;
			} else {
				// progCanceled is set only by the dialog's Cancel button, which separates a user
				// cancel from a failed read.
				if (Globals.mBTService.progCanceled) {
					MiscFuncs.sendToast(getApplicationContext(), mHandler,
							R.string.toast_canceled_read);
				} else {
					MiscFuncs.sendToast(getApplicationContext(), mHandler,
							R.string.toast_no_read);
				}
				hasRead = false;
			}
		}

		return success;
	}

	/*********************
	 * GRAPH-RELATED STUFF
	 *********************/

	public void updateGraphChecks()
	{
		if (hasRead) {

			if (renderer != null) {
				renderer.removeAllRenderers();
			}

			if (dataset != null) {
				// Removes index 0 once per series, because each removal shifts the rest down.
				// Removing by the loop counter would skip every other series.
				int size = dataset.getSeriesCount();
				for (int count = 0; count < size; count++) {
					dataset.removeSeries(0);
				}
			}

			// Add the selected series to the renderer and data set objects
			if (netV1Check.isChecked()) {
				// Each renderer is added together with its series so that position i in the
				// renderer matches position i in the dataset, which is how AChartEngine pairs
				// them.
				renderer.addSeriesRenderer(netV1Renderer);
				dataset.addSeries(netV1Series);
			}
			if (netV2Check.isChecked()) {
				renderer.addSeriesRenderer(netV2Renderer);
				dataset.addSeries(netV2Series);
			}
			if (netV3Check.isChecked()) {
				renderer.addSeriesRenderer(netV3Renderer);
				dataset.addSeries(netV3Series);
			}
			if (vdi1Check.isChecked()) {
				renderer.addSeriesRenderer(vdi1Renderer);
				dataset.addSeries(vdi1Series);
			}
			if (vdi2Check.isChecked()) {
				renderer.addSeriesRenderer(vdi2Renderer);
				dataset.addSeries(vdi2Series);
			}
			if (vdi3Check.isChecked()) {
				renderer.addSeriesRenderer(vdi3Renderer);
				dataset.addSeries(vdi3Series);
			}

			// Redraw
			if (graphView != null) {
				graphView.repaint();
			}
		}
	}
	
	/**
	 * Rebuilds the series, renderers, dataset and view from scratch from the current waveResults
	 * and wavesChoice.
	 */
	public void updateGraph() {

		double netExtent = 0.0;
		double vdiExtent = 0.0;

		// Set up the renderers
		renderer = new XYMultipleSeriesRenderer(2);

		// Set up the data sets
		dataset = new XYMultipleSeriesDataset();

		// Set up the series
		netV1Series = new XYSeries(getString(R.string.waves_vnet_1), 0);
		netV2Series = new XYSeries(getString(R.string.waves_vnet_2), 0);
		netV3Series = new XYSeries(getString(R.string.waves_vnet_3), 0);

		if (wavesChoice == 0) {
			vdi1Series = new XYSeries(getString(R.string.waves_diff_1), 1);
			vdi2Series = new XYSeries(getString(R.string.waves_diff_2), 1);
			vdi3Series = new XYSeries(getString(R.string.waves_diff_3), 1);
		} else {
			vdi1Series = new XYSeries(getString(R.string.waves_current_1), 1);
			vdi2Series = new XYSeries(getString(R.string.waves_current_2), 1);
			vdi3Series = new XYSeries(getString(R.string.waves_current_3), 1);
		}

		// Each sample i reads one value from each of the six blocks. For i = 0 the indices are 1,
		// 167, 333, 499, 665 and 831; for i = 165 the last index is 165 + 830 + 1 = 996.
		int num = 166;
		for (int i = 0; i < num; i++) {
			// The three net blocks are always divided by 10, so a raw 1234 plots as 123.4.
			scaledWaveResults[i + 0 + 1] = waveResults[i + 0 + 1] / 10.0;
			scaledWaveResults[i + num + 1] = waveResults[i + num + 1] / 10.0;
			scaledWaveResults[i + (num * 2) + 1] = waveResults[i
					+ (num * 2) + 1] / 10.0;
			// The last three blocks are divided by 100 for voltage waves. For current waves the
			// divisor follows MonitorUnits: 1000 for U_PERCENT, 10 for U_RELAY and 10000
			// otherwise, so a raw 1234 becomes 12.34, 1.234, 123.4 or 0.1234.
			if (wavesChoice == 0) {
				scaledWaveResults[i + (num * 3) + 1] = waveResults[i
						+ (num * 3) + 1] / 100.0;
				scaledWaveResults[i + (num * 4) + 1] = waveResults[i
						+ (num * 4) + 1] / 100.0;
				scaledWaveResults[i + (num * 5) + 1] = waveResults[i
						+ (num * 5) + 1] / 100.0;
			} else {
				if (MiscFuncs.AppSettings.MonitorUnits == RelayAPI.U_PERCENT) {
					scaledWaveResults[i + (num * 3) + 1] = waveResults[i
							+ (num * 3) + 1] / 1000.0;
					scaledWaveResults[i + (num * 4) + 1] = waveResults[i
							+ (num * 4) + 1] / 1000.0;
					scaledWaveResults[i + (num * 5) + 1] = waveResults[i
							+ (num * 5) + 1] / 1000.0;
				} else if (MiscFuncs.AppSettings.MonitorUnits == RelayAPI.U_RELAY) {
					scaledWaveResults[i + (num * 3) + 1] = waveResults[i
							+ (num * 3) + 1] / 10.0;
					scaledWaveResults[i + (num * 4) + 1] = waveResults[i
							+ (num * 4) + 1] / 10.0;
					scaledWaveResults[i + (num * 5) + 1] = waveResults[i
							+ (num * 5) + 1] / 10.0;
				} else {
					scaledWaveResults[i + (num * 3) + 1] = waveResults[i
							+ (num * 3) + 1] / 10000.0;
					scaledWaveResults[i + (num * 4) + 1] = waveResults[i
							+ (num * 4) + 1] / 10000.0;
					scaledWaveResults[i + (num * 5) + 1] = waveResults[i
							+ (num * 5) + 1] / 10000.0;
				}
			}

			netV1Series.add(i, scaledWaveResults[i + 0 + 1]);
			netV2Series.add(i, scaledWaveResults[i + num + 1]);
			netV3Series.add(i, scaledWaveResults[i + (num * 2) + 1]);
			vdi1Series.add(i, scaledWaveResults[i + (num * 3) + 1]);
			vdi2Series.add(i, scaledWaveResults[i + (num * 4) + 1]);
			vdi3Series.add(i, scaledWaveResults[i + (num * 5) + 1]);

			// Tracks the largest absolute value per axis. Samples of -52.3 and 48.1 give netExtent
			// 52.3, and the left axis then spans -52.3 to 52.3, centred on zero.
			if (Math.abs(scaledWaveResults[i + 0 + 1]) > netExtent)
				netExtent = Math.abs(scaledWaveResults[i + 0 + 1]);
			if (Math.abs(scaledWaveResults[i + num + 1]) > netExtent)
				netExtent = Math.abs(scaledWaveResults[i + num + 1]);
			if (Math.abs(scaledWaveResults[i + (num * 2) + 1]) > netExtent)
				netExtent = Math.abs(scaledWaveResults[i + (num * 2) + 1]);
			if (Math.abs(scaledWaveResults[i + (num * 3) + 1]) > vdiExtent)
				vdiExtent = Math.abs(scaledWaveResults[i + (num * 3) + 1]);
			if (Math.abs(scaledWaveResults[i + (num * 4) + 1]) > vdiExtent)
				vdiExtent = Math.abs(scaledWaveResults[i + (num * 4) + 1]);
			if (Math.abs(scaledWaveResults[i + (num * 5) + 1]) > vdiExtent)
				vdiExtent = Math.abs(scaledWaveResults[i + (num * 5) + 1]);
		}

		// Each phase keeps one colour on both axes (red, yellow, cyan), and the right-axis series
		// are dashed to tell them apart.
		netV1Renderer = new XYSeriesRenderer();
		netV1Renderer.setColor(Color.RED);
		netV2Renderer = new XYSeriesRenderer();
		netV2Renderer.setColor(Color.YELLOW);
		netV3Renderer = new XYSeriesRenderer();
		netV3Renderer.setColor(Color.CYAN);
		vdi1Renderer = new XYSeriesRenderer();
		vdi1Renderer.setColor(Color.RED);
		vdi1Renderer.setStroke(BasicStroke.DASHED);
		vdi2Renderer = new XYSeriesRenderer();
		vdi2Renderer.setColor(Color.YELLOW);
		vdi2Renderer.setStroke(BasicStroke.DASHED);
		vdi3Renderer = new XYSeriesRenderer();
		vdi3Renderer.setColor(Color.CYAN);
		vdi3Renderer.setStroke(BasicStroke.DASHED);

		renderer.setAxesColor(Color.DKGRAY);
		renderer.setPointSize(14);
		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(Color.BLACK);
		renderer.setMarginsColor(Color.BLACK);
		renderer.setShowGrid(true);
		renderer.setXLabels(10);
		renderer.setYLabels(7);
		renderer.setXLabelsAlign(Align.CENTER);
		// Scale 0 labels and axis sit on the left and scale 1 on the right, matching the scale
		// each series was created with.
		renderer.setYLabelsAlign(Align.RIGHT, 0);
		renderer.setYLabelsAlign(Align.LEFT, 1);
		renderer.setYAxisAlign(Align.LEFT, 0);
		renderer.setYAxisAlign(Align.RIGHT, 1);
		renderer.setZoomButtonsVisible(false);
		renderer.setPanEnabled(false, false);
		renderer.setZoomEnabled(false, false);
		renderer.setLabelsColor(Color.WHITE);
		renderer.setXLabelsColor(Color.WHITE);
		renderer.setYLabelsColor(0, Color.WHITE);
		renderer.setYLabelsColor(1, Color.WHITE);
		// Symmetric limits from the extents found above keep zero in the middle of both axes.
		renderer.setYAxisMin(-netExtent, 0);
		renderer.setYAxisMax(netExtent, 0);
		renderer.setYAxisMin(-vdiExtent, 1);
		renderer.setYAxisMax(vdiExtent, 1);
		if (wavesChoice == 0) {
			renderer.setYTitle(getString(R.string.waves_chart_axis_diff), 1);
			// The checkbox labels are changed here, at draw time, so they describe the data shown
			// and not a wave choice made later.
			vdi1Check.setText(R.string.waves_diff_1);
			vdi2Check.setText(R.string.waves_diff_2);
			vdi3Check.setText(R.string.waves_diff_3);
		} else {
			if (MiscFuncs.AppSettings.MonitorUnits == RelayAPI.U_PERCENT) {
				renderer.setYTitle(
						getString(R.string.waves_chart_axis_current_pct), 1);
			} else if (MiscFuncs.AppSettings.MonitorUnits == RelayAPI.U_RELAY) {
				renderer.setYTitle(
						getString(R.string.waves_chart_axis_current_relay), 1);
			} else {
				renderer.setYTitle(
						getString(R.string.waves_chart_axis_current_nwp), 1);
			}
			vdi1Check.setText(R.string.waves_current_1);
			vdi2Check.setText(R.string.waves_current_2);
			vdi3Check.setText(R.string.waves_current_3);
		}

		renderer.setYTitle(getString(R.string.waves_chart_axis_netvolts), 0);
		renderer.setChartTitleTextSize(getResources().getDimension(
				R.dimen.graph_chart_text_size));
		renderer.setAxisTitleTextSize(getResources().getDimension(
				R.dimen.graph_axis_title_text_size));
		renderer.setLabelsTextSize(getResources().getDimension(
				R.dimen.graph_labels_text_size));
		renderer.setLegendTextSize(getResources().getDimension(
				R.dimen.graph_legend_text_size));
		renderer.setLegendHeight(getResources().getDimensionPixelOffset(
				R.dimen.graph_legend_height));
		renderer.setMargins(new int[] {
				getResources()
						.getDimensionPixelOffset(R.dimen.graph_margin_top),
				getResources().getDimensionPixelOffset(R.dimen.graph_margin_left),
				getResources()
						.getDimensionPixelOffset(R.dimen.graph_margin_bottom),
				getResources()
						.getDimensionPixelOffset(R.dimen.graph_margin_right) });

		// Graphical stuff
		graphLayout = (LinearLayout) findViewById(R.id.graph1);
		// Clears the old chart so repeated reads replace the view instead of stacking new ones.
		graphLayout.removeAllViews();
		// Draws a cubic smoothed line chart with smoothness 0.3. The dataset is still empty at
		// this point.
		graphView = ChartFactory.getCubeLineChartView(
				getApplicationContext(), dataset, renderer, 0.3f);
		graphLayout.addView(graphView);
		
		// Fills the empty dataset and renderer from the checkbox states, which onPostExecute has
		// just ticked.
		updateGraphChecks();
	}

	public void clearGraph() {

		hasRead = false;
		// Drops the chart view and resets hasRead, so checkbox clicks do nothing until the next
		// successful read.
		graphLayout.removeAllViews();
	}

	/*********************
	 * ASYNCTASK CLASSES
	 *********************/

	public class ReadWaves extends ProgressAsyncTask {
		
		/**
		 * One dialog belongs to each task instance, as a new task is made for every Read.
		 */
		final ProgressDialog pd = new ProgressDialog(WavesActivity.this);

		public void myPublishProgress() {
			// Forwards the service's current progress value to publishProgress, which leads to
			// onProgressUpdate on the UI thread.
			publishProgress(Globals.mBTService.progProgress);
		}

		@Override
		protected void onPreExecute() {

			// Resets the shared cancel flag and progress before each read and registers this task
			// with the service as the one to report to.
			Globals.mBTService.progCanceled = false;
			Globals.mBTService.progProgress = 0;
			Globals.mBTService.progTask = this;

			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Hides the numeric count text; with max 100, progProgress is shown as a percentage
			// bar.
			pd.setProgressNumberFormat(null);
			pd.setMax(100);
			pd.setTitle(R.string.reading);
			pd.setMessage(getString(R.string.please_wait));
			// Back cannot dismiss the dialog, so the Cancel button is the only way to set
			// progCanceled.
			pd.setCancelable(false);
			pd.setIndeterminate(false);
			pd.setButton(
					DialogInterface.BUTTON_NEGATIVE,
					getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Globals.mBTService.progCanceled = true;
							dialog.dismiss();
						}
					});
			pd.show();

		}

		@Override
		protected Void doInBackground(Void... params) {

			// Step 1: connect to the relay
			if (Globals.mBTService.getState() == BluetoothService.STATE_CONNECTED) {
				readWaves();
			} else {

				// try to connect and wait for a response
				if (!Globals.mBTService.waitConnect(Globals.connectTimeOut)) {
					MiscFuncs.updateStatus(getApplicationContext(), mHandler,
							R.string.bt_no_connect);
					MiscFuncs.sendToast(getApplicationContext(), mHandler,
							R.string.bt_no_connect);
					return null;
				}

				readWaves();

			}

			// update the GUI
			mHandler.obtainMessage(MainActivity.MESSAGE_READ_FINISHED)
					.sendToTarget();

			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
			// Ignores the values passed in and reads the shared field directly.
			pd.setProgress(Globals.mBTService.progProgress);
		}

		protected void onPostExecute(Void result) {

			pd.dismiss();
			// All boxes are ticked before updateGraph, so its closing call to updateGraphChecks
			// shows all six series.
			if (hasRead) {
				netV1Check.setChecked(true);
				netV2Check.setChecked(true);
				netV3Check.setChecked(true);
				vdi1Check.setChecked(true);
				vdi2Check.setChecked(true);
				vdi3Check.setChecked(true);
				updateGraph();
			}
			// Refreshes the connection icon after every read, whether it succeeded or failed.
			MiscFuncs.setStateIcons(btState);
		}
	}

	/*********************
	 * APPLICATION LIFECYCLE STUFF
	 *********************/

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public synchronized void onResume() {
		super.onResume();

		// Make sure BT service exists
		if (Globals.mBTService == null) {
			// Closes the screen when there is no service, since the read task and readWaves both
			// use Globals.mBTService directly.
			finish();
		}
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels any toasts still showing when the screen is no longer visible.
		MiscFuncs.killToasts(toasts);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
