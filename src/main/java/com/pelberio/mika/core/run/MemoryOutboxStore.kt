/*
 * Holds delivery records in memory, keyed by delivery id, with every access synchronized on the
 * store instance.
 */
package com.pelberio.mika.core.run

/** In-memory outbox store. */
class MemoryOutboxStore : OutboxStore {
    private val records = linkedMapOf<String, DeliveryRecord>()

    @Synchronized
    override fun get(id: String): DeliveryRecord? = records[id]

    @Synchronized
    override fun save(record: DeliveryRecord) {
        // Resaving an id replaces the record but keeps its original position in all().
        records[record.delivery.id] = record
    }

    @Synchronized
    override fun all(): List<DeliveryRecord> = records.values.toList()
}
