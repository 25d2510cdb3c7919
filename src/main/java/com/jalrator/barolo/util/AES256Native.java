/*
 * Wraps JNCryptor AES-256 encryption around two key sets held in static fields. The local set
 * comes from a caller's password and salts supplied by Util; the remote set comes from one
 * extension string split into a password and two salts. Each set is built once by a lazily created
 * singleton whose constructor fills the static keys, which the encrypt and decrypt methods then
 * read. The public methods are static synchronized, so access to this shared state is serialized.
 * Base64 variants wrap or unwrap the ciphertext, Raw variants do not, and failures return an empty
 * result instead of throwing.
 */
package com.jalrator.barolo.util;

import android.util.Base64;

import com.jalrator.barolo.BaroloApplication;

import javax.crypto.SecretKey;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;

public final class AES256Native {

    /* The cipher instance */
    private JNCryptor cipher;

    /* For the builtin vault */
    private static AES256Native localInstance;
    /**
     * Written by the constructor when it gets no salts; encrypt, decrypt and their Raw forms pass
     * these to the cipher.
     */
    private static SecretKey localEncryptionKey;
    private static SecretKey localMacKey;


    /* For a remote vault */
    private static AES256Native remoteInstance;
    /**
     * Written only when the constructor receives explicit salts; read by decryptRemote and
     * decryptRemoteRaw.
     */
    private static SecretKey remoteEncryptionKey;
    private static SecretKey remoteMacKey;


    /**
     * Only the first call's password derives the local keys. Later calls get the cached instance
     * whatever password they pass, and nothing in this class resets localInstance.
     */
    private static AES256Native getLocalInstance(String password) {
        if ( localInstance == null ) {
            localInstance = new AES256Native(password, null, null);
        }
        return localInstance;
    }


    /**
     * The extension must have at least 38 characters, or substring throws. Characters 0-29, 30-37
     * and 38 onward go to Heuristics, whose prefix, middle and suffix become the password and the
     * two salts.
     */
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


    /**
     * Drops only the cached instance. The remote keys stay in their static fields until the next
     * getRemoteInstance call rebuilds and overwrites them.
     */
    public static void clearRemoteInstance() {
        remoteInstance = null;
    }


