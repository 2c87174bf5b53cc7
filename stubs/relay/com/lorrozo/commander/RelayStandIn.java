/*
 * Stand-in for the network-protector relay at the far end of the Bluetooth link, a device that is
 * not rebuilt: it keeps its values and parameters, answers reads, stores writes, acts on commands,
 * builds its waveforms from its own readings and takes firmware uploads. It sits on the test
 * classpath and is joined to Robolectric's Bluetooth socket.
 *
 * It speaks the link format that stubs/native/link.h describes:
 *   every packet, either way:  '['  cmd  len  data[len]  csum   (csum = (cmd + len + data) & 0xff)
 *   'I' -> [protocol]   'G' [table, first, count] -> count x [valid, int32]   'S' [first, count, int32...]
 *   'D' [command, int32] -> [result]   'W' [which, block] -> 83 x int16   'L' [0] or [1, uint16]
 *   'P' [user version, 4 hash words]   'B' [target]   'H' [firmware line] -> [0 or 1 bad]   'F'
 * Answers carry the request's letter, or 'N' when the relay cannot take the request.
 *
 * Its starting state: a WH relay, software version 9, protocol version 11, code date 03/15/2017,
 * closed, not blocked, not at factory defaults, with relaxed close, a clock, a v3 comm board with
 * a DNP address and profile, and INCOM.
 */
