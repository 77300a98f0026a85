/*
 * Defines the concrete Room database over seven tables: it builds the SQLite open helper whose
 * delegate creates, drops, opens and validates the schema, registers the same tables with an
 * invalidation tracker, and hands out one lazily created DAO. On a fresh file createAllTables runs
 * the CREATE statements and stores an identity hash. On later opens Room compares that stored hash
 * and, where it checks, the live table layout in onValidateSchema against the expectations written
 * here. The table names are repeated in five places (createAllTables, dropAllTables,
 * onValidateSchema, createInvalidationTracker and clearAllTables), so they must all be kept in
 * step whenever an entity changes.
 */
package com.fentezo.app.data.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.fentezo.app.data.dao.AppDao;
import com.fentezo.app.data.dao.AppDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Silences warnings about unchecked generic casts and deprecated APIs that the code below relies
 * on.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Null until the first appDao call. It is volatile because appDao reads it outside the lock, so
  // another thread must never see a reference to a half-built AppDao_Impl.
  private volatile AppDao _appDao;

  // The base class calls this once during initialisation with the builder's configuration. The
  // result is the helper that every later connection and query goes through.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Delegate(4) is the schema version: a stored version lower than 4 makes Room look for
    // migrations before opening. The first hash string passed after the delegate is the same value
    // that createAllTables writes into room_master_table. If they differ on a later open, Room
    // rejects the database instead of reading mismatched tables.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(4) {
      // Runs on a brand-new database and again after dropAllTables during a destructive fallback.
      // IF NOT EXISTS keeps a rerun from failing on tables that are already present.
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Columns declared NOT NULL here must also be marked notNull in the matching
        // TableInfo.Column below, or validation fails. syncedAt, syncError and syncStatus appear
        // in this table and in the next three tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS `upload_items` (`itemId` TEXT NOT NULL, `categoriy` INTEGER NOT NULL, `date` TEXT, `dateStop` TEXT, `desc` TEXT, `endCoordinate` REAL NOT NULL, `fieldName` TEXT, `fileNames` TEXT, `hummingField` INTEGER NOT NULL, `id` INTEGER NOT NULL, `idField` INTEGER NOT NULL, `id_type` TEXT, `nameVariant` TEXT, `number` INTEGER NOT NULL, `parameters` TEXT, `problems` TEXT, `sortField` TEXT, `startCoordinate` REAL NOT NULL, `stop` TEXT, `tempField` INTEGER NOT NULL, `type` TEXT, `userId` INTEGER NOT NULL, `syncedAt` INTEGER, `syncError` TEXT, `syncStatus` TEXT, PRIMARY KEY(`itemId`))");
        // Apart from the itemId key, number is the only NOT NULL column in this table; every other
        // column accepts null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `operation_items` (`itemId` TEXT NOT NULL, `aers` TEXT, `digestiya` TEXT, `formirivka` TEXT, `fraccia` TEXT, `free` TEXT, `griado_height` TEXT, `griado_shirina` TEXT, `heaght_plotnost_seed` TEXT, `idType` TEXT, `idk` TEXT, `kislota` TEXT, `kleikovina` TEXT, `kraxmal` TEXT, `linolevaya` TEXT, `livebacteria` TEXT, `machin` TEXT, `massa` TEXT, `mkch` TEXT, `nameFertilization` TEXT, `nameProtection` TEXT, `nature` TEXT, `norma` TEXT, `normaFertilization` TEXT, `normaProtection` TEXT, `norma_potato` TEXT, `notorganic` TEXT, `number` INTEGER NOT NULL, `numberHummant` TEXT, `numberHummantUnit` TEXT, `numberSeeds` TEXT, `numberWaters` TEXT, `oilData` TEXT, `olein` TEXT, `organic` TEXT, `ovoshiInput` TEXT, `parameters` TEXT, `plotnost` TEXT, `plotnost_seed` TEXT, `plotnost_sxema` TEXT, `plodoviiInput` TEXT, `posev` TEXT, `protein` TEXT, `reproducchia` TEXT, `saxar` TEXT, `seedType` TEXT, `selectedFertilizationId` TEXT, `selectedFertilizationName` TEXT, `selectedProtectionId` TEXT, `selectedProtectionName` TEXT, `siteVlajnost` TEXT, `siteXranenie` TEXT, `sort` TEXT, `sosHumant` TEXT, `sosNumber` TEXT, `sposob` TEXT, `sposobHummant` TEXT, `sposob_site` TEXT, `squer` TEXT, `strip_depth` TEXT, `strip_width` TEXT, `sxema` TEXT, `temperatura` TEXT, `typeOperation` TEXT, `uniqueInput` TEXT, `use_plotnost_seed` TEXT, `vinigradInput` TEXT, `vlajnost` TEXT, `watersFertilization` TEXT, `w_h_plotnost` TEXT, `xranenie` TEXT, `zadelka` TEXT, `syncedAt` INTEGER, `syncError` TEXT, `syncStatus` TEXT, PRIMARY KEY(`itemId`))");
        // itemIdRef is plain nullable text with no FOREIGN KEY clause, so SQLite does not check
        // that it points at an existing row anywhere.
        db.execSQL("CREATE TABLE IF NOT EXISTS `media_items` (`itemId` TEXT NOT NULL, `id_type` INTEGER NOT NULL, `fileName` TEXT NOT NULL, `fileNameLocal` TEXT, `itemIdRef` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `number` INTEGER NOT NULL, `syncedAt` INTEGER, `syncError` TEXT, `syncStatus` TEXT, `userNumber` INTEGER NOT NULL, PRIMARY KEY(`itemId`))");
        // message is the only text column besides the key that rejects null in this table.
        db.execSQL("CREATE TABLE IF NOT EXISTS `message_users` (`itemId` TEXT NOT NULL, `id_type` INTEGER NOT NULL, `idChat` INTEGER NOT NULL, `idSendTo` INTEGER NOT NULL, `message` TEXT NOT NULL, `syncedAt` INTEGER, `syncError` TEXT, `syncStatus` TEXT, `user` INTEGER NOT NULL, PRIMARY KEY(`itemId`))");
        // Keyed by name, so writing a second row with the same name collides on the primary key
        // and is resolved by whatever conflict strategy the DAO uses.
        db.execSQL("CREATE TABLE IF NOT EXISTS `search_results` (`name` TEXT NOT NULL, `type` TEXT NOT NULL, `url` TEXT NOT NULL, `lastUpdated` INTEGER NOT NULL, PRIMARY KEY(`name`))");
        // AUTOINCREMENT makes SQLite keep a counter in sqlite_sequence, so ids of deleted rows are
        // not handed out again. jsonData and dataBytes are both nullable, so a row may carry
        // either, both or neither.
        db.execSQL("CREATE TABLE IF NOT EXISTS `json_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT NOT NULL, `jsonData` TEXT, `dataBytes` BLOB, `timestamp` INTEGER NOT NULL)");
        // isCompressed is stored as INTEGER because SQLite has no separate boolean type.
        db.execSQL("CREATE TABLE IF NOT EXISTS `items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `content` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `isCompressed` INTEGER NOT NULL)");
        // A bookkeeping table, separate from the entity tables, that holds the identity hash Room
        // checks on every later open.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row under the fixed id. Recreating tables after a
        // destructive drop overwrites the stored hash rather than failing on the duplicate key.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '980ec5e69f403a0f51b86725dc3dd4b1')");
      }

      // Used when Room falls back to wiping the schema. room_master_table is not dropped; the next
      // createAllTables overwrites its row.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `upload_items`");
        db.execSQL("DROP TABLE IF EXISTS `operation_items`");
        db.execSQL("DROP TABLE IF EXISTS `media_items`");
        db.execSQL("DROP TABLE IF EXISTS `message_users`");
        db.execSQL("DROP TABLE IF EXISTS `search_results`");
        db.execSQL("DROP TABLE IF EXISTS `json_data`");
        db.execSQL("DROP TABLE IF EXISTS `items`");
        // Copied into a local once. mCallbacks is null when the builder registered no callbacks,
        // hence the null check.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            // Callbacks are notified only after every table is gone, so they observe the emptied
            // schema.
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Runs after the tables of a new database exist and only forwards the event to registered
      // callbacks.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Stored before anything else so the base class and the tracker work against this open
        // connection.
        mDatabase = db;
        // Sets up change tracking on this connection before user callbacks run, so the tracker is
        // ready by the time they touch the database.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            // User callbacks run last, once the connection and tracker are in place.
            _callback.onOpen(db);
          }
        }
      }

      // Runs before any migration. The shadow-table map in createInvalidationTracker is empty, so
      // this schema registers no full-text tables for these triggers.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Left empty because nothing removed in onPreMigrate needs to be recreated for this schema.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Checks the tables one by one in a fixed order and returns on the first mismatch. That
      // result names the table and entity class and prints the expected and found descriptions one
      // after the other for comparison. A valid result is returned only when all seven tables
      // match. Room treats an invalid result as a fatal error when opening the database.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // The capacity of 25 equals the number of columns put below. It is only a sizing hint, so
        // a wrong number would not change the check.
        final HashMap<String, TableInfo.Column> _columnsUploadItems = new HashMap<String, TableInfo.Column>(25);
        // Arguments are name, declared type, notNull, primary-key position, default value and
        // origin. For example, ("itemId", "TEXT", true, 1, null) expects text affinity, NOT NULL,
        // first (and only) key column, and no DEFAULT clause. A position of 0 means the column is
        // not part of the key.
        _columnsUploadItems.put("itemId", new TableInfo.Column("itemId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadItems.put("categoriy", new TableInfo.Column("categoriy", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadItems.put("date", new TableInfo.Column("date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadItems.put("dateStop", new TableInfo.Column("dateStop", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadItems.put("desc", new TableInfo.Column("desc", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadItems.put("endCoordinate", new TableInfo.Column("endCoordinate", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadItems.put("fieldName", new TableInfo.Column("fieldName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadItems.put("fileNames", new TableInfo.Column("fileNames", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadItems.put("hummingField", new TableInfo.Column("hummingField", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // This id is an ordinary INTEGER NOT NULL column with key position 0; the table's key is
        // itemId.
        _columnsUploadItems.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadItems.put("idField", new TableInfo.Column("idField", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadItems.put("id_type", new TableInfo.Column("id_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadItems.put("nameVariant", new TableInfo.Column("nameVariant", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadItems.put("number", new TableInfo.Column("number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadItems.put("parameters", new TableInfo.Column("parameters", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadItems.put("problems", new TableInfo.Column("problems", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadItems.put("sortField", new TableInfo.Column("sortField", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadItems.put("startCoordinate", new TableInfo.Column("startCoordinate", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadItems.put("stop", new TableInfo.Column("stop", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadItems.put("tempField", new TableInfo.Column("tempField", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadItems.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadItems.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadItems.put("syncedAt", new TableInfo.Column("syncedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadItems.put("syncError", new TableInfo.Column("syncError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadItems.put("syncStatus", new TableInfo.Column("syncStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty sets state that the table must have no foreign keys and no indices. An index added
        // to the CREATE statement without being added here would make validation fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysUploadItems = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUploadItems = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUploadItems = new TableInfo("upload_items", _columnsUploadItems, _foreignKeysUploadItems, _indicesUploadItems);
        final TableInfo _existingUploadItems = TableInfo.read(db, "upload_items");
        // Any difference fails the comparison, for example a column missing, renamed, given
        // another type affinity, or changed in nullability or key position.
        if (!_infoUploadItems.equals(_existingUploadItems)) {
          // The entity class in parentheses shows which Java type the table maps to when the
          // mismatch is reported.
          return new RoomOpenHelper.ValidationResult(false, "upload_items(com.fentezo.app.data.entity.UploadItem).\n"
                  + " Expected:\n" + _infoUploadItems + "\n"
                  + " Found:\n" + _existingUploadItems);
        }
        // Same procedure for operation_items. Only itemId and number are expected to be NOT NULL,
        // matching the CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsOperationItems = new HashMap<String, TableInfo.Column>(75);
        _columnsOperationItems.put("itemId", new TableInfo.Column("itemId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("aers", new TableInfo.Column("aers", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("digestiya", new TableInfo.Column("digestiya", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("formirivka", new TableInfo.Column("formirivka", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("fraccia", new TableInfo.Column("fraccia", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("free", new TableInfo.Column("free", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("griado_height", new TableInfo.Column("griado_height", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("griado_shirina", new TableInfo.Column("griado_shirina", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("heaght_plotnost_seed", new TableInfo.Column("heaght_plotnost_seed", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("idType", new TableInfo.Column("idType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("idk", new TableInfo.Column("idk", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("kislota", new TableInfo.Column("kislota", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("kleikovina", new TableInfo.Column("kleikovina", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("kraxmal", new TableInfo.Column("kraxmal", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("linolevaya", new TableInfo.Column("linolevaya", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("livebacteria", new TableInfo.Column("livebacteria", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("machin", new TableInfo.Column("machin", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("massa", new TableInfo.Column("massa", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("mkch", new TableInfo.Column("mkch", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("nameFertilization", new TableInfo.Column("nameFertilization", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("nameProtection", new TableInfo.Column("nameProtection", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("nature", new TableInfo.Column("nature", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("norma", new TableInfo.Column("norma", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("normaFertilization", new TableInfo.Column("normaFertilization", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("normaProtection", new TableInfo.Column("normaProtection", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("norma_potato", new TableInfo.Column("norma_potato", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("notorganic", new TableInfo.Column("notorganic", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The one non-key column expected to be notNull in this table; a stored NULL here would
        // not match the NOT NULL schema.
        _columnsOperationItems.put("number", new TableInfo.Column("number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("numberHummant", new TableInfo.Column("numberHummant", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("numberHummantUnit", new TableInfo.Column("numberHummantUnit", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("numberSeeds", new TableInfo.Column("numberSeeds", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("numberWaters", new TableInfo.Column("numberWaters", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("oilData", new TableInfo.Column("oilData", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("olein", new TableInfo.Column("olein", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("organic", new TableInfo.Column("organic", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("ovoshiInput", new TableInfo.Column("ovoshiInput", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("parameters", new TableInfo.Column("parameters", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("plotnost", new TableInfo.Column("plotnost", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("plotnost_seed", new TableInfo.Column("plotnost_seed", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("plotnost_sxema", new TableInfo.Column("plotnost_sxema", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("plodoviiInput", new TableInfo.Column("plodoviiInput", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("posev", new TableInfo.Column("posev", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("protein", new TableInfo.Column("protein", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("reproducchia", new TableInfo.Column("reproducchia", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("saxar", new TableInfo.Column("saxar", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("seedType", new TableInfo.Column("seedType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("selectedFertilizationId", new TableInfo.Column("selectedFertilizationId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("selectedFertilizationName", new TableInfo.Column("selectedFertilizationName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("selectedProtectionId", new TableInfo.Column("selectedProtectionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("selectedProtectionName", new TableInfo.Column("selectedProtectionName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("siteVlajnost", new TableInfo.Column("siteVlajnost", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("siteXranenie", new TableInfo.Column("siteXranenie", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("sort", new TableInfo.Column("sort", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("sosHumant", new TableInfo.Column("sosHumant", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("sosNumber", new TableInfo.Column("sosNumber", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("sposob", new TableInfo.Column("sposob", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("sposobHummant", new TableInfo.Column("sposobHummant", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("sposob_site", new TableInfo.Column("sposob_site", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("squer", new TableInfo.Column("squer", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("strip_depth", new TableInfo.Column("strip_depth", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("strip_width", new TableInfo.Column("strip_width", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("sxema", new TableInfo.Column("sxema", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("temperatura", new TableInfo.Column("temperatura", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("typeOperation", new TableInfo.Column("typeOperation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("uniqueInput", new TableInfo.Column("uniqueInput", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("use_plotnost_seed", new TableInfo.Column("use_plotnost_seed", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("vinigradInput", new TableInfo.Column("vinigradInput", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("vlajnost", new TableInfo.Column("vlajnost", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("watersFertilization", new TableInfo.Column("watersFertilization", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("w_h_plotnost", new TableInfo.Column("w_h_plotnost", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("xranenie", new TableInfo.Column("xranenie", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("zadelka", new TableInfo.Column("zadelka", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("syncedAt", new TableInfo.Column("syncedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("syncError", new TableInfo.Column("syncError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOperationItems.put("syncStatus", new TableInfo.Column("syncStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Like the other tables, operation_items is expected to carry no foreign keys and no
        // indices.
        final HashSet<TableInfo.ForeignKey> _foreignKeysOperationItems = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOperationItems = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOperationItems = new TableInfo("operation_items", _columnsOperationItems, _foreignKeysOperationItems, _indicesOperationItems);
        final TableInfo _existingOperationItems = TableInfo.read(db, "operation_items");
        if (!_infoOperationItems.equals(_existingOperationItems)) {
          return new RoomOpenHelper.ValidationResult(false, "operation_items(com.fentezo.app.data.entity.OperationItem).\n"
                  + " Expected:\n" + _infoOperationItems + "\n"
                  + " Found:\n" + _existingOperationItems);
        }
        // media_items has 12 columns: the key, NOT NULL fileName, latitude, longitude, number,
        // id_type and userNumber, and nullable fields for the rest.
        final HashMap<String, TableInfo.Column> _columnsMediaItems = new HashMap<String, TableInfo.Column>(12);
        _columnsMediaItems.put("itemId", new TableInfo.Column("itemId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaItems.put("id_type", new TableInfo.Column("id_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaItems.put("fileName", new TableInfo.Column("fileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaItems.put("fileNameLocal", new TableInfo.Column("fileNameLocal", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Checked as plain nullable text; the empty foreign-key set below confirms that no
        // constraint links it to another table.
        _columnsMediaItems.put("itemIdRef", new TableInfo.Column("itemIdRef", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaItems.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaItems.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaItems.put("number", new TableInfo.Column("number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaItems.put("syncedAt", new TableInfo.Column("syncedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaItems.put("syncError", new TableInfo.Column("syncError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaItems.put("syncStatus", new TableInfo.Column("syncStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaItems.put("userNumber", new TableInfo.Column("userNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // An empty foreign-key set means a schema that adds a REFERENCES clause to itemIdRef would
        // be reported as a mismatch.
        final HashSet<TableInfo.ForeignKey> _foreignKeysMediaItems = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMediaItems = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMediaItems = new TableInfo("media_items", _columnsMediaItems, _foreignKeysMediaItems, _indicesMediaItems);
        final TableInfo _existingMediaItems = TableInfo.read(db, "media_items");
        if (!_infoMediaItems.equals(_existingMediaItems)) {
          return new RoomOpenHelper.ValidationResult(false, "media_items(com.fentezo.app.data.entity.MediaItem).\n"
                  + " Expected:\n" + _infoMediaItems + "\n"
                  + " Found:\n" + _existingMediaItems);
        }
        // message_users: every column except the three sync fields is expected to be NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsMessageUsers = new HashMap<String, TableInfo.Column>(9);
        _columnsMessageUsers.put("itemId", new TableInfo.Column("itemId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageUsers.put("id_type", new TableInfo.Column("id_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageUsers.put("idChat", new TableInfo.Column("idChat", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageUsers.put("idSendTo", new TableInfo.Column("idSendTo", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageUsers.put("message", new TableInfo.Column("message", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageUsers.put("syncedAt", new TableInfo.Column("syncedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageUsers.put("syncError", new TableInfo.Column("syncError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageUsers.put("syncStatus", new TableInfo.Column("syncStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageUsers.put("user", new TableInfo.Column("user", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessageUsers = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMessageUsers = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMessageUsers = new TableInfo("message_users", _columnsMessageUsers, _foreignKeysMessageUsers, _indicesMessageUsers);
        final TableInfo _existingMessageUsers = TableInfo.read(db, "message_users");
        if (!_infoMessageUsers.equals(_existingMessageUsers)) {
          return new RoomOpenHelper.ValidationResult(false, "message_users(com.fentezo.app.data.entity.MessageUser).\n"
                  + " Expected:\n" + _infoMessageUsers + "\n"
                  + " Found:\n" + _existingMessageUsers);
        }
        // search_results uses name as its key (position 1); all four columns are expected to be
        // NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsSearchResults = new HashMap<String, TableInfo.Column>(4);
        _columnsSearchResults.put("name", new TableInfo.Column("name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchResults.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchResults.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchResults.put("lastUpdated", new TableInfo.Column("lastUpdated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSearchResults = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSearchResults = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSearchResults = new TableInfo("search_results", _columnsSearchResults, _foreignKeysSearchResults, _indicesSearchResults);
        final TableInfo _existingSearchResults = TableInfo.read(db, "search_results");
        if (!_infoSearchResults.equals(_existingSearchResults)) {
          return new RoomOpenHelper.ValidationResult(false, "search_results(com.fentezo.app.data.entity.SearchResult).\n"
                  + " Expected:\n" + _infoSearchResults + "\n"
                  + " Found:\n" + _existingSearchResults);
        }
        // json_data's id is key position 1. The compared column info has no field for
        // AUTOINCREMENT, so this check looks at type, nullability and key position only.
        final HashMap<String, TableInfo.Column> _columnsJsonData = new HashMap<String, TableInfo.Column>(5);
        _columnsJsonData.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsJsonData.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsJsonData.put("jsonData", new TableInfo.Column("jsonData", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsJsonData.put("dataBytes", new TableInfo.Column("dataBytes", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsJsonData.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysJsonData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesJsonData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoJsonData = new TableInfo("json_data", _columnsJsonData, _foreignKeysJsonData, _indicesJsonData);
        final TableInfo _existingJsonData = TableInfo.read(db, "json_data");
        if (!_infoJsonData.equals(_existingJsonData)) {
          return new RoomOpenHelper.ValidationResult(false, "json_data(com.fentezo.app.data.entity.JSONData).\n"
                  + " Expected:\n" + _infoJsonData + "\n"
                  + " Found:\n" + _existingJsonData);
        }
        // items has the same key layout as json_data; all five columns are expected to be NOT
        // NULL.
        final HashMap<String, TableInfo.Column> _columnsItems = new HashMap<String, TableInfo.Column>(5);
        _columnsItems.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsItems.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsItems.put("content", new TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsItems.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsItems.put("isCompressed", new TableInfo.Column("isCompressed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysItems = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesItems = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoItems = new TableInfo("items", _columnsItems, _foreignKeysItems, _indicesItems);
        final TableInfo _existingItems = TableInfo.read(db, "items");
        if (!_infoItems.equals(_existingItems)) {
          return new RoomOpenHelper.ValidationResult(false, "items(com.fentezo.app.data.entity.Item).\n"
                  + " Expected:\n" + _infoItems + "\n"
                  + " Found:\n" + _existingItems);
        }
        // Reached only when none of the seven comparisons above returned early.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "980ec5e69f403a0f51b86725dc3dd4b1", "d1e92d2143ff3e9a29df32e588c5cc3b");
    // Binds the context, the file name and the RoomOpenHelper callback into one configuration.
    // With a null name, Android's SQLite helper opens an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory comes from the builder configuration, so the SQLite implementation can be
    // swapped without touching this class. The helper opens the file lazily, on the first readable
    // or writable database request.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Called by the base class to build the tracker that tells observers which tables changed.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty: no full-text shadow tables and no views depend on the tracked tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only the tables named here produce change notifications. A table added to the schema but
    // left out of this list would never notify its observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "upload_items","operation_items","media_items","message_users","search_results","json_data","items");
  }

  // Deletes every row from all seven tables in one transaction, then compacts the file where
  // possible. The rows are gone but the tables stay.
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    // Opening the writable database may itself run createAllTables or migrations if the file is
    // not open yet.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The transaction is started through the base class rather than directly on _db, so the base
      // class's own transaction handling, including the tracker, is applied.
      super.beginTransaction();
      // No table has foreign keys, so the order of these deletes does not matter.
      _db.execSQL("DELETE FROM `upload_items`");
      _db.execSQL("DELETE FROM `operation_items`");
      _db.execSQL("DELETE FROM `media_items`");
      _db.execSQL("DELETE FROM `message_users`");
      _db.execSQL("DELETE FROM `search_results`");
      // Deleting rows leaves the AUTOINCREMENT counters of json_data and items untouched, so new
      // ids continue after the highest id ever used.
      _db.execSQL("DELETE FROM `json_data`");
      _db.execSQL("DELETE FROM `items`");
      // If any delete throws, this line is skipped and endTransaction rolls everything back, so
      // either all seven tables are emptied or none are.
      super.setTransactionSuccessful();
    } finally {
      // Commits or rolls back the work above. It runs even when a delete failed, and the exception
      // then propagates after the rest of this block.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction. If the caller still holds an outer
      // transaction, compaction is skipped and the freed pages stay in the file.
      if (!_db.inTransaction()) {
        // Rebuilds the database file so the space taken by the deleted rows is returned.
        _db.execSQL("VACUUM");
      }
    }
  }

  // Tells the base class which type-converter classes the DAO implementation needs, keyed by the
  // DAO interface.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The list comes from AppDao_Impl itself, so changes to that DAO's converters need no edit
    // here.
    _typeConvertersMap.put(AppDao.class, AppDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // No auto-migration specifications are declared; an empty set is returned.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    // Returned as a new, empty, mutable set.
    return _autoMigrationSpecsSet;
  }

  // Declares no automatic migrations, and the spec map argument is not read. Upgrading from a
  // version below 4 therefore depends on migrations or a destructive fallback supplied when the
  // database is built.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    // Returned as a new, empty list.
    return _autoMigrations;
  }

  // Returns one DAO per database object, creating it on first use. Once the field is set, callers
  // skip the lock entirely.
  @Override
  public AppDao appDao() {
    if (_appDao != null) {
      return _appDao;
    } else {
      // The lock serialises first-time creation among threads that all saw null above.
      synchronized(this) {
        // Checked again inside the lock because another thread may have created the DAO between
        // the first check and acquiring the lock. Without this check, two instances could be
        // built.
        if(_appDao == null) {
          _appDao = new AppDao_Impl(this);
        }
        // Returned inside the lock, so the caller gets the instance that is now stored in the
        // field.
        return _appDao;
      }
    }
  }
}
