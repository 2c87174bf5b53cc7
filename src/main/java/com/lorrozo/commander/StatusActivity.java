/*
 * Shows one swipeable status page and reads relay data when the user asks. onCreate connects a
 * ViewPager and a sliding tab strip to ParmsPagerAdapter, which puts each live page fragment in
 * the static mFragMap so the activity can reach it later. The read menu item starts an AsyncTask
 * that waits for the Bluetooth link if needed and calls statusRead on a background thread. Back on
 * the UI thread, it refreshes every page when hasRead is set. Status and toast text from the
 * background thread reach the UI through mHandler, which stores the status in MiscFuncs.msgStatus
 * and asks each page to redraw it.
 */
package com.lorrozo.commander;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

public class StatusActivity extends FragmentActivity 
{
	private ParmsPagerAdapter mParmsPagerAdapter;
	protected static final String TAG = "StatusActivity";
	/**
	 * Maps page position to its live fragment. Entries are added in getItem and instantiateItem
	 * and removed in destroyItem, so a missing key means that page has no live fragment. Being
	 * static, the map is shared by every instance of this activity.
	 */
	private static SparseArray<ParmsFragment> mFragMap = new SparseArray<ParmsFragment>();
	private MenuItem btState;
	/**
	 * Written by statusRead on the background thread and read in onPostExecute. It is true only
	 * when the last ReadRelayJava call returned 0.
	 */
	private boolean hasRead = false;
	/**
	 * Collects the toasts this screen shows so that MiscFuncs.killToasts can cancel them together
	 * on home, on a new read, and in onStop.
	 */
	private ArrayList<Toast> toasts;
	
	public static final int NumStatusPages = 1;
	
