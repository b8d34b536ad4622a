package com.pelberio.mika.record

/** How an OTLP collector answered a trace upload. */
sealed class OtlpReceipt {
    object Accepted : OtlpReceipt()
    object AcceptedWithWarning : OtlpReceipt()
    data class Rejected(val spans: Long) : OtlpReceipt()
    data class HttpError(val code: Int) : OtlpReceipt()
}
