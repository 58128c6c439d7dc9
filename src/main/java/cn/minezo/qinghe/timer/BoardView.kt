/*
 * Serializable enum with two values, OVERVIEW and CARDS, choosing a board view.
 */
package cn.minezo.qinghe.timer

import kotlinx.serialization.Serializable

@Serializable
enum class BoardView { OVERVIEW, CARDS }
