/*
 * Registers each ReaderSession under a fresh random UUID string and returns that id;
 * getReaderSession throws NoSuchElementException for an id never added.
 */
package co.belrovel.onereader

import co.belrovel.onereader.data.session.ReaderSession
import java.util.UUID

/**
 * Keeps the open reader sessions; fragments find theirs again by the id they were given.
 */
object OneReader {
    private val readerSessions = HashMap<String, ReaderSession>()

    fun addReaderSession(readerSession: ReaderSession): String {
        val id = UUID.randomUUID().toString()
        readerSessions[id] = readerSession
        return id
    }

    fun getReaderSession(id: String): ReaderSession = readerSessions.getValue(id)
}
