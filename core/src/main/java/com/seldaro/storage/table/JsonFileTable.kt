package com.seldaro.storage.table

import com.seldaro.core.network.AppJson
import com.seldaro.storage.StorageFiles
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

/** A table persisted as one JSON list in `<name>.json` in the storage directory. Rows are keyed by [id]. */
abstract class JsonFileTable<T>(name: String, serializer: KSerializer<T>, private val id: (T) -> String) {
    private val fileName = "$name.json"
    private val listSerializer = ListSerializer(serializer)

    protected fun load(): List<T> = synchronized(StorageFiles.lock) {
        val file = StorageFiles.file(fileName)
        if (file.exists()) AppJson.json.decodeFromString(listSerializer, file.readText()) else emptyList()
    }

    /** Inserts [rows], replacing any stored row with the same id. */
    protected fun upsert(rows: List<T>) = update { current ->
        val ids = rows.map(id).toSet()
        current.filterNot { id(it) in ids } + rows
    }

    protected fun deleteWhere(predicate: (T) -> Boolean) = update { current -> current.filterNot(predicate) }

    private fun update(block: (List<T>) -> List<T>) = synchronized(StorageFiles.lock) {
        StorageFiles.file(fileName).writeText(AppJson.json.encodeToString(listSerializer, block(load())))
    }
}
