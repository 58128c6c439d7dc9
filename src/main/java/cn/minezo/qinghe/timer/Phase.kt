/*
 * Serializable enum of five phases: PREPARE, RUNNING, AFTER_PHOTO, FINISHED and CANCELLED.
 */
package cn.minezo.qinghe.timer

import kotlinx.serialization.Serializable

@Serializable
enum class Phase { PREPARE, RUNNING, AFTER_PHOTO, FINISHED, CANCELLED }
