package com.pelberio.mika.core.assembly

import com.pelberio.mika.core.general.GeneralGroup
import com.pelberio.mika.core.tool.ToolInfo

/** Every tool the app can offer a run, for naming the steps of earlier runs (tool labels). */
fun knownTools(): List<ToolInfo> = GeneralGroup.tools
