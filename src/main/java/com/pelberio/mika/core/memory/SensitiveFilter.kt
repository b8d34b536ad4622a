package com.pelberio.mika.core.memory

/** Catches what must never be stored as memory or in a skill: secrets, ID and card numbers, phone numbers. */
object SensitiveFilter {
    private val SECRET = Regex("(?i)(支付密码|密码|口令|验证码|password|passcode|pin码|\\bpin\\b|cvv)\\s*(是|为|:|：|=)?\\s*[A-Za-z0-9]{3,}")
    private val API_KEY = Regex("\\b(sk|pk|rk|ghp|xox[bp])[-_][A-Za-z0-9_-]{16,}")
    private val ID_CARD = Regex("(?<![0-9])[1-9][0-9]{16}[0-9Xx](?![0-9A-Za-z])")
    private val CARD = Regex("(?<![0-9])[0-9](?:[ -]?[0-9]){15,18}(?![0-9])")
    private val PHONE = Regex("(?<![0-9])(?:\\+?86[ -]?)?1[3-9][0-9]{9}(?![0-9])")

    /** The kind of sensitive data in [text] (secret, id_card, bank_card, phone), or null when there is none. */
    fun hit(text: String): String? = when {
        SECRET.containsMatchIn(text) || API_KEY.containsMatchIn(text) -> "secret"
        ID_CARD.findAll(text).any { idChecksum(it.value) } -> "id_card"
        CARD.findAll(text).any { luhn(it.value.filter(Char::isDigit)) } -> "bank_card"
        PHONE.containsMatchIn(text) -> "phone"
        else -> null
    }

    /** The last character of a mainland resident ID number checks the first 17 digits. */
    private fun idChecksum(id: String): Boolean {
        val sum = id.take(17).mapIndexed { i, c -> (c - '0') * ID_WEIGHTS[i] }.sum()
        return "10X98765432"[sum % 11] == id[17].uppercaseChar()
    }

    private fun luhn(digits: String): Boolean {
        var sum = 0
        digits.reversed().forEachIndexed { i, c ->
            val d = c - '0'
            sum += if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d
        }
        return sum % 10 == 0
    }

    private val ID_WEIGHTS = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
}
