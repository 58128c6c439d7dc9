/*
 * Serializable enum of three photo stages, each with its display label.
 */
package cn.minezo.qinghe.timer

import kotlinx.serialization.Serializable

@Serializable
enum class PhotoMoment(val label: String) { BEFORE("针前照"), INSERTED("进针后照片"), AFTER("起针后照片") }
