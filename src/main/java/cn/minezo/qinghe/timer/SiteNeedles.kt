package cn.minezo.qinghe.timer

import kotlinx.serialization.Serializable

@Serializable
data class SiteNeedles(
    val site: BodySite? = null,
    val needles: Int,
    val customName: String = "",
) {
    /**
     * The body site's label takes precedence; customName is used only when no site is set.
     */
    val label: String get() = site?.label ?: customName
}
