/*
 * Maps NewSchedModel objects onto a fifteen-column Realm table keyed by the integer schedid. The
 * class is both the managed proxy, whose getters and setters read and write one row, and a set of
 * static helpers that create, check, copy, import and export rows. validateTable resolves the
 * column positions once into NewSchedModelColumnInfo. Each accessor then goes through proxyState,
 * which holds the Realm, the Row and the construction flags that realm$injectObjectContext copies
 * from the thread's object context. The copy, insert and detach helpers share a caller-supplied
 * identity cache, so each source object maps to one row or one copy. The JSON helpers either wrap
 * the row found by primary key or create one, then apply whichever fields the input contains.
 */
package io.realm;

import android.annotation.TargetApi;
import android.util.JsonReader;
import android.util.JsonToken;

import io.realm.exceptions.RealmException;
import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;
import io.realm.internal.SharedRealm;
import io.realm.internal.Table;
import io.realm.log.RealmLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ph.torvanix.buddee.sched.NewSchedModel;

/**
 * Extends the model class so a managed row can be used wherever a NewSchedModel is expected. Every
 * realmGet$ and realmSet$ method here reads or writes the bound Row through columnInfo, instead of
 * touching the fields inherited from the model.
 */
public class NewSchedModelRealmProxy extends NewSchedModel
        implements RealmObjectProxy, NewSchedModelRealmProxyInterface {

    /**
     * Records the position of each of the fifteen fields in the table of the open file. Accessors
     * and native writers address columns by position rather than by name. Proxies receive an
     * instance from the object context, and insert and insertOrUpdate take theirs from
     * realm.schema.
     */
    static final class NewSchedModelColumnInfo extends ColumnInfo
            implements Cloneable {

        /**
         * Position of the primary-key column. validateTable compares it with table.getPrimaryKey()
         * to detect a key that moved to another column.
         */
        public long schedidIndex;
        /**
         * Nullable string column. Setters send null through setNull instead of setString.
         */
        public long serialIndex;
        /**
         * Non-nullable long column. Reads and writes have no null branch.
         */
        public long start_timeIndex;
        public long str_startIndex;
        public long end_timeIndex;
        public long str_endIndex;
        /**
         * The seven day columns from monday to sunday are all non-nullable integer columns, stored
         * as long and read back as int.
         */
        public long mondayIndex;
        public long tuesdayIndex;
        public long wednesdayIndex;
        public long thursdayIndex;
        public long fridayIndex;
        public long saturdayIndex;
        public long sundayIndex;
        /**
         * The two nullable string columns at the end of the table, handled like serial.
         */
        public long am_scheduleIndex;
        public long pm_scheduleIndex;

        /**
         * Resolves each field name to its column index by passing getValidColumnIndex the file
         * path, the table, the class name and the field name. It also collects the same indices
         * into a map keyed by field name. The fifteen lookups run in declaration order, so the
         * first one that getValidColumnIndex rejects stops construction before the map is
         * published.
         */
        NewSchedModelColumnInfo(String path, Table table) {
            // Initial capacity 15 rounds up to 16 buckets inside java.util.HashMap. With the
            // default load factor of 0.75 the threshold is 12, so the map resizes once while the
            // last three of the fifteen entries go in.
            final Map<String, Long> indicesMap = new HashMap<String, Long>(15);
            this.schedidIndex = getValidColumnIndex(path, table, "NewSchedModel", "schedid");
            indicesMap.put("schedid", this.schedidIndex);

            this.serialIndex = getValidColumnIndex(path, table, "NewSchedModel", "serial");
            indicesMap.put("serial", this.serialIndex);

            this.start_timeIndex = getValidColumnIndex(path, table, "NewSchedModel", "start_time");
            indicesMap.put("start_time", this.start_timeIndex);

            this.str_startIndex = getValidColumnIndex(path, table, "NewSchedModel", "str_start");
            indicesMap.put("str_start", this.str_startIndex);

            this.end_timeIndex = getValidColumnIndex(path, table, "NewSchedModel", "end_time");
            indicesMap.put("end_time", this.end_timeIndex);

            this.str_endIndex = getValidColumnIndex(path, table, "NewSchedModel", "str_end");
            indicesMap.put("str_end", this.str_endIndex);

            this.mondayIndex = getValidColumnIndex(path, table, "NewSchedModel", "monday");
            indicesMap.put("monday", this.mondayIndex);

            this.tuesdayIndex = getValidColumnIndex(path, table, "NewSchedModel", "tuesday");
            indicesMap.put("tuesday", this.tuesdayIndex);

            this.wednesdayIndex = getValidColumnIndex(path, table, "NewSchedModel", "wednesday");
            indicesMap.put("wednesday", this.wednesdayIndex);

            this.thursdayIndex = getValidColumnIndex(path, table, "NewSchedModel", "thursday");
            indicesMap.put("thursday", this.thursdayIndex);

            this.fridayIndex = getValidColumnIndex(path, table, "NewSchedModel", "friday");
            indicesMap.put("friday", this.fridayIndex);

            this.saturdayIndex = getValidColumnIndex(path, table, "NewSchedModel", "saturday");
            indicesMap.put("saturday", this.saturdayIndex);

            this.sundayIndex = getValidColumnIndex(path, table, "NewSchedModel", "sunday");
            indicesMap.put("sunday", this.sundayIndex);

            this.am_scheduleIndex = getValidColumnIndex(path, table, "NewSchedModel", "am_schedule");
            indicesMap.put("am_schedule", this.am_scheduleIndex);

            this.pm_scheduleIndex = getValidColumnIndex(path, table, "NewSchedModel", "pm_schedule");
            indicesMap.put("pm_schedule", this.pm_scheduleIndex);

            // Publishes the name-to-index map through the ColumnInfo base, so code that only knows
            // a field name can still find its column.
            setIndicesMap(indicesMap);
        }

        /**
         * Replaces all fifteen indices and the map with those of another instance, so existing
         * holders of this object see new positions without being handed a new object. The cast
         * requires other to be a NewSchedModelColumnInfo, otherwise a ClassCastException is thrown
         * before any field changes.
         */
        @Override
        public final void copyColumnInfoFrom(ColumnInfo other) {
            final NewSchedModelColumnInfo otherInfo = (NewSchedModelColumnInfo) other;
            this.schedidIndex = otherInfo.schedidIndex;
            this.serialIndex = otherInfo.serialIndex;
            this.start_timeIndex = otherInfo.start_timeIndex;
            this.str_startIndex = otherInfo.str_startIndex;
            this.end_timeIndex = otherInfo.end_timeIndex;
            this.str_endIndex = otherInfo.str_endIndex;
            this.mondayIndex = otherInfo.mondayIndex;
            this.tuesdayIndex = otherInfo.tuesdayIndex;
            this.wednesdayIndex = otherInfo.wednesdayIndex;
            this.thursdayIndex = otherInfo.thursdayIndex;
            this.fridayIndex = otherInfo.fridayIndex;
            this.saturdayIndex = otherInfo.saturdayIndex;
            this.sundayIndex = otherInfo.sundayIndex;
            this.am_scheduleIndex = otherInfo.am_scheduleIndex;
            this.pm_scheduleIndex = otherInfo.pm_scheduleIndex;

            setIndicesMap(otherInfo.getIndicesMap());
        }

        /**
         * Narrows the base clone result to this subtype, so callers get the index fields without
         * casting again.
         */
        @Override
        public final NewSchedModelColumnInfo clone() {
            return (NewSchedModelColumnInfo) super.clone();
        }

    }
    /**
     * Assigned only in realm$injectObjectContext, from the object context. Every accessor depends
     * on it, so a proxy used before injection fails on the first column lookup.
     */
    private NewSchedModelColumnInfo columnInfo;
    /**
     * Binds this proxy to its Realm and Row. A non-null value marks the proxy as already injected,
     * which is why realm$injectObjectContext checks it before doing anything.
     */
    private ProxyState<NewSchedModel> proxyState;
    /**
     * Fifteen field names in the same order as the table's columns, returned unchanged by
     * getFieldNames.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("schedid");
        fieldNames.add("serial");
        fieldNames.add("start_time");
        fieldNames.add("str_start");
        fieldNames.add("end_time");
        fieldNames.add("str_end");
        fieldNames.add("monday");
        fieldNames.add("tuesday");
        fieldNames.add("wednesday");
        fieldNames.add("thursday");
        fieldNames.add("friday");
        fieldNames.add("saturday");
        fieldNames.add("sunday");
        fieldNames.add("am_schedule");
        fieldNames.add("pm_schedule");
        // Wrapping the list stops callers of getFieldNames from adding or removing names in the
        // shared static list.
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Package-private, so only code in io.realm can construct proxies, as the JSON and copy
     * helpers below do after filling the object context. proxyState must already be non-null when
     * this line runs, and realm$injectObjectContext is the only method here that assigns it. After
     * this call the setters take the write-through path instead of the construction path.
     */
    NewSchedModelRealmProxy() {
        proxyState.setConstructionFinished();
    }

    /**
     * Builds the ProxyState from the thread-local object context: the Realm, the Row, the flag for
     * accepting default values and the excluded fields. Returning early when proxyState is set
     * means only the first injection counts. The context must be filled by objectContext.set
     * before the proxy is constructed, and the helpers below do this inside try/finally.
     */
    @SuppressWarnings("cast")
    public void realm$injectObjectContext() {
        if (proxyState != null) {
            return;
        }
        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        // The cast assumes the context was filled with this class's column info. Any other
        // ColumnInfo subtype throws ClassCastException here.
        columnInfo = (NewSchedModelColumnInfo) context.getColumnInfo();
        proxyState = new ProxyState<NewSchedModel>(this);
        proxyState.setRealm$realm(context.getRealm());
        proxyState.setRow$realm(context.getRow());
        // Decides whether values that field initialisers assign during construction reach the row.
        // The setters test it in their under-construction branch.
        proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
        proxyState.setExcludeFields$realm(context.getExcludeFields());
    }

    /**
     * Checks that the Realm is still valid, then narrows the stored long to int. A stored value
     * outside int range wraps: 4294967301 (2^32 + 5) reads back as 5.
     */
    @SuppressWarnings("cast")
    public int realmGet$schedid() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.schedidIndex);
    }

    /**
     * The key is fixed once the row exists. During construction the call is ignored, so a field
     * initialiser cannot touch the row. Afterwards every call checks Realm validity and then
     * throws RealmException. A new row gets its key through createObjectInternal or
     * addEmptyRowWithPrimaryKey instead.
     */
    public void realmSet$schedid(int value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the field is used.
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        throw new RealmException("Primary key field 'schedid' cannot be changed after object was created.");
    }

    /**
     * Reads the nullable string column at serialIndex after the validity check, so callers must be
     * ready for null.
     */
    public String realmGet$serial() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.serialIndex);
    }

    /**
     * There are two write paths. While the proxy is under construction, the value comes from a
     * field initialiser and is written through the table-level setter with a trailing true
     * argument, and only if the context accepts defaults. After construction the row setter is
     * used once checkIfValid passes. Null goes through setNull because the column is nullable.
     * Every nullable string setter below follows this same scheme.
     */
    public void realmSet$serial(String value) {
        if (proxyState.isUnderConstruction()) {
            // The JSON and copy helpers wrap existing rows with acceptDefaultValue set to false.
            // Returning here keeps the initialiser's value from overwriting data already stored in
            // that row.
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            // The row is read from proxyState directly, without checkIfValid. During construction
            // the Realm validity check is skipped on this path.
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.serialIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.serialIndex, row.getIndex(), value, true);
            }
        } else {
            // Outside construction the validity check comes first, so a write to a closed or
            // invalidated Realm fails before the column is touched.
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.serialIndex);
            } else {
                proxyState.getRow$realm().setString(columnInfo.serialIndex, value);
            }
        }
    }

    /**
     * Plain read of a non-nullable long column. The cast changes nothing, because getLong already
     * yields a long.
     */
    public long realmGet$start_time() {
        proxyState.getRealm$realm().checkIfValid();
        return (long) proxyState.getRow$realm().getLong(columnInfo.start_timeIndex);
    }

    /**
     * Same two-path scheme as realmSet$serial. The column cannot hold null, so a primitive long
     * always goes through setLong.
     */
    public void realmSet$start_time(long value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            row.getTable().setLong(columnInfo.start_timeIndex, row.getIndex(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().setLong(columnInfo.start_timeIndex, value);
        }
    }

    /**
     * Nullable string read, handled like serial.
     */
    public String realmGet$str_start() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.str_startIndex);
    }

    /**
     * Nullable string write with the same construction and default-value rules as realmSet$serial.
     */
    public void realmSet$str_start(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.str_startIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.str_startIndex, row.getIndex(), value, true);
            }
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.str_startIndex);
            } else {
                proxyState.getRow$realm().setString(columnInfo.str_startIndex, value);
            }
        }
    }

    /**
     * Non-nullable long read, handled like start_time.
     */
    public long realmGet$end_time() {
        proxyState.getRealm$realm().checkIfValid();
        return (long) proxyState.getRow$realm().getLong(columnInfo.end_timeIndex);
    }

    /**
     * Same two-path scheme as realmSet$start_time. The table-level setter is used only while under
     * construction and only when defaults are accepted.
     */
    public void realmSet$end_time(long value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            row.getTable().setLong(columnInfo.end_timeIndex, row.getIndex(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().setLong(columnInfo.end_timeIndex, value);
        }
    }

    /**
     * Nullable string read, handled like serial.
     */
    public String realmGet$str_end() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.str_endIndex);
    }

    /**
     * Nullable string write. Null clears the cell through setNull on whichever path applies.
     */
    public void realmSet$str_end(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.str_endIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.str_endIndex, row.getIndex(), value, true);
            }
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.str_endIndex);
            } else {
                proxyState.getRow$realm().setString(columnInfo.str_endIndex, value);
            }
        }
    }

    /**
     * Day values are stored in a long column and narrowed to int on read. tuesday through sunday
     * below repeat this exactly with their own indices.
     */
    @SuppressWarnings("cast")
    public int realmGet$monday() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.mondayIndex);
    }

    /**
     * The int widens to long for storage, so every int value round-trips exactly through the
     * column. Construction and default-value rules match the other setters.
     */
    public void realmSet$monday(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            row.getTable().setLong(columnInfo.mondayIndex, row.getIndex(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().setLong(columnInfo.mondayIndex, value);
        }
    }

    /**
     * Same narrowing read as realmGet$monday, using tuesdayIndex.
     */
    @SuppressWarnings("cast")
    public int realmGet$tuesday() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.tuesdayIndex);
    }

    /**
     * Same write scheme as realmSet$monday, using tuesdayIndex.
     */
    public void realmSet$tuesday(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            row.getTable().setLong(columnInfo.tuesdayIndex, row.getIndex(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().setLong(columnInfo.tuesdayIndex, value);
        }
    }

    /**
     * Same narrowing read as realmGet$monday, using wednesdayIndex.
     */
    @SuppressWarnings("cast")
    public int realmGet$wednesday() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.wednesdayIndex);
    }

    /**
     * Same write scheme as realmSet$monday, using wednesdayIndex.
     */
    public void realmSet$wednesday(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            row.getTable().setLong(columnInfo.wednesdayIndex, row.getIndex(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().setLong(columnInfo.wednesdayIndex, value);
        }
    }

    /**
     * Same narrowing read as realmGet$monday, using thursdayIndex.
     */
    @SuppressWarnings("cast")
    public int realmGet$thursday() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.thursdayIndex);
    }

    /**
     * Same write scheme as realmSet$monday, using thursdayIndex.
     */
    public void realmSet$thursday(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            row.getTable().setLong(columnInfo.thursdayIndex, row.getIndex(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().setLong(columnInfo.thursdayIndex, value);
        }
    }

    /**
     * Same narrowing read as realmGet$monday, using fridayIndex.
     */
    @SuppressWarnings("cast")
    public int realmGet$friday() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.fridayIndex);
    }

    /**
     * Same write scheme as realmSet$monday, using fridayIndex.
     */
    public void realmSet$friday(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            row.getTable().setLong(columnInfo.fridayIndex, row.getIndex(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().setLong(columnInfo.fridayIndex, value);
        }
    }

    /**
     * Same narrowing read as realmGet$monday, using saturdayIndex.
     */
    @SuppressWarnings("cast")
    public int realmGet$saturday() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.saturdayIndex);
    }

    /**
     * Same write scheme as realmSet$monday, using saturdayIndex.
     */
    public void realmSet$saturday(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            row.getTable().setLong(columnInfo.saturdayIndex, row.getIndex(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().setLong(columnInfo.saturdayIndex, value);
        }
    }

    /**
     * Same narrowing read as realmGet$monday, using sundayIndex.
     */
    @SuppressWarnings("cast")
    public int realmGet$sunday() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.sundayIndex);
    }

    /**
     * Same write scheme as realmSet$monday, using sundayIndex.
     */
    public void realmSet$sunday(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            row.getTable().setLong(columnInfo.sundayIndex, row.getIndex(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().setLong(columnInfo.sundayIndex, value);
        }
    }

    /**
     * Nullable string read, handled like serial.
     */
    public String realmGet$am_schedule() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.am_scheduleIndex);
    }

    /**
     * Nullable string write following the realmSet$serial scheme.
     */
    public void realmSet$am_schedule(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.am_scheduleIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.am_scheduleIndex, row.getIndex(), value, true);
            }
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.am_scheduleIndex);
            } else {
                proxyState.getRow$realm().setString(columnInfo.am_scheduleIndex, value);
            }
        }
    }

    /**
     * Nullable string read, handled like serial.
     */
    public String realmGet$pm_schedule() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.pm_scheduleIndex);
    }

    /**
     * Nullable string write following the realmSet$serial scheme, with pm_scheduleIndex.
     */
    public void realmSet$pm_schedule(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.pm_scheduleIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.pm_scheduleIndex, row.getIndex(), value, true);
            }
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.pm_scheduleIndex);
            } else {
                proxyState.getRow$realm().setString(columnInfo.pm_scheduleIndex, value);
            }
        }
    }

    /**
     * Registers the class in the schema only if it is absent. Each field gets a Property with its
     * type and three boolean flags. schedid alone has all three set, the integer fields set only
     * the last, and the string fields set none. This matches initTable, where the strings are the
     * nullable columns. If the class already exists, the stored entry is returned untouched, so
     * changes to this field list do not reach an existing schema.
     */
    public static RealmObjectSchema createRealmObjectSchema(RealmSchema realmSchema) {
        if (!realmSchema.contains("NewSchedModel")) {
            RealmObjectSchema realmObjectSchema = realmSchema.create("NewSchedModel");
            realmObjectSchema.add(new Property("schedid", RealmFieldType.INTEGER, true, true, true));
            realmObjectSchema.add(new Property("serial", RealmFieldType.STRING, false, false, false));
            realmObjectSchema.add(new Property("start_time", RealmFieldType.INTEGER, false, false, true));
            realmObjectSchema.add(new Property("str_start", RealmFieldType.STRING, false, false, false));
            realmObjectSchema.add(new Property("end_time", RealmFieldType.INTEGER, false, false, true));
            realmObjectSchema.add(new Property("str_end", RealmFieldType.STRING, false, false, false));
            realmObjectSchema.add(new Property("monday", RealmFieldType.INTEGER, false, false, true));
            realmObjectSchema.add(new Property("tuesday", RealmFieldType.INTEGER, false, false, true));
            realmObjectSchema.add(new Property("wednesday", RealmFieldType.INTEGER, false, false, true));
            realmObjectSchema.add(new Property("thursday", RealmFieldType.INTEGER, false, false, true));
            realmObjectSchema.add(new Property("friday", RealmFieldType.INTEGER, false, false, true));
            realmObjectSchema.add(new Property("saturday", RealmFieldType.INTEGER, false, false, true));
            realmObjectSchema.add(new Property("sunday", RealmFieldType.INTEGER, false, false, true));
            realmObjectSchema.add(new Property("am_schedule", RealmFieldType.STRING, false, false, false));
            realmObjectSchema.add(new Property("pm_schedule", RealmFieldType.STRING, false, false, false));
            return realmObjectSchema;
        }
        return realmSchema.get("NewSchedModel");
    }

    /**
     * Creates the class_NewSchedModel table with fifteen columns on first use. The boolean after
     * each name is nullability, so the five string columns accept null and the ten integer columns
     * do not. An existing table is returned as is, without any column check; that is
     * validateTable's job.
     */
    public static Table initTable(SharedRealm sharedRealm) {
        if (!sharedRealm.hasTable("class_NewSchedModel")) {
            Table table = sharedRealm.getTable("class_NewSchedModel");
            table.addColumn(RealmFieldType.INTEGER, "schedid", false);
            table.addColumn(RealmFieldType.STRING, "serial", true);
            table.addColumn(RealmFieldType.INTEGER, "start_time", false);
            table.addColumn(RealmFieldType.STRING, "str_start", true);
            table.addColumn(RealmFieldType.INTEGER, "end_time", false);
            table.addColumn(RealmFieldType.STRING, "str_end", true);
            table.addColumn(RealmFieldType.INTEGER, "monday", false);
            table.addColumn(RealmFieldType.INTEGER, "tuesday", false);
            table.addColumn(RealmFieldType.INTEGER, "wednesday", false);
            table.addColumn(RealmFieldType.INTEGER, "thursday", false);
            table.addColumn(RealmFieldType.INTEGER, "friday", false);
            table.addColumn(RealmFieldType.INTEGER, "saturday", false);
            table.addColumn(RealmFieldType.INTEGER, "sunday", false);
            table.addColumn(RealmFieldType.STRING, "am_schedule", true);
            table.addColumn(RealmFieldType.STRING, "pm_schedule", true);
            // Adds the search index and then the primary key on schedid. validateTable demands
            // both, so a table made here passes those checks.
            table.addSearchIndex(table.getColumnIndex("schedid"));
            table.setPrimaryKey("schedid");
            return table;
        }
        return sharedRealm.getTable("class_NewSchedModel");
    }

    /**
     * Checks an existing table against this class and returns the resolved column indices. It
     * throws RealmMigrationNeededException at the first mismatch. The checks run in this order:
     * column count, primary key presence and position, then each field in declaration order for
     * presence, type and nullability. String fields must be nullable and integer fields must not
     * be.
     */
    public static NewSchedModelColumnInfo validateTable(SharedRealm sharedRealm, boolean allowExtraColumns) {
        if (sharedRealm.hasTable("class_NewSchedModel")) {
            Table table = sharedRealm.getTable("class_NewSchedModel");
            final long columnCount = table.getColumnCount();
            // Fewer than fifteen columns always fails. For example, 14 columns throw at once. With
            // 17 columns and allowExtraColumns set, the method logs "expected 15 but was 17" and
            // continues, and the checks below then look only for the fifteen expected names.
            if (columnCount != 15) {
                if (columnCount < 15) {
                    throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field count is less than expected - expected 15 but was " + columnCount);
                }
                if (allowExtraColumns) {
                    RealmLog.debug("Field count is more than expected - expected 15 but was %1$d", columnCount);
                } else {
                    throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field count is more than expected - expected 15 but was " + columnCount);
                }
            }
            // Maps every column name to its type, extras included, so each field check below is a
            // single lookup instead of a scan of the table.
            Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
            for (long i = 0; i < columnCount; i++) {
                columnTypes.put(table.getColumnName(i), table.getColumnType(i));
            }

            // Column info is built before the per-field checks, so getValidColumnIndex runs
            // against the table first. The nullability checks below then read columns through
            // these indices.
            final NewSchedModelColumnInfo columnInfo = new NewSchedModelColumnInfo(sharedRealm.getPath(), table);

            // A table with no primary key, or with its key on another column, needs migration. The
            // second message names the column that currently holds the key.
            if (!table.hasPrimaryKey()) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Primary key not defined for field 'schedid' in existing Realm file. @PrimaryKey was added.");
            } else {
                if (table.getPrimaryKey() != columnInfo.schedidIndex) {
                    throw new RealmMigrationNeededException(sharedRealm.getPath(), "Primary Key annotation definition was changed, from field " + table.getColumnName(table.getPrimaryKey()) + " to field schedid");
                }
            }

            // Each field gets the same two checks: the name must exist, and its stored type must
            // match the Java type named in the message, with INTEGER for int and long and STRING
            // for String.
            if (!columnTypes.containsKey("schedid")) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'schedid' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
            } else if (columnTypes.get("schedid") != RealmFieldType.INTEGER) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'int' for field 'schedid' in existing Realm file.");
            }
            // Only relevant when the file stores schedid as nullable. An existing null in that
            // column cannot map onto the int key, so this throws IllegalStateException rather than
            // asking for migration.
            if (table.isColumnNullable(columnInfo.schedidIndex) && table.findFirstNull(columnInfo.schedidIndex) != Table.NO_MATCH) {
                throw new IllegalStateException("Cannot migrate an object with null value in field 'schedid'. Either maintain the same type for primary key field 'schedid', or remove the object with null value before migration.");
            }
            // The key column must carry a search index, matching what initTable creates.
            if (!table.hasSearchIndex(table.getColumnIndex("schedid"))) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Index not defined for field 'schedid' in existing Realm file. Either set @Index or migrate using io.realm.internal.Table.removeSearchIndex().");
            }

            if (!columnTypes.containsKey("serial")) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'serial' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
            } else if (columnTypes.get("serial") != RealmFieldType.STRING) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'String' for field 'serial' in existing Realm file.");
            }
            // String fields must be nullable to match the Java String type. A non-nullable column
            // in the file counts as a mismatch.
            if (!table.isColumnNullable(columnInfo.serialIndex)) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'serial' is required. Either set @Required to field 'serial' or migrate using RealmObjectSchema.setNullable().");
            }

            if (!columnTypes.containsKey("start_time")) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'start_time' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
            } else if (columnTypes.get("start_time") != RealmFieldType.INTEGER) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'long' for field 'start_time' in existing Realm file.");
            }
            // A primitive long cannot hold null, so a nullable start_time column in the file
            // counts as a mismatch. end_time and the seven day columns below get the same check.
            if (table.isColumnNullable(columnInfo.start_timeIndex)) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'start_time' does support null values in the existing Realm file. Use corresponding boxed type for field 'start_time' or migrate using RealmObjectSchema.setNullable().");
            }

            if (!columnTypes.containsKey("str_start")) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'str_start' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
            } else if (columnTypes.get("str_start") != RealmFieldType.STRING) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'String' for field 'str_start' in existing Realm file.");
            }
            // Same nullability rule as serial, applied to str_start.
            if (!table.isColumnNullable(columnInfo.str_startIndex)) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'str_start' is required. Either set @Required to field 'str_start' or migrate using RealmObjectSchema.setNullable().");
            }

            if (!columnTypes.containsKey("end_time")) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'end_time' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
            } else if (columnTypes.get("end_time") != RealmFieldType.INTEGER) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'long' for field 'end_time' in existing Realm file.");
            }
            // Same rule as start_time: the file's column must not be nullable.
            if (table.isColumnNullable(columnInfo.end_timeIndex)) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'end_time' does support null values in the existing Realm file. Use corresponding boxed type for field 'end_time' or migrate using RealmObjectSchema.setNullable().");
            }

            if (!columnTypes.containsKey("str_end")) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'str_end' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
            } else if (columnTypes.get("str_end") != RealmFieldType.STRING) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'String' for field 'str_end' in existing Realm file.");
            }
            // Same nullability rule as serial, applied to str_end.
            if (!table.isColumnNullable(columnInfo.str_endIndex)) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'str_end' is required. Either set @Required to field 'str_end' or migrate using RealmObjectSchema.setNullable().");
            }

            if (!columnTypes.containsKey("monday")) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'monday' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
            } else if (columnTypes.get("monday") != RealmFieldType.INTEGER) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'int' for field 'monday' in existing Realm file.");
            }
            // Primitive int day fields follow the same rule: the file's column must not be
            // nullable. The six days after monday repeat this check.
            if (table.isColumnNullable(columnInfo.mondayIndex)) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'monday' does support null values in the existing Realm file. Use corresponding boxed type for field 'monday' or migrate using RealmObjectSchema.setNullable().");
            }

            if (!columnTypes.containsKey("tuesday")) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'tuesday' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
            } else if (columnTypes.get("tuesday") != RealmFieldType.INTEGER) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'int' for field 'tuesday' in existing Realm file.");
            }
            if (table.isColumnNullable(columnInfo.tuesdayIndex)) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'tuesday' does support null values in the existing Realm file. Use corresponding boxed type for field 'tuesday' or migrate using RealmObjectSchema.setNullable().");
            }

            if (!columnTypes.containsKey("wednesday")) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'wednesday' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
            } else if (columnTypes.get("wednesday") != RealmFieldType.INTEGER) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'int' for field 'wednesday' in existing Realm file.");
            }
            if (table.isColumnNullable(columnInfo.wednesdayIndex)) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'wednesday' does support null values in the existing Realm file. Use corresponding boxed type for field 'wednesday' or migrate using RealmObjectSchema.setNullable().");
            }

            if (!columnTypes.containsKey("thursday")) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'thursday' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
            } else if (columnTypes.get("thursday") != RealmFieldType.INTEGER) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'int' for field 'thursday' in existing Realm file.");
            }
            if (table.isColumnNullable(columnInfo.thursdayIndex)) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'thursday' does support null values in the existing Realm file. Use corresponding boxed type for field 'thursday' or migrate using RealmObjectSchema.setNullable().");
            }

            if (!columnTypes.containsKey("friday")) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'friday' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
            } else if (columnTypes.get("friday") != RealmFieldType.INTEGER) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'int' for field 'friday' in existing Realm file.");
            }
            if (table.isColumnNullable(columnInfo.fridayIndex)) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'friday' does support null values in the existing Realm file. Use corresponding boxed type for field 'friday' or migrate using RealmObjectSchema.setNullable().");
            }

            if (!columnTypes.containsKey("saturday")) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'saturday' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
            } else if (columnTypes.get("saturday") != RealmFieldType.INTEGER) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'int' for field 'saturday' in existing Realm file.");
            }
            if (table.isColumnNullable(columnInfo.saturdayIndex)) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'saturday' does support null values in the existing Realm file. Use corresponding boxed type for field 'saturday' or migrate using RealmObjectSchema.setNullable().");
            }

            if (!columnTypes.containsKey("sunday")) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'sunday' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
            } else if (columnTypes.get("sunday") != RealmFieldType.INTEGER) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'int' for field 'sunday' in existing Realm file.");
            }
            if (table.isColumnNullable(columnInfo.sundayIndex)) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'sunday' does support null values in the existing Realm file. Use corresponding boxed type for field 'sunday' or migrate using RealmObjectSchema.setNullable().");
            }

            if (!columnTypes.containsKey("am_schedule")) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'am_schedule' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
            } else if (columnTypes.get("am_schedule") != RealmFieldType.STRING) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'String' for field 'am_schedule' in existing Realm file.");
            }
            // Same nullability rule as serial, applied to am_schedule and, below, pm_schedule.
            if (!table.isColumnNullable(columnInfo.am_scheduleIndex)) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'am_schedule' is required. Either set @Required to field 'am_schedule' or migrate using RealmObjectSchema.setNullable().");
            }

            if (!columnTypes.containsKey("pm_schedule")) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'pm_schedule' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
            } else if (columnTypes.get("pm_schedule") != RealmFieldType.STRING) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'String' for field 'pm_schedule' in existing Realm file.");
            }
            if (!table.isColumnNullable(columnInfo.pm_scheduleIndex)) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'pm_schedule' is required. Either set @Required to field 'pm_schedule' or migrate using RealmObjectSchema.setNullable().");
            }

            // All checks passed, so the indices resolved above are returned to the caller.
            return columnInfo;
        } else {
            // A file without this table is reported as needing migration rather than having the
            // table created here. initTable is the method that creates it.
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "The 'NewSchedModel' class is missing from the schema for this Realm.");
        }
    }

    /**
     * Returns the shared unmodifiable list, so every caller gets the same instance.
     */
    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * Builds or updates a managed object from a JSONObject. If update is set and a non-null
     * schedid matches a row, that row is wrapped. Otherwise a new row is created with the JSON
     * key, and a missing key throws. Each other field is written only if present. Nullable strings
     * accept JSON null, but a null for any integer field throws IllegalArgumentException part-way,
     * after earlier fields were already written. Absent fields keep their stored or default value.
     */
    @SuppressWarnings("cast")
    public static NewSchedModel createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
            throws JSONException {
        // Passed to createObjectInternal when a new row is made, so no field is left out of
        // default-value handling.
        final List<String> excludeFields = Collections.emptyList();
        NewSchedModel obj = null;
        if (update) {
            Table table = realm.getTable(NewSchedModel.class);
            long pkColumnIndex = table.getPrimaryKey();
            long rowIndex = Table.NO_MATCH;
            // A JSON null key skips the lookup, so a null key never matches an existing row and
            // falls through to creation. getLong reads the key in the long form that findFirstLong
            // expects.
            if (!json.isNull("schedid")) {
                rowIndex = table.findFirstLong(pkColumnIndex, json.getLong("schedid"));
            }
            if (rowIndex != Table.NO_MATCH) {
                // The constructor's injection reads this thread-local context, so it must hold the
                // found row and the column info while the proxy is built. acceptDefaultValue false
                // keeps field initialisers from overwriting the stored row. clear in finally stops
                // the context leaking into the next construction, even if construction throws.
                final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
                try {
                    objectContext.set(realm, table.getUncheckedRow(rowIndex), realm.schema.getColumnInfo(NewSchedModel.class), false, Collections.<String> emptyList());
                    obj = new io.realm.NewSchedModelRealmProxy();
                } finally {
                    objectContext.clear();
                }
            }
        }
        // Reached when update is false or no row matched the key.
        if (obj == null) {
            // has() fails only when the key is absent. A present JSON null is allowed through and
            // passed to createObjectInternal as a null key instead of being rejected here.
            if (!json.has("schedid")) {
                throw new IllegalArgumentException("JSON object doesn't have the primary key field 'schedid'.");
            }
            if (json.isNull("schedid")) {
                obj = (io.realm.NewSchedModelRealmProxy) realm.createObjectInternal(NewSchedModel.class, null, true, excludeFields);
            } else {
                // getInt turns the JSON value into the int key that the schedid column holds.
                obj = (io.realm.NewSchedModelRealmProxy) realm.createObjectInternal(NewSchedModel.class, json.getInt("schedid"), true, excludeFields);
            }
        }
        // Every field block below follows the same rule. An absent key leaves the field alone, and
        // a present key is written through the proxy setter, which checks Realm validity first.
        // Strings accept JSON null.
        if (json.has("serial")) {
            if (json.isNull("serial")) {
                ((NewSchedModelRealmProxyInterface) obj).realmSet$serial(null);
            } else {
                ((NewSchedModelRealmProxyInterface) obj).realmSet$serial((String) json.getString("serial"));
            }
        }
        // Non-nullable column: a JSON null stops the import with IllegalArgumentException rather
        // than storing zero. The integer fields below repeat this.
        if (json.has("start_time")) {
            if (json.isNull("start_time")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'start_time' to null.");
            } else {
                ((NewSchedModelRealmProxyInterface) obj).realmSet$start_time((long) json.getLong("start_time"));
            }
        }
        // Nullable string: JSON null clears the cell and a value is stored through getString.
        if (json.has("str_start")) {
            if (json.isNull("str_start")) {
                ((NewSchedModelRealmProxyInterface) obj).realmSet$str_start(null);
            } else {
                ((NewSchedModelRealmProxyInterface) obj).realmSet$str_start((String) json.getString("str_start"));
            }
        }
        // Same null rejection as start_time.
        if (json.has("end_time")) {
            if (json.isNull("end_time")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'end_time' to null.");
            } else {
                ((NewSchedModelRealmProxyInterface) obj).realmSet$end_time((long) json.getLong("end_time"));
            }
        }
        // Same null handling as serial.
        if (json.has("str_end")) {
            if (json.isNull("str_end")) {
                ((NewSchedModelRealmProxyInterface) obj).realmSet$str_end(null);
            } else {
                ((NewSchedModelRealmProxyInterface) obj).realmSet$str_end((String) json.getString("str_end"));
            }
        }
        // Day fields are read with getInt and rejected on JSON null. tuesday through sunday below
        // follow the same rule.
        if (json.has("monday")) {
            if (json.isNull("monday")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'monday' to null.");
            } else {
                ((NewSchedModelRealmProxyInterface) obj).realmSet$monday((int) json.getInt("monday"));
            }
        }
        if (json.has("tuesday")) {
            if (json.isNull("tuesday")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'tuesday' to null.");
            } else {
                ((NewSchedModelRealmProxyInterface) obj).realmSet$tuesday((int) json.getInt("tuesday"));
            }
        }
        if (json.has("wednesday")) {
            if (json.isNull("wednesday")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'wednesday' to null.");
            } else {
                ((NewSchedModelRealmProxyInterface) obj).realmSet$wednesday((int) json.getInt("wednesday"));
            }
        }
        if (json.has("thursday")) {
            if (json.isNull("thursday")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'thursday' to null.");
            } else {
                ((NewSchedModelRealmProxyInterface) obj).realmSet$thursday((int) json.getInt("thursday"));
            }
        }
        if (json.has("friday")) {
            if (json.isNull("friday")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'friday' to null.");
            } else {
                ((NewSchedModelRealmProxyInterface) obj).realmSet$friday((int) json.getInt("friday"));
            }
        }
        if (json.has("saturday")) {
            if (json.isNull("saturday")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'saturday' to null.");
            } else {
                ((NewSchedModelRealmProxyInterface) obj).realmSet$saturday((int) json.getInt("saturday"));
            }
        }
        if (json.has("sunday")) {
            if (json.isNull("sunday")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'sunday' to null.");
            } else {
                ((NewSchedModelRealmProxyInterface) obj).realmSet$sunday((int) json.getInt("sunday"));
            }
        }
        // Nullable string, same rule as serial, repeated for pm_schedule below.
        if (json.has("am_schedule")) {
            if (json.isNull("am_schedule")) {
                ((NewSchedModelRealmProxyInterface) obj).realmSet$am_schedule(null);
            } else {
                ((NewSchedModelRealmProxyInterface) obj).realmSet$am_schedule((String) json.getString("am_schedule"));
            }
        }
        if (json.has("pm_schedule")) {
            if (json.isNull("pm_schedule")) {
                ((NewSchedModelRealmProxyInterface) obj).realmSet$pm_schedule(null);
            } else {
                ((NewSchedModelRealmProxyInterface) obj).realmSet$pm_schedule((String) json.getString("pm_schedule"));
            }
        }
        // Returns the wrapped existing row or the new managed object. In both cases the JSON
        // values have already been written to the row.
        return obj;
    }

    /**
     * Streams one JSON object into a plain, unmanaged NewSchedModel and then copies it into the
     * Realm, so no row exists until the whole object has been read. Unknown names are skipped. A
     * null for schedid or any integer field throws. The key is checked only after endObject, so an
     * object without schedid is read to its end before failing. Android's JsonReader needs API
     * level 11, hence the annotation.
     */
    @SuppressWarnings("cast")
    @TargetApi(11)
    public static NewSchedModel createUsingJsonStream(Realm realm, JsonReader reader)
            throws IOException {
        NewSchedModel obj = new NewSchedModel();
        reader.beginObject();
        boolean jsonHasPrimaryKey = false;
        while (reader.hasNext()) {
            String name = reader.nextName();
            // Names are matched one by one, so keys may come in any order. If a name repeats, the
            // last value wins because each assignment overwrites the plain object's field.
            if (name.equals("schedid")) {
                if (reader.peek() == JsonToken.NULL) {
                    // skipValue consumes the null token before the exception, so the reader does
                    // not stay positioned on it.
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'schedid' to null.");
                } else {
                    ((NewSchedModelRealmProxyInterface) obj).realmSet$schedid((int) reader.nextInt());
                }
                // Set only after a non-null key has been read. Throwing on null means this flag
                // never records a null key.
                jsonHasPrimaryKey = true;
            } else if (name.equals("serial")) {
                // A JSON null becomes a null string on the plain object. The same handling is used
                // for str_start, str_end, am_schedule and pm_schedule.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((NewSchedModelRealmProxyInterface) obj).realmSet$serial(null);
                } else {
                    ((NewSchedModelRealmProxyInterface) obj).realmSet$serial((String) reader.nextString());
                }
            } else if (name.equals("start_time")) {
                // Integer fields read with nextLong or nextInt, and a null stops the import, as in
                // the JSONObject path.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'start_time' to null.");
                } else {
                    ((NewSchedModelRealmProxyInterface) obj).realmSet$start_time((long) reader.nextLong());
                }
            } else if (name.equals("str_start")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((NewSchedModelRealmProxyInterface) obj).realmSet$str_start(null);
                } else {
                    ((NewSchedModelRealmProxyInterface) obj).realmSet$str_start((String) reader.nextString());
                }
            } else if (name.equals("end_time")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'end_time' to null.");
                } else {
                    ((NewSchedModelRealmProxyInterface) obj).realmSet$end_time((long) reader.nextLong());
                }
            } else if (name.equals("str_end")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((NewSchedModelRealmProxyInterface) obj).realmSet$str_end(null);
                } else {
                    ((NewSchedModelRealmProxyInterface) obj).realmSet$str_end((String) reader.nextString());
                }
            } else if (name.equals("monday")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'monday' to null.");
                } else {
                    ((NewSchedModelRealmProxyInterface) obj).realmSet$monday((int) reader.nextInt());
                }
            } else if (name.equals("tuesday")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'tuesday' to null.");
                } else {
                    ((NewSchedModelRealmProxyInterface) obj).realmSet$tuesday((int) reader.nextInt());
                }
            } else if (name.equals("wednesday")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'wednesday' to null.");
                } else {
                    ((NewSchedModelRealmProxyInterface) obj).realmSet$wednesday((int) reader.nextInt());
                }
            } else if (name.equals("thursday")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'thursday' to null.");
                } else {
                    ((NewSchedModelRealmProxyInterface) obj).realmSet$thursday((int) reader.nextInt());
                }
            } else if (name.equals("friday")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'friday' to null.");
                } else {
                    ((NewSchedModelRealmProxyInterface) obj).realmSet$friday((int) reader.nextInt());
                }
            } else if (name.equals("saturday")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'saturday' to null.");
                } else {
                    ((NewSchedModelRealmProxyInterface) obj).realmSet$saturday((int) reader.nextInt());
                }
            } else if (name.equals("sunday")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'sunday' to null.");
                } else {
                    ((NewSchedModelRealmProxyInterface) obj).realmSet$sunday((int) reader.nextInt());
                }
            } else if (name.equals("am_schedule")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((NewSchedModelRealmProxyInterface) obj).realmSet$am_schedule(null);
                } else {
                    ((NewSchedModelRealmProxyInterface) obj).realmSet$am_schedule((String) reader.nextString());
                }
            } else if (name.equals("pm_schedule")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((NewSchedModelRealmProxyInterface) obj).realmSet$pm_schedule(null);
                } else {
                    ((NewSchedModelRealmProxyInterface) obj).realmSet$pm_schedule((String) reader.nextString());
                }
            } else {
                // Names outside the schema are skipped whole, including nested objects or arrays,
                // so extra JSON content does not break parsing.
                reader.skipValue();
            }
        }
        // endObject runs before the key check, so the reader is left past this object whichever
        // way the method ends after the loop.
        reader.endObject();
        // Without a key no row can be made, because schedid is the primary key.
        if (!jsonHasPrimaryKey) {
            throw new IllegalArgumentException("JSON object doesn't have the primary key field 'schedid'.");
        }
        // copyToRealm turns the filled plain object into its managed counterpart, which is what
        // this method returns.
        return realm.copyToRealm(obj);
    }

    /**
     * Returns a managed object for newObject in this Realm. A proxy from another thread's Realm is
     * rejected. A proxy already in a Realm with the same path is returned unchanged. An object
     * already in the cache returns its cached result. With update set, a row matching the key is
     * wrapped, cached and overwritten through update. If none matches, or update is false, copy
     * creates a new row.
     */
    public static NewSchedModel copyOrUpdate(Realm realm, NewSchedModel newObject, boolean update, Map<RealmModel,RealmObjectProxy> cache) {
        // The thread check runs before the path check, so an object from the same file but another
        // thread's instance is rejected rather than returned as is.
        if (newObject instanceof RealmObjectProxy && ((RealmObjectProxy)newObject).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy)newObject).realmGet$proxyState().getRealm$realm().threadId != realm.threadId) {
            throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
        }
        // An object already managed by an instance at this path needs no copy. Returning it keeps
        // its identity.
        if (newObject instanceof RealmObjectProxy && ((RealmObjectProxy)newObject).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy)newObject).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
            return newObject;
        }
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // Maps each source object to its managed result, so an object met twice during one copy
        // maps to one row.
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (NewSchedModel) cachedRealmObject;
        } else {
            NewSchedModel realmObject = null;
            boolean canUpdate = update;
            if (canUpdate) {
                Table table = realm.getTable(NewSchedModel.class);
                long pkColumnIndex = table.getPrimaryKey();
                // Finds the row whose key equals the source's int schedid. Table.NO_MATCH means no
                // such row.
                long rowIndex = table.findFirstLong(pkColumnIndex, ((NewSchedModelRealmProxyInterface) newObject).realmGet$schedid());
                if (rowIndex != Table.NO_MATCH) {
                    try {
                        // Same context setup as in createOrUpdateUsingJsonObject.
                        // acceptDefaultValue false protects the stored values while the proxy is
                        // constructed.
                        objectContext.set(realm, table.getUncheckedRow(rowIndex), realm.schema.getColumnInfo(NewSchedModel.class), false, Collections.<String> emptyList());
                        realmObject = new io.realm.NewSchedModelRealmProxy();
                        // Cached as soon as the proxy exists, before update fills it in.
                        cache.put(newObject, (RealmObjectProxy) realmObject);
                    } finally {
                        objectContext.clear();
                    }
                } else {
                    // No row has this key, so fall back to creating one even though the caller
                    // asked for an update.
                    canUpdate = false;
                }
            }

            if (canUpdate) {
                return update(realm, realmObject, newObject, cache);
            } else {
                // update is forwarded unchanged even when canUpdate has become false.
                return copy(realm, newObject, update, cache);
            }
        }
    }

    /**
     * Creates a new row keyed by newObject's schedid and copies the other fourteen fields through
     * the proxy setters. The proxy is fully constructed by then, so each setter takes the
     * write-through path. A cache hit returns the earlier result without creating another row.
     */
    public static NewSchedModel copy(Realm realm, NewSchedModel newObject, boolean update, Map<RealmModel,RealmObjectProxy> cache) {
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (NewSchedModel) cachedRealmObject;
        } else {
            // The key is set when the row is created, because realmSet$schedid throws on a
            // constructed proxy.
            NewSchedModel realmObject = realm.createObjectInternal(NewSchedModel.class, ((NewSchedModelRealmProxyInterface) newObject).realmGet$schedid(), false, Collections.<String>emptyList());
            // Cached before the fields are copied, so the mapping exists even if a later setter
            // throws.
            cache.put(newObject, (RealmObjectProxy) realmObject);
            ((NewSchedModelRealmProxyInterface) realmObject).realmSet$serial(((NewSchedModelRealmProxyInterface) newObject).realmGet$serial());
            ((NewSchedModelRealmProxyInterface) realmObject).realmSet$start_time(((NewSchedModelRealmProxyInterface) newObject).realmGet$start_time());
            ((NewSchedModelRealmProxyInterface) realmObject).realmSet$str_start(((NewSchedModelRealmProxyInterface) newObject).realmGet$str_start());
            ((NewSchedModelRealmProxyInterface) realmObject).realmSet$end_time(((NewSchedModelRealmProxyInterface) newObject).realmGet$end_time());
            ((NewSchedModelRealmProxyInterface) realmObject).realmSet$str_end(((NewSchedModelRealmProxyInterface) newObject).realmGet$str_end());
            ((NewSchedModelRealmProxyInterface) realmObject).realmSet$monday(((NewSchedModelRealmProxyInterface) newObject).realmGet$monday());
            ((NewSchedModelRealmProxyInterface) realmObject).realmSet$tuesday(((NewSchedModelRealmProxyInterface) newObject).realmGet$tuesday());
            ((NewSchedModelRealmProxyInterface) realmObject).realmSet$wednesday(((NewSchedModelRealmProxyInterface) newObject).realmGet$wednesday());
            ((NewSchedModelRealmProxyInterface) realmObject).realmSet$thursday(((NewSchedModelRealmProxyInterface) newObject).realmGet$thursday());
            ((NewSchedModelRealmProxyInterface) realmObject).realmSet$friday(((NewSchedModelRealmProxyInterface) newObject).realmGet$friday());
            ((NewSchedModelRealmProxyInterface) realmObject).realmSet$saturday(((NewSchedModelRealmProxyInterface) newObject).realmGet$saturday());
            ((NewSchedModelRealmProxyInterface) realmObject).realmSet$sunday(((NewSchedModelRealmProxyInterface) newObject).realmGet$sunday());
            ((NewSchedModelRealmProxyInterface) realmObject).realmSet$am_schedule(((NewSchedModelRealmProxyInterface) newObject).realmGet$am_schedule());
            ((NewSchedModelRealmProxyInterface) realmObject).realmSet$pm_schedule(((NewSchedModelRealmProxyInterface) newObject).realmGet$pm_schedule());
            // Returns the managed object with every field now equal to the source's values.
            return realmObject;
        }
    }

    /**
     * Writes one object straight to the native table and returns its row index, without creating a
     * proxy. An object already managed at this path just returns its own index. Otherwise the key
     * is looked up: no match adds an empty row with that key, and a match throws through
     * throwDuplicatePrimaryKeyException. Null strings are skipped rather than written, so a new
     * row keeps whatever its string cells hold after creation.
     */
    public static long insert(Realm realm, NewSchedModel object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
            // Nothing is written in this case, so the object's current values stay as they are in
            // its row.
            return ((RealmObjectProxy)object).realmGet$proxyState().getRow$realm().getIndex();
        }
        Table table = realm.getTable(NewSchedModel.class);
        // The native pointer lets the static Table setters below write cells without building Row
        // objects.
        long tableNativePtr = table.getNativeTablePointer();
        NewSchedModelColumnInfo columnInfo = (NewSchedModelColumnInfo) realm.schema.getColumnInfo(NewSchedModel.class);
        long pkColumnIndex = table.getPrimaryKey();
        // Autoboxed from an int, so this is never null and the lookup below always runs.
        Integer primaryKeyValue = ((NewSchedModelRealmProxyInterface) object).realmGet$schedid();
        long rowIndex = Table.NO_MATCH;
        if (primaryKeyValue != null) {
            rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnIndex, ((NewSchedModelRealmProxyInterface) object).realmGet$schedid());
        }
        if (rowIndex == Table.NO_MATCH) {
            // Adds the row with its key already set. Every other column is filled by the writes
            // that follow.
            rowIndex = table.addEmptyRowWithPrimaryKey(((NewSchedModelRealmProxyInterface) object).realmGet$schedid(), false);
        } else {
            // An existing row with the same key ends the insert, and nothing is written to that
            // row.
            Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
        }
        // Recorded before the fields, so later inserts sharing this cache can find the row index.
        cache.put(object, rowIndex);
        String realmGet$serial = ((NewSchedModelRealmProxyInterface)object).realmGet$serial();
        // A null string is not written, unlike insertOrUpdate, which writes nulls explicitly.
        if (realmGet$serial != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.serialIndex, rowIndex, realmGet$serial, false);
        }
        long realmGet$start_time = ((NewSchedModelRealmProxyInterface)object).realmGet$start_time();
        // Non-nullable columns are always written, including the value 0.
        Table.nativeSetLong(tableNativePtr, columnInfo.start_timeIndex, rowIndex, realmGet$start_time, false);
        String realmGet$str_start = ((NewSchedModelRealmProxyInterface)object).realmGet$str_start();
        if (realmGet$str_start != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.str_startIndex, rowIndex, realmGet$str_start, false);
        }
        long realmGet$end_time = ((NewSchedModelRealmProxyInterface)object).realmGet$end_time();
        Table.nativeSetLong(tableNativePtr, columnInfo.end_timeIndex, rowIndex, realmGet$end_time, false);
        String realmGet$str_end = ((NewSchedModelRealmProxyInterface)object).realmGet$str_end();
        if (realmGet$str_end != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.str_endIndex, rowIndex, realmGet$str_end, false);
        }
        long realmGet$monday = ((NewSchedModelRealmProxyInterface)object).realmGet$monday();
        Table.nativeSetLong(tableNativePtr, columnInfo.mondayIndex, rowIndex, realmGet$monday, false);
        long realmGet$tuesday = ((NewSchedModelRealmProxyInterface)object).realmGet$tuesday();
        Table.nativeSetLong(tableNativePtr, columnInfo.tuesdayIndex, rowIndex, realmGet$tuesday, false);
        long realmGet$wednesday = ((NewSchedModelRealmProxyInterface)object).realmGet$wednesday();
        Table.nativeSetLong(tableNativePtr, columnInfo.wednesdayIndex, rowIndex, realmGet$wednesday, false);
        long realmGet$thursday = ((NewSchedModelRealmProxyInterface)object).realmGet$thursday();
        Table.nativeSetLong(tableNativePtr, columnInfo.thursdayIndex, rowIndex, realmGet$thursday, false);
        long realmGet$friday = ((NewSchedModelRealmProxyInterface)object).realmGet$friday();
        Table.nativeSetLong(tableNativePtr, columnInfo.fridayIndex, rowIndex, realmGet$friday, false);
        long realmGet$saturday = ((NewSchedModelRealmProxyInterface)object).realmGet$saturday();
        Table.nativeSetLong(tableNativePtr, columnInfo.saturdayIndex, rowIndex, realmGet$saturday, false);
        long realmGet$sunday = ((NewSchedModelRealmProxyInterface)object).realmGet$sunday();
        Table.nativeSetLong(tableNativePtr, columnInfo.sundayIndex, rowIndex, realmGet$sunday, false);
        String realmGet$am_schedule = ((NewSchedModelRealmProxyInterface)object).realmGet$am_schedule();
        if (realmGet$am_schedule != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.am_scheduleIndex, rowIndex, realmGet$am_schedule, false);
        }
        String realmGet$pm_schedule = ((NewSchedModelRealmProxyInterface)object).realmGet$pm_schedule();
        if (realmGet$pm_schedule != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.pm_scheduleIndex, rowIndex, realmGet$pm_schedule, false);
        }
        // The row index is also the value stored in the cache for this object.
        return rowIndex;
    }

    /**
     * Runs the same per-object steps as the single insert, but fetches the table, pointer, column
     * info and key column once for the whole iterator. Objects already in the cache are skipped.
     * Managed objects from the same path only have their row index recorded. A duplicate key
     * throws part-way through, after earlier objects were written.
     */
    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(NewSchedModel.class);
        long tableNativePtr = table.getNativeTablePointer();
        NewSchedModelColumnInfo columnInfo = (NewSchedModelColumnInfo) realm.schema.getColumnInfo(NewSchedModel.class);
        long pkColumnIndex = table.getPrimaryKey();
        NewSchedModel object = null;
        while (objects.hasNext()) {
            // The cast throws ClassCastException if the iterator yields another model type.
            object = (NewSchedModel) objects.next();
            // Skipping cached objects means an object that appears twice in the iterator is
            // written once.
            if(!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                    // Managed objects at this path are recorded with their own index and not
                    // rewritten.
                    cache.put(object, ((RealmObjectProxy)object).realmGet$proxyState().getRow$realm().getIndex());
                    continue;
                }
                Integer primaryKeyValue = ((NewSchedModelRealmProxyInterface) object).realmGet$schedid();
                long rowIndex = Table.NO_MATCH;
                if (primaryKeyValue != null) {
                    rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnIndex, ((NewSchedModelRealmProxyInterface) object).realmGet$schedid());
                }
                if (rowIndex == Table.NO_MATCH) {
                    rowIndex = table.addEmptyRowWithPrimaryKey(((NewSchedModelRealmProxyInterface) object).realmGet$schedid(), false);
                } else {
                    // Same duplicate-key rule as the single insert.
                    Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
                }
                // Cached before its fields are written, as in the single insert.
                cache.put(object, rowIndex);
                String realmGet$serial = ((NewSchedModelRealmProxyInterface) object).realmGet$serial();
                // Null strings are skipped here as well.
                if (realmGet$serial != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.serialIndex, rowIndex, realmGet$serial, false);
                }
                long realmGet$start_time = ((NewSchedModelRealmProxyInterface) object).realmGet$start_time();
                Table.nativeSetLong(tableNativePtr, columnInfo.start_timeIndex, rowIndex, realmGet$start_time, false);
                String realmGet$str_start = ((NewSchedModelRealmProxyInterface) object).realmGet$str_start();
                if (realmGet$str_start != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.str_startIndex, rowIndex, realmGet$str_start, false);
                }
                long realmGet$end_time = ((NewSchedModelRealmProxyInterface) object).realmGet$end_time();
                Table.nativeSetLong(tableNativePtr, columnInfo.end_timeIndex, rowIndex, realmGet$end_time, false);
                String realmGet$str_end = ((NewSchedModelRealmProxyInterface) object).realmGet$str_end();
                if (realmGet$str_end != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.str_endIndex, rowIndex, realmGet$str_end, false);
                }
                long realmGet$monday = ((NewSchedModelRealmProxyInterface) object).realmGet$monday();
                Table.nativeSetLong(tableNativePtr, columnInfo.mondayIndex, rowIndex, realmGet$monday, false);
                long realmGet$tuesday = ((NewSchedModelRealmProxyInterface) object).realmGet$tuesday();
                Table.nativeSetLong(tableNativePtr, columnInfo.tuesdayIndex, rowIndex, realmGet$tuesday, false);
                long realmGet$wednesday = ((NewSchedModelRealmProxyInterface) object).realmGet$wednesday();
                Table.nativeSetLong(tableNativePtr, columnInfo.wednesdayIndex, rowIndex, realmGet$wednesday, false);
                long realmGet$thursday = ((NewSchedModelRealmProxyInterface) object).realmGet$thursday();
                Table.nativeSetLong(tableNativePtr, columnInfo.thursdayIndex, rowIndex, realmGet$thursday, false);
                long realmGet$friday = ((NewSchedModelRealmProxyInterface) object).realmGet$friday();
                Table.nativeSetLong(tableNativePtr, columnInfo.fridayIndex, rowIndex, realmGet$friday, false);
                long realmGet$saturday = ((NewSchedModelRealmProxyInterface) object).realmGet$saturday();
                Table.nativeSetLong(tableNativePtr, columnInfo.saturdayIndex, rowIndex, realmGet$saturday, false);
                long realmGet$sunday = ((NewSchedModelRealmProxyInterface) object).realmGet$sunday();
                Table.nativeSetLong(tableNativePtr, columnInfo.sundayIndex, rowIndex, realmGet$sunday, false);
                String realmGet$am_schedule = ((NewSchedModelRealmProxyInterface) object).realmGet$am_schedule();
                if (realmGet$am_schedule != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.am_scheduleIndex, rowIndex, realmGet$am_schedule, false);
                }
                String realmGet$pm_schedule = ((NewSchedModelRealmProxyInterface) object).realmGet$pm_schedule();
                if (realmGet$pm_schedule != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.pm_scheduleIndex, rowIndex, realmGet$pm_schedule, false);
                }
            }
        }
    }

    /**
     * Like insert, except that a matching key reuses the row instead of throwing, and every field
     * is written, with null strings written through nativeSetNull. The object's values therefore
     * fully replace the stored ones. For example, an object with schedid 7 and serial null,
     * written over an existing row 7 whose serial is "A", leaves that row's serial null.
     */
    public static long insertOrUpdate(Realm realm, NewSchedModel object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
            // Already managed at this path: return its index and write nothing.
            return ((RealmObjectProxy)object).realmGet$proxyState().getRow$realm().getIndex();
        }
        Table table = realm.getTable(NewSchedModel.class);
        long tableNativePtr = table.getNativeTablePointer();
        NewSchedModelColumnInfo columnInfo = (NewSchedModelColumnInfo) realm.schema.getColumnInfo(NewSchedModel.class);
        long pkColumnIndex = table.getPrimaryKey();
        long rowIndex = Table.NO_MATCH;
        // Integer.valueOf never returns null, so this test always passes and the key lookup always
        // runs.
        if (Integer.valueOf(((NewSchedModelRealmProxyInterface) object).realmGet$schedid()) != null) {
            rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnIndex, ((NewSchedModelRealmProxyInterface) object).realmGet$schedid());
        }
        if (rowIndex == Table.NO_MATCH) {
            // A new row is added only when the key is absent. Otherwise the found row is
            // overwritten below.
            rowIndex = table.addEmptyRowWithPrimaryKey(((NewSchedModelRealmProxyInterface) object).realmGet$schedid(), false);
        }
        // Cached before the field writes, so repeated objects resolve to this row.
        cache.put(object, rowIndex);
        String realmGet$serial = ((NewSchedModelRealmProxyInterface)object).realmGet$serial();
        if (realmGet$serial != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.serialIndex, rowIndex, realmGet$serial, false);
        } else {
            // Writing null explicitly clears an old value when an existing row is reused.
            Table.nativeSetNull(tableNativePtr, columnInfo.serialIndex, rowIndex, false);
        }
        long realmGet$start_time = ((NewSchedModelRealmProxyInterface)object).realmGet$start_time();
        // Non-nullable columns are always overwritten.
        Table.nativeSetLong(tableNativePtr, columnInfo.start_timeIndex, rowIndex, realmGet$start_time, false);
        String realmGet$str_start = ((NewSchedModelRealmProxyInterface)object).realmGet$str_start();
        if (realmGet$str_start != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.str_startIndex, rowIndex, realmGet$str_start, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.str_startIndex, rowIndex, false);
        }
        long realmGet$end_time = ((NewSchedModelRealmProxyInterface)object).realmGet$end_time();
        Table.nativeSetLong(tableNativePtr, columnInfo.end_timeIndex, rowIndex, realmGet$end_time, false);
        String realmGet$str_end = ((NewSchedModelRealmProxyInterface)object).realmGet$str_end();
        if (realmGet$str_end != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.str_endIndex, rowIndex, realmGet$str_end, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.str_endIndex, rowIndex, false);
        }
        long realmGet$monday = ((NewSchedModelRealmProxyInterface)object).realmGet$monday();
        Table.nativeSetLong(tableNativePtr, columnInfo.mondayIndex, rowIndex, realmGet$monday, false);
        long realmGet$tuesday = ((NewSchedModelRealmProxyInterface)object).realmGet$tuesday();
        Table.nativeSetLong(tableNativePtr, columnInfo.tuesdayIndex, rowIndex, realmGet$tuesday, false);
        long realmGet$wednesday = ((NewSchedModelRealmProxyInterface)object).realmGet$wednesday();
        Table.nativeSetLong(tableNativePtr, columnInfo.wednesdayIndex, rowIndex, realmGet$wednesday, false);
        long realmGet$thursday = ((NewSchedModelRealmProxyInterface)object).realmGet$thursday();
        Table.nativeSetLong(tableNativePtr, columnInfo.thursdayIndex, rowIndex, realmGet$thursday, false);
        long realmGet$friday = ((NewSchedModelRealmProxyInterface)object).realmGet$friday();
        Table.nativeSetLong(tableNativePtr, columnInfo.fridayIndex, rowIndex, realmGet$friday, false);
        long realmGet$saturday = ((NewSchedModelRealmProxyInterface)object).realmGet$saturday();
        Table.nativeSetLong(tableNativePtr, columnInfo.saturdayIndex, rowIndex, realmGet$saturday, false);
        long realmGet$sunday = ((NewSchedModelRealmProxyInterface)object).realmGet$sunday();
        Table.nativeSetLong(tableNativePtr, columnInfo.sundayIndex, rowIndex, realmGet$sunday, false);
        String realmGet$am_schedule = ((NewSchedModelRealmProxyInterface)object).realmGet$am_schedule();
        if (realmGet$am_schedule != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.am_scheduleIndex, rowIndex, realmGet$am_schedule, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.am_scheduleIndex, rowIndex, false);
        }
        String realmGet$pm_schedule = ((NewSchedModelRealmProxyInterface)object).realmGet$pm_schedule();
        if (realmGet$pm_schedule != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.pm_scheduleIndex, rowIndex, realmGet$pm_schedule, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.pm_scheduleIndex, rowIndex, false);
        }
        return rowIndex;
    }

    /**
     * Runs the same per-object steps as the single insertOrUpdate, with the table, pointer, column
     * info and key column fetched once. Cached objects are skipped and managed objects at this
     * path are only recorded. No duplicate check is made, so two objects with the same key both
     * write to one row and the later object's values remain.
     */
    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(NewSchedModel.class);
        long tableNativePtr = table.getNativeTablePointer();
        NewSchedModelColumnInfo columnInfo = (NewSchedModelColumnInfo) realm.schema.getColumnInfo(NewSchedModel.class);
        long pkColumnIndex = table.getPrimaryKey();
        NewSchedModel object = null;
        while (objects.hasNext()) {
            object = (NewSchedModel) objects.next();
            if(!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                    // Only the row index is recorded, and the object's row is not rewritten.
                    cache.put(object, ((RealmObjectProxy)object).realmGet$proxyState().getRow$realm().getIndex());
                    continue;
                }
                long rowIndex = Table.NO_MATCH;
                // The boxed key is never null, so the lookup always runs.
                if (Integer.valueOf(((NewSchedModelRealmProxyInterface) object).realmGet$schedid()) != null) {
                    rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnIndex, ((NewSchedModelRealmProxyInterface) object).realmGet$schedid());
                }
                if (rowIndex == Table.NO_MATCH) {
                    rowIndex = table.addEmptyRowWithPrimaryKey(((NewSchedModelRealmProxyInterface) object).realmGet$schedid(), false);
                }
                // The object's row index goes into the cache before its fields are written.
                cache.put(object, rowIndex);
                String realmGet$serial = ((NewSchedModelRealmProxyInterface) object).realmGet$serial();
                if (realmGet$serial != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.serialIndex, rowIndex, realmGet$serial, false);
                } else {
                    // Null strings clear the cell, as in the single insertOrUpdate.
                    Table.nativeSetNull(tableNativePtr, columnInfo.serialIndex, rowIndex, false);
                }
                long realmGet$start_time = ((NewSchedModelRealmProxyInterface) object).realmGet$start_time();
                Table.nativeSetLong(tableNativePtr, columnInfo.start_timeIndex, rowIndex, realmGet$start_time, false);
                String realmGet$str_start = ((NewSchedModelRealmProxyInterface) object).realmGet$str_start();
                if (realmGet$str_start != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.str_startIndex, rowIndex, realmGet$str_start, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.str_startIndex, rowIndex, false);
                }
                long realmGet$end_time = ((NewSchedModelRealmProxyInterface) object).realmGet$end_time();
                Table.nativeSetLong(tableNativePtr, columnInfo.end_timeIndex, rowIndex, realmGet$end_time, false);
                String realmGet$str_end = ((NewSchedModelRealmProxyInterface) object).realmGet$str_end();
                if (realmGet$str_end != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.str_endIndex, rowIndex, realmGet$str_end, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.str_endIndex, rowIndex, false);
                }
                long realmGet$monday = ((NewSchedModelRealmProxyInterface) object).realmGet$monday();
                Table.nativeSetLong(tableNativePtr, columnInfo.mondayIndex, rowIndex, realmGet$monday, false);
                long realmGet$tuesday = ((NewSchedModelRealmProxyInterface) object).realmGet$tuesday();
                Table.nativeSetLong(tableNativePtr, columnInfo.tuesdayIndex, rowIndex, realmGet$tuesday, false);
                long realmGet$wednesday = ((NewSchedModelRealmProxyInterface) object).realmGet$wednesday();
                Table.nativeSetLong(tableNativePtr, columnInfo.wednesdayIndex, rowIndex, realmGet$wednesday, false);
                long realmGet$thursday = ((NewSchedModelRealmProxyInterface) object).realmGet$thursday();
                Table.nativeSetLong(tableNativePtr, columnInfo.thursdayIndex, rowIndex, realmGet$thursday, false);
                long realmGet$friday = ((NewSchedModelRealmProxyInterface) object).realmGet$friday();
                Table.nativeSetLong(tableNativePtr, columnInfo.fridayIndex, rowIndex, realmGet$friday, false);
                long realmGet$saturday = ((NewSchedModelRealmProxyInterface) object).realmGet$saturday();
                Table.nativeSetLong(tableNativePtr, columnInfo.saturdayIndex, rowIndex, realmGet$saturday, false);
                long realmGet$sunday = ((NewSchedModelRealmProxyInterface) object).realmGet$sunday();
                Table.nativeSetLong(tableNativePtr, columnInfo.sundayIndex, rowIndex, realmGet$sunday, false);
                String realmGet$am_schedule = ((NewSchedModelRealmProxyInterface) object).realmGet$am_schedule();
                if (realmGet$am_schedule != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.am_scheduleIndex, rowIndex, realmGet$am_schedule, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.am_scheduleIndex, rowIndex, false);
                }
                String realmGet$pm_schedule = ((NewSchedModelRealmProxyInterface) object).realmGet$pm_schedule();
                if (realmGet$pm_schedule != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.pm_scheduleIndex, rowIndex, realmGet$pm_schedule, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.pm_scheduleIndex, rowIndex, false);
                }
            }
        }
    }

    /**
     * Builds a plain, unmanaged copy of a managed object. It returns null past maxDepth or for
     * null input. The cache keeps the shallowest depth at which each object was copied. A hit at
     * the same or a deeper level reuses the copy as is. A hit at a shallower level rewrites it and
     * lowers minDepth: cached at depth 2 and met again at depth 1, it is refilled and minDepth
     * becomes 1.
     */
    public static NewSchedModel createDetachedCopy(NewSchedModel realmObject, int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // Past maxDepth the copy is cut off with null rather than an exception.
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        RealmObjectProxy.CacheData<RealmModel> cachedObject = cache.get(realmObject);
        NewSchedModel unmanagedObject;
        if (cachedObject != null) {
            // Reuse cached object or recreate it because it was encountered at a lower depth.
            if (currentDepth >= cachedObject.minDepth) {
                // Already copied at this depth or shallower, so the existing copy is returned
                // without re-reading the row.
                return (NewSchedModel)cachedObject.object;
            } else {
                unmanagedObject = (NewSchedModel)cachedObject.object;
                // The stored depth is lowered so later hits at depth 1 or deeper reuse this copy.
                cachedObject.minDepth = currentDepth;
            }
        } else {
            // A fresh plain object, cached with the current depth before its fields are copied, so
            // any path back to this row finds it.
            unmanagedObject = new NewSchedModel();
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
        }
        ((NewSchedModelRealmProxyInterface) unmanagedObject).realmSet$schedid(((NewSchedModelRealmProxyInterface) realmObject).realmGet$schedid());
        ((NewSchedModelRealmProxyInterface) unmanagedObject).realmSet$serial(((NewSchedModelRealmProxyInterface) realmObject).realmGet$serial());
        ((NewSchedModelRealmProxyInterface) unmanagedObject).realmSet$start_time(((NewSchedModelRealmProxyInterface) realmObject).realmGet$start_time());
        ((NewSchedModelRealmProxyInterface) unmanagedObject).realmSet$str_start(((NewSchedModelRealmProxyInterface) realmObject).realmGet$str_start());
        ((NewSchedModelRealmProxyInterface) unmanagedObject).realmSet$end_time(((NewSchedModelRealmProxyInterface) realmObject).realmGet$end_time());
        ((NewSchedModelRealmProxyInterface) unmanagedObject).realmSet$str_end(((NewSchedModelRealmProxyInterface) realmObject).realmGet$str_end());
        ((NewSchedModelRealmProxyInterface) unmanagedObject).realmSet$monday(((NewSchedModelRealmProxyInterface) realmObject).realmGet$monday());
        ((NewSchedModelRealmProxyInterface) unmanagedObject).realmSet$tuesday(((NewSchedModelRealmProxyInterface) realmObject).realmGet$tuesday());
        ((NewSchedModelRealmProxyInterface) unmanagedObject).realmSet$wednesday(((NewSchedModelRealmProxyInterface) realmObject).realmGet$wednesday());
        ((NewSchedModelRealmProxyInterface) unmanagedObject).realmSet$thursday(((NewSchedModelRealmProxyInterface) realmObject).realmGet$thursday());
        ((NewSchedModelRealmProxyInterface) unmanagedObject).realmSet$friday(((NewSchedModelRealmProxyInterface) realmObject).realmGet$friday());
        ((NewSchedModelRealmProxyInterface) unmanagedObject).realmSet$saturday(((NewSchedModelRealmProxyInterface) realmObject).realmGet$saturday());
        ((NewSchedModelRealmProxyInterface) unmanagedObject).realmSet$sunday(((NewSchedModelRealmProxyInterface) realmObject).realmGet$sunday());
        ((NewSchedModelRealmProxyInterface) unmanagedObject).realmSet$am_schedule(((NewSchedModelRealmProxyInterface) realmObject).realmGet$am_schedule());
        ((NewSchedModelRealmProxyInterface) unmanagedObject).realmSet$pm_schedule(((NewSchedModelRealmProxyInterface) realmObject).realmGet$pm_schedule());
        // The copy holds all fifteen values, schedid included, because plain objects accept a key
        // through the setter.
        return unmanagedObject;
    }

    /**
     * Overwrites every non-key field of the managed realmObject with newObject's values, nulls
     * included, and leaves schedid as it is because it already matched. The realm and cache
     * arguments are not read here. The writes go through the proxy setters, so each one checks
     * Realm validity.
     */
    static NewSchedModel update(Realm realm, NewSchedModel realmObject, NewSchedModel newObject, Map<RealmModel, RealmObjectProxy> cache) {
        ((NewSchedModelRealmProxyInterface) realmObject).realmSet$serial(((NewSchedModelRealmProxyInterface) newObject).realmGet$serial());
        ((NewSchedModelRealmProxyInterface) realmObject).realmSet$start_time(((NewSchedModelRealmProxyInterface) newObject).realmGet$start_time());
        ((NewSchedModelRealmProxyInterface) realmObject).realmSet$str_start(((NewSchedModelRealmProxyInterface) newObject).realmGet$str_start());
        ((NewSchedModelRealmProxyInterface) realmObject).realmSet$end_time(((NewSchedModelRealmProxyInterface) newObject).realmGet$end_time());
        ((NewSchedModelRealmProxyInterface) realmObject).realmSet$str_end(((NewSchedModelRealmProxyInterface) newObject).realmGet$str_end());
        ((NewSchedModelRealmProxyInterface) realmObject).realmSet$monday(((NewSchedModelRealmProxyInterface) newObject).realmGet$monday());
        ((NewSchedModelRealmProxyInterface) realmObject).realmSet$tuesday(((NewSchedModelRealmProxyInterface) newObject).realmGet$tuesday());
        ((NewSchedModelRealmProxyInterface) realmObject).realmSet$wednesday(((NewSchedModelRealmProxyInterface) newObject).realmGet$wednesday());
        ((NewSchedModelRealmProxyInterface) realmObject).realmSet$thursday(((NewSchedModelRealmProxyInterface) newObject).realmGet$thursday());
        ((NewSchedModelRealmProxyInterface) realmObject).realmSet$friday(((NewSchedModelRealmProxyInterface) newObject).realmGet$friday());
        ((NewSchedModelRealmProxyInterface) realmObject).realmSet$saturday(((NewSchedModelRealmProxyInterface) newObject).realmGet$saturday());
        ((NewSchedModelRealmProxyInterface) realmObject).realmSet$sunday(((NewSchedModelRealmProxyInterface) newObject).realmGet$sunday());
        ((NewSchedModelRealmProxyInterface) realmObject).realmSet$am_schedule(((NewSchedModelRealmProxyInterface) newObject).realmGet$am_schedule());
        ((NewSchedModelRealmProxyInterface) realmObject).realmSet$pm_schedule(((NewSchedModelRealmProxyInterface) newObject).realmGet$pm_schedule());
        // Returns the same managed object it was given, now holding the new values.
        return realmObject;
    }

    /**
     * Returns "Invalid object" for an object that is no longer valid, instead of letting the
     * getters throw. Otherwise it lists the fields as {name:value} pairs in column order, with
     * null strings shown as the text null. A row with schedid 3 and serial null starts as
     * "NewSchedModel = [{schedid:3},{serial:null},".
     */
    @Override
    public String toString() {
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("NewSchedModel = [");
        stringBuilder.append("{schedid:");
        stringBuilder.append(realmGet$schedid());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{serial:");
        // Each nullable getter is called twice, once for the test and once for the value, and both
        // reads check Realm validity.
        stringBuilder.append(realmGet$serial() != null ? realmGet$serial() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{start_time:");
        stringBuilder.append(realmGet$start_time());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{str_start:");
        stringBuilder.append(realmGet$str_start() != null ? realmGet$str_start() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{end_time:");
        stringBuilder.append(realmGet$end_time());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{str_end:");
        stringBuilder.append(realmGet$str_end() != null ? realmGet$str_end() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{monday:");
        stringBuilder.append(realmGet$monday());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{tuesday:");
        stringBuilder.append(realmGet$tuesday());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{wednesday:");
        stringBuilder.append(realmGet$wednesday());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{thursday:");
        stringBuilder.append(realmGet$thursday());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{friday:");
        stringBuilder.append(realmGet$friday());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{saturday:");
        stringBuilder.append(realmGet$saturday());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{sunday:");
        stringBuilder.append(realmGet$sunday());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{am_schedule:");
        stringBuilder.append(realmGet$am_schedule() != null ? realmGet$am_schedule() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{pm_schedule:");
        stringBuilder.append(realmGet$pm_schedule() != null ? realmGet$pm_schedule() : "null");
        stringBuilder.append("}");
        // The closing bracket ends the list that the builder's opening text started.
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Lets static helpers inspect another object's Realm and row, as the same-path shortcuts in
     * copyOrUpdate, insert and insertOrUpdate do.
     */
    public ProxyState realmGet$proxyState() {
        return proxyState;
    }

    /**
     * Identity comes from location, not content: the Realm path, table name and row index,
     * combined with the multiplier 31 from a start of 17. The index is folded as (int)(i ^ (i >>>
     * 32)), so index 5 contributes 5. Two proxies of one row hash alike even when fetched
     * separately.
     */
    @Override
    public int hashCode() {
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long rowIndex = proxyState.getRow$realm().getIndex();

        int result = 17;
        // A null path or table name contributes 0, matching the null handling in equals.
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Matches hashCode: two proxies are equal when they have the same class, Realm path, table
     * name and row index. Field values are not compared, so two rows holding identical data are
     * unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is used rather than instanceof, so a plain NewSchedModel never equals a proxy,
        // even one holding the same values.
        if (o == null || getClass() != o.getClass()) return false;
        NewSchedModelRealmProxy aNewSchedModel = (NewSchedModelRealmProxy)o;

        String path = proxyState.getRealm$realm().getPath();
        String otherPath = aNewSchedModel.proxyState.getRealm$realm().getPath();
        // Equal null paths count as a match, and otherwise the strings must be equal.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = proxyState.getRow$realm().getTable().getName();
        String otherTableName = aNewSchedModel.proxyState.getRow$realm().getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Rows in the same file and table are the same only if their indices match.
        if (proxyState.getRow$realm().getIndex() != aNewSchedModel.proxyState.getRow$realm().getIndex()) return false;

        return true;
    }

    /**
     * The table name that initTable and validateTable use, formed from the class name with the
     * class_ prefix.
     */
    public static String getTableName() {
        return "class_NewSchedModel";
    }
}
