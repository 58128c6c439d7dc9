/*
 * Serializable enum of thirteen body sites, each paired with a Chinese label string; kotlinx
 * serialization stores the constant name, not the label.
 */
package cn.minezo.qinghe.timer

import kotlinx.serialization.Serializable

@Serializable
enum class BodySite(val label: String) {
    WAIST("腰"), LEG("腿"), BACK("背"), FACE("脸"), NECK("颈"), SHOULDER("肩"),
    ABDOMEN("腹"), ARM("手臂"), HAND("手"), FOOT("脚"), HEAD("头"), CHEST("胸"), HIP("臀")
}
