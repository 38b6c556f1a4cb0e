/*
 * Concrete Room database for NAPDatabase: it creates, checks and drops the devices, probes, values
 * and temptargets tables, and wires them to Room's invalidation tracker and DAO. createOpenHelper
 * hands Room a RoomOpenHelper whose delegate builds the schema on first create, checks it on open,
 * and notifies registered callbacks on create, open and destructive migration. The expected schema
 * in onValidateSchema must match the CREATE TABLE statements column for column, or opening fails.
 * dao() lazily builds one NAPDao_Impl shared by all callers, and clearAllTables empties all four
 * tables in one transaction.
 */
package com.velbevio.accuprobe.native_module.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class NAPDatabase_Impl extends NAPDatabase {
  // Volatile so the unlocked null check in dao() sees a fully published instance set by another
  // thread.
  private volatile NAPDao _nAPDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate carries schema version 3; the two strings passed after it are the identity and
    // legacy hashes that RoomOpenHelper checks against room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The MAC string is the primary key, so there is one row per device.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `devices` (`mac` TEXT NOT NULL, `name` TEXT NOT NULL, `isSelected` INTEGER NOT NULL, `batteryLevel` INTEGER NOT NULL, PRIMARY KEY(`mac`))");
        // index is back-quoted because it is an SQL keyword; it is the probe's primary key, and
        // every other probes column accepts NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `probes` (`index` INTEGER NOT NULL, `foodType` TEXT, `doneness` TEXT, `label` TEXT, `lastSeen` INTEGER, PRIMARY KEY(`index`))");
        // values is also a keyword; id autoincrements and celsius accepts NULL, which is how a
        // missing reading is stored. probeIndex links rows to probes only by value, with no
        // foreign key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `values` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `celsius` REAL, `probeIndex` INTEGER NOT NULL)");
        // Each target has a required temp1, an optional temp2, four NOT NULL hasAlerted flags (1,
        // 2 and their Down forms), and nullable title and message text for each.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `temptargets` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `probeIndex` INTEGER NOT NULL, `temp1` REAL NOT NULL, `temp2` REAL, `hasAlerted1` INTEGER NOT NULL, `hasAlerted2` INTEGER NOT NULL, `hasAlerted1Down` INTEGER NOT NULL, `hasAlerted2Down` INTEGER NOT NULL, `isMainTarget` INTEGER NOT NULL, `title1` TEXT, `title2` TEXT, `message1` TEXT, `message2` TEXT, `title1Down` TEXT, `title2Down` TEXT, `message1Down` TEXT, `message2Down` TEXT, `isRestingAlert` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the identity hash that RoomOpenHelper compares on later opens with the first
        // hash string passed below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '659d4f3e1ac5c9b41b533bde8252f60a')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops the tables without touching room_master_table, then tells each registered callback
        // that a destructive migration happened.
        _db.execSQL("DROP TABLE IF EXISTS `devices`");
        _db.execSQL("DROP TABLE IF EXISTS `probes`");
        _db.execSQL("DROP TABLE IF EXISTS `values`");
        _db.execSQL("DROP TABLE IF EXISTS `temptargets`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Set first so the invalidation tracker and the callbacks below see the open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes any FTS content sync triggers before a migration runs.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each Column takes name, SQL type, NOT NULL flag, primary key position (0 when not part
        // of the key), default value and origin; each map's size hint equals that table's column
        // count.
        final HashMap<String, TableInfo.Column> _columnsDevices = new HashMap<String, TableInfo.Column>(4);
        _columnsDevices.put("mac", new TableInfo.Column("mac", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevices.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevices.put("isSelected", new TableInfo.Column("isSelected", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevices.put("batteryLevel", new TableInfo.Column("batteryLevel", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDevices = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDevices = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDevices = new TableInfo("devices", _columnsDevices, _foreignKeysDevices, _indicesDevices);
        // Reads the live table's columns, keys and indices from the open database; equals then
        // compares them with the expected TableInfo.
        final TableInfo _existingDevices = TableInfo.read(_db, "devices");
        // Tables are checked in order, and the first mismatch returns at once, so the message
        // lists expected and found for that one table only.
        if (! _infoDevices.equals(_existingDevices)) {
          return new RoomOpenHelper.ValidationResult(false, "devices(com.velbevio.accuprobe.native_module.db.models.NAPDevice).\n"
                  + " Expected:\n" + _infoDevices + "\n"
                  + " Found:\n" + _existingDevices);
        }
        final HashMap<String, TableInfo.Column> _columnsProbes = new HashMap<String, TableInfo.Column>(5);
        _columnsProbes.put("index", new TableInfo.Column("index", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProbes.put("foodType", new TableInfo.Column("foodType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProbes.put("doneness", new TableInfo.Column("doneness", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProbes.put("label", new TableInfo.Column("label", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProbes.put("lastSeen", new TableInfo.Column("lastSeen", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysProbes = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesProbes = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoProbes = new TableInfo("probes", _columnsProbes, _foreignKeysProbes, _indicesProbes);
        final TableInfo _existingProbes = TableInfo.read(_db, "probes");
        if (! _infoProbes.equals(_existingProbes)) {
          return new RoomOpenHelper.ValidationResult(false, "probes(com.velbevio.accuprobe.native_module.db.models.NAPProbe).\n"
                  + " Expected:\n" + _infoProbes + "\n"
                  + " Found:\n" + _existingProbes);
        }
        final HashMap<String, TableInfo.Column> _columnsValues = new HashMap<String, TableInfo.Column>(4);
        _columnsValues.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsValues.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsValues.put("celsius", new TableInfo.Column("celsius", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsValues.put("probeIndex", new TableInfo.Column("probeIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysValues = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesValues = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoValues = new TableInfo("values", _columnsValues, _foreignKeysValues, _indicesValues);
        final TableInfo _existingValues = TableInfo.read(_db, "values");
        if (! _infoValues.equals(_existingValues)) {
          return new RoomOpenHelper.ValidationResult(false, "values(com.velbevio.accuprobe.native_module.db.models.NAPValue).\n"
                  + " Expected:\n" + _infoValues + "\n"
                  + " Found:\n" + _existingValues);
        }
        // These eighteen columns must match those in the temptargets CREATE TABLE statement, or
        // validation fails on open.
        final HashMap<String, TableInfo.Column> _columnsTemptargets = new HashMap<String, TableInfo.Column>(18);
        _columnsTemptargets.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemptargets.put("probeIndex", new TableInfo.Column("probeIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemptargets.put("temp1", new TableInfo.Column("temp1", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemptargets.put("temp2", new TableInfo.Column("temp2", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemptargets.put("hasAlerted1", new TableInfo.Column("hasAlerted1", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemptargets.put("hasAlerted2", new TableInfo.Column("hasAlerted2", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemptargets.put("hasAlerted1Down", new TableInfo.Column("hasAlerted1Down", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemptargets.put("hasAlerted2Down", new TableInfo.Column("hasAlerted2Down", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemptargets.put("isMainTarget", new TableInfo.Column("isMainTarget", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemptargets.put("title1", new TableInfo.Column("title1", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemptargets.put("title2", new TableInfo.Column("title2", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemptargets.put("message1", new TableInfo.Column("message1", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemptargets.put("message2", new TableInfo.Column("message2", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemptargets.put("title1Down", new TableInfo.Column("title1Down", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemptargets.put("title2Down", new TableInfo.Column("title2Down", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemptargets.put("message1Down", new TableInfo.Column("message1Down", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemptargets.put("message2Down", new TableInfo.Column("message2Down", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemptargets.put("isRestingAlert", new TableInfo.Column("isRestingAlert", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTemptargets = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTemptargets = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTemptargets = new TableInfo("temptargets", _columnsTemptargets, _foreignKeysTemptargets, _indicesTemptargets);
        final TableInfo _existingTemptargets = TableInfo.read(_db, "temptargets");
        if (! _infoTemptargets.equals(_existingTemptargets)) {
          return new RoomOpenHelper.ValidationResult(false, "temptargets(com.velbevio.accuprobe.native_module.db.models.NAPTempTarget).\n"
                  + " Expected:\n" + _infoTemptargets + "\n"
                  + " Found:\n" + _existingTemptargets);
        }
        // Reached only when all four tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "659d4f3e1ac5c9b41b533bde8252f60a", "99e32f9bf00ee94317cdb6c25cc8b583");
    // The helper uses the file name from Room's configuration and routes open, create and upgrade
    // events to the callback built above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The configured factory creates the SQLite helper, and Room opens the database through it.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // No shadow or view tables exist, so only these four table names are watched for change
    // notifications.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "devices","probes","values","temptargets");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless Room was configured to allow it, since the deletes and
    // VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four deletes commit together; if any of them throws, setTransactionSuccessful is
      // skipped and endTransaction rolls them all back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `devices`");
      _db.execSQL("DELETE FROM `probes`");
      _db.execSQL("DELETE FROM `values`");
      _db.execSQL("DELETE FROM `temptargets`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full WAL checkpoint runs even after a rollback, moving logged pages into the main file;
      // the cursor is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when this call was nested in an
      // outer one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The converter list for NAPDao comes from NAPDao_Impl, which lets Room check that any
    // required type converters were supplied.
    _typeConvertersMap.put(NAPDao.class, NAPDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public NAPDao dao() {
    // Fast path without locking once the DAO exists.
    if (_nAPDao != null) {
      return _nAPDao;
    } else {
      synchronized(this) {
        // Checked again under the lock so that two threads racing here still create only one
        // NAPDao_Impl.
        if(_nAPDao == null) {
          _nAPDao = new NAPDao_Impl(this);
        }
        return _nAPDao;
      }
    }
  }
}
