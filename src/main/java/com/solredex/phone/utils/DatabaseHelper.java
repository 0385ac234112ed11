/*
 * Reads and writes the app's local SQLite files: country data, fee rates, call records, the stored
 * user and the registration data. Every method first asks getBaseDbFile for the file, which copies
 * a bundled asset of the same name into the app's database folder the first time, then opens it,
 * runs one query or write, and closes it. When the file can't be got or opened, list loaders
 * return an empty list, the user and registration loaders return null, and writers do nothing.
 * Read errors are caught and logged, and whatever was built before the error is returned. Call
 * states and types are stored as small integers, mapped in addCallInfo and back in loadingCdrs.
 */
package com.solredex.phone.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solredex.phone.model.CountryInfo;
import com.solredex.phone.model.FeeRate;
import com.solredex.phone.model.call.CallInfo;
import com.solredex.phone.model.call.CallState;
import com.solredex.phone.model.call.CallType;
import com.solredex.phone.model.user.RegInfo;
import com.solredex.phone.model.user.UserInfo;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.linphone.core.Call;

public class DatabaseHelper {

    /**
     * Each database name is also the name of the asset copied on first use, and each table
     * constant names a table queried inside that file.
     */
    private static final String country_info_db_name = "country_info.db";
    private static final String country_info_db_table_country = "country";
    private static final String a2z_fee_rates_db_name = "a2z_fee_rates.db";
    private static final String a2z_fee_rates_db_table_rates = "rates";
    private static final String call_details_record_db_name = "call_details_record.db";
    private static final String call_details_record_db_table_call_info = "call_info";
    private static final String user_info_db_name = "user_info.db";
    private static final String user_info_db_table_user = "user";
    private static final String user_info_db_table_reg = "reg";

    /**
     * Used for the database path and for the assets, and held for the helper's lifetime.
     */
    private final Context context;

    public DatabaseHelper(Context context) {
        this.context = context;
    }

    // Country Info-related methods