	/**
	 * A Handler built with no Looper binds to the thread that creates it. The activity is created
	 * on the UI thread, so background messages are handled there.
	 */
	private final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				// MESSAGE_STATUS carries a status text that is stored in MiscFuncs.msgStatus and then
				// pushed to every live page. MESSAGE_TOAST shows its text as a toast.
				case MainActivity.MESSAGE_STATUS:
					MiscFuncs.msgStatus = msg.getData().getString(MiscFuncs.handler_msg);
					updateFormStatus();
					break;
				case MainActivity.MESSAGE_TOAST:
					MiscFuncs.displayToast(getApplicationContext(), toasts, msg.getData().getString(MiscFuncs.handler_msg));
					break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parms);
		
		ActionBar actionBar = getActionBar();
		toasts = new ArrayList<Toast>();
		
		if(actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		mParmsPagerAdapter = new ParmsPagerAdapter(getSupportFragmentManager());
		
		// Set up the ViewPager with the sections adapter.
		ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mParmsPagerAdapter);
		// Keeps up to NumStatusPages pages on each side of the current one alive, so their
		// fragments stay in mFragMap while off screen.
		mViewPager.setOffscreenPageLimit(NumStatusPages);
		
		SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.SlidingTabs);
		mSlidingTabLayout.setDistributeEvenly(true);
		mSlidingTabLayout.setViewPager(mViewPager);
		
		// Hands the stored unit setting to the native relay layer before any read can be started.
		RelayAPI.NativeCalls.SetUnitsJava(MiscFuncs.AppSettings.SettingsUnits, 1);
		MiscFuncs.displayToast(getApplicationContext(), toasts, R.string.toast_inform_scrollview);
		// Seeds the shared status text with the same string just shown as a toast.
		MiscFuncs.msgStatus = StatusActivity.buildStatusMsg(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.status, menu);
		// Kept so onPostExecute can refresh the Bluetooth state icon after a read.
		btState = menu.findItem(R.id.mainTopBluetoothState);
		MiscFuncs.setStateIcons(btState);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the read case uses this dialog. It is final so the anonymous task can show it in
		// onPreExecute and dismiss it in onPostExecute.
		final ProgressDialog pd = new ProgressDialog(this);
		boolean rVal = true;
		
		switch(item.getItemId())
		{
			case android.R.id.home:
				MiscFuncs.killToasts(toasts);
				finish();
				break;
			case R.id.statusTopRead:
				MiscFuncs.killToasts(toasts);
				AsyncTask<Void, Void, Void> taskRead = new AsyncTask<Void, Void, Void>()
				{
					@Override
					protected void onPreExecute()
					{
						pd.setTitle(R.string.reading);
						pd.setMessage(getString(R.string.please_wait));
						pd.setCancelable(false);
						pd.setIndeterminate(true);
						pd.show();
					}
					
					@Override
					protected Void doInBackground(Void... params)
					{
						// Runs off the UI thread, so a blocking waitConnect does not freeze the
						// screen while the dialog is up.
						if(Globals.mBTService.getState() == BluetoothService.STATE_CONNECTED)
						{
							statusRead();
						}
						else
						{
							// Waits up to Globals.connectTimeOut ms on a background thread for the link to come up. On
							// timeout it reports the failure through both status and toast, and
							// the read is skipped.
							if(!Globals.mBTService.waitConnect(Globals.connectTimeOut))
							{
								hasRead = false;
								MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.bt_no_connect);
								MiscFuncs.sendToast(getApplicationContext(), mHandler, R.string.bt_no_connect);
								return null;
							}
							else
							{
								statusRead();
							}
						}
						
						// MESSAGE_READ_FINISHED is sent only after statusRead has been attempted. The
						// connection-failure branch returns earlier without sending it, and
						// mHandler does not handle it itself.
						mHandler.obtainMessage(MainActivity.MESSAGE_READ_FINISHED).sendToTarget();
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result)
					{
						pd.dismiss();
						
						if(hasRead)
						{
							// Passing true makes each page rebuild its rows from the freshly read
							// data.
							updateFormCallBack(true);
						}
						
						// Refreshed whether or not the read succeeded, since the connection state
						// may have changed during the task.
						MiscFuncs.setStateIcons(btState);
					}
				};
				taskRead.execute((Void[])null);
				break;
			default:
				// Any other item falls back to the framework, and its result is returned
				// unchanged.
				rVal = super.onOptionsItemSelected(item);
		}
		
		return rVal;
	}
	
	/**
	 * Does one blocking relay read and reports progress through mHandler, so it must run off the
	 * UI thread, as the read task does. It returns true only when ReadRelayJava returns 0. For any
	 * other code it posts either the too-new message or the generic no-read message, then calls
	 * PurgeData and returns false.
	 */
	public boolean statusRead()
	{
		// Cleared first so that every failing path leaves hasRead false.
		hasRead = false;
		
		MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.reading);
		int err = RelayAPI.NativeCalls.ReadRelayJava();
		
		if(err != 0)
		{
			// 29: relay firmware is newer than this app supports
        	if(err == RelayAPI.ERR_RELAY_TOO_NEW)
			{
				MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_relay_too_new);
			}
			else
			{
				MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_no_read);
			}
        	
			RelayAPI.NativeCalls.PurgeData();
		}
		else
		{
			MiscFuncs.updateStatus(getApplicationContext(), mHandler, R.string.toast_read);
			hasRead = true;
			return true;
		}
		
		return false;
	}
	
	public class ParmsPagerAdapter extends FragmentPagerAdapter
	{
		public ParmsPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position)
		{
			Fragment frag;
			
			switch(position)
			{	
				case 0:
					frag = StatusFragment.init(position);
					mFragMap.put(position, (ParmsFragment)frag);
					break;
				default:
					frag = null;
					break;
			}
			
			return frag;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// A fragment restored with a recreated activity does not pass through getItem.
			ParmsFragment frag = (ParmsFragment) super.instantiateItem(container, position);
			mFragMap.put(position, frag);
			return frag;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// Removed before the framework tears the fragment down, so getFragment does not hand
			// out a destroyed page.
			mFragMap.remove(position);
			super.destroyItem(container, position, object);
		}
		
		/**
		 * Returns null for a page that is not currently instantiated, and both refresh loops check
		 * for that.
		 */
		public ParmsFragment getFragment(int key)
		{
			return mFragMap.get(key);
		}
		
		@Override
		public int getCount()
		{
			return NumStatusPages;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			Locale l = Locale.getDefault();
			String s = null;
			
			switch(position)
			{
				case 0:
					// Upper-cased with the device's default locale so the tab title follows local
					// casing rules.
					s = getString(R.string.main_status).toUpperCase(l);
					break;
			}
			
			return s;
		}
	}
	
	/**
	 * Returns only the scroll-hint string. It supplies both the initial MiscFuncs.msgStatus value
	 * and the fragment's status text.
	 */
	public static String buildStatusMsg(Context ctx)
	{
		String msg = ctx.getString(R.string.toast_inform_scrollview);
		return msg;
	}
	
	private void updateFormCallBack(boolean onRead)
	{
		for(int i=0; i<NumStatusPages; i++)
		{
			// Pages without a live fragment are skipped, so a refresh never touches a page that
			// does not exist.
			ParmsFragment sf = mParmsPagerAdapter.getFragment(i);
			if(sf != null) sf.updateFormCallBack(onRead);
		}
	}
	
	private void updateFormStatus()
	{
		for(int i=0; i<NumStatusPages; i++)
		{
			ParmsFragment sf = mParmsPagerAdapter.getFragment(i);
			if(sf != null) sf.updateFormStatus();
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public synchronized void onResume()
	{
		super.onResume();
		
		// The read task dereferences Globals.mBTService, so the screen closes rather than run
		// without a Bluetooth service.
		if(Globals.mBTService == null)
		{
			finish();
		}
	}
	
	@Override
	public synchronized void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// Cancels any queued toasts so they stop appearing once this screen is no longer visible.
		MiscFuncs.killToasts(toasts);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
}
