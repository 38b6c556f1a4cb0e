/*
 * Stores devices, probes, temperature values and temperature targets in four SQLite tables through
 * Room, and reads them back into model objects. The constructor compiles every write statement
 * once. Each write method then binds its arguments and runs inside its own transaction, which
 * commits only if the statement returns without throwing. Reads map cursor columns by name onto
 * model fields, turning stored 1/0 integers back into booleans and SQL NULL into null fields. The
 * combined probe reads work in two steps: they first collect the probe indexes from the probe
 * rows, then fill each probe's value and target lists with batched IN queries of at most 999 keys.
 */
package com.velbevio.accuprobe.native_module.db;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.velbevio.accuprobe.native_module.db.models.NAPDevice;
import com.velbevio.accuprobe.native_module.db.models.NAPProbe;
import com.velbevio.accuprobe.native_module.db.models.NAPProbeWithTargets;
import com.velbevio.accuprobe.native_module.db.models.NAPProbeWithValuesAndTargets;
import com.velbevio.accuprobe.native_module.db.models.NAPTempTarget;
import com.velbevio.accuprobe.native_module.db.models.NAPValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each public method overrides one declared in NAPDao. The three that call super run the inherited
 * logic inside a transaction, so whatever statements that logic issues commit or roll back
 * together.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class NAPDao_Impl extends NAPDao {
  // Every adapter and shared statement is bound to this database, and it provides the begin,
  // mark-successful and end transaction calls that bracket every write.
  private final RoomDatabase __db;

  // Each insertion adapter holds one compiled INSERT for its entity, and the text returned by
  // createQuery fixes that table's conflict rule (REPLACE, IGNORE or ABORT).
  private final EntityInsertionAdapter<NAPDevice> __insertionAdapterOfNAPDevice;

  private final EntityInsertionAdapter<NAPProbe> __insertionAdapterOfNAPProbe;

  private final EntityInsertionAdapter<NAPValue> __insertionAdapterOfNAPValue;

  private final EntityInsertionAdapter<NAPTempTarget> __insertionAdapterOfNAPTempTarget;

  // The update adapters match rows on the entity's key column and return, through handle, how many
  // rows changed.
  private final EntityDeletionOrUpdateAdapter<NAPProbe> __updateAdapterOfNAPProbe;

  private final EntityDeletionOrUpdateAdapter<NAPTempTarget> __updateAdapterOfNAPTempTarget;

  // Each shared statement is compiled once and reused: a caller acquires it, binds fresh
  // arguments, runs it and then releases it so the next call can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfSetOtherDevicesNotSelected;

  private final SharedSQLiteStatement __preparedStmtOfUpdateBatteryLevel;

  private final SharedSQLiteStatement __preparedStmtOfSetupProbe;

  private final SharedSQLiteStatement __preparedStmtOfDeleteValuesForProbe;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllButLastValueForProbe;

  private final SharedSQLiteStatement __preparedStmtOfDeleteTempTarget;

  private final SharedSQLiteStatement __preparedStmtOfRemoveAllTempTargets;

  public NAPDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // OR REPLACE means a device that clashes with an existing row on a unique or primary key
    // removes that row and takes its place, rather than making the insert fail.
    this.__insertionAdapterOfNAPDevice = new EntityInsertionAdapter<NAPDevice>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `devices` (`mac`,`name`,`isSelected`,`batteryLevel`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NAPDevice value) {
        // The four positions bind in the order the column list gives them: mac, name, isSelected,
        // batteryLevel. A null string is written as SQL NULL rather than passed to bindString.
        if (value.mac == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.mac);
        }
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        final int _tmp;
        // isSelected is stored as 1 for true and 0 for false. getDevices turns any non-zero value
        // back into true.
        _tmp = value.isSelected ? 1 : 0;
        stmt.bindLong(3, _tmp);
        // batteryLevel is a primitive, so it has no null branch and always binds a number.
        stmt.bindLong(4, value.batteryLevel);
      }
    };
    // OR IGNORE leaves an existing probe untouched when the new row clashes on a key. No exception
    // is raised, and insertProbe then gets -1 instead of a row id.
    this.__insertionAdapterOfNAPProbe = new EntityInsertionAdapter<NAPProbe>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `probes` (`index`,`foodType`,`doneness`,`label`,`lastSeen`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NAPProbe value) {
        // index is a primitive and is always bound. The four descriptive columns after it are
        // nullable and fall back to SQL NULL.
        stmt.bindLong(1, value.index);
        if (value.foodType == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.foodType);
        }
        if (value.doneness == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.doneness);
        }
        if (value.label == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.label);
        }
        // lastSeen is a boxed Long, so a probe that has never been seen is stored as NULL rather
        // than 0.
        if (value.lastSeen == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.lastSeen);
        }
      }
    };
    // OR ABORT makes a key clash throw and undo this statement. insertValue then skips
    // setTransactionSuccessful, so its transaction rolls back.
    this.__insertionAdapterOfNAPValue = new EntityInsertionAdapter<NAPValue>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) writes an id of 0 as NULL, which lets SQLite choose the row id when id is
        // the integer primary key. An id of 42 is stored as 42; an id of 0 becomes NULL and
        // receives the next id SQLite picks.
        return "INSERT OR ABORT INTO `values` (`id`,`timestamp`,`celsius`,`probeIndex`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NAPValue value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.timestamp);
        // celsius is a boxed Double, so a missing reading is kept as NULL instead of being stored
        // as 0.0.
        if (value.celsius == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindDouble(3, value.celsius);
        }
        stmt.bindLong(4, value.probeIndex);
      }
    };
    // The same nullif(?, 0) rule applies here: a target built with id 0 gets its id from the
    // database. insertTempTarget returns that id so the caller can later update or delete the
    // target.
    this.__insertionAdapterOfNAPTempTarget = new EntityInsertionAdapter<NAPTempTarget>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `temptargets` (`id`,`probeIndex`,`temp1`,`temp2`,`hasAlerted1`,`hasAlerted2`,`hasAlerted1Down`,`hasAlerted2Down`,`isMainTarget`,`title1`,`title2`,`message1`,`message2`,`title1Down`,`title2Down`,`message1Down`,`message2Down`,`isRestingAlert`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NAPTempTarget value) {
        // The 18 positions must follow the column order of the INSERT text exactly. Position 1 is
        // id, 2 is probeIndex, 3 and 4 are the two temperatures, 5 to 9 are the flags, 10 to 17
        // are the texts and 18 is isRestingAlert.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.probeIndex);
        // temp1 and temp2 are boxed, so an unset temperature is stored as NULL rather than 0.0.
        if (value.temp1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindDouble(3, value.temp1);
        }
        if (value.temp2 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindDouble(4, value.temp2);
        }
        // Each boolean flag is written as 1 or 0. The readers below decode any non-zero value as
        // true.
        final int _tmp;
        _tmp = value.hasAlerted1 ? 1 : 0;
        stmt.bindLong(5, _tmp);
        final int _tmp_1;
        _tmp_1 = value.hasAlerted2 ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.hasAlerted1Down ? 1 : 0;
        stmt.bindLong(7, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.hasAlerted2Down ? 1 : 0;
        stmt.bindLong(8, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.isMainTarget ? 1 : 0;
        stmt.bindLong(9, _tmp_4);
        if (value.title1 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.title1);
        }
        if (value.title2 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.title2);
        }
        if (value.message1 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.message1);
        }
        if (value.message2 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.message2);
        }
        if (value.title1Down == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.title1Down);
        }
        if (value.title2Down == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.title2Down);
        }
        if (value.message1Down == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.message1Down);
        }
        if (value.message2Down == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.message2Down);
        }
        final int _tmp_5;
        _tmp_5 = value.isRestingAlert ? 1 : 0;
        stmt.bindLong(18, _tmp_5);
      }
    };
    // The probe is matched on its index column. Because index is bound both as the new value
    // (position 1) and in the WHERE (position 6), an update can never move a probe to another
    // index.
    this.__updateAdapterOfNAPProbe = new EntityDeletionOrUpdateAdapter<NAPProbe>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `probes` SET `index` = ?,`foodType` = ?,`doneness` = ?,`label` = ?,`lastSeen` = ? WHERE `index` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NAPProbe value) {
        stmt.bindLong(1, value.index);
        if (value.foodType == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.foodType);
        }
        if (value.doneness == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.doneness);
        }
        if (value.label == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.label);
        }
        if (value.lastSeen == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.lastSeen);
        }
        // This is the WHERE key. A probe whose index has no row changes nothing, and handle
        // returns 0.
        stmt.bindLong(6, value.index);
      }
    };
    // Every column, including id, is rewritten from the object, and the row is matched on id bound
    // at position 19. A target whose id has no row changes nothing.
    this.__updateAdapterOfNAPTempTarget = new EntityDeletionOrUpdateAdapter<NAPTempTarget>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `temptargets` SET `id` = ?,`probeIndex` = ?,`temp1` = ?,`temp2` = ?,`hasAlerted1` = ?,`hasAlerted2` = ?,`hasAlerted1Down` = ?,`hasAlerted2Down` = ?,`isMainTarget` = ?,`title1` = ?,`title2` = ?,`message1` = ?,`message2` = ?,`title1Down` = ?,`title2Down` = ?,`message1Down` = ?,`message2Down` = ?,`isRestingAlert` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NAPTempTarget value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.probeIndex);
        if (value.temp1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindDouble(3, value.temp1);
        }
        if (value.temp2 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindDouble(4, value.temp2);
        }
        final int _tmp;
        _tmp = value.hasAlerted1 ? 1 : 0;
        stmt.bindLong(5, _tmp);
        final int _tmp_1;
        _tmp_1 = value.hasAlerted2 ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.hasAlerted1Down ? 1 : 0;
        stmt.bindLong(7, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.hasAlerted2Down ? 1 : 0;
        stmt.bindLong(8, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.isMainTarget ? 1 : 0;
        stmt.bindLong(9, _tmp_4);
        if (value.title1 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.title1);
        }
        if (value.title2 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.title2);
        }
        if (value.message1 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.message1);
        }
        if (value.message2 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.message2);
        }
        if (value.title1Down == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.title1Down);
        }
        if (value.title2Down == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.title2Down);
        }
        if (value.message1Down == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.message1Down);
        }
        if (value.message2Down == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.message2Down);
        }
        final int _tmp_5;
        _tmp_5 = value.isRestingAlert ? 1 : 0;
        stmt.bindLong(18, _tmp_5);
        // The WHERE id must be bound last because position 19 is the only placeholder after the
        // SET list.
        stmt.bindLong(19, value.id);
      }
    };
    // In SQL, a comparison against NULL is neither true nor false. So a null MAC argument clears
    // no rows, and devices whose own mac is NULL are never cleared by this statement.
    this.__preparedStmtOfSetOtherDevicesNotSelected = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE devices SET isSelected = 0 WHERE mac != ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateBatteryLevel = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // batteryLevel is bound first and mac second, matching the order of the placeholders. As
        // with the statement above, a null mac matches no row.
        final String _query = "UPDATE devices SET batteryLevel = ? WHERE mac == ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetupProbe = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only the three descriptive columns change; lastSeen keeps its stored value. The probe
        // index is bound last, as the fourth argument.
        final String _query = "UPDATE probes SET foodType = ?, doneness = ?, label = ? WHERE `index` == ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteValuesForProbe = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM `values` WHERE probeIndex = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllButLastValueForProbe = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // This keeps only the value row with the highest id for the probe, which is not
        // necessarily the one with the latest timestamp. For example, if probe 2 has ids 3, 7 and
        // 9, rows 3 and 7 are deleted. If the probe has no values, max(id) is NULL and nothing is
        // removed.
        final String _query = "DELETE FROM `values` WHERE probeIndex = ? AND id != (select max(id) from `values` WHERE `probeIndex` = ?)";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteTempTarget = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM `temptargets` WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveAllTempTargets = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // This removes every target of one probe. removeAllTempTargets returns how many rows were
        // deleted.
        final String _query = "DELETE FROM `temptargets` WHERE probeIndex = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertDevice(final NAPDevice device) {
    // Room throws here if a suspending (coroutine) transaction is active and this thread is not
    // part of it, because a blocking write could otherwise run outside that transaction.
    __db.assertNotSuspendingTransaction();
    // setTransactionSuccessful is reached only if the insert does not throw. endTransaction in
    // finally then commits, or rolls back after an exception. A nested call only counts toward the
    // outermost transaction.
    __db.beginTransaction();
    try {
      __insertionAdapterOfNAPDevice.insert(device);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the new row id, or -1 when OR IGNORE skipped the insert because the probe already
  // exists. Callers can use -1 to tell "created" from "already there".
  @Override
  public long insertProbe(final NAPProbe probe) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfNAPProbe.insertAndReturnId(probe);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Any id other than 0 that clashes with an existing value throws because of OR ABORT, and the
  // transaction is then rolled back.
  @Override
  public void insertValue(final NAPValue value) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfNAPValue.insert(value);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the id SQLite assigned when the target was built with id 0, or the given id otherwise.
  // updateTempTarget and deleteTempTarget take that id.
  @Override
  public long insertTempTarget(final NAPTempTarget tempTarget) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfNAPTempTarget.insertAndReturnId(tempTarget);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // The row count from handle is discarded, so updating a probe index that does not exist fails
  // silently.
  @Override
  public void updateProbe(final NAPProbe probe) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfNAPProbe.handle(probe);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the number of rows changed, which is 0 when no target has this id. _total starts at 0
  // so the count of the single handle call is returned as is.
  @Override
  public int updateTempTarget(final NAPTempTarget tempTarget) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      _total += __updateAdapterOfNAPTempTarget.handle(tempTarget);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  // The inherited logic runs inside one transaction. Every statement it issues commits together,
  // or all roll back if it throws. Nested begin calls join this outer transaction instead of
  // committing on their own.
  @Override
  public boolean resetProbe(final int index) {
    __db.beginTransaction();
    try {
      boolean _result = super.resetProbe(index);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // The inherited selection logic is wrapped in a transaction, so a failure part way through
  // leaves the stored selection flags as they were.
  @Override
  public void selectDevice(final NAPDevice device) {
    __db.beginTransaction();
    try {
      super.selectDevice(device);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // All writes made by the inherited logic for the whole list commit at once. An exception for any
  // element rolls back the entire batch.
  @Override
  public void insertProbeValues(final ArrayList<Double> values) {
    __db.beginTransaction();
    try {
      super.insertProbeValues(values);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void setOtherDevicesNotSelected(final String selectedDeviceMac) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired and bound before the transaction starts. release in finally
    // returns it even when executeUpdateDelete throws, so the shared statement is never left
    // checked out.
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetOtherDevicesNotSelected.acquire();
    int _argIndex = 1;
    if (selectedDeviceMac == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, selectedDeviceMac);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The release comes after endTransaction, so the statement stays owned by this call until
      // the transaction is settled.
      __preparedStmtOfSetOtherDevicesNotSelected.release(_stmt);
    }
  }

  @Override
  public void updateBatteryLevel(final String mac, final int batteryLevel) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateBatteryLevel.acquire();
    int _argIndex = 1;
    // Argument positions follow the SQL text: batteryLevel is the first placeholder and mac the
    // second, even though the method lists mac first.
    _stmt.bindLong(_argIndex, batteryLevel);
    _argIndex = 2;
    if (mac == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, mac);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateBatteryLevel.release(_stmt);
    }
  }

  // Returns the number of probe rows changed, which is 0 when no probe has this index. In that
  // case nothing is created, because this is a plain UPDATE.
  @Override
  public int setupProbe(final int index, final String foodType, final String doneness,
      final String label) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetupProbe.acquire();
    int _argIndex = 1;
    if (foodType == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, foodType);
    }
    _argIndex = 2;
    if (doneness == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, doneness);
    }
    _argIndex = 3;
    if (label == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, label);
    }
    _argIndex = 4;
    // The index goes into the fourth placeholder, the WHERE clause, after the three SET values.
    _stmt.bindLong(_argIndex, index);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetupProbe.release(_stmt);
    }
  }

  // This removes every stored value for the probe index, and leaves the probe row and its targets
  // in place.
  @Override
  public void deleteValuesForProbe(final int index) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteValuesForProbe.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, index);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteValuesForProbe.release(_stmt);
    }
  }

  @Override
  public void deleteAllButLastValueForProbe(final int index) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllButLastValueForProbe.acquire();
    int _argIndex = 1;
    // The same index fills both placeholders: one in the outer WHERE and one in the max(id)
    // subquery. If only the first were bound, the subquery would compare against NULL and no row
    // would be deleted.
    _stmt.bindLong(_argIndex, index);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, index);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllButLastValueForProbe.release(_stmt);
    }
  }

  // This is a single read with no transaction. An empty table gives an empty list, never null.
  @Override
  public List<NAPDevice> getDevices() {
    final String _sql = "SELECT * FROM devices";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name, so a change in column order does not matter. A missing column
      // makes getColumnIndexOrThrow throw before any row is read.
      final int _cursorIndexOfMac = CursorUtil.getColumnIndexOrThrow(_cursor, "mac");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfIsSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "isSelected");
      final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "batteryLevel");
      // The list is presized from the cursor's row count to avoid regrowth while rows are added.
      final List<NAPDevice> _result = new ArrayList<NAPDevice>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final NAPDevice _item;
        _item = new NAPDevice();
        if (_cursor.isNull(_cursorIndexOfMac)) {
          _item.mac = null;
        } else {
          _item.mac = _cursor.getString(_cursorIndexOfMac);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsSelected);
        // Any non-zero stored value counts as selected, matching the 1/0 encoding used on insert.
        _item.isSelected = _tmp != 0;
        _item.batteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // The probe query and the two relation queries run in one transaction, so the values and targets
  // attached to each probe come from the same database state as the probe rows.
  @Override
  public List<NAPProbeWithValuesAndTargets> getProbesWithValuesAndTargets() {
    final String _sql = "SELECT * FROM probes";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
        final int _cursorIndexOfFoodType = CursorUtil.getColumnIndexOrThrow(_cursor, "foodType");
        final int _cursorIndexOfDoneness = CursorUtil.getColumnIndexOrThrow(_cursor, "doneness");
        final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
        final int _cursorIndexOfLastSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSeen");
        // Both sparse arrays map a probe index to the list that will hold its rows. Keys are added
        // in the first pass and the lists are filled by the two fetch helpers.
        final LongSparseArray<ArrayList<NAPValue>> _collectionvalues = new LongSparseArray<ArrayList<NAPValue>>();
        final LongSparseArray<ArrayList<NAPTempTarget>> _collectiontempTargets = new LongSparseArray<ArrayList<NAPTempTarget>>();
        // The first pass only records keys. Probes sharing an index share one list object, and a
        // row with a NULL index adds no key.
        while (_cursor.moveToNext()) {
          final long _tmpKey;
          if (!_cursor.isNull(_cursorIndexOfIndex)) {
            _tmpKey = _cursor.getLong(_cursorIndexOfIndex);
            ArrayList<NAPValue> _tmpRelation = _collectionvalues.get(_tmpKey);
            if (_tmpRelation == null) {
              _tmpRelation = new ArrayList<NAPValue>();
              _collectionvalues.put(_tmpKey, _tmpRelation);
            }
          }
          final long _tmpKey_1;
          if (!_cursor.isNull(_cursorIndexOfIndex)) {
            _tmpKey_1 = _cursor.getLong(_cursorIndexOfIndex);
            ArrayList<NAPTempTarget> _tmpRelation_1 = _collectiontempTargets.get(_tmpKey_1);
            if (_tmpRelation_1 == null) {
              _tmpRelation_1 = new ArrayList<NAPTempTarget>();
              _collectiontempTargets.put(_tmpKey_1, _tmpRelation_1);
            }
          }
        }
        // The cursor is rewound to before the first row so the second pass can read every row
        // again from the start.
        _cursor.moveToPosition(-1);
        // These helpers append into the same list objects stored in the arrays, so the lists
        // picked up in the second pass already hold the fetched rows.
        __fetchRelationshipvaluesAscomNapoleonAccuprobeNativeModuleDbModelsNAPValue(_collectionvalues);
        __fetchRelationshiptemptargetsAscomNapoleonAccuprobeNativeModuleDbModelsNAPTempTarget(_collectiontempTargets);
        final List<NAPProbeWithValuesAndTargets> _result = new ArrayList<NAPProbeWithValuesAndTargets>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final NAPProbeWithValuesAndTargets _item;
          final NAPProbe _tmpProbe;
          // The embedded probe is left null only when all five probe columns are NULL. Otherwise
          // it is built, with each nullable column copied as null where it is NULL.
          if (! (_cursor.isNull(_cursorIndexOfIndex) && _cursor.isNull(_cursorIndexOfFoodType) && _cursor.isNull(_cursorIndexOfDoneness) && _cursor.isNull(_cursorIndexOfLabel) && _cursor.isNull(_cursorIndexOfLastSeen))) {
            _tmpProbe = new NAPProbe();
            _tmpProbe.index = _cursor.getInt(_cursorIndexOfIndex);
            if (_cursor.isNull(_cursorIndexOfFoodType)) {
              _tmpProbe.foodType = null;
            } else {
              _tmpProbe.foodType = _cursor.getString(_cursorIndexOfFoodType);
            }
            if (_cursor.isNull(_cursorIndexOfDoneness)) {
              _tmpProbe.doneness = null;
            } else {
              _tmpProbe.doneness = _cursor.getString(_cursorIndexOfDoneness);
            }
            if (_cursor.isNull(_cursorIndexOfLabel)) {
              _tmpProbe.label = null;
            } else {
              _tmpProbe.label = _cursor.getString(_cursorIndexOfLabel);
            }
            if (_cursor.isNull(_cursorIndexOfLastSeen)) {
              _tmpProbe.lastSeen = null;
            } else {
              _tmpProbe.lastSeen = _cursor.getLong(_cursorIndexOfLastSeen);
            }
          }  else  {
            _tmpProbe = null;
          }
          final ArrayList<NAPValue> _tmpValuesCollection;
          final long _tmpKey_2;
          if (!_cursor.isNull(_cursorIndexOfIndex)) {
            _tmpKey_2 = _cursor.getLong(_cursorIndexOfIndex);
            _tmpValuesCollection = _collectionvalues.get(_tmpKey_2);
          }  else  {
            _tmpValuesCollection = null;
          }
          _item = new NAPProbeWithValuesAndTargets();
          _item.probe = _tmpProbe;
          // A probe with no key gets a fresh empty list, so values is never null. A probe with a
          // key but no matching rows keeps the empty list created in the first pass.
          if(_tmpValuesCollection == null) {
            _item.values = new ArrayList<NAPValue>();
          }  else  {
            _item.values = _tmpValuesCollection;
          }
          final ArrayList<NAPTempTarget> _tmpTempTargetsCollection;
          final long _tmpKey_3;
          if (!_cursor.isNull(_cursorIndexOfIndex)) {
            _tmpKey_3 = _cursor.getLong(_cursorIndexOfIndex);
            _tmpTempTargetsCollection = _collectiontempTargets.get(_tmpKey_3);
          }  else  {
            _tmpTempTargetsCollection = null;
          }
          // Targets follow the same rule as values: never null, and empty when nothing matched.
          if(_tmpTempTargetsCollection == null) {
            _item.tempTargets = new ArrayList<NAPTempTarget>();
          }  else  {
            _item.tempTargets = _tmpTempTargetsCollection;
          }
          _result.add(_item);
        }
        // This is marked successful only after every row is built. The outer finally then ends the
        // transaction after the cursor is closed.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  // Unlike the list version, this runs without a surrounding transaction. The probe query and the
  // two relation queries are separate reads.
  @Override
  public NAPProbeWithValuesAndTargets getProbeWithValuesAndTargets(final int index) {
    final String _sql = "SELECT * FROM probes WHERE `index` == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, index);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
    try {
      final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
      final int _cursorIndexOfFoodType = CursorUtil.getColumnIndexOrThrow(_cursor, "foodType");
      final int _cursorIndexOfDoneness = CursorUtil.getColumnIndexOrThrow(_cursor, "doneness");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
      final int _cursorIndexOfLastSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSeen");
      final LongSparseArray<ArrayList<NAPValue>> _collectionvalues = new LongSparseArray<ArrayList<NAPValue>>();
      final LongSparseArray<ArrayList<NAPTempTarget>> _collectiontempTargets = new LongSparseArray<ArrayList<NAPTempTarget>>();
      // The key pass is the same as in the list version. With one index bound, at most the rows
      // for that index add a key.
      while (_cursor.moveToNext()) {
        final long _tmpKey;
        if (!_cursor.isNull(_cursorIndexOfIndex)) {
          _tmpKey = _cursor.getLong(_cursorIndexOfIndex);
          ArrayList<NAPValue> _tmpRelation = _collectionvalues.get(_tmpKey);
          if (_tmpRelation == null) {
            _tmpRelation = new ArrayList<NAPValue>();
            _collectionvalues.put(_tmpKey, _tmpRelation);
          }
        }
        final long _tmpKey_1;
        if (!_cursor.isNull(_cursorIndexOfIndex)) {
          _tmpKey_1 = _cursor.getLong(_cursorIndexOfIndex);
          ArrayList<NAPTempTarget> _tmpRelation_1 = _collectiontempTargets.get(_tmpKey_1);
          if (_tmpRelation_1 == null) {
            _tmpRelation_1 = new ArrayList<NAPTempTarget>();
            _collectiontempTargets.put(_tmpKey_1, _tmpRelation_1);
          }
        }
      }
      _cursor.moveToPosition(-1);
      __fetchRelationshipvaluesAscomNapoleonAccuprobeNativeModuleDbModelsNAPValue(_collectionvalues);
      __fetchRelationshiptemptargetsAscomNapoleonAccuprobeNativeModuleDbModelsNAPTempTarget(_collectiontempTargets);
      final NAPProbeWithValuesAndTargets _result;
      // Only the first matching row is used. When no probe has this index the method returns null
      // rather than an empty holder.
      if(_cursor.moveToFirst()) {
        final NAPProbe _tmpProbe;
        if (! (_cursor.isNull(_cursorIndexOfIndex) && _cursor.isNull(_cursorIndexOfFoodType) && _cursor.isNull(_cursorIndexOfDoneness) && _cursor.isNull(_cursorIndexOfLabel) && _cursor.isNull(_cursorIndexOfLastSeen))) {
          _tmpProbe = new NAPProbe();
          _tmpProbe.index = _cursor.getInt(_cursorIndexOfIndex);
          if (_cursor.isNull(_cursorIndexOfFoodType)) {
            _tmpProbe.foodType = null;
          } else {
            _tmpProbe.foodType = _cursor.getString(_cursorIndexOfFoodType);
          }
          if (_cursor.isNull(_cursorIndexOfDoneness)) {
            _tmpProbe.doneness = null;
          } else {
            _tmpProbe.doneness = _cursor.getString(_cursorIndexOfDoneness);
          }
          if (_cursor.isNull(_cursorIndexOfLabel)) {
            _tmpProbe.label = null;
          } else {
            _tmpProbe.label = _cursor.getString(_cursorIndexOfLabel);
          }
          if (_cursor.isNull(_cursorIndexOfLastSeen)) {
            _tmpProbe.lastSeen = null;
          } else {
            _tmpProbe.lastSeen = _cursor.getLong(_cursorIndexOfLastSeen);
          }
        }  else  {
          _tmpProbe = null;
        }
        final ArrayList<NAPValue> _tmpValuesCollection;
        final long _tmpKey_2;
        if (!_cursor.isNull(_cursorIndexOfIndex)) {
          _tmpKey_2 = _cursor.getLong(_cursorIndexOfIndex);
          _tmpValuesCollection = _collectionvalues.get(_tmpKey_2);
        }  else  {
          _tmpValuesCollection = null;
        }
        // An index with no related rows still yields an empty list, so callers can iterate values
        // without a null check.
        ArrayList<NAPValue> _tmpValuesCollection_1;
        if(_tmpValuesCollection == null) {
          _tmpValuesCollection_1 = new ArrayList<NAPValue>();
        }  else  {
          _tmpValuesCollection_1 = _tmpValuesCollection;
        }
        final ArrayList<NAPTempTarget> _tmpTempTargetsCollection;
        final long _tmpKey_3;
        if (!_cursor.isNull(_cursorIndexOfIndex)) {
          _tmpKey_3 = _cursor.getLong(_cursorIndexOfIndex);
          _tmpTempTargetsCollection = _collectiontempTargets.get(_tmpKey_3);
        }  else  {
          _tmpTempTargetsCollection = null;
        }
        ArrayList<NAPTempTarget> _tmpTempTargetsCollection_1;
        if(_tmpTempTargetsCollection == null) {
          _tmpTempTargetsCollection_1 = new ArrayList<NAPTempTarget>();
        }  else  {
          _tmpTempTargetsCollection_1 = _tmpTempTargetsCollection;
        }
        _result = new NAPProbeWithValuesAndTargets();
        _result.probe = _tmpProbe;
        _result.values = _tmpValuesCollection_1;
        _result.tempTargets = _tmpTempTargetsCollection_1;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // This is like getProbeWithValuesAndTargets but loads only the targets. It runs in a
  // transaction, so the probe read and the target read see the same state.
  @Override
  public NAPProbeWithTargets getProbeWithTargets(final int probeIndex) {
    final String _sql = "SELECT * FROM probes WHERE `index` == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, probeIndex);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
        final int _cursorIndexOfFoodType = CursorUtil.getColumnIndexOrThrow(_cursor, "foodType");
        final int _cursorIndexOfDoneness = CursorUtil.getColumnIndexOrThrow(_cursor, "doneness");
        final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
        final int _cursorIndexOfLastSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSeen");
        final LongSparseArray<ArrayList<NAPTempTarget>> _collectiontempTargets = new LongSparseArray<ArrayList<NAPTempTarget>>();
        while (_cursor.moveToNext()) {
          final long _tmpKey;
          if (!_cursor.isNull(_cursorIndexOfIndex)) {
            _tmpKey = _cursor.getLong(_cursorIndexOfIndex);
            ArrayList<NAPTempTarget> _tmpRelation = _collectiontempTargets.get(_tmpKey);
            if (_tmpRelation == null) {
              _tmpRelation = new ArrayList<NAPTempTarget>();
              _collectiontempTargets.put(_tmpKey, _tmpRelation);
            }
          }
        }
        _cursor.moveToPosition(-1);
        __fetchRelationshiptemptargetsAscomNapoleonAccuprobeNativeModuleDbModelsNAPTempTarget(_collectiontempTargets);
        final NAPProbeWithTargets _result;
        // This returns null when no probe has the given index. Otherwise it builds the holder from
        // the first matching row.
        if(_cursor.moveToFirst()) {
          final NAPProbe _tmpProbe;
          if (! (_cursor.isNull(_cursorIndexOfIndex) && _cursor.isNull(_cursorIndexOfFoodType) && _cursor.isNull(_cursorIndexOfDoneness) && _cursor.isNull(_cursorIndexOfLabel) && _cursor.isNull(_cursorIndexOfLastSeen))) {
            _tmpProbe = new NAPProbe();
            _tmpProbe.index = _cursor.getInt(_cursorIndexOfIndex);
            if (_cursor.isNull(_cursorIndexOfFoodType)) {
              _tmpProbe.foodType = null;
            } else {
              _tmpProbe.foodType = _cursor.getString(_cursorIndexOfFoodType);
            }
            if (_cursor.isNull(_cursorIndexOfDoneness)) {
              _tmpProbe.doneness = null;
            } else {
              _tmpProbe.doneness = _cursor.getString(_cursorIndexOfDoneness);
            }
            if (_cursor.isNull(_cursorIndexOfLabel)) {
              _tmpProbe.label = null;
            } else {
              _tmpProbe.label = _cursor.getString(_cursorIndexOfLabel);
            }
            if (_cursor.isNull(_cursorIndexOfLastSeen)) {
              _tmpProbe.lastSeen = null;
            } else {
              _tmpProbe.lastSeen = _cursor.getLong(_cursorIndexOfLastSeen);
            }
          }  else  {
            _tmpProbe = null;
          }
          final ArrayList<NAPTempTarget> _tmpTempTargetsCollection;
          final long _tmpKey_1;
          if (!_cursor.isNull(_cursorIndexOfIndex)) {
            _tmpKey_1 = _cursor.getLong(_cursorIndexOfIndex);
            _tmpTempTargetsCollection = _collectiontempTargets.get(_tmpKey_1);
          }  else  {
            _tmpTempTargetsCollection = null;
          }
          // The target list is never null: it falls back to a new empty list when the index column
          // is NULL.
          ArrayList<NAPTempTarget> _tmpTempTargetsCollection_1;
          if(_tmpTempTargetsCollection == null) {
            _tmpTempTargetsCollection_1 = new ArrayList<NAPTempTarget>();
          }  else  {
            _tmpTempTargetsCollection_1 = _tmpTempTargetsCollection;
          }
          _result = new NAPProbeWithTargets();
          _result.probe = _tmpProbe;
          _result.tempTargets = _tmpTempTargetsCollection_1;
        } else {
          _result = null;
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  // This returns a list even though it filters on one index. It is empty when no probe matches, so
  // callers check for emptiness rather than null.
  @Override
  public List<NAPProbe> getProbe(final int index) {
    final String _sql = "SELECT * FROM probes WHERE `index` == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, index);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
      final int _cursorIndexOfFoodType = CursorUtil.getColumnIndexOrThrow(_cursor, "foodType");
      final int _cursorIndexOfDoneness = CursorUtil.getColumnIndexOrThrow(_cursor, "doneness");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
      final int _cursorIndexOfLastSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSeen");
      final List<NAPProbe> _result = new ArrayList<NAPProbe>(_cursor.getCount());
      // No check for an all-NULL row is made here: every row becomes a probe object, with nullable
      // fields copied as null.
      while(_cursor.moveToNext()) {
        final NAPProbe _item;
        _item = new NAPProbe();
        _item.index = _cursor.getInt(_cursorIndexOfIndex);
        if (_cursor.isNull(_cursorIndexOfFoodType)) {
          _item.foodType = null;
        } else {
          _item.foodType = _cursor.getString(_cursorIndexOfFoodType);
        }
        if (_cursor.isNull(_cursorIndexOfDoneness)) {
          _item.doneness = null;
        } else {
          _item.doneness = _cursor.getString(_cursorIndexOfDoneness);
        }
        if (_cursor.isNull(_cursorIndexOfLabel)) {
          _item.label = null;
        } else {
          _item.label = _cursor.getString(_cursorIndexOfLabel);
        }
        if (_cursor.isNull(_cursorIndexOfLastSeen)) {
          _item.lastSeen = null;
        } else {
          _item.lastSeen = _cursor.getLong(_cursorIndexOfLastSeen);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the number of deleted rows, which is 0 when no target has this id.
  @Override
  public int deleteTempTarget(final int id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteTempTarget.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteTempTarget.release(_stmt);
    }
  }

  // Returns how many targets were removed for the probe, which is 0 when it had none.
  @Override
  public int removeAllTempTargets(final int probeIndex) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAllTempTargets.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, probeIndex);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveAllTempTargets.release(_stmt);
    }
  }

  // Returns the target with this id, or null when none exists. Only the first row is read if more
  // than one matches.
  @Override
  public NAPTempTarget getTempTarget(final int id) {
    final String _sql = "SELECT * FROM temptargets WHERE `id` == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfProbeIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "probeIndex");
      final int _cursorIndexOfTemp1 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp1");
      final int _cursorIndexOfTemp2 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp2");
      final int _cursorIndexOfHasAlerted1 = CursorUtil.getColumnIndexOrThrow(_cursor, "hasAlerted1");
      final int _cursorIndexOfHasAlerted2 = CursorUtil.getColumnIndexOrThrow(_cursor, "hasAlerted2");
      final int _cursorIndexOfHasAlerted1Down = CursorUtil.getColumnIndexOrThrow(_cursor, "hasAlerted1Down");
      final int _cursorIndexOfHasAlerted2Down = CursorUtil.getColumnIndexOrThrow(_cursor, "hasAlerted2Down");
      final int _cursorIndexOfIsMainTarget = CursorUtil.getColumnIndexOrThrow(_cursor, "isMainTarget");
      final int _cursorIndexOfTitle1 = CursorUtil.getColumnIndexOrThrow(_cursor, "title1");
      final int _cursorIndexOfTitle2 = CursorUtil.getColumnIndexOrThrow(_cursor, "title2");
      final int _cursorIndexOfMessage1 = CursorUtil.getColumnIndexOrThrow(_cursor, "message1");
      final int _cursorIndexOfMessage2 = CursorUtil.getColumnIndexOrThrow(_cursor, "message2");
      final int _cursorIndexOfTitle1Down = CursorUtil.getColumnIndexOrThrow(_cursor, "title1Down");
      final int _cursorIndexOfTitle2Down = CursorUtil.getColumnIndexOrThrow(_cursor, "title2Down");
      final int _cursorIndexOfMessage1Down = CursorUtil.getColumnIndexOrThrow(_cursor, "message1Down");
      final int _cursorIndexOfMessage2Down = CursorUtil.getColumnIndexOrThrow(_cursor, "message2Down");
      final int _cursorIndexOfIsRestingAlert = CursorUtil.getColumnIndexOrThrow(_cursor, "isRestingAlert");
      final NAPTempTarget _result;
      // The id and probeIndex columns are read as plain ints. temp1 and temp2 keep NULL as null so
      // an unset temperature stays distinct from 0.0.
      if(_cursor.moveToFirst()) {
        _result = new NAPTempTarget();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.probeIndex = _cursor.getInt(_cursorIndexOfProbeIndex);
        if (_cursor.isNull(_cursorIndexOfTemp1)) {
          _result.temp1 = null;
        } else {
          _result.temp1 = _cursor.getDouble(_cursorIndexOfTemp1);
        }
        if (_cursor.isNull(_cursorIndexOfTemp2)) {
          _result.temp2 = null;
        } else {
          _result.temp2 = _cursor.getDouble(_cursorIndexOfTemp2);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfHasAlerted1);
        // Each of the five flags plus isRestingAlert decodes any non-zero stored value as true,
        // mirroring the 1/0 encoding used by the insert and update adapters.
        _result.hasAlerted1 = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfHasAlerted2);
        _result.hasAlerted2 = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfHasAlerted1Down);
        _result.hasAlerted1Down = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfHasAlerted2Down);
        _result.hasAlerted2Down = _tmp_3 != 0;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsMainTarget);
        _result.isMainTarget = _tmp_4 != 0;
        if (_cursor.isNull(_cursorIndexOfTitle1)) {
          _result.title1 = null;
        } else {
          _result.title1 = _cursor.getString(_cursorIndexOfTitle1);
        }
        if (_cursor.isNull(_cursorIndexOfTitle2)) {
          _result.title2 = null;
        } else {
          _result.title2 = _cursor.getString(_cursorIndexOfTitle2);
        }
        if (_cursor.isNull(_cursorIndexOfMessage1)) {
          _result.message1 = null;
        } else {
          _result.message1 = _cursor.getString(_cursorIndexOfMessage1);
        }
        if (_cursor.isNull(_cursorIndexOfMessage2)) {
          _result.message2 = null;
        } else {
          _result.message2 = _cursor.getString(_cursorIndexOfMessage2);
        }
        if (_cursor.isNull(_cursorIndexOfTitle1Down)) {
          _result.title1Down = null;
        } else {
          _result.title1Down = _cursor.getString(_cursorIndexOfTitle1Down);
        }
        if (_cursor.isNull(_cursorIndexOfTitle2Down)) {
          _result.title2Down = null;
        } else {
          _result.title2Down = _cursor.getString(_cursorIndexOfTitle2Down);
        }
        if (_cursor.isNull(_cursorIndexOfMessage1Down)) {
          _result.message1Down = null;
        } else {
          _result.message1Down = _cursor.getString(_cursorIndexOfMessage1Down);
        }
        if (_cursor.isNull(_cursorIndexOfMessage2Down)) {
          _result.message2Down = null;
        } else {
          _result.message2Down = _cursor.getString(_cursorIndexOfMessage2Down);
        }
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfIsRestingAlert);
        _result.isRestingAlert = _tmp_5 != 0;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because every mapped field is a primitive, a boxed number or a string,
  // so no type converter class is needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Appends to each list in _map the value rows whose probeIndex equals that list's key. It
  // returns at once on an empty map, so no query with an empty IN list is ever built.
  private void __fetchRelationshipvaluesAscomNapoleonAccuprobeNativeModuleDbModelsNAPValue(
      final LongSparseArray<ArrayList<NAPValue>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // For example, 2500 keys are sent as chunks of 999, 999 and 502. Each recursive call receives
    // at most 999 keys and takes the direct query path below.
    if (_map.size() > 999) {
      // Fetch in chunks to stay below SQLite's bind parameter limit
      LongSparseArray<ArrayList<NAPValue>> _tmpInnerMap = new LongSparseArray<ArrayList<NAPValue>>(999);
      final int _limit = _map.size();
      int _mapIndex = 0;
      int _tmpIndex = 0;
      while(_mapIndex < _limit) {
        // The chunk map holds the very same list objects as _map, so filling a chunk fills the
        // caller's lists too.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if(_tmpIndex == 999) {
          __fetchRelationshipvaluesAscomNapoleonAccuprobeNativeModuleDbModelsNAPValue(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<NAPValue>>(999);
          _tmpIndex = 0;
        }
      }
      // This sends the final partial chunk. It is skipped when the key count is an exact multiple
      // of 999, because the loop already sent the last full chunk.
      if(_tmpIndex > 0) {
        __fetchRelationshipvaluesAscomNapoleonAccuprobeNativeModuleDbModelsNAPValue(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `id`,`timestamp`,`celsius`,`probeIndex` FROM `values` WHERE `probeIndex` IN (");
    final int _inputSize = _map.size();
    // One placeholder is added per key, so the argument count passed to acquire equals the map
    // size.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // LongSparseArray keeps its keys sorted, so the keys are bound in ascending order, one per
    // placeholder starting at position 1.
    for (int i = 0; i < _map.size(); i++) {
      final long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    // No transaction is opened here. Consistency with the probe rows depends on the caller's
    // transaction, which only the list read and getProbeWithTargets provide.
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // getColumnIndex returns -1 instead of throwing. If probeIndex is missing, the method
      // returns with every list left as it was.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "probeIndex");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfCelsius = CursorUtil.getColumnIndexOrThrow(_cursor, "celsius");
      final int _cursorIndexOfProbeIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "probeIndex");
      while(_cursor.moveToNext()) {
        final long _tmpKey;
        if (!_cursor.isNull(_itemKeyIndex)) {
          _tmpKey = _cursor.getLong(_itemKeyIndex);
          // Rows whose probeIndex is not a requested key are skipped. With no ORDER BY, each list
          // holds values in whatever order the database returns them.
          final ArrayList<NAPValue> _tmpRelation = _map.get(_tmpKey);
          if (_tmpRelation != null) {
            final NAPValue _item_1;
            _item_1 = new NAPValue();
            _item_1.id = _cursor.getLong(_cursorIndexOfId);
            _item_1.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            // celsius keeps NULL as null so a missing reading is not mistaken for 0 °C.
            if (_cursor.isNull(_cursorIndexOfCelsius)) {
              _item_1.celsius = null;
            } else {
              _item_1.celsius = _cursor.getDouble(_cursorIndexOfCelsius);
            }
            _item_1.probeIndex = _cursor.getInt(_cursorIndexOfProbeIndex);
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // This works like the value fetcher above, but for targets: keys are split into chunks of at
  // most 999 when needed, each chunk is sent as one IN query, and each returned row is appended to
  // the list for its probeIndex.
  private void __fetchRelationshiptemptargetsAscomNapoleonAccuprobeNativeModuleDbModelsNAPTempTarget(
      final LongSparseArray<ArrayList<NAPTempTarget>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    if (_map.size() > 999) {
      // Fetch in chunks to stay below SQLite's bind parameter limit
      LongSparseArray<ArrayList<NAPTempTarget>> _tmpInnerMap = new LongSparseArray<ArrayList<NAPTempTarget>>(999);
      final int _limit = _map.size();
      int _mapIndex = 0;
      int _tmpIndex = 0;
      while(_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if(_tmpIndex == 999) {
          __fetchRelationshiptemptargetsAscomNapoleonAccuprobeNativeModuleDbModelsNAPTempTarget(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<NAPTempTarget>>(999);
          _tmpIndex = 0;
        }
      }
      if(_tmpIndex > 0) {
        __fetchRelationshiptemptargetsAscomNapoleonAccuprobeNativeModuleDbModelsNAPTempTarget(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `id`,`probeIndex`,`temp1`,`temp2`,`hasAlerted1`,`hasAlerted2`,`hasAlerted1Down`,`hasAlerted2Down`,`isMainTarget`,`title1`,`title2`,`message1`,`message2`,`title1Down`,`title2Down`,`message1Down`,`message2Down`,`isRestingAlert` FROM `temptargets` WHERE `probeIndex` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      final long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // If the probeIndex column is absent, the method returns without adding targets to any list.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "probeIndex");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfProbeIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "probeIndex");
      final int _cursorIndexOfTemp1 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp1");
      final int _cursorIndexOfTemp2 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp2");
      final int _cursorIndexOfHasAlerted1 = CursorUtil.getColumnIndexOrThrow(_cursor, "hasAlerted1");
      final int _cursorIndexOfHasAlerted2 = CursorUtil.getColumnIndexOrThrow(_cursor, "hasAlerted2");
      final int _cursorIndexOfHasAlerted1Down = CursorUtil.getColumnIndexOrThrow(_cursor, "hasAlerted1Down");
      final int _cursorIndexOfHasAlerted2Down = CursorUtil.getColumnIndexOrThrow(_cursor, "hasAlerted2Down");
      final int _cursorIndexOfIsMainTarget = CursorUtil.getColumnIndexOrThrow(_cursor, "isMainTarget");
      final int _cursorIndexOfTitle1 = CursorUtil.getColumnIndexOrThrow(_cursor, "title1");
      final int _cursorIndexOfTitle2 = CursorUtil.getColumnIndexOrThrow(_cursor, "title2");
      final int _cursorIndexOfMessage1 = CursorUtil.getColumnIndexOrThrow(_cursor, "message1");
      final int _cursorIndexOfMessage2 = CursorUtil.getColumnIndexOrThrow(_cursor, "message2");
      final int _cursorIndexOfTitle1Down = CursorUtil.getColumnIndexOrThrow(_cursor, "title1Down");
      final int _cursorIndexOfTitle2Down = CursorUtil.getColumnIndexOrThrow(_cursor, "title2Down");
      final int _cursorIndexOfMessage1Down = CursorUtil.getColumnIndexOrThrow(_cursor, "message1Down");
      final int _cursorIndexOfMessage2Down = CursorUtil.getColumnIndexOrThrow(_cursor, "message2Down");
      final int _cursorIndexOfIsRestingAlert = CursorUtil.getColumnIndexOrThrow(_cursor, "isRestingAlert");
      while(_cursor.moveToNext()) {
        final long _tmpKey;
        if (!_cursor.isNull(_itemKeyIndex)) {
          _tmpKey = _cursor.getLong(_itemKeyIndex);
          // A target is added only when its probeIndex was requested. Targets come back in
          // database order because the query has no ORDER BY.
          final ArrayList<NAPTempTarget> _tmpRelation = _map.get(_tmpKey);
          if (_tmpRelation != null) {
            final NAPTempTarget _item_1;
            _item_1 = new NAPTempTarget();
            // The id is read as an int here, unlike value ids, which are read as longs.
            _item_1.id = _cursor.getInt(_cursorIndexOfId);
            _item_1.probeIndex = _cursor.getInt(_cursorIndexOfProbeIndex);
            if (_cursor.isNull(_cursorIndexOfTemp1)) {
              _item_1.temp1 = null;
            } else {
              _item_1.temp1 = _cursor.getDouble(_cursorIndexOfTemp1);
            }
            if (_cursor.isNull(_cursorIndexOfTemp2)) {
              _item_1.temp2 = null;
            } else {
              _item_1.temp2 = _cursor.getDouble(_cursorIndexOfTemp2);
            }
            final int _tmp;
            // The flag columns decode any non-zero value as true, matching the 1/0 encoding used
            // when targets are written.
            _tmp = _cursor.getInt(_cursorIndexOfHasAlerted1);
            _item_1.hasAlerted1 = _tmp != 0;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfHasAlerted2);
            _item_1.hasAlerted2 = _tmp_1 != 0;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfHasAlerted1Down);
            _item_1.hasAlerted1Down = _tmp_2 != 0;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfHasAlerted2Down);
            _item_1.hasAlerted2Down = _tmp_3 != 0;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsMainTarget);
            _item_1.isMainTarget = _tmp_4 != 0;
            if (_cursor.isNull(_cursorIndexOfTitle1)) {
              _item_1.title1 = null;
            } else {
              _item_1.title1 = _cursor.getString(_cursorIndexOfTitle1);
            }
            if (_cursor.isNull(_cursorIndexOfTitle2)) {
              _item_1.title2 = null;
            } else {
              _item_1.title2 = _cursor.getString(_cursorIndexOfTitle2);
            }
            if (_cursor.isNull(_cursorIndexOfMessage1)) {
              _item_1.message1 = null;
            } else {
              _item_1.message1 = _cursor.getString(_cursorIndexOfMessage1);
            }
            if (_cursor.isNull(_cursorIndexOfMessage2)) {
              _item_1.message2 = null;
            } else {
              _item_1.message2 = _cursor.getString(_cursorIndexOfMessage2);
            }
            if (_cursor.isNull(_cursorIndexOfTitle1Down)) {
              _item_1.title1Down = null;
            } else {
              _item_1.title1Down = _cursor.getString(_cursorIndexOfTitle1Down);
            }
            if (_cursor.isNull(_cursorIndexOfTitle2Down)) {
              _item_1.title2Down = null;
            } else {
              _item_1.title2Down = _cursor.getString(_cursorIndexOfTitle2Down);
            }
            if (_cursor.isNull(_cursorIndexOfMessage1Down)) {
              _item_1.message1Down = null;
            } else {
              _item_1.message1Down = _cursor.getString(_cursorIndexOfMessage1Down);
            }
            if (_cursor.isNull(_cursorIndexOfMessage2Down)) {
              _item_1.message2Down = null;
            } else {
              _item_1.message2Down = _cursor.getString(_cursorIndexOfMessage2Down);
            }
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfIsRestingAlert);
            // The finished target is appended only after all 18 columns are copied, so each list
            // holds only fully built objects.
            _item_1.isRestingAlert = _tmp_5 != 0;
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }
}
