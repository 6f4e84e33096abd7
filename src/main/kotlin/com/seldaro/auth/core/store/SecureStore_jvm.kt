package com.seldaro.auth.core.store

import com.seldaro.core.log.SeldaroLogger
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.Properties
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.text.Charsets

// JVM secure credential storage.
//
// Secrets are AES-GCM encrypted at rest under a master key kept inside a password-protected
// PKCS12 keystore. An in-memory map is the source of truth for the current process; the encrypted
// blob on disk lets the values survive an application restart.

private const val KEYSTORE_TYPE = "PKCS12"
private const val KEY_ALIAS = "seldaro_sdk_secure_master"
private const val AES_GCM_TRANSFORM = "AES/GCM/NoPadding"
private const val GCM_IV_LENGTH_BYTES = 12
private const val GCM_TAG_LENGTH_BITS = 128
private const val MASTER_KEY_BITS = 256
private const val SALT_LENGTH_BYTES = 32

/**
 * JVM encrypted credential store. Secrets are AES-GCM encrypted at rest under a master key kept
 * inside a PKCS12 keystore; an **in-memory cache** is the source of truth for fast reads, and when
 * disk persistence is available its contents survive an app restart once written.
 *
 * Data lives under `~/.seldaro/secure/`, overridable with the `seldaro.securestore.dir` system
 * property.
 */
class SecureStore {

    /**
     * In-memory cache. Once a value is written it is always readable for the lifetime of the
     * process; whether it also survives a restart depends on [persistent].
     */
    private val cache = mutableMapOf<String, String>()

    private val secureRandom = SecureRandom()

    /** Whether disk persistence initialised successfully. */
    private var persistent = false
    private val storeDir = System.getProperty("seldaro.securestore.dir")
        ?.let(::File)
        ?: File(System.getProperty("user.home"), ".seldaro/secure")

    private val keystoreFile = File(storeDir, "securestore.p12")
    private val saltFile = File(storeDir, "securestore.salt")
    private val valuesFile = File(storeDir, "securestore.properties")

    private var masterKey: SecretKey? = null
    private val props = Properties()

    init {
        // Disk persistence is best-effort. In a constrained environment (read-only filesystem,
        // sandboxed run) we still boot — credentials simply don't persist across restarts.
        // Degrading quietly here is preferable to crashing the whole process on launch.
        try {
            storeDir.mkdirs()
            applyOwnerOnlyPermissions(storeDir)
            masterKey = loadOrCreateMasterKey()
            if (valuesFile.exists()) {
                valuesFile.inputStream().use { props.load(it) }
                props.stringPropertyNames().forEach { key ->
                    decrypt(props.getProperty(key))?.let { cache[key] = it }
                }
            }
            persistent = true
        } catch (e: Exception) {
            persistent = false
            SeldaroLogger.w(
                "SecureStore",
                "Disk persistence unavailable; falling back to in-memory store — ${e.message}",
            )
        }
    }

    fun store(key: String, value: String) {
        // Always write to the in-memory cache first — credentials are immediately usable for the
        // rest of this process even if persistence fails.
        cache[key] = value
        if (!persistent) return

        try {
            props.setProperty(key, encrypt(value))
            writeProps()
        } catch (e: Exception) {
            SeldaroLogger.w(
                "SecureStore",
                "Failed to persist '$key' — kept in memory only: ${e.message}",
            )
        }
    }

    fun retrieve(key: String): String? = cache[key]

    fun clear() {
        cache.clear()
        if (!persistent) return

        try {
            props.clear()
            writeProps()
        } catch (e: Exception) {
            SeldaroLogger.w("SecureStore", "Failed to clear persisted store: ${e.message}")
        }
    }

    fun remove(key: String) {
        cache.remove(key)
        if (!persistent) return

        try {
            if (props.remove(key) != null) writeProps()
        } catch (e: Exception) {
            SeldaroLogger.w("SecureStore", "Failed to remove '$key' from persisted store: ${e.message}")
        }
    }

    // region encryption

    private fun encrypt(plain: String): String {
        val key = checkNotNull(masterKey) { "master key not initialised" }
        val iv = ByteArray(GCM_IV_LENGTH_BYTES).also(secureRandom::nextBytes)
        val cipher = Cipher.getInstance(AES_GCM_TRANSFORM).apply {
            init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv))
        }
        val ct = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        val b64 = Base64.getEncoder()
        return "${b64.encodeToString(iv)}:${b64.encodeToString(ct)}"
    }

    /**
     * Decrypts one stored entry, or returns null if the key is missing or the entry is malformed
     * or unreadable (e.g. corrupt or written under a different key). Tolerant on purpose: a single
     * bad entry must not take down startup — it is skipped, and the rest still load.
     */
    private fun decrypt(stored: String): String? {
        val key = masterKey ?: return null
        val parts = stored.split(":")
        if (parts.size != 2) return null
        return try {
            val iv = Base64.getDecoder().decode(parts[0])
            val ct = Base64.getDecoder().decode(parts[1])
            val cipher = Cipher.getInstance(AES_GCM_TRANSFORM).apply {
                init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv))
            }
            String(cipher.doFinal(ct), Charsets.UTF_8)
        } catch (e: Exception) {
            SeldaroLogger.w("SecureStore", "Skipping unreadable credential entry — ${e.message}")
            null
        }
    }

    private fun loadOrCreateMasterKey(): SecretKey {
        val password = loadOrCreatePassword()
        val ks = KeyStore.getInstance(KEYSTORE_TYPE)

        if (keystoreFile.exists()) {
            try {
                keystoreFile.inputStream().use { ks.load(it, password) }
                (ks.getKey(KEY_ALIAS, password) as? SecretKey)?.let { return it }
            } catch (e: Exception) {
                SeldaroLogger.e("SecureStore", "Keystore unreadable; regenerating — ${e.message}")
                keystoreFile.delete()
                valuesFile.delete()
            }
        }

        ks.load(null, password)
        val generator = KeyGenerator.getInstance("AES").apply {
            init(MASTER_KEY_BITS, secureRandom)
        }
        val key = generator.generateKey()
        ks.setKeyEntry(KEY_ALIAS, key, password, null)
        keystoreFile.outputStream().use { ks.store(it, password) }
        applyOwnerOnlyPermissions(keystoreFile)
        return key
    }

    private fun loadOrCreatePassword(): CharArray {
        val salt = if (saltFile.exists()) {
            saltFile.readBytes()
        } else {
            ByteArray(SALT_LENGTH_BYTES).also(secureRandom::nextBytes).also {
                saltFile.writeBytes(it)
                applyOwnerOnlyPermissions(saltFile)
            }
        }
        return Base64.getEncoder().encodeToString(salt).toCharArray()
    }

    // endregion

    private fun writeProps() {
        valuesFile.outputStream().use { props.store(it, "seldaro sdk secure store — do not edit") }
        applyOwnerOnlyPermissions(valuesFile)
    }

    /** Restrict a secret-bearing path to its owner so other local accounts cannot read it. */
    private fun applyOwnerOnlyPermissions(file: File) {
        val path = file.toPath()
        if (!path.fileSystem.supportedFileAttributeViews().contains("posix")) return
        try {
            val perms = if (file.isDirectory) {
                setOf(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE,
                    PosixFilePermission.OWNER_EXECUTE,
                )
            } else {
                setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE)
            }
            Files.setPosixFilePermissions(path, perms)
        } catch (_: Exception) {
            // Best-effort hardening; failures are ignored.
        }
    }
}
