package com.lorrozo.commander;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the Bluetooth link to the configuration kit. It connects over RFCOMM to the serial-port
 * service, reads whatever the kit sends into a buffer on one long-lived thread, and gives the
 * native relay and upload libraries the byte, delay and progress calls they make through their
 * Java wrappers.
 */
public class BluetoothService {
	private static final String TAG = "BluetoothService";
	/**
	 * The standard Bluetooth Serial Port Profile UUID; both socket kinds in ConnectThread look up
	 * this service record.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Link states, sent to the handler as MESSAGE_STATE_CHANGE with the state in arg1
	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final Context mContext;
	private final Handler mHandler;
	private final BluetoothAdapter mAdapter;
	/**
	 * Filled by ConnectedThread and drained by getitJava on the caller's thread. The blocking
	 * queue is the only hand-off between them, and it is cleared on each new link and by
	 * flushitJava.
	 */
	private final LinkedBlockingQueue<Byte> mReceived = new LinkedBlockingQueue<Byte>();
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState = STATE_NONE;

	/**
	 * The device of the last connect, kept after the link drops so it can be connected again.
	 */
	public BluetoothDevice mDevice;

	/**
	 * Progress of a native task: the callbacks store it here and publish it through progTask. A
	 * set progCanceled makes the callbacks answer non-zero so the native loop stops.
	 */
	public volatile boolean progCanceled;
	public volatile int progProgress;
	public volatile String progMessage;
	public volatile int progMsgType;
	public ProgressAsyncTask progTask;

