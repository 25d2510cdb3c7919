/*
 * Runs backup, migration and restore jobs on the IntentService worker thread, choosing the job
 * from the IS_MIGRATE and IS_RESTORE extras of each intent. A plain backup writes a timestamped
 * .msib file through MSIBBuilder, trims the backup folder and reports through a local
 * BACKUP_RESULTS broadcast. Migration and restore configure MSIMParser or MSIBParser with a source
 * file and password, and their result callbacks save icons, types, groups and records to the local
 * repositories while gathering every item into one list. That list goes to applyRestoredItems,
 * which refreshes favicons and, when cloud sync is on, uploads in slices through saveInBatches.
 * The shared debugMode flag is set for each migration or restore and cleared on each path that
 * sends the MIGRATION_DONE or RESTORE_DONE broadcast.
 */
package com.jalrator.barolo.backup;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.R;
import com.jalrator.barolo.backup.msib.MSIBBuilder;
import com.jalrator.barolo.backup.msib.MSIBParser;
import com.jalrator.barolo.backup.msim.MSIMParser;
import com.jalrator.barolo.groups.model.Group;
import com.jalrator.barolo.localdb.repo.ILocalGroupRepo;
import com.jalrator.barolo.localdb.repo.ILocalIconRepo;
import com.jalrator.barolo.localdb.repo.ILocalRecordRepo;
import com.jalrator.barolo.localdb.repo.ILocalTypeRepo;
import com.jalrator.barolo.localdb.repo.LocalGroupRepo;
import com.jalrator.barolo.localdb.repo.LocalIconRepo;
import com.jalrator.barolo.localdb.repo.LocalRecordRepo;
import com.jalrator.barolo.localdb.repo.LocalTypeRepo;
import com.jalrator.barolo.records.model.cloud.Attachment;
import com.jalrator.barolo.records.model.cloud.CustomIcon;
import com.jalrator.barolo.records.model.cloud.Record;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.types.model.Type;
import com.jalrator.barolo.util.AES256Native;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.parse.ParseException;
import com.parse.ParseObject;

import io.realm.Realm;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

/**
 * IntentService queues intents and handles them one at a time on a single worker thread, so only
 * one backup, migration or restore runs at once, and the instance fields below are reused across
 * requests while the service lives.
 */
public class BackupService extends IntentService {

    /**
     * Package-private rather than private so the static applyRestoredItems can reach it through
     * the service instance. It formats the LAST_UPLOAD_SYNC preference as year-month-day, a
     * literal T, hours.minutes.seconds with dots, then an RFC 822 zone offset such as +0100.
     * SimpleDateFormat is not thread-safe, so it belongs to the worker thread.
     */
    final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ssZ");
    static final String TAG = "BackupService";
    /**
     * Puts '@' between date and time and uses hyphens inside the time, so the stamp holds no
     * colons; the backup branch puts it in place of the %date token in the file name.
     */
    private final SimpleDateFormat backupNameFormat = new SimpleDateFormat("yyyy-MM-dd@HH-mm-ssZ");
    /**
     * All three paths are chosen once in the constructor and share the same relative layout under
     * either external storage or the app's private files directory.
     */
    private File backupDir;
    private File migrationFile;
    private File legacyMigrationFile;
    /**
     * Limits a backup run to one BACKUP_ERR_MSG broadcast; the backup branch resets it to false at
     * the start of each run.
     */
    private boolean errorSent = false;

    /**
     * Runs when the service is created, before any intent is handled; when external storage is
     * unavailable it needs the BaroloApplication instance to exist already.
     */
    public BackupService() {
        super("BackupService");
        // External storage is preferred; otherwise the same folder names are built under the app's
        // internal files directory, so later code sees the same layout in both cases.
        if (Util.isExternalStorageAvailable()) {
            backupDir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/mSecure5/backups/");
            legacyMigrationFile = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/mSecure/msecure4-migration.msim");
            migrationFile = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/mSecure5/msecure5-migration.msib");
        } else {
            backupDir = new File(BaroloApplication.getInstance().getFilesDir().getAbsolutePath() + "/mSecure5/backups/");
            legacyMigrationFile = new File(BaroloApplication.getInstance().getFilesDir().getAbsolutePath() + "/mSecure/msecure4-migration.msim");
            migrationFile = new File(BaroloApplication.getInstance().getFilesDir().getAbsolutePath() + "/mSecure5/msecure5-migration.msib");
        }
        // Only the backup folder is created here, and the boolean result of mkdirs is ignored; the
        // folders of the two migration files are not created.
        if(!backupDir.exists()) {
            backupDir.mkdirs();
        }

    }