    public List<CountryInfo> loadingCountryInfos() {
        // Returns one CountryInfo per row of the country table, sorted by the code column with the
        // highest first, or an empty list when the file can't be copied or opened.
        List<CountryInfo> countryInfos = new ArrayList<>();

        File dbFile = getBaseDbFile(country_info_db_name);
        if (dbFile == null) return countryInfos;
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        if (db == null || !db.isOpen()) return countryInfos;

        try {
            // The cursor is read by index, so a column added or moved here must be read at the
            // matching position below.
            String querySql = "select iso,code,other_codes,icon,name_ar,name_de,name_en,name_es,name_fr,name_pt,name_zh" +
                    " from " + country_info_db_table_country + " order by code desc";
            Cursor cursor = db.rawQuery(querySql, null);
            while (cursor.moveToNext()) {
                CountryInfo countryInfo = new CountryInfo();
                countryInfo.setCountryIso(cursor.getString(0));
                countryInfo.setCountryCode(cursor.getInt(1));

                String otherCodesString = cursor.getString(2);
                // other_codes holds a comma-separated list, so 44,441 becomes the two strings 44
                // and 441; when StringUtils.isEmptyOrNull rejects the value, otherCodes is left
                // unset.
                if (!StringUtils.isEmptyOrNull(otherCodesString)) {
                    String[] otherCodesArray = otherCodesString.split(",");
                    countryInfo.setOtherCodes(otherCodesArray);
                }

                // The round icon is read as raw bytes from a blob column.
                byte[] roundImageByte = cursor.getBlob(3);
                countryInfo.setRoundImageByte(roundImageByte);
                countryInfo.setNameAr(cursor.getString(4));
                countryInfo.setNameDe(cursor.getString(5));
                countryInfo.setNameEn(cursor.getString(6));
                countryInfo.setNameEs(cursor.getString(7));
                countryInfo.setNameFr(cursor.getString(8));
                countryInfo.setNamePt(cursor.getString(9));
                countryInfo.setNameZh(cursor.getString(10));

                countryInfos.add(countryInfo);
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DatabaseHelper", "Failed to get country info: " + e.getMessage());
        } finally {
            db.close();
        }

        return countryInfos;
    }

    // A to Z Fee Rates-related methods

    public List<FeeRate> loadingA2ZFeeRates() {
        // Returns every row of the rates table in no particular order, since the query has no
        // ORDER BY.
        List<FeeRate> a2ZFeeRates = new ArrayList<>();

        File dbFile = getBaseDbFile(a2z_fee_rates_db_name);
        if (dbFile == null) return a2ZFeeRates;

        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        if (db == null || !db.isOpen()) return a2ZFeeRates;

        try {
            String querySql = "select prefix,code,rate from " + a2z_fee_rates_db_table_rates;
            Cursor cursor = db.rawQuery(querySql, null);
            while (cursor.moveToNext()) {
                FeeRate feeRate = new FeeRate();
                feeRate.setPrefix(cursor.getString(0));
                feeRate.setAreaCode(cursor.getString(1));
                String rateString = cursor.getString(2);
                // Parsing the stored text into BigDecimal keeps the exact decimal digits, so 0.015
                // stays 0.015 rather than a binary approximation; a value BigDecimal can't parse
                // throws and ends the loop.
                feeRate.setRate(new BigDecimal(rateString));
                a2ZFeeRates.add(feeRate);
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DatabaseHelper", "Failed to get a to z fee rates: " + e.getMessage());
        } finally {
            db.close();
        }

        return a2ZFeeRates;
    }

    // CDR-related methods

    public List<CallInfo> loadingCdrs() {
        // Loads up to 50 call records with the greatest start_or_end_time and turns their stored
        // integer codes back into enums.
        List<CallInfo> cdrs = new ArrayList<>();

        File dbFile = getBaseDbFile(call_details_record_db_name);
        if (dbFile == null) return cdrs;

        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        if (db == null || !db.isOpen()) return cdrs;

        try {
            String querySql = "select local_number, remote_number, remote_name, remote_display_number, callee_type," +
                    " start_or_end_time, callee_ncc, call_direction, call_state, call_type, remote_head_image," +
                    " display_number_changed, is_friend, uuid" +
                    " from " + call_details_record_db_table_call_info + " order by start_or_end_time desc limit 50";
            Cursor cursor = db.rawQuery(querySql, null);
            while (cursor.moveToNext()) {
                CallInfo callInfo = new CallInfo();
                callInfo.setLoacalNumber(cursor.getString(0));
                callInfo.setRemoteNumber(cursor.getString(1));
                callInfo.setRemoteName(cursor.getString(2));
                callInfo.setRemoteDisplayNumber(cursor.getString(3));
                callInfo.setCalleeType(cursor.getInt(4));
                // The time is stored as text and parsed as a long; a non-numeric value throws, and
                // then the records read so far are returned newest first because the reversal
                // below is skipped.
                callInfo.setStartOrEndTime(Long.parseLong(cursor.getString(5)));
                callInfo.setCalleeNcc(cursor.getString(6));
                int direction = cursor.getInt(7);
                // Stored 0 means outgoing and any other value reads as incoming, matching the 0 or
                // 1 written by addCallInfo.
                callInfo.setCallDir(direction == 0 ? Call.Dir.Outgoing : Call.Dir.Incoming);
                // unknown stored values fall back to OUTGOING_CONNECTING
                CallState callState = CallState.OUTGOING_CONNECTING;
                // Inverse of the mapping in addCallInfo; code 10, written for OUTGOING_CONNECTING,
                // lands in the default.
                switch (cursor.getInt(8)) {
                    case 1:
                        callState = CallState.INCOMING_ANSWERED;
                        break;
                    case 2:
                        callState = CallState.INCOMING_MISSED;
                        break;
                    case 3:
                        callState = CallState.INCOMING_DECLINED;
                        break;
                    case 4:
                        callState = CallState.OUTGOING_ANSWERED;
                        break;
                    case 5:
                        callState = CallState.OUTGOING_MISSED;
                        break;
                    case 6:
                        callState = CallState.OUTGOING_DECLINED;
                        break;
                    case 7:
                        callState = CallState.OUTGOING_BUSY;
                        break;
                    case 8:
                        callState = CallState.OUTGOING_CANCELED;
                        break;
                    case 9:
                        callState = CallState.OUTGOING_FAILURE;
                        break;
                }
                callInfo.setCallState(callState);
                CallType callType = CallType.APP_TO_APP;
                int type = cursor.getInt(9);
                // Stored 1, and any value not listed, reads as APP_TO_APP.
                switch (type) {
                    case 2:
                        callType = CallType.APP_TO_PSTN;
                        break;
                    case 3:
                        callType = CallType.APP_TO_MULTI;
                        break;
                }
                callInfo.setCallType(callType);
                byte[] remoteHeadImage = cursor.getBlob(10);
                callInfo.setRemoteHeadImage(remoteHeadImage);
                int display = cursor.getInt(11);
                // Only 0 means true: addCallInfo writes 0 for true and -1 for false, so a stored
                // -1 reads back as false.
                callInfo.setDisplayNumberChanged(display == 0);
                int friend = cursor.getInt(12);
                // Same 0-means-true encoding as display_number_changed.
                callInfo.setIsFriend(friend == 0);
                callInfo.setUuid(cursor.getString(13));

                cdrs.add(callInfo);
            }
            // the 50 newest, oldest first like the in-memory call log
            Collections.reverse(cdrs);
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DatabaseHelper", "Failed to get a to z fee rates: " + e.getMessage());
        } finally {
            db.close();
        }

        return cdrs;
    }

    /**
     * Inserts one call record, turning its enums into the integer codes that loadingCdrs reads
     * back; it returns without writing when the file is unavailable.
     */
    public void addCallInfo(CallInfo callInfo) {
        File dbFile = getBaseDbFile(call_details_record_db_name);
        if (dbFile == null) return;
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        if (db == null || !db.isOpen()) return;

        ContentValues values = new ContentValues();
        values.put("uuid", callInfo.getUuid());
        values.put("local_number", callInfo.getLoacalNumber());
        values.put("remote_number", callInfo.getRemoteNumber());
        values.put("remote_name", callInfo.getRemoteName());
        values.put("remote_display_number", callInfo.getRemoteDisplayNumber());
        values.put("callee_type", callInfo.getCalleeType());
        // Stored as text, which loadingCdrs parses back with Long.parseLong.
        values.put("start_or_end_time", String.valueOf(callInfo.getStartOrEndTime()));
        values.put("callee_ncc", callInfo.getCalleeNcc());
        // Writes 0 for outgoing and 1 for anything else, a null direction included.
        values.put("call_direction", (callInfo.getCallDir() == Call.Dir.Outgoing ? 0 : 1));
        // 1-incoming answered call 2-incoming missed call
        // 3-incoming declined call 4-outgoing answered call 5-outgoing missed call
        // 6-outgoing declined call 7-outgoing busy call 8-outgoing canceled call
        // 9-outgoing failure call 10-outgoing connecting call (also the default)
        int callState = 10;
        if (callInfo.getCallState() == CallState.INCOMING_ANSWERED) {
            callState = 1;
        } else if (callInfo.getCallState() == CallState.INCOMING_MISSED) {
            callState = 2;
        } else if (callInfo.getCallState() == CallState.INCOMING_DECLINED) {
            callState = 3;
        } else if (callInfo.getCallState() == CallState.OUTGOING_ANSWERED) {
            callState = 4;
        } else if (callInfo.getCallState() == CallState.OUTGOING_MISSED) {
            callState = 5;
        } else if (callInfo.getCallState() == CallState.OUTGOING_DECLINED) {
            callState = 6;
        } else if (callInfo.getCallState() == CallState.OUTGOING_BUSY) {
            callState = 7;
        } else if (callInfo.getCallState() == CallState.OUTGOING_CANCELED) {
            callState = 8;
        } else if (callInfo.getCallState() == CallState.OUTGOING_FAILURE) {
            callState = 9;
        }
        values.put("call_state", callState);
        // 1-app-to-app (also the default) 2-app-to-pstn 3-app-to-multi
        int callType = 1;
        if (callInfo.getCallType() == CallType.APP_TO_PSTN) {
            callType = 2;
        } else if (callInfo.getCallType() == CallType.APP_TO_MULTI) {
            callType = 3;
        }
        values.put("call_type", callType);
        values.put("remote_head_image", callInfo.getRemoteHeadImage());
        // Booleans are written as 0 for true and -1 for false; loadingCdrs treats only 0 as true.
        values.put("display_number_changed", (callInfo.isDisplayNumberChanged() ? 0 : -1));
        values.put("is_friend", (callInfo.isFriend() ? 0 : -1));
        db.insert(call_details_record_db_table_call_info, null, values);
        db.close();
    }

    /**
     * Removes every record whose uuid matches; the uuid is bound as a query argument, so its text
     * is never parsed as SQL, and ret is the number of rows deleted, zero when none matched.
     */
    public void deleteCallInfo(String uuid) {
        File dbFile = getBaseDbFile(call_details_record_db_name);
        if (dbFile == null) return;
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        if (db == null || !db.isOpen()) return;

        int ret = db.delete(call_details_record_db_table_call_info, "uuid =?", new String[]{uuid});
        if (ret > 0) {
            Log.i("delete", "delete success for uuid = " + uuid);
        } else {
            Log.i("delete", "delete failed for uuid = " + uuid);
        }

        db.close();
    }

    // User Info-related methods

    public UserInfo loadUserInfo() {
        // Starts as an empty UserInfo, which is returned when the table has no rows; with several
        // rows the last one read wins, and an unavailable file yields null.
        UserInfo userInfo = new UserInfo();

        File dbFile = getBaseDbFile(user_info_db_name);
        if (dbFile == null) return null;
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        if (db == null || !db.isOpen()) return null;

        try {
            String querySql = "select id, info from " + user_info_db_table_user;
            Cursor cursor = db.rawQuery(querySql, null);
            while (cursor.moveToNext()) {
                String userInfoString = cursor.getString(1);
                // The info column holds the whole UserInfo as JSON, as written by saveUserInfo.
                userInfo = new Gson().fromJson(userInfoString, UserInfo.class);
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DatabaseHelper", "Failed to load user info: " + e.getMessage());
        } finally {
            db.close();
        }

        return userInfo;
    }

    /**
     * A null user is ignored. The object is stored as JSON with its mobile as id; replace uses
     * SQLite's INSERT OR REPLACE, so a row clashing on a unique key is overwritten rather than
     * rejected.
     */
    public void saveUserInfo(UserInfo userInfo) {
        if (userInfo == null) return;
        File dbFile = getBaseDbFile(user_info_db_name);
        if (dbFile == null) return;
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        if (db == null || !db.isOpen()) return;
        String userInfoString = new Gson().toJson(userInfo);
        ContentValues values = new ContentValues();
        values.put("id", userInfo.getMobile());
        values.put("info", userInfoString);
        db.replace(user_info_db_table_user, null, values);
        db.close();
    }

    public RegInfo loadRegInfo() {
        // The setters run for each row, so with several rows the last one's values win; an empty
        // table yields a RegInfo holding only defaults, and an unavailable file yields null.
        RegInfo regInfo = new RegInfo();

        File dbFile = getBaseDbFile(user_info_db_name);
        if (dbFile == null) return null;
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        if (db == null || !db.isOpen()) return null;

        try {
            String querySql = "select id, country_code, country_iso, country_name, local_number, nick_name, avatar" +
                    " from " + user_info_db_table_reg;
            Cursor cursor = db.rawQuery(querySql, null);
            while (cursor.moveToNext()) {
                regInfo.setId(cursor.getInt(0));
                regInfo.setCountryCode(cursor.getString(1));
                regInfo.setCountryIso(cursor.getString(2));
                regInfo.setCountryName(cursor.getString(3));
                regInfo.setLocalNumber(cursor.getString(4));
                regInfo.setNickName(cursor.getString(5));
                regInfo.setAvatar(cursor.getString(6));
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DatabaseHelper", "Failed to load user info: " + e.getMessage());
        } finally {
            db.close();
        }

        return regInfo;
    }

    /**
     * Writes each RegInfo field to its column by name; replace overwrites a row clashing on a
     * unique key, as in saveUserInfo.
     */
    public void saveRegInfo(RegInfo regInfo) {
        if (regInfo == null) return;
        File dbFile = getBaseDbFile(user_info_db_name);
        if (dbFile == null) return;
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        if (db == null || !db.isOpen()) return;
        ContentValues values = new ContentValues();
        values.put("id", regInfo.getId());
        values.put("country_code", regInfo.getCountryCode());
        values.put("country_iso", regInfo.getCountryIso());
        values.put("country_name", regInfo.getCountryName());
        values.put("local_number", regInfo.getLocalNumber());
        values.put("nick_name", regInfo.getNickName());
        values.put("avatar", regInfo.getAvatar());
        db.replace(user_info_db_table_reg, null, values);
        db.close();
    }

    // Copies the bundled database from assets on first use
    private File getBaseDbFile(String fileName) {
        // Returns the file in the app's database folder and copies the asset of the same name
        // there only when no file exists yet, so an existing file is never overwritten; returns
        // null if the folder can't be made or any step throws.
        try {
            File dbFile = context.getDatabasePath(fileName);

            if (!dbFile.exists()) {
                // The parent folder is created when missing; if mkdirs fails there is nowhere to
                // copy to, so null is returned.
                if (!dbFile.getParentFile().exists()) {
                    if (!dbFile.getParentFile().mkdirs()) {
                        return null;
                    }
                }
                // Both streams are closed on every path, and a copy that fails midway is removed,
                // so the next call copies afresh instead of opening a truncated file.
                try (InputStream is = context.getAssets().open(fileName);
                     FileOutputStream fos = new FileOutputStream(dbFile)) {
                    byte[] buff = new byte[1024];
                    int len;
                    // Copies in chunks of up to 1024 bytes until read returns no more bytes.
                    while ((len = is.read(buff)) > 0) {
                        fos.write(buff, 0, len);
                    }
                    fos.flush();
                } catch (Exception e) {
                    dbFile.delete();
                    // Rethrown so the outer catch logs it and returns null.
                    throw e;
                }
            }
            return dbFile;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DatabaseHelper", "Failed to get database file for: " + fileName);
            return null;
        }
    }

}
