/*
 * Three page identifiers; Home is declared first, so its ordinal is 0.
 */
package com.pelberio.mika.ui

enum class MemoryDataPage { Home, WebSites, Routes }
