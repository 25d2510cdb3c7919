/*
 * Reads and writes a key file that holds the remote vault password as Base64 of a JSON object tied
 * to the current Parse user's objectId. writeKeyFile takes the password from shared preferences
 * and writes it into a per-user directory on external storage. readKeyFile decodes such a file and
 * returns the password only when its objectId matches the logged-in user.
 */
package com.jalrator.barolo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import com.parse.ParseUser;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyUtil {

	/**
	 * Returns null for a missing, unreadable or malformed file, the literal "wrong" for a file
	 * belonging to another user, and the stored password otherwise. Callers must check for "wrong"
	 * before using the result. A current Parse user is required.
	 */
	public static String readKeyFile(String keyPath) {

		if ( keyPath == null || !Util.fileExists(keyPath) ) {
			return null;
		}

		String encryptedKeyFileContent;
		try {
			encryptedKeyFileContent = Util.readTextFile(keyPath);
		} catch ( Exception e ) {
			e.printStackTrace();
			return null;
		}
		String decodedContent = new String(Base64.decode(encryptedKeyFileContent, Base64.DEFAULT));

		JSONObject keyObj = null;
		try {
			keyObj = new JSONObject(decodedContent);
		} catch ( JSONException e ) {
			e.printStackTrace();
			// error in json file
			return null;
		}

		if ( !keyObj.has("userHeuristicsKey") ||
				!keyObj.has("objectId") ) {
			// json key file is incorrect
			return null;
		}

		try {
			String objId = keyObj.getString("objectId");

			if ( objId == null || !objId.equals(ParseUser.getCurrentUser().getObjectId()) ) {
				return "wrong";
			}

			return keyObj.getString("userHeuristicsKey");
		} catch ( JSONException e ) {
			e.printStackTrace();
			return null;
		}
	}


	/**
	 * Returns false when no remote password is stored or no user is logged in. The version key is
	 * written, but readKeyFile does not check it.
	 */
	public static boolean writeKeyFile(Context context) {

		// get the remote vault password
		SharedPreferences mPreferences = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
		String userKey = mPreferences.getString("AES_REMOTE_PASSWORD", null);

		if ( userKey == null ||
				TextUtils.isEmpty(userKey) ||
				(ParseUser.getCurrentUser() == null) ) {
			return false;
		}


		// form the key file json object
		JSONObject keyFileContent = new JSONObject();
		try {
			keyFileContent.put("version", 1);
			keyFileContent.put("objectId", ParseUser.getCurrentUser().getObjectId());
			keyFileContent.put("userHeuristicsKey", userKey);
		} catch ( JSONException e ) {
			e.printStackTrace();
			return false;
		}


		// Base64-encode the key file content

		String finalKeyFileContent = Base64.encodeToString(keyFileContent.toString().getBytes(), Base64.DEFAULT);


		// One directory per user objectId under the external storage root, so each account gets
		// its own key file.
		String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mSecure5/" + ParseUser.getCurrentUser().getObjectId();

		File dir = new File(dirPath);

		if ( !dir.exists() ) {
			dir.mkdirs();
		}

		File file = new File(dir, "mSecure.msecurekey");

		// An existing key file is deleted first, so the result reflects only this write.
		if ( file.exists() ) {
			file.delete();
		}

		return Util.writeStringToFile(finalKeyFileContent, file);
	}
}