	public BluetoothService(Context context, Handler handler) {
		mContext = context.getApplicationContext();
		mHandler = handler;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	public BluetoothAdapter getAdapter() {
		return mAdapter;
	}

	public synchronized int getState() {
		return mState;
	}

	public synchronized void setState(int state) {
		mState = state;
		// Every change reaches the handler, even a repeat of the same state; arg2 is always -1.
		mHandler.obtainMessage(MainActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	/**
	 * Starts connecting to the device; the handler hears STATE_CONNECTED once the link is up, or STATE_NONE
	 * if it fails.
	 */
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		// Cancels any earlier attempt or link first, so connected() and connectionEnded ignore
		// late results from the old threads.
		stopThreads();
		mDevice = device;
		mConnectThread = new ConnectThread(device, secure);
		mConnectThread.start();
		// Set after start, but the lock is held, so a fast failure's STATE_NONE or a fast
		// STATE_CONNECTED still lands after CONNECTING.
		setState(STATE_CONNECTING);
	}

	/**
	 * Connects to mDevice unless a link is up or coming up, then waits up to timeout ms for it.
	 * Returns true when connected; a failed or missing device returns at once with false.
	 */
	public boolean waitConnect(int timeout) {
		synchronized (this) {
			if (mState != STATE_CONNECTED && mState != STATE_CONNECTING) {
				if (mDevice == null)
					return false;
				// Always reconnects with secure set to true, whatever the last connect used.
				connect(mDevice, true);
			}
		}
		// Waits outside the lock, because the connect thread needs the lock to report its result.
		long end = System.currentTimeMillis() + timeout;
		// Polls every 10 ms, so a timeout of 3000 gives about 300 polls. A drop to STATE_NONE ends
		// the wait at once.
		while (getState() == STATE_CONNECTING && System.currentTimeMillis() < end) {
			delayitJava((short) 10);
		}
		return getState() == STATE_CONNECTED;
	}

	public synchronized void stop() {
		stopThreads();
		setState(STATE_NONE);
	}

	/**
	 * Callers hold the lock.
	 */
	private void stopThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	private synchronized void connected(ConnectThread from, BluetoothSocket socket) {
		if (from != mConnectThread)
			return; // stopped or replaced while connecting
		mConnectThread = null;
		// Bytes left over from an earlier link are dropped before the new reader starts.
		mReceived.clear();
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		setState(STATE_CONNECTED);
	}

	private synchronized void connectionEnded(Thread from) {
		// Ignores threads that were already replaced, so an old link ending cannot knock a newer
		// one back to STATE_NONE.
		if (from == mConnectThread || from == mConnectedThread) {
			mConnectThread = null;
			mConnectedThread = null;
			setState(STATE_NONE);
		}
	}

	/**
	 * Takes the thread under the lock but writes outside it, so a slow write does not hold up
	 * state changes. With no link, the bytes are dropped.
	 */
	private void write(byte[] bytes) {
		ConnectedThread link;
		synchronized (this) {
			link = mConnectedThread;
		}
		if (link != null)
			link.write(bytes);
	}

	/***********************************************************************************************
	 * Calls made by the native libraries
	 ***********************************************************************************************/
	public void putitJava(byte what) {
		write(new byte[] { what });
	}

	/**
	 * Sends a whole packet, preceded by the start-of-header byte '[' when sendSOH is non-zero.
	 */
	public void putnJava(byte[] p, byte sendSOH) {
		if (sendSOH != 0)
			putitJava((byte) '[');
		write(p);
	}

	/**
	 * Takes the next received byte (0..255), waiting up to timeout ms; -1 when none came.
	 */
	public short getitJava(short timeout) {
		try {
			Byte b = mReceived.poll(timeout, TimeUnit.MILLISECONDS);
			// Masks to 0..255, so a received 0xFF comes back as 255 and is not mistaken for -1.
			return (b == null) ? -1 : (short) (b & 0xff);
		} catch (InterruptedException e) {
			// Keeps the interrupt flag set and reports no byte.
			Thread.currentThread().interrupt();
			return -1;
		}
	}

	public void flushitJava() {
		mReceived.clear();
	}

	public void delayitJava(short ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Records the baud rate the kit was switched to, so it is kept with the other settings.
	 */
	public void changeitJava(short baud) {
		MiscFuncs.AppSettings.lastbaud = baud;
		MiscFuncs.SaveAppSettings(mContext);
	}

	public short progressJava(short percent) {
		progProgress = percent;
		// Without a task, the progress is only stored.
		if (progTask != null)
			progTask.myPublishProgress();
		// 1 asks the native loop to stop; 0 lets it go on.
		return (short) (progCanceled ? 1 : 0);
	}

	public short messageJava(byte type, String msg) {
		progMsgType = type;
		progMessage = msg;
		if (progTask != null)
			progTask.myPublishProgress();
		return (short) (progCanceled ? 1 : 0);
	}

	/**
	 * Opens the RFCOMM socket off the UI thread, since connect blocks.
	 */
	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private final boolean mmSecure;
		private BluetoothSocket mmSocket;

		ConnectThread(BluetoothDevice device, boolean secure) {
			mmDevice = device;
			mmSecure = secure;
		}

		public void run() {
			try {
				mmSocket = mmSecure ? mmDevice.createRfcommSocketToServiceRecord(SPP_UUID)
						: mmDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
				mmSocket.connect();
			} catch (IOException e) {
				Log.e(TAG, "connect failed", e);
				// Closes a half-opened socket before reporting the failure.
				cancel();
				connectionEnded(this);
				return;
			}
			connected(this, mmSocket);
		}

		void cancel() {
			try {
				if (mmSocket != null)
					mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
	}

	/**
	 * Reads the open link into the receive buffer until it drops.
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private InputStream mmIn;
		private OutputStream mmOut;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			try {
				mmIn = socket.getInputStream();
				mmOut = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "no streams", e);
			}
		}

		public void run() {
			byte[] buffer = new byte[256];
			try {
				while (true) {
					int n = mmIn.read(buffer);
					// -1 means the stream has ended, so the link is treated as closed.
					if (n < 0)
						break;
					for (int i = 0; i < n; i++)
						mReceived.offer(buffer[i]);
				}
			} catch (IOException e) {
				Log.e(TAG, "link lost", e);
			}
			// Reached both on a clean end and on an IOException, including the one cancel causes
			// by closing the socket.
			connectionEnded(this);
		}

		void write(byte[] bytes) {
			try {
				mmOut.write(bytes);
				mmOut.flush();
			} catch (IOException e) {
				Log.e(TAG, "write failed", e);
			}
		}

		void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
	}
}
