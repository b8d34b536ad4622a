package com.pelberio.mika.core.cap.web.cdp

import com.pelberio.mika.core.uistate.CdpKeys
import com.pelberio.mika.core.uistate.KeyCombo
import com.pelberio.mika.core.uistate.KeyModifier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Runs [block] over a fresh [InputTrack] and reports how it ended.
 *
 * When [block] fails, whatever it left outstanding is released, and the outcome says
 * whether a send may already have reached the page: before any send there is nothing to
 * release and the verb can be retried, after one the effect cannot be taken back.
 */
internal suspend fun <T> CdpSession.input(
  timeoutMs: Long,
  block: suspend InputTrack.() -> T,
): InputOutcome<T> = input(timeoutMs, InputPacing.instant, block)

internal suspend fun <T> CdpSession.input(
  timeoutMs: Long,
  pacing: InputPacing,
  block: suspend InputTrack.() -> T,
): InputOutcome<T> {
  val track = InputTrack(this, timeoutMs, pacing)
  // The CancellationException handler has to stay ahead of the Exception one, because it is itself
  // an Exception and would otherwise become an outcome, swallowing the cancellation.
  try {
    return InputOutcome.Done(block(track))
  } catch (e: CancellationException) {
    // Release even if the caller just went away: a node held down until the browser is
    // closed is the same leak as one held down on an error.
    withContext(NonCancellable) { track.release() }
    // Rethrown after release so that cancellation still reaches the caller.
    throw e
  } catch (e: Exception) {
    // Release is needed only once something may have been sent. Before any send, nothing is held,
    // and the error is reported as NotSent.
    return if (track.mayHaveDelivered) {
      track.release()
      InputOutcome.Uncertain(e)
    } else {
      InputOutcome.NotSent(e)
    }
  }
}

/**
 * The width, in CSS pixels, of the visual viewport, falling back to the layout viewport.
 * Fails with [CdpException] when neither reports a positive width.
 */
internal suspend fun InputTrack.viewportCssWidth(): Double {
  // A zero or negative width counts as missing, so the layout viewport is tried next.
  fun JsonObject.width(key: String): Double? =
    (this[key] as? JsonObject)
      ?.get("clientWidth")
      ?.jsonPrimitive
      ?.doubleOrNull
      ?.takeIf { it > 0 }

  val metrics = query("Page.getLayoutMetrics")
  return metrics.width("cssVisualViewport")
    ?: metrics.width("cssLayoutViewport")
    ?: throw CdpException(0, "no viewport size", "Page.getLayoutMetrics")
}

/** A left-button click: move there along a paced path, dwell, press, release. */
internal suspend fun InputTrack.mouseClick(
  x: Double,
  y: Double,
) {
  approach(x, y)
  pause(pacing.dwell())
  mouse("mousePressed", x, y, "left", clickCount = 1, buttons = 1)
  pause(pacing.press())
  mouse("mouseReleased", x, y, "left", clickCount = 1, buttons = 0)
}

/** A pointer move with no press, along the same path a click takes. */
internal suspend fun InputTrack.mouseMove(
  x: Double,
  y: Double,
) {
  approach(x, y)
}

// Walks the pointer from where it last was (or a pacing-chosen origin) to the target.
private suspend fun InputTrack.approach(
  x: Double,
  y: Double,
) {
  // With no known pointer position, the path starts from an origin the pacing chooses near the
  // target.
  val start = session.pointer ?: pacing.origin(x, y)
  pacing.path(start, x to y).forEachIndexed { i, (px, py) ->
    if (i > 0) pause(pacing.moveStep())
    mouse("mouseMoved", px, py, "none", buttons = 0, clickCount = 0)
  }
}

/** Scroll by [distance] at [x],[y] after moving the pointer there, one wheel notch at a time. */
internal suspend fun InputTrack.mouseWheel(
  x: Double,
  y: Double,
  distance: Double,
) {
  approach(x, y)
  // The distance is split into notches, with a pause only between them.
  pacing.notches(distance).forEachIndexed { i, dy ->
    if (i > 0) pause(pacing.wheelGap())
    wheel(x, y, dy)
  }
}

/**
 * [mouseWheel] without moving the pointer: the wheel turns where the pointer already is,
 * or at [x],[y] when its position is not known.
 */
internal suspend fun InputTrack.wheelInPlace(
  x: Double,
  y: Double,
  distance: Double,
) {
  val (tx, ty) = session.pointer ?: (x to y)
  pacing.notches(distance).forEachIndexed { i, dy ->
    if (i > 0) pause(pacing.wheelGap())
    wheel(tx, ty, dy)
  }
}

