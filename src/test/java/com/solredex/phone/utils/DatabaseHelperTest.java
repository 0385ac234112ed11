/*
 * Robolectric tests check DatabaseHelper against the shipped country database, the saved user and
 * registration draft, the call log and the fee-rate table. Writes go through AppManager or a
 * helper, and reads come back through a newly built helper. The first test reads the country list
 * that AppManager already holds and compares it with a direct read-only count of the country
 * table, so it relies on the application's start having loaded that list.
 */
package com.solredex.phone.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import com.solredex.phone.AppManager;
import com.solredex.phone.model.CountryInfo;
import com.solredex.phone.model.FeeRate;
import com.solredex.phone.model.call.CallInfo;
import com.solredex.phone.model.call.CallState;
import com.solredex.phone.model.call.CallType;
import com.solredex.phone.model.user.RegInfo;
import com.solredex.phone.model.user.UserInfo;
import com.solredex.phone.model.user.UserPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * Each call builds a new DatabaseHelper on the application context, so a read that follows a
     * write goes through another instance than the one that saved, much as after a restart.
     */
    private DatabaseHelper helper() {
        return new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    @Test
    public void loadsShippedCountriesLongestCodeFirst() {
        // loaded by the application's own start
        List<CountryInfo> countries = AppManager.getInstance().getCountryInfoList();
        // Counts the table's rows without going through the loader, so the equality below shows no
        // country row was dropped or duplicated while loading.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("country_info.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(android.database.DatabaseUtils.queryNumEntries(db, "country"), countries.size());
        db.close();
        // A floor on the size, so an empty or cut-down table fails here and not only through later
        // lookups.
        assertTrue(countries.size() > 200);
        // code desc: a longer dial code comes before its shorter prefix, e.g. Jamaica 1876 before the US 1
        int jamaica = -1, us = -1;
        // putIfAbsent keeps the ISO of the earliest country listed for each dial code, which the
        // owners check at the end of the test compares with.
        Map<String, String> firstByCode = new HashMap<>();
        for (int i = 0; i < countries.size(); i++) {
            CountryInfo c = countries.get(i);
            firstByCode.putIfAbsent(c.getCountryCode(), c.getCountryIso());
            // The ISO is the failure message, so an empty entry is named in the report.
            assertFalse(c.getCountryIso(), c.isEmpty());
            if (i > 0) {
                // Codes are compared as numbers, not strings, and must never rise from one entry
                // to the next: for example 1876 followed by 1 passes, since 1876 >= 1.
                assertTrue(Integer.parseInt(countries.get(i - 1).getCountryCode()) >= Integer.parseInt(c.getCountryCode()));
            }
            if (c.getCountryIso().equals("JM")) jamaica = i;
            if (c.getCountryIso().equals("US")) us = i;
            if (c.getCountryIso().equals("CN")) {
                assertEquals("86", c.getCountryCode());
                assertEquals("China", c.getCountryName());
                // The round flag image must be stored as non-empty bytes.
                assertTrue(c.getRoundImageByte().length > 0);
            }
        }
        // If JM were absent, jamaica would stay -1 and get(-1) would throw, so a missing row fails
        // the test.
        assertEquals("1876", countries.get(jamaica).getCountryCode());
        assertTrue(jamaica < us);
        // where countries share a code, the code's own country comes first among them
        String[] owners = {"1", "US", "7", "RU", "39", "IT", "44", "GB", "47", "NO", "61", "AU", "212", "MA",
                "262", "RE", "290", "SH", "358", "FI", "590", "GP", "599", "CW"};
        // owners holds code and ISO pairs, so the loop steps by two: at i = 0 it expects code "1"
        // to map first to "US".
        for (int i = 0; i < owners.length; i += 2) {
            assertEquals(owners[i + 1], firstByCode.get(owners[i]));
        }
    }

    @Test
    public void savesAndReloadsUserAndRegistration() {
        // Before any save, loadUserInfo still returns an object, only with a null mobile.
        assertEquals(null, helper().loadUserInfo().getMobile());

        UserInfo user = new UserInfo();
        user.setMobile("8618612345678");
        user.setNickName("Li");
        UserPhone phone = new UserPhone();
        phone.setId("0055558618612345678");
        user.setUserPhone(phone);
        // Saved through AppManager and read through a helper, so both must use the same storage.
        AppManager.getInstance().saveUserInfo(user);
        UserInfo loaded = helper().loadUserInfo();
        assertEquals("8618612345678", loaded.getMobile());
        assertEquals("Li", loaded.getNickName());
        // The nested UserPhone id must persist along with the user.
        assertEquals("0055558618612345678", loaded.getUserPhone().getId());

        // a draft saved twice stays one row: the second one is what comes back
        RegInfo reg = new RegInfo();
        reg.setCountryCode("86");
        reg.setCountryIso("CN");
        reg.setLocalNumber("18600000000");
        AppManager.getInstance().saveRegInfo(reg);
        RegInfo again = new RegInfo();
        again.setCountryCode("44");
        again.setCountryIso("GB");
        again.setCountryName("United Kingdom");
        again.setLocalNumber("2071234567");
        again.setNickName("Sam");
        again.setAvatar("/avatar.png");
        // The second draft also sets name, nickname and avatar, which the first lacked, so each of
        // those fields is checked on reload.
        AppManager.getInstance().saveRegInfo(again);
        RegInfo draft = helper().loadRegInfo();
        assertEquals("44", draft.getCountryCode());
        assertEquals("GB", draft.getCountryIso());
        assertEquals("United Kingdom", draft.getCountryName());
        assertEquals("2071234567", draft.getLocalNumber());
        assertEquals("Sam", draft.getNickName());
        assertEquals("/avatar.png", draft.getAvatar());
    }

    @Test
    public void callLogSurvivesRestartInOrderAndDeletes() {
        // The two calls are 100_000 ms apart and differ in state, type, direction and flags, so a
        // field swapped between rows would show.
        CallInfo first = call(1_600_000_000_000L, CallState.INCOMING_MISSED, CallType.APP_TO_PSTN, Call.Dir.Incoming);
        first.setIsFriend(true);
        CallInfo second = call(1_600_000_100_000L, CallState.OUTGOING_BUSY, CallType.APP_TO_MULTI, Call.Dir.Outgoing);
        second.setDisplayNumberChanged(true);
        helper().addCallInfo(first);
        helper().addCallInfo(second);

        List<CallInfo> log = helper().loadingCdrs();
        assertEquals(2, log.size());
        // oldest first, as CallLogManager keeps it (the adapter shows the last one on top)
        CallInfo a = log.get(0), b = log.get(1);
        assertEquals(1_600_000_000_000L, a.getStartOrEndTime());
        assertEquals(CallState.INCOMING_MISSED, a.getCallState());
        assertEquals(CallType.APP_TO_PSTN, a.getCallType());
        assertEquals(Call.Dir.Incoming, a.getCallDir());
        assertTrue(a.isFriend());
        // The flag never set on the first call must come back false.
        assertFalse(a.isDisplayNumberChanged());
        assertEquals(CallState.OUTGOING_BUSY, b.getCallState());
        assertEquals(CallType.APP_TO_MULTI, b.getCallType());
        assertEquals(Call.Dir.Outgoing, b.getCallDir());
        assertFalse(b.isFriend());
        assertTrue(b.isDisplayNumberChanged());

        // an entry loaded after a restart can still be deleted
        helper().deleteCallInfo(a.getUuid());
        List<CallInfo> rest = helper().loadingCdrs();
        assertEquals(1, rest.size());
        // The survivor is matched against the uuid the object had before it was saved.
        assertEquals(second.getUuid(), rest.get(0).getUuid());
    }

    @Test
    public void feeRatesCoverEveryDialCode() {
        // Each dial code in the country table needs at least one non-empty rate whose area code
        // equals it exactly.
        List<FeeRate> rates = helper().loadingA2ZFeeRates();
        for (CountryInfo c : helper().loadingCountryInfos()) {
            boolean found = false;
            for (FeeRate r : rates) {
                // |= keeps found true once any rate matches.
                found |= r.getAreaCode().equals(c.getCountryCode()) && !r.isEmpty();
            }
            assertTrue(c.getCountryIso(), found);
        }
        // a rate not yet set goes through a parcel as an empty rate
        Parcel parcel = Parcel.obtain();
        new FeeRate().writeToParcel(parcel, 0);
        // Rewinds to the start, otherwise reading would begin after the written data.
        parcel.setDataPosition(0);
        assertTrue(FeeRate.CREATOR.createFromParcel(parcel).isEmpty());
    }

    /**
     * Every call shares the same remote number, display number and callee ncc; only time, state,
     * type and direction vary.
     */
    private static CallInfo call(long time, CallState state, CallType type, Call.Dir dir) {
        CallInfo c = new CallInfo();
        c.setStartOrEndTime(time);
        c.setCallState(state);
        c.setCallType(type);
        c.setCallDir(dir);
        c.setRemoteNumber("4420712345");
        c.setRemoteDisplayNumber("+44 20 7123 45");
        c.setCalleeNcc("44");
        return c;
    }
}
