package com.pelberio.mika.ui

import com.pelberio.mika.core.model.ModelListResult

/** One models-list fetch for the add form; an empty key is sent as none. */
internal class ListModelsAction(private val model: ModelSetupViewModel, private val f: AddForm, private val baseUrl: String, private val key: String) { suspend operator fun invoke(): ModelListResult = model.store.listModels(f.kind, baseUrl, key.ifEmpty { null }, sessionHeader = f.sessionHeader) }