/**
 * Move from [fromX],[fromY] to [toX],[toY] posting [steps] moves with the button held.
 *
 * With drag interception on, Chrome reports `Input.dragIntercepted` carrying the native
 * drag data, which is then replayed through dragEnter/dragOver/drop. Without it, the
 * button is released at the target. Returns whether the intercepted path was taken.
 */
internal suspend fun InputTrack.mouseDrag(
  fromX: Double,
  fromY: Double,
  toX: Double,
  toY: Double,
  steps: Int,
  stepDelayMs: Long = 16,
): Boolean = coroutineScope {
  val intercepting =
    runCatching {
      query("Input.setInterceptDrags", buildJsonObject { put("enabled", true) })
    }.isSuccess
  // Started undispatched so the listener is in place before the press is sent.
  val intercepted =
    if (intercepting) {
      async(start = CoroutineStart.UNDISPATCHED) { session.nextEvent("Input.dragIntercepted") }
    } else {
      null
    }

  try {
    approach(fromX, fromY)
    pause(pacing.dwell())
    mouse("mousePressed", fromX, fromY, "left", clickCount = 1, buttons = 1)
    pause(pacing.press())
    // A step count of zero or less still posts one move, straight to the target. With steps = 4
    // the moves land at t = 0.25, 0.5, 0.75 and 1.0 of the way.
    val n = steps.coerceAtLeast(1)
    delay(stepDelayMs)
    for (i in 1..n) {
      // Once Chrome has intercepted the drag, the remaining moves are skipped and the captured
      // data is replayed instead.
      if (intercepted?.isCompleted == true) break
      val t = i.toDouble() / n
      mouse(
        "mouseMoved",
        fromX + (toX - fromX) * t,
        fromY + (toY - fromY) * t,
        "left",
        buttons = 1,
        clickCount = 0,
      )
      if (i < n) delay(stepDelayMs)
    }

    // The event is taken only if it has already arrived, so this await never suspends; a late or
    // missing interception only releases the button at the target.
    val event = intercepted?.takeIf { it.isCompleted }?.await()
    val data = event?.params?.get("data") as? JsonObject
    if (data != null) {
      // Replay the transfer Chrome captured into the page's own drag events.
      for (type in listOf("dragEnter", "dragOver", "drop")) drag(type, toX, toY, data)
    }
    // The button pressed at the start is let go at the target, after a drop too.
    mouse("mouseReleased", toX, toY, "left", clickCount = 1, buttons = 0)
    data != null
  } finally {
    // The listener is cancelled here because coroutineScope waits for its children, and an event
    // that never comes would otherwise keep this call from returning.
    intercepted?.cancel()
    // Interception is turned off only if it was turned on, and a failure here is ignored so it
    // cannot replace the drag's own result or exception.
    if (intercepting) {
      runCatching {
        query("Input.setInterceptDrags", buildJsonObject { put("enabled", false) })
      }
    }
  }
}

/** Press a key combination. Each modifier is held, the key tapped, then the modifiers released. */
internal suspend fun InputTrack.pressCombo(combo: KeyCombo) {
  var modifiers = 0
  for (modifier in combo.modifiers) {
    // The mask accumulates, so each modifier's keyDown reports itself and every modifier pressed
    // before it. With two modifiers, the second keyDown carries both bits.
    modifiers = modifiers or modifier.bit
    key("rawKeyDown", modifier.key, modifiers, text = null)
    pause(pacing.modifierGap())
  }

  val text = combo.text
  // A combo carrying its own text sends it as a typed keyDown, in place of the key's own text.
  val key = if (text != null && text != combo.key.text) combo.key.copy(text = text) else combo.key
  // Only a combo with text sends a typed keyDown; without text a rawKeyDown is sent, which carries
  // no character.
  key(if (text != null) "keyDown" else "rawKeyDown", key, modifiers, text)
  pause(pacing.keyHold())
  key("keyUp", key, modifiers, text = null)

  for (modifier in combo.modifiers.asReversed()) {
    // The bit is cleared before the keyUp is sent, so each keyUp reports its own modifier as
    // already released. Release runs in the reverse order of the presses.
    modifiers = modifiers and modifier.bit.inv()
    pause(pacing.modifierGap())
    key("keyUp", modifier.key, modifiers, text = null)
  }
}

/**
 * Type [text] through the keyboard, one key at a time at the pacing's rhythm.
 *
 * Runs that [TypingRuns] marks as not keyed are inserted whole, and so is the whole text
 * when pacing is off or the text is longer than the pacing's `maxKeyedChars` limit.
 */