package com.lorrozo.commander;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class RelayStandIn implements Runnable {
    public static final String ADDRESS = "00:12:6F:00:00:01";
    public static final String NAME = "NWP Relay";

    private static final long[][] START_VALS = {
        {1, 1202}, {2, 1198}, {3, 1205}, {4, 15}, {5, 12}, {6, 18}, {7, 1000}, {8, 950}, {9, 1020},
        {10, 12}, {11, 8}, {12, 15}, {13, 31}, {16, 0}, {17, 0x0960}, {18, 9}, {20, 1234}, {21, 45678},
        {22, 2}, {31, 0}, {32, 0}, {33, 1}, {34, 0}, {35, 0x03152017}, {39, 0}, {40, 0}, {41, 0}, {43, 0},
        {44, 1}, {46, 0}, {48, 0}, {50, 0}, {53, 0}, {63, 0}, {65, 0}, {66, 0}, {67, 1}, {68, 1500000000},
        {69, 250}, {70, 500}, {71, 120}, {72, 0}, {73, 330}, {74, 75}, {75, 1000}, {76, 5}, {78, 0},
        {79, 16}, {80, 13}, {81, 19}, {82, 1}, {83, 11}, {84, 3}, {86, 0}, {87, 1210}, {88, 1207}, {89, 1212},
        {98, 1}, {101, 7}, {106, 0x1A2B3C4D}, {107, 0x11223344}, {108, 0x55667788}, {109, 0x0BADF00D},
        {113, 0}, {114, 0}, {119, 0}, {120, 0}, {121, 0}, {122, 0}, {123, 1}, {153, 1}, {173, 0}, {174, 0},
    };
    private static final long[][] DEFAULT_PARMS = {
        {1, 10}, {2, -5}, {3, 40}, {4, 20000}, {5, 10}, {6, 5000}, {7, 50000}, {8, 0}, {9, 0}, {10, 5},
        {11, 0}, {12, 0}, {13, 800}, {14, 0}, {15, 2}, {16, 90}, {18, 60}, {19, 0}, {21, 6}, {22, 0},
        {23, 90}, {24, 0}, {31, 0}, {32, 0}, {36, 0}, {37, 3}, {38, 10}, {39, 15}, {40, 30}, {49, 0},
        {50, 0}, {51, 2}, {52, 20}, {53, 5}, {56, 90}, {59, 0}, {60, 5}, {61, 0}, {62, 30}, {63, 0},
        {64, 125}, {65, 8}, {66, 1}, {67, 100}, {68, 0}, {69, 5}, {71, 0}, {72, 0}, {73, 0}, {74, 0},
        {75, 0}, {77, 0}, {78, 0}, {79, 50000}, {134, 50}, {135, 10}, {136, 0}, {154, 1}, {155, 0},
        {156, 0}, {157, 0}, {158, 0}, {159, 0}, {160, 0}, {161, 0}, {162, 0}, {163, 0}, {164, 0},
    };
    private static final int SAMPLES = 166, BLOCK = 83;

    private final long[] vals = new long[175];
    private final boolean[] valOk = new boolean[175];
    private final long[] parms = new long[171];
    private final boolean[] parmOk = new boolean[171];
    private int protocol = RelayAPI.V9PROTOVER;
    private boolean inLoader, loseSettings, loseDnpProfile;
    private int loaderTarget;
    private String loaderHeader;
    private volatile char holdOn;
    private volatile int garble;
    private final Semaphore held = new Semaphore(0), go = new Semaphore(0);
    private InputStream in;
    private OutputStream out;
    private Thread thread;
    private volatile boolean running;

    public RelayStandIn() {
        for (long[] v : START_VALS) setVal((short) v[0], v[1]);
        for (long[] p : DEFAULT_PARMS) setParm((short) p[0], p[1]);
    }

    /** Joins the relay to the Bluetooth socket the phone opens to the device, and starts it. */
    public void attach(BluetoothDevice device) throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        in = shadowOf(socket).getOutputStreamSink();
        out = shadowOf(socket).getInputStreamFeeder();
        running = true;
        thread = new Thread(this, "relay");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        running = false;
        go.release();
        if (thread != null) thread.interrupt();
    }

    public synchronized void setVal(short id, long v) { vals[id] = v; valOk[id] = true; }
    public synchronized void dropVal(short id) { valOk[id] = false; }
    public synchronized long getVal(short id) { return vals[id]; }
    public synchronized void setParm(short id, long v) { parms[id] = v; parmOk[id] = true; }
    public synchronized void dropParm(short id) { parmOk[id] = false; }
    public synchronized long getParm(short id) { return parms[id]; }
    public synchronized void setProtocol(int version) { protocol = version; }
    /** A relay left in its loader (by a broken upload) takes uploads but cannot be read. */
    public synchronized void setInLoader(boolean loader) { inLoader = loader; }
    public synchronized boolean isInLoader() { return inLoader; }
    /** What a new firmware loses: the settings (back to factory defaults) and the DNP profile. */
    public synchronized void setUpgradeLoses(boolean settings, boolean dnpProfile) { loseSettings = settings; loseDnpProfile = dnpProfile; }

    /** Keeps the next request with this letter until release(), so a test can act meanwhile. */
    public void holdOn(char cmd) { holdOn = cmd; }
    public boolean awaitHeld() throws InterruptedException { return held.tryAcquire(10, TimeUnit.SECONDS); }
    public void release() { go.release(); }
    /** Sends the next answers with a wrong checksum, as a noisy link would. */
    public void garbleReplies(int count) { garble = count; }

    @Override
    public void run() {
        while (running) {
            try {
                if (in.read() != '[') continue;
                int cmd = in.read(), len = in.read(), sum = cmd + len;
                byte[] data = new byte[len];
                for (int i = 0; i < len; i++) sum += (data[i] = (byte) in.read());
                if (in.read() != (sum & 0xff)) continue; // garbled: the phone asks again
                if (cmd == holdOn) {
                    holdOn = 0;
                    held.release();
                    go.acquireUninterruptibly();
                }
                byte[] reply;
                synchronized (this) {
                    reply = answer(cmd, data);
                }
                send(reply == null ? 'N' : cmd, reply == null ? new byte[0] : reply);
            } catch (IOException e) {
                // The phone thread that wrote last has ended; wait for the next writer.
                try {
                    Thread.sleep(5);
                } catch (InterruptedException stop) {
                    return;
                }
            }
        }
    }

    private void send(int cmd, byte[] data) throws IOException {
        int sum = cmd + data.length;
        for (byte b : data) sum += b & 0xff;
        if (garble > 0) {
            garble--;
            sum++;
        }
        out.write(new byte[] {'[', (byte) cmd, (byte) data.length});
        out.write(data);
        out.write(sum & 0xff);
        out.flush();
    }

    private byte[] answer(int cmd, byte[] d) {
        // Its loader takes only firmware lines; out of the loader, only a new upload may start.
        if (cmd != 'B' && inLoader != ("HF".indexOf(cmd) >= 0)) return null;
        switch (cmd) {
            case 'I':
                return new byte[] {(byte) protocol};
            case 'G': {
                boolean parmTable = d[0] == 1;
                int first = d[1] & 0xff, count = d[2] & 0xff;
                byte[] r = new byte[count * 5];
                for (int i = 0; i < count; i++) {
                    int id = first + i;
                    boolean ok = parmTable ? parmOk[id] : valOk[id];
                    r[i * 5] = (byte) (ok ? 1 : 0);
                    put32(r, i * 5 + 1, parmTable ? parms[id] : vals[id]);
                }
                return r;
            }
            case 'S':
                for (int i = 0; i < (d[1] & 0xff); i++) {
                    int id = (d[0] & 0xff) + i;
                    if (parmOk[id]) parms[id] = int32(d, 2 + i * 4);
                }
                return new byte[] {0};
            case 'D':
                return new byte[] {(byte) doIt(d[0], int32(d, 1))};
            case 'W':
                return waves(d[0], d[1]);
            case 'L': {
                if (!parmOk[RelayAPI.PARM_DNP_ADDR]) return new byte[] {RelayAPI.ERR_NOTSUPPORTED, 0, 0};
                if (d[0] == 1) parms[RelayAPI.PARM_DNP_ADDR] = (d[1] & 0xff) | ((d[2] & 0xff) << 8);
                long a = parms[RelayAPI.PARM_DNP_ADDR];
                return new byte[] {0, (byte) a, (byte) (a >> 8)};
            }
            case 'P':
                setVal(RelayAPI.VAL_DNPPROF_R_USERVER, int32(d, 0));
                for (int i = 0; i < 4; i++) setVal((short) (RelayAPI.VAL_DNPPROF_R_HASH_0 + i), int32(d, 4 + i * 4));
                setVal(RelayAPI.VAL_DNPPROF_DEFAULTS, 0);
                return new byte[] {0};
            case 'B':
                inLoader = true;
                loaderTarget = d[0];
                loaderHeader = null;
                return new byte[] {0};
            case 'H':
                return new byte[] {(byte) (takeLine(new String(d)) ? 0 : 1)};
            case 'F':
                return new byte[] {(byte) (runNewFirmware() ? 0 : 1)};
            default:
                return null;
        }
    }

    private int doIt(int what, long arg) {
        boolean cutoff = vals[RelayAPI.VAL_REASONCUTOFF] != 0;
        switch (what) {
            case RelayAPI.DO_TRIP:
            case RelayAPI.DO_CLOSE:
                if (cutoff) return RelayAPI.ERR_CMD_FAIL;
                operate(what == RelayAPI.DO_TRIP ? RelayAPI.STATE_OPEN : RelayAPI.STATE_CLOSE);
                return 0;
            case RelayAPI.DO_BLOCK:
            case RelayAPI.DO_UNBLOCK:
                if (cutoff) return RelayAPI.ERR_CMD_FAIL;
                vals[RelayAPI.VAL_BLOCK] = (what == RelayAPI.DO_BLOCK) ? 1 : 0;
                if (what == RelayAPI.DO_BLOCK) operate(RelayAPI.STATE_OPEN);
                return 0;
            case RelayAPI.DO_RELAXCLOSE:
                if (vals[RelayAPI.VAL_RELAXED] != 1) return RelayAPI.ERR_CMD_NA;
                if (cutoff) return RelayAPI.ERR_CMD_FAIL;
                vals[RelayAPI.VAL_RELAXEDACTIVE] = 1;
                return 0;
            case RelayAPI.DO_SAFECLOSE:
                if (cutoff) return RelayAPI.ERR_CMD_FAIL;
                if (vals[RelayAPI.VAL_BLOCK] != 0 || vals[RelayAPI.VAL_REASONPHANG] != 0 || vals[RelayAPI.VAL_NETVOLTSLOW] != 0)
                    return RelayAPI.ERR_NOTSAFEFORCLOSE;
                operate(RelayAPI.STATE_CLOSE);
                return 0;
            case RelayAPI.DO_SETRTC:
                if (!valOk[RelayAPI.VAL_RTC]) return RelayAPI.ERR_CMD_NA;
                vals[RelayAPI.VAL_RTC] = arg;
                return 0;
            case RelayAPI.DO_DEFAULTS:
                for (long[] p : DEFAULT_PARMS) if (parmOk[(int) p[0]]) parms[(int) p[0]] = p[1];
                vals[RelayAPI.VAL_FACDEFAULTS] = 0;
                return 0;
            case RelayAPI.DO_DIGOUT1_ON: vals[RelayAPI.VAL_READDIGOUT1] = 1; return 0;
            case RelayAPI.DO_DIGOUT1_OFF: vals[RelayAPI.VAL_READDIGOUT1] = 0; return 0;
            case RelayAPI.DO_DIGOUT2_ON: vals[RelayAPI.VAL_READDIGOUT2] = 1; return 0;
            case RelayAPI.DO_DIGOUT2_OFF: vals[RelayAPI.VAL_READDIGOUT2] = 0; return 0;
            case RelayAPI.DO_DIGOUT3_ON: vals[RelayAPI.VAL_READDIGOUT3] = 1; return 0;
            case RelayAPI.DO_DIGOUT3_OFF: vals[RelayAPI.VAL_READDIGOUT3] = 0; return 0;
            default:
                return RelayAPI.ERR_CMD_NA;
        }
    }

    /** Moves the protector; each change of state is one operating cycle. */
    private void operate(int state) {
        if (vals[RelayAPI.VAL_STATE] != state) vals[RelayAPI.VAL_CYCLES]++;
        vals[RelayAPI.VAL_STATE] = state;
    }

    /**
     * Two cycles of each phase, 120 degrees apart: net volts x10 from the readings, then the
     * differential volts x100 (which 2) or currents in 0.1 mA (which 1), shifted by the phase
     * angles.
     */
    private byte[] waves(int which, int block) {
        byte[] r = new byte[BLOCK * 2];
        for (int i = 0; i < BLOCK; i++) {
            int n = block * BLOCK + i, trace = n / SAMPLES, phase = trace % 3;
            double amplitude, shift = 0;
            if (trace < 3) {
                amplitude = vals[RelayAPI.VAL_NV1 + phase];
            } else {
                amplitude = (which == RelayAPI.WAVES_V) ? vals[RelayAPI.VAL_VD1 + phase] * 10 : vals[RelayAPI.VAL_I1 + phase];
                shift = Math.toRadians(vals[RelayAPI.VAL_A1 + phase]);
            }
            double angle = 4 * Math.PI * (n % SAMPLES) / SAMPLES - phase * 2 * Math.PI / 3 - shift;
            long s = Math.round(amplitude * Math.sqrt(2) * Math.sin(angle));
            r[i * 2] = (byte) s;
            r[i * 2 + 1] = (byte) (s >> 8);
        }
        return r;
    }

    /** Takes the header or an Intel HEX line of a firmware file; false for a line that is wrong. */
    private boolean takeLine(String line) {
        if (line.startsWith("$FRW,")) {
            loaderHeader = line;
            return line.split(",").length == 4;
        }
        if (!line.startsWith(":") || line.length() % 2 == 0) return false;
        int sum = 0;
        for (int i = 1; i < line.length(); i += 2) sum += Integer.parseInt(line.substring(i, i + 2), 16);
        return (sum & 0xff) == 0;
    }

    /** Leaves the loader running the firmware sent: its version and code date come from its header. */
    private boolean runNewFirmware() {
        if (!inLoader || loaderHeader == null) return false;
        String[] f = loaderHeader.split(",");
        vals[RelayAPI.VAL_VERSION] = (Long.parseLong(f[1], 16) << 8) | (Long.parseLong(f[2], 16) >> 4);
        vals[RelayAPI.VAL_CODEDATE] = Long.parseLong(f[3], 16);
        vals[RelayAPI.VAL_RELAYTYPE] = (loaderTarget == HexUploadLib.TARGET_MNPR9_GE) ? RelayAPI.TYPE_GE : RelayAPI.TYPE_WH;
        inLoader = false;
        if (loseSettings) {
            for (long[] p : DEFAULT_PARMS) if (parmOk[(int) p[0]]) parms[(int) p[0]] = p[1];
            vals[RelayAPI.VAL_FACDEFAULTS] = 1;
        }
        if (loseDnpProfile) {
            vals[RelayAPI.VAL_DNPPROF_R_USERVER] = 0;
            for (int i = 0; i < 4; i++) vals[RelayAPI.VAL_DNPPROF_R_HASH_0 + i] = 0;
            vals[RelayAPI.VAL_DNPPROF_DEFAULTS] = 1;
        }
        return true;
    }

    private static long int32(byte[] d, int at) {
        return (d[at] & 0xff) | ((d[at + 1] & 0xff) << 8) | ((d[at + 2] & 0xff) << 16) | (d[at + 3] << 24);
    }

    private static void put32(byte[] d, int at, long v) {
        for (int i = 0; i < 4; i++) d[at + i] = (byte) (v >> (8 * i));
    }
}
