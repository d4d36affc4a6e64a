package ai.calratia.clodmic.core

import android.util.Log
import java.io.File
import org.json.JSONObject

/**
 * Persistent retry queue for messages whose delivery failed. Entries stay queued
 * until they are removed after a successful delivery.
 *
 * Stored one JSON object per line with a whole-file rewrite. Dedupe is by
 * [Entry.msgId] so a message can never be queued twice. Bounded so a
 * permanently-failing target can't grow the file forever.
 *
 * @param file backing file.
 */
class Outbox(private val file: File) {

    data class Entry(
        val msgId: String,
        val text: String,
        val meta: Map<String, String> = emptyMap(),
        val attempts: Int = 0,
    )

    /** Add [e] unless an entry with the same [Entry.msgId] is already queued. */
    @Synchronized
    fun add(e: Entry) {
        val all = load()
        // A duplicate returns before the cap trim and the save, so re-adding a queued id leaves
        // the file untouched.
        if (all.any { it.msgId == e.msgId }) return
        all.add(e)
        // Drop the oldest beyond the cap rather than refusing new messages.
        while (all.size > CAP) all.removeAt(0)
        save(all)
    }

    /** Oldest queued entry, or null. */
    @Synchronized
    fun peek(): Entry? = load().firstOrNull()

    /** Remove the entry with [msgId]. No-op if absent. */
    @Synchronized
    fun remove(msgId: String) {
        // The file is rewritten even when no entry matches.
        save(load().filterNot { it.msgId == msgId }.toMutableList())
    }

    /** Replace the entry sharing [e.msgId] (used to bump [Entry.attempts]). */
    @Synchronized
    fun update(e: Entry) {
        // update never inserts: if no entry has this id, the queue is saved unchanged.
        save(load().map { if (it.msgId == e.msgId) e else it }.toMutableList())
    }

    @Synchronized
    fun size(): Int = load().size

    private fun load(): MutableList<Entry> {
        // A missing file reads as an empty queue, so the first add creates it.
        if (!file.exists()) return mutableListOf()
        // If the whole file can't be read, the queue reads as empty.
        return runCatching {
            file.readLines().mapNotNull { line ->
                runCatching {
                    val j = JSONObject(line)
                    val meta = mutableMapOf<String, String>()
                    // A missing "meta" gives an empty map. Each value is read back with optString.
                    j.optJSONObject("meta")?.let { m ->
                        m.keys().forEach { k -> meta[k] = m.optString(k) }
                    }
                    Entry(
                        msgId = j.getString("id"),
                        text = j.getString("text"),
                        meta = meta,
                        attempts = j.optInt("attempts"),
                    )
                }.getOrNull()    // skip a corrupt line rather than dropping all
            }.toMutableList()
        }.getOrDefault(mutableListOf())
    }

    private fun save(all: List<Entry>) {
        // A failed write is only logged. Callers get no error, and the queue on disk stays as it
        // was before the call.
        runCatching {
            file.writeText(
                all.joinToString("\n") { e ->
                    JSONObject().apply {
                        put("id", e.msgId)
                        put("text", e.text)
                        put("meta", JSONObject(e.meta))
                        put("attempts", e.attempts)
                    }.toString()
                }
            )
        }.onFailure { Log.w("ClodMic/Outbox", "save failed: ${it.message}") }
    }

    companion object { private const val CAP = 50 }
}
