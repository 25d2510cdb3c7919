package com.jalrator.barolo.qr;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;

import com.jalrator.barolo.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AccountKeyBackupAgent extends BackupAgent {

  private String remotePassword;

  @Override
  public void onBackup(
      ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState)
      throws IOException {
    LogUtil.logDebug("onBackup");

    synchronized (KeyMainActivity.PREFS_LOCK) {
      remotePassword = getSharedPreferences("PREFS", MODE_PRIVATE).getString(
          "AES_REMOTE_PASSWORD", "");
    }
    boolean needsBackup = oldState == null || isRemotePasswordChanged(oldState);

    if (needsBackup) {
      ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
      DataOutputStream outWriter = new DataOutputStream(bufStream);
      outWriter.writeUTF(remotePassword);
      byte[] buffer = bufStream.toByteArray();
      int len = buffer.length;

      // Write account key
      data.writeEntityHeader("BaroloAccountKey", len);
      data.writeEntityData(buffer, len);
    }
  }

  /**
   * Checks whether the backed up password differs from the current one.
   *
   * @param oldState backed up file
   */
  private boolean isRemotePasswordChanged(ParcelFileDescriptor oldState) {
    DataInputStream in;
    in = new DataInputStream(new FileInputStream(oldState.getFileDescriptor()));

    try {
      // Check if remote password is changed
      String oldRemotePassword = in.readUTF();
      return remotePassword != null && !oldRemotePassword.equals(remotePassword);
    } catch (IOException e) {
      // An unreadable state counts as changed
      return true;
    }
  }

  @Override
  public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState)
      throws IOException {
    LogUtil.logDebug("onRestore");

    while (data.readNextHeader()) {
      String key = data.getKey();
      int dataSize = data.getDataSize();

      // The account key entity
      if ("BaroloAccountKey".equals(key)) {
        // Allocate a buffer for reading the entity data
        byte[] dataBuf = new byte[dataSize];
        // Read the entity data into the buffer
        data.readEntityData(dataBuf, 0, dataSize);

        // Reconstruct the account key
        ByteArrayInputStream bufStream = new ByteArrayInputStream(dataBuf);
        DataInputStream in = new DataInputStream(bufStream);

        remotePassword = in.readUTF();

        synchronized (KeyMainActivity.PREFS_LOCK) {
          SharedPreferences restore = getSharedPreferences("TEMP_PREFS", MODE_PRIVATE);
          restore.edit().putString("AES_REMOTE_PASSWORD", remotePassword).apply();
        }
      } else {
        // Skip entities that are not the ones we are looking for
        data.skipEntityData();
      }
    }

    DataOutputStream outWriter =
        new DataOutputStream(new FileOutputStream(newState.getFileDescriptor()));
    outWriter.writeUTF(remotePassword);
  }
}
