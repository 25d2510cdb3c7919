package com.jalrator.barolo.util;

import android.util.Base64;

import com.jalrator.barolo.BaroloApplication;

import javax.crypto.SecretKey;

import org.a.a.b_2;
import org.a.a.e;
import org.a.a.h;
import org.a.a.i;
import org.a.a.j;

public final class AES256Native {

    /* The cipher instance */
    private h cipher;

    /* For the builtin vault */
    private static AES256Native localInstance;
    private static SecretKey localEncryptionKey;
    private static SecretKey localMacKey;


    /* For a remote vault */
    private static AES256Native remoteInstance;
    private static SecretKey remoteEncryptionKey;
    private static SecretKey remoteMacKey;


    private static AES256Native getLocalInstance(String password) {
        if ( localInstance == null ) {
            localInstance = new AES256Native(password, null, null);
        }
        return localInstance;
    }


    private static AES256Native getRemoteInstance(String extension) {
        if ( remoteInstance == null ) {
            Heuristics heuristics = new Heuristics(extension.substring(0,30),
                    extension.substring(30,38),
                    extension.substring(38));
            remoteInstance = new AES256Native(heuristics.prefix,
                    heuristics.middle,
                    heuristics.suffix);
        }
        return remoteInstance;
    }


    public static void clearRemoteInstance() {
        remoteInstance = null;
    }


    private AES256Native(String password, String middleSalt, String suffixSalt) {
        this.cipher = new b_2((byte) 0);
        try {
            byte[] middleSaltBytes;
            if ( middleSalt == null ) {
                middleSaltBytes = Util.getHeuristicsMiddle(BaroloApplication.getInstance().getApplicationContext()).getBytes();
            }
            else {
                middleSaltBytes = middleSalt.getBytes();
            }

            byte[] suffixSaltBytes;
            if ( suffixSalt == null ) {
                suffixSaltBytes = Util.getHeuristicsSuffix(BaroloApplication.getInstance().getApplicationContext()).getBytes();
            }
            else {
                suffixSaltBytes = suffixSalt.getBytes();
            }

            if ( middleSalt == null ) {
                localEncryptionKey = cipher.a(password.toCharArray(), middleSaltBytes);
            }
            else {
                remoteEncryptionKey = cipher.a(password.toCharArray(), middleSaltBytes);
            }

            if ( suffixSalt == null ) {
                localMacKey = cipher.a(password.toCharArray(), suffixSaltBytes);
            }
            else {
                remoteMacKey = cipher.a(password.toCharArray(), suffixSaltBytes);
            }

        } catch ( e ex) {
            ex.printStackTrace();
        }
    }


    public static synchronized byte[] encrypt(final byte[] bytes, String password) {
        byte[] encrypted = null;
        try {
            encrypted = getLocalInstance(password).cipher.b(bytes, localEncryptionKey, localMacKey);
        } catch ( e ex ) {
            ex.printStackTrace();
        }
        if ( encrypted == null ) {
            return "".getBytes();
        }
        return Base64.encode(encrypted, Base64.DEFAULT);
    }



    public static synchronized byte[] decrypt(byte[] bytes, String password) {
        byte[] decrypted = null;
        try {
            bytes = Base64.decode(bytes, Base64.DEFAULT);
            decrypted = getLocalInstance(password).cipher.a(bytes, localEncryptionKey, localMacKey);
        } catch ( Exception ex) {
            ex.printStackTrace();
        }
        if ( decrypted == null ) {
            return "".getBytes();
        }
        return decrypted;
    }


    public static synchronized byte[] decryptRemote(final byte[] bytes, String extension) {

        byte[] decrypted = null;
        try {

            byte[] toDecrypt = Base64.decode(bytes, Base64.DEFAULT);

            decrypted = getRemoteInstance(extension).cipher.a(toDecrypt, remoteEncryptionKey, remoteMacKey);
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }

        if ( decrypted == null ) {
            return "".getBytes();
        }
        return decrypted;
    }



