/*
 * Object-held @Composable lambdas for the web sites section, created once and shared; only
 * manageLink emits UI, a link-toned RowValue with the translated manage text, while the rest are
 * empty.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone

/** WebSitesSection 中的单例 @Composable lambda. */
object ComposableSingletonsWebSitesSectionKt {
    internal val `lambda$1319210163`: @Composable RowScope.() -> Unit = {}

    internal val `lambda$_611020686`: @Composable RowScope.() -> Unit = {}

    internal val `lambda$_94118000`: @Composable RowScope.() -> Unit = {}

    /**
     * Takes no receiver, so it fits content slots not scoped to a Row; its body is empty.
     */
    internal val `lambda$1773081972`: @Composable () -> Unit = {}

    internal val `lambda$_157148877`: @Composable () -> Unit = {}

    // ListRow 的尾部内容: 链接样式的 "管理" 文本
    internal val manageLink: @Composable RowScope.() -> Unit = {
        RowValue(tr(R.string.web_manage), ValueTone.Link)
    }

    internal val `lambda$_434080793`: @Composable RowScope.() -> Unit = {}
}
