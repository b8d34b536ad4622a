package com.pelberio.mika.core.cap.mcp

// Parses the stdio command line into argv for ProcessBuilder, which takes no shell line. Whitespace
// separates tokens unless quoted; '\' escapes the next char outside single quotes;
// single and double quotes protect whitespace. An unterminated quote throws McpClientException;
// a trailing escape is kept as a literal '\'.
fun parseStdioCommand(line: String): List<String> {
  val out = mutableListOf<String>()
  val tok = StringBuilder()
  var inToken = false
  var q: Char? = null
  var esc = false
  // inToken lets an empty quoted pair still emit an argument: a "" b gives [a, "", b].
  fun flush() { if (inToken || tok.isNotEmpty()) { out.add(tok.toString()); tok.clear(); inToken = false } }
  for (c in line) {
    when {
      esc -> { tok.append(c); inToken = true; esc = false }
      // Inside single quotes a backslash is literal. Elsewhere, including double quotes, it
      // escapes: "a\"b" gives a"b.
      c == '\\' -> if (q == '\'') { tok.append(c); inToken = true } else { esc = true; inToken = true }
      q != null -> if (c == q) q = null else { tok.append(c); inToken = true }
      c == '\'' || c == '"' -> { q = c; inToken = true }
      c.isWhitespace() -> flush()
      else -> { tok.append(c); inToken = true }
    }
  }
  // A trailing backslash inside an open quote still throws below.
  if (esc) tok.append('\\')
  if (q != null) throw McpClientException("unclosed quote in stdio command")
  flush()
  return out
}
