package com.pelberio.mika.core.uistate

import android.view.KeyEvent

/**
 * One key as the DevTools protocol names it: its DOM [key] and [code], the Windows virtual key
 * code Chrome reads, the Android key code for native injection, and the [text] it types (null
 * for keys that type nothing).
 */
data class CdpKey(
    val key: String,
    val code: String,
    val keyCode: Int,
    val androidKeyCode: Int,
    val text: String? = null,
)

/** A modifier: its bit in the protocol's modifier mask and the key that holds it. */
enum class KeyModifier(val bit: Int, val key: CdpKey, val androidMeta: Int) {
    Alt(1, CdpKey("Alt", "AltLeft", 18, KeyEvent.KEYCODE_ALT_LEFT), KeyEvent.META_ALT_ON),
    Control(2, CdpKey("Control", "ControlLeft", 17, KeyEvent.KEYCODE_CTRL_LEFT), KeyEvent.META_CTRL_ON),
    Meta(4, CdpKey("Meta", "MetaLeft", 91, KeyEvent.KEYCODE_META_LEFT), KeyEvent.META_META_ON),
    Shift(8, CdpKey("Shift", "ShiftLeft", 16, KeyEvent.KEYCODE_SHIFT_LEFT), KeyEvent.META_SHIFT_ON),
}

/** A key pressed with [modifiers] held; [text] is what it types, null for a shortcut. */
class KeyCombo(
    val modifiers: List<KeyModifier>,
    val key: CdpKey,
    val text: String? = key.text,
) {
    /** The modifiers as Android meta state, for native key injection. */
    val androidMeta: Int get() = modifiers.fold(0) { m, it -> m or it.androidMeta }
}

/** The keys the agent may press by name, and combinations written like "Control+A". */
object CdpKeys {
    private val special = listOf(
        CdpKey("Enter", "Enter", 13, KeyEvent.KEYCODE_ENTER, "\r"),
        CdpKey("Tab", "Tab", 9, KeyEvent.KEYCODE_TAB),
        CdpKey("Backspace", "Backspace", 8, KeyEvent.KEYCODE_DEL),
        CdpKey("Delete", "Delete", 46, KeyEvent.KEYCODE_FORWARD_DEL),
        CdpKey("Escape", "Escape", 27, KeyEvent.KEYCODE_ESCAPE),
        CdpKey("ArrowLeft", "ArrowLeft", 37, KeyEvent.KEYCODE_DPAD_LEFT),
        CdpKey("ArrowUp", "ArrowUp", 38, KeyEvent.KEYCODE_DPAD_UP),
        CdpKey("ArrowRight", "ArrowRight", 39, KeyEvent.KEYCODE_DPAD_RIGHT),
        CdpKey("ArrowDown", "ArrowDown", 40, KeyEvent.KEYCODE_DPAD_DOWN),
        CdpKey("PageUp", "PageUp", 33, KeyEvent.KEYCODE_PAGE_UP),
        CdpKey("PageDown", "PageDown", 34, KeyEvent.KEYCODE_PAGE_DOWN),
        CdpKey("Home", "Home", 36, KeyEvent.KEYCODE_MOVE_HOME),
        CdpKey("End", "End", 35, KeyEvent.KEYCODE_MOVE_END),
        CdpKey(" ", "Space", 32, KeyEvent.KEYCODE_SPACE, " "),
    )

    // Punctuation of a US layout: character, code, Windows key code, unshifted twin.
    private val punctuation = listOf(
        "-" to Triple("Minus", 189, KeyEvent.KEYCODE_MINUS), "=" to Triple("Equal", 187, KeyEvent.KEYCODE_EQUALS),
        "[" to Triple("BracketLeft", 219, KeyEvent.KEYCODE_LEFT_BRACKET),
        "]" to Triple("BracketRight", 221, KeyEvent.KEYCODE_RIGHT_BRACKET),
        "\\" to Triple("Backslash", 220, KeyEvent.KEYCODE_BACKSLASH),
        ";" to Triple("Semicolon", 186, KeyEvent.KEYCODE_SEMICOLON),
        "'" to Triple("Quote", 222, KeyEvent.KEYCODE_APOSTROPHE), "," to Triple("Comma", 188, KeyEvent.KEYCODE_COMMA),
        "." to Triple("Period", 190, KeyEvent.KEYCODE_PERIOD), "/" to Triple("Slash", 191, KeyEvent.KEYCODE_SLASH),
        "`" to Triple("Backquote", 192, KeyEvent.KEYCODE_GRAVE), "@" to Triple("Digit2", 50, KeyEvent.KEYCODE_AT),
    )

    private val byName: Map<String, CdpKey> = buildMap {
        for (k in special) put(k.key, k)
        put("Space", special.last())
        for (c in 'a'..'z') {
            val code = "Key${c.uppercaseChar()}"
            val android = KeyEvent.KEYCODE_A + (c - 'a')
            put(c.toString(), CdpKey(c.toString(), code, c.uppercaseChar().code, android, c.toString()))
            put(c.uppercase(), CdpKey(c.uppercase(), code, c.uppercaseChar().code, android, c.uppercase()))
        }
        for (d in '0'..'9') {
            put(d.toString(), CdpKey(d.toString(), "Digit$d", d.code, KeyEvent.KEYCODE_0 + (d - '0'), d.toString()))
        }
        for ((ch, k) in punctuation) put(ch, CdpKey(ch, k.first, k.second, k.third, ch))
    }

    private val modifierNames = mapOf(
        "control" to KeyModifier.Control, "ctrl" to KeyModifier.Control, "shift" to KeyModifier.Shift,
        "alt" to KeyModifier.Alt, "option" to KeyModifier.Alt, "meta" to KeyModifier.Meta,
        "cmd" to KeyModifier.Meta, "command" to KeyModifier.Meta,
    )

    /** The key named [name] ("Enter", "ArrowDown", "a", "A", "7"); null when unknown. */
    fun named(name: String): CdpKey? =
        byName[name] ?: byName.values.firstOrNull { name.length > 1 && it.key.equals(name, ignoreCase = true) }

    /** The key Android calls [keyCode]; null when it has no protocol name here. */
    fun forAndroid(keyCode: Int): CdpKey? = special.firstOrNull { it.androidKeyCode == keyCode }

    /**
     * "Control+Shift+Tab" and the like; the last part is the key, the others modifiers. A combo
     * with Control, Alt or Meta types no text. Null when a part is not known.
     */
    fun parseCombo(raw: String): KeyCombo? {
        val parts = raw.trim().split('+').map { it.trim() }
        // "Control++" names the plus key, which this table does not have.
        if (parts.isEmpty() || parts.any { it.isEmpty() }) return null
        val modifiers = parts.dropLast(1).map { modifierNames[it.lowercase()] ?: return null }.distinct()
        val name = parts.last()
        val key = (if (name.length == 1 && modifiers.any { it != KeyModifier.Shift }) named(name.lowercase()) else null)
            ?: named(name) ?: return null
        val shortcut = modifiers.any { it != KeyModifier.Shift }
        return KeyCombo(modifiers, key, if (shortcut) null else key.text)
    }
}