    public static synchronized byte[] encryptWithPassword(final byte[] bytes, String password) {
        byte[] encrypted = null;
        try {
            b_2 passwordCipher = new b_2();
            char[] passwordChars = password.toCharArray();
            j.a(bytes, "Plaintext cannot be null.", new Object[0]);
            j.a(passwordChars, "Password cannot be null.", new Object[0]);
            j.a(passwordChars.length > 0, "Password cannot be empty.", new Object[0]);
            byte[] encryptionSalt = b_2.a(8);
            byte[] hmacSalt = b_2.a(8);
            byte[] iv = b_2.a(16);
            j.a(bytes, "Plaintext cannot be null.", new Object[0]);
            j.a(passwordChars, "Password cannot be null.", new Object[0]);
            j.a(passwordChars.length > 0, "Password cannot be empty.", new Object[0]);
            j.a(encryptionSalt, 8, "Encryption salt");
            j.a(hmacSalt, 8, "HMAC salt");
            j.a(iv, 16, "IV");
            SecretKey encryptionKey = passwordCipher.a(passwordChars, encryptionSalt);
            SecretKey hmacKey = passwordCipher.a(passwordChars, hmacSalt);
            encrypted = b_2.a(bytes, new i(encryptionKey, encryptionSalt), new i(hmacKey, hmacSalt), iv);
        } catch ( e ex ) {
            ex.printStackTrace();
        }
        if ( encrypted == null ) {
            return "".getBytes();
        }
        return Base64.encode(encrypted, Base64.DEFAULT);
    }


    public static synchronized String decryptWithPassword(final byte[] bytes, String password) {
        byte[] decrypted = null;
        try {
            byte[] toDecrypt = Base64.decode(bytes, Base64.DEFAULT);
            b_2 passwordCipher = new b_2();
            char[] passwordChars = password.toCharArray();
            j.a(toDecrypt, "Ciphertext cannot be null.", new Object[0]);
            j.a(passwordChars, "Password cannot be null.", new Object[0]);
            j.a(passwordChars.length > 0, "Password cannot be empty.", new Object[0]);
            // the data format version decides how the ciphertext is read
            int version = b_2.a(toDecrypt);
            switch ( version ) {
                case 2:
                    decrypted = passwordCipher.a(toDecrypt, passwordChars);
                    break;
                case 3:
                    decrypted = passwordCipher.b(toDecrypt, passwordChars);
                    break;
                default:
                    throw new e(String.format("Unrecognised version number: %d.", version));
            }
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
        if ( decrypted == null ) {
            return "";
        }
        return new String(decrypted);
    }


    public static synchronized byte[] decryptRaw(final byte[] bytes, String password) {
        byte[] decrypted = null;
        try {
            decrypted = getLocalInstance(password).cipher.b(bytes, localEncryptionKey, localMacKey);
        } catch ( e ex ) {
            ex.printStackTrace();
        }
        if ( decrypted == null ) {
            return "".getBytes();
        }
        return decrypted;
    }


    public static synchronized byte[] encryptRaw(final byte[] bytes, String password) {
        byte[] encrypted = null;
        try {
            encrypted = getLocalInstance(password).cipher.a(bytes, localEncryptionKey, localMacKey);
        } catch ( e ex) {
            ex.printStackTrace();
        }
        if ( encrypted == null ) {
            return "".getBytes();
        }
        return encrypted;
    }


    public static synchronized byte[] encryptRemoteRaw(final byte[] bytes, String password) {
        byte[] encrypted = null;
        try {
            String original = new String(bytes);
            encrypted = getRemoteInstance(password).cipher.a(bytes, remoteEncryptionKey, remoteMacKey);
        } catch ( e ex) {
            ex.printStackTrace();
        }
        if ( encrypted == null ) {
            return "".getBytes();
        }
        return encrypted;
    }
}
