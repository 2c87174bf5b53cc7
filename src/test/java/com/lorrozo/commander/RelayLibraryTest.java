/*
 * Runs under Robolectric against a Phone that setUp gets from Phone.connected() and tearDown
 * stops, and calls the static RelayAPI and HexUploadLib entry points directly instead of through a
 * screen. The tests check read retries on garbled replies, date ordering, the parameter range
 * check, how units and the CT ratio scale currents and waves, the standard or special CT class,
 * and parsing of a firmware header. Several tests call ReadRelayJava before they touch parameters.
 * CTSpecial gives a different answer before and after that read.
 */
package com.lorrozo.commander;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the native libraries that the screens rest on, called as the screens call them. */
@RunWith(RobolectricTestRunner.class)
public class RelayLibraryTest {
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = Phone.connected();
    }

    @After
    public void tearDown() {
        phone.relay.stop();
    }

    private static long parm(short id) {
        return RelayAPI.GetParm(id).val;
    }

    @Test
    public void garbledAnswersAreAskedForAgainThreeTimes() {
        // Two garbled replies still end in a good read returning 0, but three end in
        // ERR_READ_FAIL, so a read gets past at most two bad replies. After the failed read,
        // VAL_NULL reports itself as not valid.
        phone.relay.garbleReplies(2);
        assertEquals(0, RelayAPI.NativeCalls.ReadRelayJava());
        phone.relay.garbleReplies(3);
        assertEquals(RelayAPI.ERR_READ_FAIL, RelayAPI.NativeCalls.ReadRelayJava());
        assertEquals(false, RelayAPI.GetVal(RelayAPI.VAL_NULL).valid);
    }

    @Test
    public void datesCompareByYearThenMonthThenDay() {
        // Dates are packed as hex digits month, day, year, so 0x10122018 is 10/12/2018. The third
        // case shows the year decides first, because December 2018 still comes before January
        // 2019. The last case shows the day decides when month and year match.
        assertEquals(1, RelayAPI.NativeCalls.DateCompJava(0x10122018L, 0x03152017L));
        assertEquals(0, RelayAPI.NativeCalls.DateCompJava(0x03152017L, 0x03152017L));
        assertEquals(-1, RelayAPI.NativeCalls.DateCompJava(0x12312018L, 0x01012019L));
        assertEquals(1, RelayAPI.NativeCalls.DateCompJava(0x03162017L, 0x03152017L));
    }

    @Test
    public void rangeCheckTakesBothEndsAndRefusesPastThem() {
        RelayAPI.NativeCalls.ReadRelayJava();
        RelayAPI.NativeCalls.SetParmJava(RelayAPI.PARM_RV, 100);
        RelayAPI.NativeCalls.SetParmJava(RelayAPI.PARM_RA, -25);
        assertEquals(0, RelayAPI.NativeCalls.ParmsCheckJava());
        RelayAPI.NativeCalls.SetParmJava(RelayAPI.PARM_RV, 101);
        assertEquals(RelayAPI.ERR_PARMRANGE, RelayAPI.NativeCalls.ParmsCheckJava());
        // PARM_RV is moved off 101 before PARM_RA goes to -26, so the check no longer sees the
        // first out-of-range value.
        RelayAPI.NativeCalls.SetParmJava(RelayAPI.PARM_RV, 0);
        RelayAPI.NativeCalls.SetParmJava(RelayAPI.PARM_RA, -26);
        assertEquals(RelayAPI.ERR_PARMRANGE, RelayAPI.NativeCalls.ParmsCheckJava());
    }

    @Test
    public void currentsFollowTheUnitsAndTheCtRatio() {
        RelayAPI.NativeCalls.ReadRelayJava();
        RelayAPI.NativeCalls.SetUnitsJava(RelayAPI.U_PROTECTOR, 1);
        assertEquals(64, parm(RelayAPI.PARM_ST));          // 4 mA x 800:5 = 0.64 A
        assertEquals(1600, RelayAPI.GetVal(RelayAPI.VAL_I1).val);
        // PARM_ST is set to 128 in protector units and reads 80 in relay units, a factor of 1.6 at
        // this CT ratio, the same as 40 to 64 in the first check.
        RelayAPI.NativeCalls.SetParmJava(RelayAPI.PARM_ST, 128);
        RelayAPI.NativeCalls.SetUnitsJava(RelayAPI.U_RELAY, 1);
        assertEquals(80, parm(RelayAPI.PARM_ST));
        RelayAPI.NativeCalls.SetUnitsJava(RelayAPI.U_PERCENT, 1);
        assertEquals(160, parm(RelayAPI.PARM_ST));         // 8 mA of 5 A = 0.16 %
        // After the CT ratio is doubled to 1600, the same setting reads 256, twice 128. The
        // relay-side 80 is kept, and only the protector figure follows the ratio.
        RelayAPI.NativeCalls.SetParmJava(RelayAPI.PARM_CTRATIO, 1600);
        RelayAPI.NativeCalls.SetUnitsJava(RelayAPI.U_PROTECTOR, 1);
        assertEquals(256, parm(RelayAPI.PARM_ST));
        long[] waves = RelayAPI.NativeCalls.GetWavesJava(RelayAPI.WAVES_I);
        // 1000 × √2 = 1414.2, rounded to 1414. A 1600:5 CT multiplies by 320, so the expected peak
        // is 452480, allowed to be off by 320, one relay step.
        long relayPeak = Math.round(1000 * Math.sqrt(2));
        long peak = 0;
        // Trace 3 starts at index 1 + 3 × 166 = 499, after one leading entry and three traces of
        // 166 samples.
        for (int i = 0; i < 166; i++) peak = Math.max(peak, waves[1 + 3 * 166 + i]);
        assertEquals(relayPeak * 320, peak, 320);          // protector amps x10000
    }

    @Test
    public void ctRatioOffTheStandardListIsSpecial() {
        // CTSpecial answers 0 before any read. It gives CT_STANDARD for the ratio read from the
        // relay and CT_SPECIAL once the ratio is set to 850.
        assertEquals(0, RelayAPI.NativeCalls.CTSpecial());
        RelayAPI.NativeCalls.ReadRelayJava();
        assertEquals(RelayAPI.CT_STANDARD, RelayAPI.NativeCalls.CTSpecial());
        RelayAPI.NativeCalls.SetParmJava(RelayAPI.PARM_CTRATIO, 850);
        assertEquals(RelayAPI.CT_SPECIAL, RelayAPI.NativeCalls.CTSpecial());
    }

    @Test
    public void firmwareHeaderNeedsItsThreeFields() {
        assertEquals(HexUploadLib.FILETYPE_FRWFILE, HexUploadLib.NativeCalls.SetHexFileMetaData("$FRW,09,612,10122018".getBytes()));
        // The three fields after $FRW come back as hex numbers behind a leading 0.
        assertArrayEquals(new long[] {0, 0x09, 0x612, 0x10122018}, HexUploadLib.NativeCalls.GetHexFileMetaData());
        // When the date field is missing, the type is unknown and the leading entry becomes 1.
        assertEquals(HexUploadLib.FILETYPE_UNKNOWN, HexUploadLib.NativeCalls.SetHexFileMetaData("$FRW,09,612".getBytes()));
        assertEquals(1, HexUploadLib.NativeCalls.GetHexFileMetaData()[0]);
        assertEquals(HexUploadLib.FILETYPE_UNKNOWN, HexUploadLib.NativeCalls.SetHexFileMetaData(":100000004420823CFDE6F1C26B30F90EC7DD01E40D".getBytes()));
        assertEquals(HexUploadLib.FILETYPE_UNKNOWN, HexUploadLib.NativeCalls.SetHexFileMetaData(null));
    }
}
