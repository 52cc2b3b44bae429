package com.pelnenix.bearing.client.util

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException

import com.pelnenix.bearing.client.annotation.DBContext
import com.pelnenix.bearing.client.util.db.StorageManager
import com.pelnenix.exception.DatabaseException
import com.pelnenix.util.CCLogger

import java.io.UnsupportedEncodingException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Provides AES ciphers for encryption and decryption. Keys and IVs are stored by key name
 * in the table given by [tableName].
 */
abstract class SecureKey {

    /**
     * Table holding key_name, key_value and iv_value columns.
     */
    protected abstract val tableName: String

    protected open val storageManager: StorageManager by lazy { StorageManager.getInstance() }

    protected open fun getCipherParams(keyName: String): ContentValues {
        val dbQueryHelper = storageManager.databaseQueryHelper
        val values = ContentValues()
        try {
            // A null cursor returns empty values, which callers treat as "no key stored".
            val cursor = dbQueryHelper.cursorForQuery(tableName, arrayOf("key_value", "iv_value"), "key_name=?", arrayOf(keyName), null, null, null, DBContext.DBContextType.EVENT) ?: return values
            cursor.use {
                if (it.moveToFirst()) {
                    var col = it.getColumnIndex("key_value")
                    // Each column is added only when it exists and is non-null, so callers test
                    // with containsKey.
                    if (col >= 0) {
                        val blob = it.getBlob(col)
                        if (blob != null) {
                            values.put("key_value", blob)
                        }
                    }
                    col = it.getColumnIndex("iv_value")
                    if (col >= 0) {
                        val blob = it.getBlob(col)
                        if (blob != null) {
                            values.put("iv_value", blob)
                        }
                    }
                }
            }
        } catch (e: SQLiteException) {
            CCLogger.error(tableName, "Unable to save to database" + e.message)
            throw e
        }

        return values
    }

    /**
     * Generates an encoded key
     *
     * @throws NoSuchAlgorithmException
     */
    @Throws(UnsupportedEncodingException::class, NoSuchAlgorithmException::class)
    protected fun getEncodedKey(): ByteArray {
        val generator = KeyGenerator.getInstance("AES")
        val random = SecureRandom()
        // Seeds the generator from its own seed bytes before producing a 128-bit AES key.
        random.setSeed(random.generateSeed(16))
        generator.init(128, random)
        val key = generator.generateKey()
        return key.encoded
    }

    /**
     * Attempts to retrieve the decryption cipher.
     */
    private fun getDecryptCipher(keyName: String): Cipher? {
        // A read error counts as no key stored here; only the encrypt path must not go on without the key.
        val cipherParams = try { getCipherParams(keyName) } catch (e: SQLiteException) { return null }
        if (cipherParams.containsKey("key_value")) {
            // A stored IV selects CBC with PKCS5 padding. A key without an IV falls back to the
            // provider's default "AES" transformation.
            if (cipherParams.containsKey("iv_value")) { //AES/CBC/PKCS5 type
                val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding") ?: return null
                cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(cipherParams.getAsByteArray("key_value"), "AES"), IvParameterSpec(cipherParams.getAsByteArray("iv_value")))
                return cipher

            } else {
                val cipher = Cipher.getInstance("AES") ?: return null
                cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(cipherParams.getAsByteArray("key_value"), "AES"))
                return cipher
            }
        }
        // Null when no key is stored for this name.
        return null
    }

    /**
     * Attempts to retrieve an encryption cipher
     *
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws UnsupportedEncodingException
     */
    @Throws(NoSuchPaddingException::class, NoSuchAlgorithmException::class, InvalidKeyException::class, UnsupportedEncodingException::class)
    protected open fun getEncryptCipher(keyName: String): Cipher {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")

        val cipherParams = getCipherParams(keyName)
        var keyEncoded: ByteArray?
        if (cipherParams.containsKey("key_value") && cipherParams.containsKey("iv_value")) {
            // The stored key is kept, but each encryption gets a fresh random IV, saved in place
            // of the old one, so no IV is used twice with the key.
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(cipherParams.getAsByteArray("key_value"), "AES"))
            saveCipherParams(keyName, cipherParams.getAsByteArray("key_value"), cipher.iv)
        } else {
            keyEncoded = cipherParams.getAsByteArray("key_value")
            if (keyEncoded == null) {
                keyEncoded = getEncodedKey()
            }
            // Without an IV parameter, init generates a random IV, which is read back from
            // cipher.iv and saved with the key.
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyEncoded, "AES"))
            saveCipherParams(keyName, keyEncoded, cipher.iv)
        }

        return cipher
    }

    /**
     * Convenience API for attempting get encrypt/decrypt a Cipher given a mode
     *
     * @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws UnsupportedEncodingException
     * @throws InvalidAlgorithmParameterException
     */
    @Throws(NoSuchPaddingException::class, NoSuchAlgorithmException::class, InvalidKeyException::class, UnsupportedEncodingException::class, InvalidAlgorithmParameterException::class)
    protected fun getCipher(mode: Int, keyName: String): Cipher? {

        // Any mode other than ENCRYPT_MODE yields a decrypt cipher. Encrypt may create and persist
        // a key, while decrypt never does.
        if (mode == Cipher.ENCRYPT_MODE) {
            return getEncryptCipher(keyName)
        }
        return getDecryptCipher(keyName)
    }

    /**
     * Saves cipher parameters to the database.
     *
     * @param k the encoded key
     * @param iv the initialization vector
     */
    private fun saveCipherParams(keyName: String, k: ByteArray?, iv: ByteArray?) {
        val dbQueryHelper = storageManager.databaseQueryHelper

        val values = ContentValues()
        values.put("key_name", keyName)
        values.put("key_value", k)
        values.put("iv_value", iv)

        try {
            // CONFLICT_REPLACE overwrites an existing row for the same key name. Save failures are
            // only logged, so the returned cipher may not be reproducible later.
            dbQueryHelper.insertWithOnConflict(DBContext.DBContextType.EVENT, tableName, "key_name", values, SQLiteDatabase.CONFLICT_REPLACE)
        } catch (e: SQLiteException) {
            CCLogger.error(tableName, "Unable to save to database" + e.message)

        } catch (e: DatabaseException) {
            CCLogger.error(tableName, "Unable to save to database" + e.message)
        }

    }
}