    /**
     * Derives two keys from one password, using a different salt for the encryption key and for
     * the MAC key. A CryptorException is only printed and leaves the key fields as they were.
     */
    private AES256Native(String password, String middleSalt, String suffixSalt) {
        this.cipher = new AES256JNCryptor();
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

            // The branches test the salt arguments, not a mode flag. Null salts select Util's
            // values and write the local fields, so callers pass both salts or neither.
            if ( middleSalt == null ) {
                localEncryptionKey = cipher.keyForPassword(password.toCharArray(), middleSaltBytes);
            }
            else {
                remoteEncryptionKey = cipher.keyForPassword(password.toCharArray(), middleSaltBytes);
            }

            if ( suffixSalt == null ) {
                localMacKey = cipher.keyForPassword(password.toCharArray(), suffixSaltBytes);
            }
            else {
                remoteMacKey = cipher.keyForPassword(password.toCharArray(), suffixSaltBytes);
            }

        } catch ( CryptorException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Returns Base64 text bytes, which may include line breaks under DEFAULT flags; decrypt undoes
     * this step. An empty array signals failure.
     */
    public static synchronized byte[] encrypt(final byte[] bytes, String password) {
        byte[] encrypted = null;
        try {
            encrypted = getLocalInstance(password).cipher.encryptData(bytes, localEncryptionKey, localMacKey);
        } catch ( CryptorException ex ) {
            ex.printStackTrace();
        }
        if ( encrypted == null ) {
            return "".getBytes();
        }
        return Base64.encode(encrypted, Base64.DEFAULT);
    }



    /**
     * Catching Exception also covers malformed Base64, which Base64.decode reports with
     * IllegalArgumentException. A wrong key or altered data likewise yields an empty array.
     */
    public static synchronized byte[] decrypt(byte[] bytes, String password) {
        byte[] decrypted = null;
        try {
            bytes = Base64.decode(bytes, Base64.DEFAULT);
            decrypted = getLocalInstance(password).cipher.decryptData(bytes, localEncryptionKey, localMacKey);
        } catch ( Exception ex) {
            ex.printStackTrace();
        }
        if ( decrypted == null ) {
            return "".getBytes();
        }
        return decrypted;
    }


    /**
     * Same as decrypt but with the remote key set. An extension that is too short is caught here
     * and also yields an empty result.
     */
    public static synchronized byte[] decryptRemote(final byte[] bytes, String extension) {

        byte[] decrypted = null;
        try {

            byte[] toDecrypt = Base64.decode(bytes, Base64.DEFAULT);

            decrypted = getRemoteInstance(extension).cipher.decryptData(toDecrypt, remoteEncryptionKey, remoteMacKey);
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }

        if ( decrypted == null ) {
            return "".getBytes();
        }
        return decrypted;
    }



    /**
     * Uses a fresh cryptor with password-based encryption, so it neither needs nor changes the
     * cached key sets. Only decryptWithPassword with the same password reverses it.
     */
    public static synchronized byte[] encryptWithPassword(final byte[] bytes, String password) {
        byte[] encrypted = null;
        try {
            encrypted = new AES256JNCryptor().encryptData(bytes, password.toCharArray());
        } catch ( CryptorException ex ) {
            ex.printStackTrace();
        }
        if ( encrypted == null ) {
            return "".getBytes();
        }
        return Base64.encode(encrypted, Base64.DEFAULT);
    }


    /**
     * Builds the string with the platform default charset; failure returns an empty string.
     */
    public static synchronized String decryptWithPassword(final byte[] bytes, String password) {
        byte[] decrypted = null;
        try {
            byte[] toDecrypt = Base64.decode(bytes, Base64.DEFAULT);
            decrypted = new AES256JNCryptor().decryptData(toDecrypt, password.toCharArray());
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
        if ( decrypted == null ) {
            return "";
        }
        return new String(decrypted);
    }


    /**
     * Same as encrypt without the Base64 step, for callers that keep binary ciphertext; it pairs
     * with decryptRaw.
     */
    public static synchronized byte[] encryptRaw(final byte[] bytes, String password) {
        byte[] encrypted = null;
        try {
            encrypted = getLocalInstance(password).cipher.encryptData(bytes, localEncryptionKey, localMacKey);
        } catch ( CryptorException ex ) {
            ex.printStackTrace();
        }
        if ( encrypted == null ) {
            return "".getBytes();
        }
        return encrypted;
    }


    /**
     * Only CryptorException is caught here, so any other exception reaches the caller.
     */
    public static synchronized byte[] decryptRaw(final byte[] bytes, String password) {
        byte[] decrypted = null;
        try {
            decrypted = getLocalInstance(password).cipher.decryptData(bytes, localEncryptionKey, localMacKey);
        } catch ( CryptorException ex) {
            ex.printStackTrace();
        }
        if ( decrypted == null ) {
            return "".getBytes();
        }
        return decrypted;
    }


    /**
     * Expects ciphertext without Base64, and the password argument is split like decryptRemote's
     * extension. Only CryptorException is caught, so an argument shorter than 38 characters throws
     * out of this method.
     */
    public static synchronized byte[] decryptRemoteRaw(final byte[] bytes, String password) {
        byte[] decrypted = null;
        try {
            String original = new String(bytes);
            decrypted = getRemoteInstance(password).cipher.decryptData(bytes, remoteEncryptionKey, remoteMacKey);
        } catch ( CryptorException ex) {
            ex.printStackTrace();
        }
        if ( decrypted == null ) {
            return "".getBytes();
        }
        return decrypted;
    }
}
