package com.seldaro.storage.store

import com.seldaro.storage.StorageFiles
import java.util.Properties

/**
 * Plain key/value store, persisted as `userdefaults.properties` in the storage directory. The file
 * is re-read on every call, so values written by an earlier process (or instance) are always seen.
 */
class UserDefaults private constructor() {

    companion object {
        private val instance = UserDefaults()
        fun shared(): UserDefaults = instance
    }

    fun store(key: String, value: String) = edit { it.setProperty(key, value) }

    /** The stored value, or "" when absent. */
    fun retrieve(key: String): String = synchronized(StorageFiles.lock) { load().getProperty(key, "") }

    fun remove(key: String) = edit { it.remove(key) }

    /** Removes every key matching [predicate]. */
    internal fun removeWhere(predicate: (String) -> Boolean) =
        edit { props -> props.stringPropertyNames().filter(predicate).forEach { props.remove(it) } }

    private fun edit(block: (Properties) -> Unit) = synchronized(StorageFiles.lock) {
        val props = load()
        block(props)
        StorageFiles.file(FILE).outputStream().use { props.store(it, "seldaro sdk storage") }
    }

    private fun load(): Properties = Properties().also { props ->
        val file = StorageFiles.file(FILE)
        if (file.exists()) file.inputStream().use { props.load(it) }
    }
}

private const val FILE = "userdefaults.properties"
