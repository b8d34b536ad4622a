package com.pelberio.mika.core.run

/** Persistence for the channel outbox. */
interface OutboxStore {
    /**
     * Outbox looks records up by delivery.id, so save must store them under it.
     */
    fun get(id: String): DeliveryRecord?
    fun save(record: DeliveryRecord)
    fun all(): List<DeliveryRecord>
}
