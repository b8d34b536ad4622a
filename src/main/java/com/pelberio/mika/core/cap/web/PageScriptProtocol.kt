package com.pelberio.mika.core.cap.web

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The JavaScript side of page scripts. A script runs in an isolated world whose [PRELUDE] gives it
 * `mika.call(op, args)`: the call goes to Kotlin through the `__mikaCall` binding and its promise
 * is settled by [settle]. Reads the Kotlin side asks for run in a second world through [READER].
 */
object PageScriptProtocol {
    /** The binding the prelude calls, named in `Runtime.addBinding`. */
    const val BINDING = "__mikaCall"

    val PRELUDE: String = """
(function(){
  if (globalThis.mika) return true;
  var pending = {}, next = 1;
  globalThis.__mikaSettle = function(id, answer){
    var p = pending[id]; delete pending[id];
    if (!p) return false;
    p.resolve(answer);
    return true;
  };
  function send(msg, tries){
    if (typeof globalThis.$BINDING === 'function') { globalThis.$BINDING(msg); return; }
    if (tries > 200) { var id = JSON.parse(msg).id, p = pending[id]; delete pending[id]; if (p) p.reject(new Error('the bridge is not ready')); return; }
    setTimeout(function(){ send(msg, tries + 1); }, 10);
  }
  globalThis.mika = {
    call: function(op, args){
      var id = next++;
      return new Promise(function(resolve, reject){
        pending[id] = {resolve: resolve, reject: reject};
        send(JSON.stringify({id: id, op: String(op), args: args || {}}), 0);
      });
    }
  };
  return true;
})()
""".trimIndent()

    val READER: String = """
(function(){
  if (globalThis.__mikaRead) return true;
  function clean(s, max){ s = String(s == null ? '' : s).replace(/\s+/g, ' ').trim(); return max && s.length > max ? s.slice(0, max) : s; }
  function pick(el, fields, max){
    var o = {};
    fields.forEach(function(f){
      if (f === 'text') o.text = clean(el.innerText || el.textContent, max);
      else if (f === 'value') o.value = 'value' in el ? clean(el.value, max) : null;
      else if (f === 'attrs') { o.attrs = {}; for (var i = 0; i < el.attributes.length; i++) o.attrs[el.attributes[i].name] = clean(el.attributes[i].value, max); }
      else if (f === 'box') { var r = el.getBoundingClientRect(); o.box = [Math.round(r.left), Math.round(r.top), Math.round(r.width), Math.round(r.height)]; }
    });
    return o;
  }
  globalThis.__mikaRead = function(spec){
    try {
      var fields = spec.fields || ['text'], max = spec.maxChars || 500;
      if (spec.kind === 'text') {
        var root = spec.selector ? document.querySelector(spec.selector) : document.body;
        return root ? {ok: true, text: clean(root.innerText, spec.maxChars || 4000)} : {ok: false, error: 'not_found'};
      }
      var all = document.querySelectorAll(spec.selector);
      if (spec.kind === 'query') return all.length ? {ok: true, item: pick(all[0], fields, max), count: all.length} : {ok: false, error: 'not_found'};
      var items = [];
      for (var i = 0; i < all.length && items.length < (spec.limit || 50); i++) items.push(pick(all[i], fields, max));
      return {ok: true, items: items, count: all.length};
    } catch (e) {
      return {ok: false, error: 'bad_selector', message: String(e && e.message || e)};
    }
  };
  return true;
})()
""".trimIndent()

    /** The expression that settles the script's call [callId] with [answer]. */
    fun settle(callId: Int, answer: JsonObject): String = "globalThis.__mikaSettle($callId, $answer)"

    /** The expression that runs the read [spec] in the reader world. */
    fun read(spec: JsonObject): String = "globalThis.__mikaRead($spec)"

    /** The message of a script's exception and, where it names one, the error's class ("TypeError"). */
    fun error(exceptionDetails: JsonObject): Pair<String, String?> {
        val exception = exceptionDetails["exception"] as? JsonObject
        val description = (exception?.get("description") as? JsonPrimitive)?.contentOrNull
        val text = (exceptionDetails["text"] as? JsonPrimitive)?.contentOrNull
        val message = description?.lineSequence()?.firstOrNull() ?: text ?: "the script failed"
        return message to (exception?.get("className") as? JsonPrimitive)?.contentOrNull
    }

    /** Why [code] cannot be run as a read script, or null when it can be tried. */
    fun codeProblem(code: String): String? = when {
        code.isBlank() -> "is empty"
        code.length > SCRIPT_CODE_MAX_CHARS -> "is longer than $SCRIPT_CODE_MAX_CHARS characters"
        else -> null
    }
}
