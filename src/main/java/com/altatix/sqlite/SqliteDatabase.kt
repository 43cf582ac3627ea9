package com.altatix.sqlite

import app.agent.ModelCallsTable
import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/**
 * A SQLite file opened through Exposed. Opening it creates the file, its folder and the
 * `model_calls` table when they are not there yet.
 */
class SqliteDatabase(file: Path) {
    private val database: Database

    init {
        file.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        database = Database.connect("jdbc:sqlite:${file.toAbsolutePath()}", driver = "org.sqlite.JDBC")
        write { SchemaUtils.create(ModelCallsTable) }
    }

    /** Runs [block] as a read: in a transaction like a write, since sqlite-jdbc refuses a read-only one on an open connection. */
    fun <T> read(block: (JdbcTransaction) -> T): T = write(block)

    /** Runs [block] as a write. */
    fun <T> write(block: (JdbcTransaction) -> T): T =
        transaction(database, Connection.TRANSACTION_SERIALIZABLE) { block(this) }
}