    @Override
    protected void onHandleIntent(final Intent workIntent) {

        // Both flags default to false, so an intent with neither extra is a plain backup request.
        // When both are true the migrate branch runs, because it is tested first.
        final boolean migrate = workIntent.getBooleanExtra("IS_MIGRATE", false);
        final boolean restore = workIntent.getBooleanExtra("IS_RESTORE", false);

        if(!migrate && !restore) {

            errorSent = false;
            // The file name becomes msecure_backup_ followed by the backupNameFormat stamp and
            // .msib, so each request adds one new file in backupDir.
            String bkFileName = "msecure_backup_%date.msib".replace("%date", backupNameFormat.format(new Date()));
            File bkFile = new File(backupDir.getAbsolutePath() + "/" + bkFileName);
            MSIBBuilder msibBuilder = MSIBBuilder.getInstance();
            try {
                // Pruning and the success broadcast happen only when writeBackup returns true; a
                // false return becomes a single error broadcast.
                if (msibBuilder.writeBackup(bkFile)) {
                    File[] backupFiles = backupDir.listFiles();
                    // Pruning starts above five entries and removes only one file per run: with
                    // seven entries the oldest is deleted and six remain. listFiles counts every
                    // entry in the folder, not only .msib files, and returns null if the folder
                    // can't be listed.
                    if (backupFiles != null && backupFiles.length > 5) {
                        // Sorts ascending by modification time so index 0 holds the oldest entry;
                        // the explicit comparisons avoid casting a long difference to int, which
                        // could overflow.
                        Arrays.sort(backupFiles, new Comparator<File>() {
                            @Override
                            public int compare(File lhs, File rhs) {
                                if (lhs.lastModified() < rhs.lastModified()) {
                                    return -1;
                                } else if (lhs.lastModified() > rhs.lastModified()) {
                                    return 1;
                                } else {
                                    return 0;
                                }
                            }
                        });
                        // The result of delete is ignored, so a file that can't be removed stays
                        // and is counted again on the next run.
                        backupFiles[0].delete();
                    }

                    // Broadcast success message
                    String bkMessage = getString(R.string.backup_success_msg);
                    // Plain backup results go through LocalBroadcastManager, so only receivers
                    // registered with it see BACKUP_RESULTS, while migration and restore results
                    // use the context-wide sendBroadcast.
                    Intent intent = new Intent("BACKUP_RESULTS");
                    intent.putExtra("BACKUP_SUCCESS_MSG", bkMessage);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    LogUtil.logDebug(getString(R.string.backup_success_msg));
                } else {
                    sendBackupError(getString(R.string.err_backup_file));
                    LogUtil.logDebug(getString(R.string.err_backup_file));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // e.getMessage() may be null, in which case the error extra is null; errorSent
                // still holds the run to one error broadcast.
                sendBackupError(e.getMessage());
            }

        } else {

            if(migrate) {

                // debugMode stays true while the migration runs and is cleared on every path that
                // sends MIGRATION_DONE.
                BaroloApplication.getInstance().debugMode = true;

                // A missing MIGRATE_PASSWORD extra yields null, which is passed to the parser as
                // it is.
                String password = workIntent.getStringExtra("MIGRATE_PASSWORD");
                try {
                    // The source file and password are set through getInstance first; parsing
                    // starts only with restore() at the end of the setIconMap chain, so these
                    // setters must run before that call.
                    MSIMParser.getInstance()
                              .setSourceFile(legacyMigrationFile)
                              .setPassword(password);

                    MSIMParser.setIconMap(getString(R.string.icons_map)).setResultCallback(new Parser.ResultReady() {
                        @Override
                        public void onResultReady(final Parser.BackupRestoreResult result, final Exception e) {
                            // Built up front so both the success and the failure paths end with
                            // the same broadcast; an intent without a MIGRATION_ERR extra means
                            // success.
                            final Intent intent = new Intent("com.jalrator.barolo.action.MIGRATION_DONE");
                            if (e == null) {

                                try {
                                    // Items are gathered in the order icons, attachments, types,
                                    // groups, records; applyRestoredItems later uploads the types,
                                    // groups and records in that same order.
                                    List<ParseObject> totalObjList = new ArrayList<>();
                                    List<CustomIcon> cIcons = result.customIcons;
                                    if (cIcons != null && cIcons.size() > 0) {
                                        totalObjList.addAll(cIcons);
                                        // Each non-empty list is saved to its local repository and
                                        // also queued for the cloud; the repository callbacks only
                                        // log, and nothing here waits for them before going on.
                                        new LocalIconRepo().saveAllIcons(cIcons, new ILocalIconRepo.OnSaveAllIconCallback() {
                                            @Override
                                            public void onAllIconsSaved() {
                                                LogUtil.logDebug("CustomIcon");
                                            }
                                        });
                                    }

                                    // Attachments are only queued; no local repository save is
                                    // made for them here.
                                    List<Attachment> attachments = result.attachments;
                                    if (attachments != null && attachments.size() > 0)
                                        totalObjList.addAll(attachments);
                                    List<Type> types = result.types;
                                    if (types != null && types.size() > 0) {
                                        totalObjList.addAll(types);
                                        new LocalTypeRepo().saveAll(types, new ILocalTypeRepo.OnSaveAllTypesCallback() {
                                            @Override
                                            public void onAllTypesSaved() {
                                                LogUtil.logDebug("LocalGroups");
                                            }
                                        });
                                    }

                                    List<Group> groups = result.groups;
                                    if (groups != null && groups.size() > 0) {
                                        totalObjList.addAll(groups);
                                        new LocalGroupRepo().saveAllGroups(groups, new ILocalGroupRepo.OnSaveAllGroupCallback() {
                                            @Override
                                            public void onAllGroupsSaved() {
                                                LogUtil.logDebug("LocalGroups");
                                            }
                                        });
                                    }

                                    List<Record> records = result.records;
                                    if (records != null && records.size() > 0) {
                                        totalObjList.addAll(records);
                                        new LocalRecordRepo().saveAllRecords(records, new ILocalRecordRepo.OnSaveAllRecordsCallback() {
                                            @Override
                                            public void onAllRecordsSaved() {
                                                LogUtil.logDebug("LocalRecords");
                                            }
                                        });
                                    }

                                    // Unlike restore, migration deletes no existing data first and
                                    // records no restore date or item count; an empty result sends
                                    // MIGRATION_DONE with no extras.
                                    if(totalObjList.size() > 0) {
                                        applyRestoredItems(BackupService.this, totalObjList);
                                    }
                                } catch (Exception e1) {
                                    // Any failure while saving or uploading, including a
                                    // ParseException from applyRestoredItems, sets the idle
                                    // timeout to 60000 ms, which is 60 seconds, and becomes the
                                    // MIGRATION_ERR extra.
                                    Constants.idleTimeout = 60000L;
                                    e1.printStackTrace();
                                    intent.putExtra("MIGRATION_ERR", e1.getMessage());
                                }

                            } else {
                                // Here e is the failure the parser passed to the callback instead
                                // of throwing it.
                                e.printStackTrace();
                                intent.putExtra("MIGRATION_ERR", e.getMessage());
                            }
                            sendBroadcast(intent);
                            BaroloApplication.getInstance().debugMode = false;
                        }
                    }).restore();

                } catch (Exception e) {
                    // Failures thrown while configuring or starting the parser end here; debugMode
                    // is cleared and the caller is told through the same MIGRATION_DONE action
                    // with MIGRATION_ERR.
                    e.printStackTrace();
                    BaroloApplication.getInstance().debugMode = false;
                    Intent intent = new Intent("com.jalrator.barolo.action.MIGRATION_DONE");
                    intent.putExtra("MIGRATION_ERR", e.getMessage());
                    sendBroadcast(intent);
                }

            } else {

                //Restore logic.
                String password = workIntent.getStringExtra("RESTORE_PASSWORD");
                // A missing RESTORE_FILE_PATH extra yields null, which is passed to
                // Util.getBackupType as it is.
                String filePath = workIntent.getStringExtra("RESTORE_FILE_PATH");
                // The file type comes from Util.getBackupType on the path; anything that is
                // neither MSIB nor MSIM falls through to the final else branch.
                Constants.BACKUP_TYPE type = Util.getBackupType(filePath);
                // Shared by every restore outcome: RESTORE_MSG marks success with items,
                // RESTORE_ERR marks failure, and neither extra means the file held no items.
                final Intent restoreIntent = new Intent("com.jalrator.barolo.action.RESTORE_DONE");

                if (type == Constants.BACKUP_TYPE.MSIB) {

                    BaroloApplication.getInstance().debugMode = true;
                    try {
                        final Date restoreTime = new Date();
                        // restoreTime is moved back by 20 * 1000 = 20000 ms, so it lies 20 seconds
                        // before the request; it is captured before parsing starts and handed to
                        // Util.deleteData once the parser succeeds.
                        restoreTime.setTime(restoreTime.getTime() - (20 * 1000));
                        MSIBParser.getInstance()
                                  .setSourceFile(new File(filePath))
                                  .setPassword(password)
                                  .setResultCallback(new Parser.ResultReady() {
                                      @Override
                                      public void onResultReady(final Parser.BackupRestoreResult result, Exception e) {
                                          if (e == null) {
                                              try {
                                                  // Existing data is deleted only after the parser
                                                  // reports success, so a parser failure leaves
                                                  // current data untouched; the deletion runs before
                                                  // any restored item is saved.
                                                  Util.deleteData(BackupService.this, restoreTime, Constants.DELETE_VERSION.BOTH);
                                                  List<ParseObject> totalObjList = new ArrayList<>();
                                                  List<CustomIcon> cIcons = result.customIcons;
                                                  if (cIcons != null && cIcons.size() > 0) {
                                                      totalObjList.addAll(cIcons);
                                                      new LocalIconRepo().saveAllIcons(cIcons, new ILocalIconRepo.OnSaveAllIconCallback() {
                                                          @Override
                                                          public void onAllIconsSaved() {
                                                              LogUtil.logDebug("CustomIcon");
                                                          }
                                                      });
                                                  }

                                                  List<Attachment> attachments = result.attachments;
                                                  if (attachments != null && attachments.size() > 0)
                                                      totalObjList.addAll(attachments);
                                                  List<Type> types = result.types;
                                                  if (types != null && types.size() > 0) {
                                                      totalObjList.addAll(types);
                                                      new LocalTypeRepo().saveAll(types, new ILocalTypeRepo.OnSaveAllTypesCallback() {
                                                          @Override
                                                          public void onAllTypesSaved() {
                                                              LogUtil.logDebug("LocalGroups");
                                                          }
                                                      });
                                                  }

                                                  List<Group> groups = result.groups;
                                                  if (groups != null && groups.size() > 0) {
                                                      totalObjList.addAll(groups);
                                                      new LocalGroupRepo().saveAllGroups(groups, new ILocalGroupRepo.OnSaveAllGroupCallback() {
                                                          @Override
                                                          public void onAllGroupsSaved() {
                                                              LogUtil.logDebug("LocalGroups");
                                                          }
                                                      });
                                                  }

                                                  List<Record> records = result.records;
                                                  if (records != null && records.size() > 0) {
                                                      totalObjList.addAll(records);
                                                      new LocalRecordRepo().saveAllRecords(records, new ILocalRecordRepo.OnSaveAllRecordsCallback() {
                                                          @Override
                                                          public void onAllRecordsSaved() {
                                                              LogUtil.logDebug("LocalRecords");
                                                          }
                                                      });
                                                  }

                                                  // Runs only in the MSIB branch, after the local
                                                  // saves and before the cloud upload; the MSIM branch
                                                  // does not call it.
                                                  AES256Native.clearRemoteInstance();
                                                  // With no items, no dates or flags are written and
                                                  // RESTORE_DONE goes out with no extras.
                                                  if (totalObjList.size() > 0) {
                                                      // The restore date is recorded in two places,
                                                      // appSettings before the upload and Util after it,
                                                      // so a ParseException from applyRestoredItems leaves
                                                      // only the appSettings date set.
                                                      BaroloApplication.getInstance().appSettings.setLastRestoreDate(new Date());
                                                      applyRestoredItems(BackupService.this, totalObjList);
                                                      SharedPreferences prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
                                                      // The RESTORE_MSG preference persists that a restore
                                                      // finished, apart from the broadcast extra of the
                                                      // same name.
                                                      prefs.edit().putBoolean("RESTORE_MSG", true).apply();
                                                      // The count covers every gathered item, icons and
                                                      // attachments included. Example: 3 icons, 2
                                                      // attachments, 1 type, 4 groups and 10 records give
                                                      // 20 for items_restored_str.
                                                      restoreIntent.putExtra("RESTORE_MSG", String.format(getString(R.string.items_restored_str), totalObjList.size()));
                                                      Util.setLastRestoreDate(new Date());
                                                  }
                                              } catch (ParseException e1) {
                                                  // Only ParseException is caught here; it sets the
                                                  // idle timeout to 60 seconds and is reported through
                                                  // RESTORE_ERR.
                                                  Constants.idleTimeout = 60000L;
                                                  e1.printStackTrace();
                                                  restoreIntent.putExtra("RESTORE_ERR", e1.getMessage());
                                              }
                                          } else {
                                              LogUtil.logVerbose(e.getMessage());
                                              e.printStackTrace();
                                              restoreIntent.putExtra("RESTORE_ERR", e.getMessage());
                                          }
                                          sendBroadcast(restoreIntent);
                                          // debugMode is cleared only after the result broadcast
                                          // has been sent.
                                          BaroloApplication.getInstance().debugMode = false;
                                      }
                                  }).restore();
                    } catch (Exception e) {
                        // Failures thrown while configuring or starting the parser report through
                        // the same RESTORE_DONE action, and debugMode is cleared after the
                        // broadcast.
                        restoreIntent.putExtra("RESTORE_ERR", e.getMessage());
                        LogUtil.logVerbose(e.getMessage());
                        e.printStackTrace();
                        sendBroadcast(restoreIntent);
                        BaroloApplication.getInstance().debugMode = false;
                    }

                } else if (type == Constants.BACKUP_TYPE.MSIM) {
                    // Follows the MSIB branch step for step, except that MSIMParser also receives
                    // the icons_map resource before restore() starts.
                    BaroloApplication.getInstance().debugMode = true;
                    try {
                        final Date restoreTime = new Date();
                        restoreTime.setTime(restoreTime.getTime() - (20 * 1000));
                        MSIMParser.getInstance()
                                  .setSourceFile(new File(filePath))
                                  .setPassword(password);

                        MSIMParser.setIconMap(getString(R.string.icons_map)).setResultCallback(new Parser.ResultReady() {
                            @Override
                            public void onResultReady(final Parser.BackupRestoreResult result, Exception e) {

                                if (e == null) {
                                    try {
                                        Util.deleteData(BackupService.this, restoreTime, Constants.DELETE_VERSION.BOTH);
                                        List<ParseObject> totalObjList = new ArrayList<>();
                                        List<CustomIcon> cIcons = result.customIcons;
                                        if (cIcons != null && cIcons.size() > 0) {
                                            totalObjList.addAll(cIcons);
                                            new LocalIconRepo().saveAllIcons(cIcons, new ILocalIconRepo.OnSaveAllIconCallback() {
                                                @Override
                                                public void onAllIconsSaved() {
                                                    LogUtil.logDebug("CustomIcon");
                                                }
                                            });
                                        }

                                        List<Attachment> attachments = result.attachments;
                                        if (attachments != null && attachments.size() > 0)
                                            totalObjList.addAll(attachments);
                                        List<Type> types = result.types;
                                        if (types != null && types.size() > 0) {
                                            totalObjList.addAll(types);
                                            new LocalTypeRepo().saveAll(types, new ILocalTypeRepo.OnSaveAllTypesCallback() {
                                                @Override
                                                public void onAllTypesSaved() {
                                                    LogUtil.logDebug("LocalGroups");
                                                }
                                            });
                                        }

                                        List<Group> groups = result.groups;
                                        if (groups != null && groups.size() > 0) {
                                            totalObjList.addAll(groups);
                                            new LocalGroupRepo().saveAllGroups(groups, new ILocalGroupRepo.OnSaveAllGroupCallback() {
                                                @Override
                                                public void onAllGroupsSaved() {
                                                    LogUtil.logDebug("LocalGroups");
                                                }
                                            });
                                        }

                                        List<Record> records = result.records;
                                        if (records != null && records.size() > 0) {
                                            totalObjList.addAll(records);
                                            new LocalRecordRepo().saveAllRecords(records, new ILocalRecordRepo.OnSaveAllRecordsCallback() {
                                                @Override
                                                public void onAllRecordsSaved() {
                                                    LogUtil.logDebug("LocalRecords");
                                                }
                                            });
                                        }

                                        // Unlike the MSIB branch, AES256Native.clearRemoteInstance
                                        // is not called before this upload.
                                        if (totalObjList.size() > 0) {
                                            BaroloApplication.getInstance().appSettings.setLastRestoreDate(new Date());
                                            applyRestoredItems(BackupService.this, totalObjList);
                                            SharedPreferences prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
                                            prefs.edit().putBoolean("RESTORE_MSG", true).apply();
                                            restoreIntent.putExtra("RESTORE_MSG", String.format(getString(R.string.items_restored_str), totalObjList.size()));
                                            Util.setLastRestoreDate(new Date());
                                        }
                                    } catch (ParseException e1) {
                                        Constants.idleTimeout = 60000L;
                                        e1.printStackTrace();
                                        restoreIntent.putExtra("RESTORE_ERR", e1.getMessage());
                                    }
                                } else {
                                    LogUtil.logVerbose(e.getMessage());
                                    e.printStackTrace();
                                    restoreIntent.putExtra("RESTORE_ERR", e.getMessage());
                                }
                                sendBroadcast(restoreIntent);
                                BaroloApplication.getInstance().debugMode = false;
                            }
                        }).restore();
                    } catch (Exception e) {
                        restoreIntent.putExtra("RESTORE_ERR", e.getMessage());
                        LogUtil.logVerbose(e.getMessage());
                        e.printStackTrace();
                        sendBroadcast(restoreIntent);
                        BaroloApplication.getInstance().debugMode = false;
                    }
                } else {
                    // An unrecognized type sends RESTORE_DONE with err_wrong_backupfile at once;
                    // no parser runs, nothing is deleted and debugMode is not touched.
                    restoreIntent.putExtra("RESTORE_ERR", getString(R.string.err_wrong_backupfile));
                    sendBroadcast(restoreIntent);
                }
            }
        }
    }

    /**
     * Saves the objects to Parse in slices of 350, then updates local object ids from each saved
     * slice. An exception is logged and passed on to the caller, so slices after a failing one are
     * not attempted.
     */
    private static void saveInBatches(List<ParseObject> objectList) throws ParseException {
        // Integer division counts full slices and the loop runs once more for the remainder.
        // Example: 351 objects give 351 / 350 = 1, so slices [0,350) and [350,351); 700 give 2, so
        // [0,350), [350,700) and an empty [700,700); an empty list gives one empty slice.
        int parseBatches = objectList.size() / 350;
        Realm realm = null;
        try {
            // One Realm instance serves all slices and is closed in finally whether the saves
            // succeed or throw.
            realm = Realm.getDefaultInstance();
            for (int i=0; i<=parseBatches; i++) {
                // subList returns a view backed by objectList, so the list must not change size
                // while the loop runs.
                List<ParseObject> subList = objectList.subList(350 * i, Math.min(objectList.size(), 350 * (i + 1)));
                // Each slice is saved with the blocking saveAll before its ids are copied into
                // Realm, so local ids are updated only for slices that saved.
                ParseObject.saveAll(subList);
                Util.updateObjectIds(subList, realm);
            }
        } catch (Exception e) {
            LogUtil.logDebug(e.getMessage());
            // Rethrowing the caught Exception compiles under throws ParseException because Java's
            // precise rethrow sees that only ParseException or unchecked exceptions can reach this
            // point.
            throw e;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * The first call in a run broadcasts BACKUP_ERR_MSG on BACKUP_RESULTS and sets errorSent;
     * later calls send nothing until the backup branch resets the flag.
     */
    private void sendBackupError(String error) {
        if(!errorSent) {
            Intent intent = new Intent("BACKUP_RESULTS");
            intent.putExtra("BACKUP_ERR_MSG", error);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            errorSent = true;
        }
    }

    /**
     * Without cloud sync, only the favicons of restored records are refreshed, and nothing is
     * uploaded or timestamped. With cloud sync, everything except restored attachments and icons
     * goes to Parse in batches. parseList must hold only ParseObject items, as it is cast
     * unchecked below. A failed upload throws before the cloud update dates are written.
     */
    private static void applyRestoredItems(BackupService backupService, List parseList) throws ParseException {

        //Check for the current sync settings.
        Constants.SYNC_SETTING syncSetting = BaroloApplication.getInstance().appSettings.getSyncSetting();
        // Any setting other than CLOUD_SYNC takes the local-only path and returns early.
        if(syncSetting != Constants.SYNC_SETTING.CLOUD_SYNC) {
            LogUtil.logDebug("Restore done, sync is off, not required!");

            if(parseList.size() > 0) {
                for(Object item : parseList) {
                    if(item instanceof Record) {
                        // For each record fetchFavIcon runs before restoreFavIcon, the same order
                        // the cloud path uses.
                        Util.fetchFavIcon((Record)item, backupService);
                        Util.restoreFavIcon((Record)item, backupService);
                    }
                }
            }
            return;
        }

        //Store the time of the last upload sync.
        backupService.getSharedPreferences("PREFS", MODE_PRIVATE)
                .edit()
                .putString("LAST_UPLOAD_SYNC", backupService.isoDateFormat.format(new Date()))
                .apply();

        // LAST_UPLOAD_SYNC has already been written at this point, so it stays stored even when
        // saveInBatches later throws. The idle timeout is set to 60000 ms here and again after the
        // upload.
        Constants.idleTimeout = 60000L;

        // The cast is unchecked, so an item that is not a ParseObject fails with
        // ClassCastException inside the loop below, not on this line.
        List<ParseObject> parseObjectList = (List<ParseObject>) parseList;
        List<ParseObject> totalObjList = new ArrayList<>();

        //Upload the custom icons together with the restored objects.
        List<CustomIcon> icons = Util.getCustomIconsForCloud(backupService);
        // These icons come from Util.getCustomIconsForCloud rather than from the restored list,
        // and they go to the front of the upload list.
        if(icons.size() > 0) {
            totalObjList.addAll(icons);
        }

        for(ParseObject object : parseObjectList) {
            // Restored icons and attachments are kept out of the batch save; attachments go up per
            // record through uploadAttachments instead.
            if(object instanceof CustomIcon || object instanceof Attachment) {
                continue;
            } else if(object instanceof Record) {
                Record record = (Record) object;
                // An exception from one record is only printed. The record is still added to
                // the upload list and the loop goes on.
                try {
                    //Update the favicons
                    Util.fetchFavIcon(record, backupService);
                    Util.restoreFavIcon(record, backupService);

                    //Upload the attachments of this record.
                    Util.uploadAttachments(record.getList("attachments"), backupService);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Every object that is neither an icon nor an attachment is queued, so the upload
            // order is the cloud icons, then the rest in input order.
            totalObjList.add(object);
        }

        // The cloud update date and its saved copy are written only when every slice saved,
        // because saveInBatches throws on the first failure.
        saveInBatches(totalObjList);
        Util.setLastCloudUpdateDate(new Date());
        Util.saveLastCloudUpdate(backupService);

        Constants.idleTimeout = 60000L;
    }
}