internal suspend fun InputTrack.typeText(text: String) {
  if (!pacing.paced || text.length > pacing.limits.maxKeyedChars) {
    insertText(text)
    return
  }
  // The gap falls between runs only, never before the first.
  var first = true
  for (run in TypingRuns.split(text)) {
    if (!first) pause(pacing.keyGap())
    first = false
    if (!run.keyed) {
      insertText(run.text)
      continue
    }
    run.text.forEachIndexed { i, c ->
      if (i > 0) pause(pacing.keyGap())
      // Every character in a keyed run needs a key in CdpKeys; any other character throws here.
      val key = CdpKeys.named(c.toString())!!
      // An upper-case letter is typed with shift held.
      if (c in 'A'..'Z') {
        pressCombo(KeyCombo(listOf(KeyModifier.Shift), key))
      } else {
        key("keyDown", key, modifiers = 0, text = key.text)
        pause(pacing.keyHold())
        key("keyUp", key, modifiers = 0, text = null)
      }
    }
  }
}

/** Insert [text] in one `Input.insertText` call. */
internal suspend fun InputTrack.insertText(text: String) {
  effect("Input.insertText", buildJsonObject { put("text", text) })
}

// Parameters for Runtime.callFunctionOn on [objectId], passing [args] as plain values.
private fun callParams(
  objectId: String,
  fn: String,
  args: List<Int>,
  byValue: Boolean,
): JsonObject =
  buildJsonObject {
    put("objectId", objectId)
    put("functionDeclaration", fn)
    put("returnByValue", byValue)
    // The arguments field is left out entirely when there are none.
    if (args.isNotEmpty()) {
      put(
        "arguments",
        buildJsonArray {
          for (arg in args) add(buildJsonObject { put("value", arg) })
        },
      )
    }
  }

// The `result` of a Runtime call, throwing when the page reported an exception.
private fun callResult(r: JsonObject): JsonObject {
  val details = r["exceptionDetails"] as? JsonObject
  if (details != null) throw CdpEvaluationException(details)
  // A reply with no result yields an empty object, so callers find no value instead of failing.
  return r["result"]?.jsonObject ?: JsonObject(emptyMap())
}

/**
 * Choose the option matching [wanted] in the `<select>` under [x],[y].
 *
 * A single select is focused and moved with arrow keys, reading the index back after each
 * press. A multiple select, or one the keys did not bring to the option, is set through
 * script, which also fires input and change.
 *
 * @return [SelectOutcome.NotASelect] when nothing under the point is a `<select>`.
 */
