/*
 * Serializable enum of three modes: MIDPOINT, REPEAT and NONE.
 */
package cn.minezo.qinghe.timer

import kotlinx.serialization.Serializable

@Serializable
enum class ManipulationMode { MIDPOINT, REPEAT, NONE }
