package com.seldaro.storage

import java.io.File

/**
 * Where the storage files live: `~/.seldaro/storage/`, overridable with the `seldaro.storage.dir`
 * system property (read on each call). All storage file access goes through [lock].
 */
internal object StorageFiles {
    val lock = Any()

    fun file(name: String): File {
        val dir = System.getProperty("seldaro.storage.dir")?.let(::File)
            ?: File(System.getProperty("user.home"), ".seldaro/storage")
        dir.mkdirs()
        return File(dir, name)
    }
}