internal suspend fun InputTrack.selectOptionAt(
  x: Double,
  y: Double,
  wanted: String,
): SelectOutcome {
  // The index the select now reports for option [i]; -1 when unknown.
  suspend fun current(objectId: String, i: Int): Int {
    val r = callResult(query("Runtime.callFunctionOn", callParams(objectId, SELECT_INDEX, listOf(i), true)))
    return (r["value"] as? JsonPrimitive)?.intOrNull ?: -1
  }

  // A failure here is left to the node lookup that follows.
  runCatching { query("DOM.enable") }
  val node =
    query(
      "DOM.getNodeForLocation",
      buildJsonObject {
        // The protocol takes integer coordinates; toInt truncates, so 10.9 becomes 10.
        put("x", x.toInt())
        put("y", y.toInt())
        put("includeUserAgentShadowDOM", false)
        put("ignorePointerEventsNone", true)
      },
    )
  // With no node under the point, the result is NotASelect rather than an error.
  val nodeId = (node["backendNodeId"] as? JsonPrimitive)?.intOrNull ?: return SelectOutcome.NotASelect

  val resolved = query("DOM.resolveNode", buildJsonObject { put("backendNodeId", nodeId) })
  val objectId =
    (resolved["object"]?.jsonObject?.get("objectId") as? JsonPrimitive)?.contentOrNull
      ?: return SelectOutcome.NotASelect

  // Walk up from the node under the point to the `<select>` that contains it.
  val container =
    try {
      callResult(query("Runtime.callFunctionOn", callParams(objectId, SELECT_OF, emptyList(), false)))
    } finally {
      // The handle for the node under the point is no longer needed; a failed release is ignored.
      runCatching { query("Runtime.releaseObject", buildJsonObject { put("objectId", objectId) }) }
    }
  val select = (container["objectId"] as? JsonPrimitive)?.contentOrNull ?: return SelectOutcome.NotASelect
  try {
    val info =
      callResult(query("Runtime.callFunctionOn", callParams(select, SELECT_INFO, emptyList(), true)))["value"]
        as? JsonObject ?: return SelectOutcome.NotASelect
    if ((info["disabled"] as? JsonPrimitive)?.booleanOrNull == true) return SelectOutcome.Disabled
    val multiple = (info["multiple"] as? JsonPrimitive)?.booleanOrNull == true
    // Options past the first 500 are never listed, since SELECT_INFO cuts them off, so they cannot
    // be matched.
    val options = ((info["options"] as? JsonArray) ?: emptyList()).mapNotNull {
      val o = it as? JsonObject ?: return@mapNotNull null
      SelectOption(
        text = (o["text"] as? JsonPrimitive)?.contentOrNull.orEmpty().trim(),
        value = (o["value"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
        disabled = (o["disabled"] as? JsonPrimitive)?.booleanOrNull == true,
      )
    }
    val index =
      SelectMatch.indexOf(options, wanted)
        ?: return SelectOutcome.NoSuchOption(options.map { it.text })
    val option = options[index]
    if (option.disabled) return SelectOutcome.OptionDisabled(option.text)

    // -1 when the select reports no index, which never equals a found option.
    val initial = (info["index"] as? JsonPrimitive)?.intOrNull ?: -1
    // A single select already on the option is left untouched, and nothing is sent.
    if (!multiple && initial == index) return SelectOutcome.Selected(index, option.text, false, false)

    if (multiple) {
      if (current(select, index) == index) return SelectOutcome.Selected(index, option.text, false, false)
    } else {
      // Arrow keys go to the focused element.
      effect("DOM.focus", buildJsonObject { put("objectId", select) })

      // Step with arrow keys, reading the index back after each press, and stop when it
      // reaches the option or stops moving.
      var now = initial
      var presses = 0
      // Bounded at options.size + 1 presses, so a select that keeps moving without reaching the
      // option cannot loop forever.
      while (now != index && presses <= options.size) {
        // The direction is chosen again after every press, so an overshoot turns back.
        val arrow = if (now < index) "ArrowDown" else "ArrowUp"
        pressCombo(KeyCombo(emptyList(), CdpKeys.named(arrow)!!))
        presses += 1
        // For a single select the argument is ignored and selectedIndex is read.
        val after = current(select, index)
        // An index that did not move, for example when the page ignores the key, ends the stepping
        // and leaves the option to the script path below.
        if (after == now) break
        now = after
      }
      if (now == index) return SelectOutcome.Selected(index, option.text, true, false)
    }

    val set = callResult(effect("Runtime.callFunctionOn", callParams(select, SELECT_SET, listOf(index), true)))
    val applied = (set["value"] as? JsonPrimitive)?.intOrNull
    // A missing or non-integer result counts as not applied.
    return if (applied == index) {
      SelectOutcome.Selected(index, option.text, true, true)
    } else {
      SelectOutcome.NotApplied(option.text)
    }
  } finally {
    // The select handle is released on every return path; a failed release is ignored.
    runCatching { query("Runtime.releaseObject", buildJsonObject { put("objectId", select) }) }
  }
}

// These run on the select's own object through Runtime.callFunctionOn.

// The select's state and up to 500 of its options, in one call.
private const val SELECT_INFO =
  "function(){return {disabled:!!this.disabled,multiple:!!this.multiple,index:this.selectedIndex," +
    "options:Array.prototype.slice.call(this.options,0,500).map(function(o){" +
    "return {text:String(o.label||o.text||''),value:String(o.value),disabled:!!o.disabled};" +
    "})};}"

// Sets option i through script and fires input and change; returns the resulting index,
// or -1 for a multiple select that did not take it.
private const val SELECT_SET =
  "function(i){if(this.multiple){this.options[i].selected=true;}else{" +
    "Object.getOwnPropertyDescriptor(HTMLSelectElement.prototype,'selectedIndex').set.call(this,i);}" +
    "this.dispatchEvent(new Event('input',{bubbles:true}));" +
    "this.dispatchEvent(new Event('change',{bubbles:true}));" +
    "return this.multiple?(this.options[i].selected?i:-1):this.selectedIndex;}"

// The index the select reports for option i, by the same rule SELECT_SET returns it.
private const val SELECT_INDEX = "function(i){return this.multiple?(this.options[i]&&this.options[i].selected?i:-1):this.selectedIndex;}"

// Walks up from a node, across shadow roots, to the enclosing select.
private const val SELECT_OF =
  "function(){var n=this;while(n&&!(n.tagName&&n.tagName.toUpperCase()==='SELECT')){" +
    "n=n.parentElement||(n.parentNode&&n.parentNode.host)||null;}return n;}"
