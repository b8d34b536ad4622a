/*
 * Holds the screen back stack as Compose state, with Chat always the one bottom entry. `push` and
 * `pushFromDrawer` add routes, `back` pops one, `show` swaps the root and `reset` returns to Chat
 * alone. A private `fromDrawer` flag makes `back` raise `reopenDrawer` on reaching Chat, which the
 * UI clears via `drawerReopened`. `Saver` stores route names plus a marker for that flag.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.setValue

/**
 * 导航返回栈：Chat 固定在栈底，推入压到栈顶；从侧边栏进入的页面退回到底时请求重新打开抽屉；
 * show 换根，reset 回到只有 Chat。
 */
class NavStack(
	initial: List<Route> = listOf(Route.Chat),
	fromDrawer: Boolean = false,
) {
	var stack: List<Route> by mutableStateOf(initial.normalize())
		private set

	/**
	 * The flag is dropped when the stack starts as Chat alone, so restoring that never asks to
	 * reopen the drawer.
	 */
	private var fromDrawer: Boolean = fromDrawer && stack.size > 1

	/** 从侧边栏进入的页面退回栈底时置位，抽屉重新打开后由 drawerReopened 清除。 */
	var reopenDrawer: Boolean by mutableStateOf(false)
		private set

	val current: Route get() = stack.last()
	val canGoBack: Boolean get() = stack.size > 1

	fun push(route: Route) {
		// Pushing the route already on top adds nothing, and pushing Chat clears the whole stack,
		// including the drawer flag.
		if (route == Route.Chat) reset() else if (current != route) stack = stack + route
	}

	fun pushFromDrawer(route: Route) {
		fromDrawer = true
		push(route)
	}

	/** 能退则退一层并返回 true，否则返回 false；从侧边栏进入且退到底时请求重开抽屉。 */
	fun back(): Boolean {
		if (!canGoBack) return false
		stack = stack.dropLast(1)
		// For example, [Chat, A, B] opened from the drawer: the first back leaves [Chat, A], and
		// the second leaves [Chat] and raises `reopenDrawer`.
		if (!canGoBack && fromDrawer) {
			fromDrawer = false
			reopenDrawer = true
		}
		return true
	}

	fun drawerReopened() {
		reopenDrawer = false
	}

	/** 换根：丢弃历史，栈变为 Chat 加上该页面。 */
	fun show(route: Route) {
		fromDrawer = false
		stack = listOf(route).normalize()
	}

	/** 回到只含 Chat 的栈，并清除抽屉相关标记。 */
	fun reset() {
		fromDrawer = false
		reopenDrawer = false
		stack = listOf(Route.Chat)
	}

	/** 保证栈底是唯一的 Chat。 */
	private fun List<Route>.normalize(): List<Route> =
		listOf(Route.Chat) + filter { it != Route.Chat }

	companion object {
		private const val DRAWER_MARK = "fromDrawer"

		/**
		 * On restore, names that match no `Route` entry are skipped.
		 */
		val Saver: Saver<NavStack, ArrayList<String>> = Saver(
			save = { ArrayList(it.stack.map(Route::name) + listOfNotNull(if (it.fromDrawer) DRAWER_MARK else null)) },
			restore = { names ->
				NavStack(
					initial = names.mapNotNull { n -> Route.entries.find { it.name == n } },
					fromDrawer = names.contains(DRAWER_MARK),
				)
			},
		)
	}
}
