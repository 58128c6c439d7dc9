/*
 * Stores needle counts per body site, where a site is either a preset BodySite or a free-text
 * custom name. It converts these records to and from an input map whose keys are the enum name or
 * "custom:" plus the name, and whose values are count strings. siteNeedlesFromInput parses that
 * map and hands it to checkedSiteNeedles, which enforces all the limits and sorts the result.
 * updateCustomSiteInput applies the same limits while adding or editing one custom entry. The
 * ProcedureTimer extensions save checked lists and format them, and fall back to the legacy sites
 * and needles fields when siteNeedles is null.
 */
package cn.minezo.qinghe.timer

import java.util.Locale
import kotlinx.serialization.Serializable

@Serializable
data class SiteNeedles(
    val site: BodySite? = null,
    val needles: Int,
    val customName: String = "",
) {
    /**
     * Presets show their enum label; custom entries show customName.
     */
    val label: String get() = site?.label ?: customName
}

/** 自定义部位在输入字典里的 key 前缀（与预设 [BodySite.name] 区分）。 */
private const val CUSTOM_SITE_PREFIX = "custom:"

fun isCustomSiteKey(key: String): Boolean = key.startsWith(CUSTOM_SITE_PREFIX)

/** 输入字典 key 对应的展示名（预设取 [BodySite.label]，自定义去前缀）。 */
fun siteInputLabel(key: String): String =
    if (isCustomSiteKey(key)) key.removePrefix(CUSTOM_SITE_PREFIX)
    else BodySite.entries.first { it.name == key }.label

/** 校验并规范化自定义部位名称：去首尾空白、折叠连续空白，不得为空、不得与预设部位重名。 */
private fun normalizedCustomSiteName(name: String): String {
    // The 20-character limit applies after whitespace runs collapse, so "  a   b " becomes "a b".
    val value = name.trim().replace(Regex("\\s+"), " ")
    require(value.isNotEmpty()) { "请填写自定义部位名称" }
    require(value.length <= 20 && value.none(Char::isISOControl)) {
        "部位名称请控制在 20 字以内"
    }
    // This compare is exact; the list-level duplicate check is case-insensitive.
    require(BodySite.entries.none { it.label == value }) { "列表中已有「$value」，请直接选择" }
    return value
}

/**
 * Inverse of siteNeedlesFromInput; associate keeps the last entry if two map to the same key.
 */
fun siteInputs(entries: List<SiteNeedles>): Map<String, String> =
    entries.associate { siteNeedles ->
        (siteNeedles.site?.name ?: CUSTOM_SITE_PREFIX + siteNeedles.customName) to
            siteNeedles.needles.toString()
    }

/**
 * The count limit is checked before any name is normalized.
 */
fun checkedSiteNeedles(entries: List<SiteNeedles>): List<SiteNeedles> {
    require(entries.size <= 20) { "每次最多记录 20 个部位" }
    val normalized = entries.map { siteNeedles ->
        if (siteNeedles.site == null) {
            siteNeedles.copy(customName = normalizedCustomSiteName(siteNeedles.customName))
        } else {
            // A preset must carry no custom name, and it is then stored with "".
            require(siteNeedles.customName.isBlank()) { "预设部位不能同时填写自定义名称" }
            siteNeedles.copy(customName = "")
        }
    }
    // 预设与自定义跨类型不会同名（自定义校验拒绝了预设 label），这里按名称查重即可。
    require(
        normalized.map { it.label.lowercase(Locale.ROOT) }
            .distinct().size == normalized.size,
    ) { "同一部位只需记录一次" }
    // Needle counts are untouched by normalization, so checking the raw entries is equivalent.
    require(entries.all { it.needles in 1..999 }) {
        "请填写每个已选部位的针数（1～999）"
    }
    require(entries.sumOf { it.needles } <= 999) {
        "合计针数不能超过 999"
    }
    // 预设按枚举顺序排在前面；自定义部位随后，相对顺序保持稳定。
    return normalized.sortedBy { it.site?.ordinal ?: Int.MAX_VALUE }
}

fun siteNeedlesFromInput(input: Map<String, String>): List<SiteNeedles> {
    // Checking the keys first makes BodySite.valueOf below unable to throw for an unknown name.
    require(input.keys.all { isCustomSiteKey(it) || BodySite.entries.any { site -> site.name == it } }) {
        "请选择列表中的部位"
    }
    // A blank, non-numeric or out-of-range count such as "0" or "abc" fails here with the same
    // message as the list check.
    return checkedSiteNeedles(
        input.mapValues { (_, value) ->
            value.trim().toIntOrNull()
                ?.takeIf { it in 1..999 }
                ?: throw IllegalArgumentException(
                    "请填写每个已选部位的针数（1～999）",
                )
        }.entries.map { (key, value) ->
            if (isCustomSiteKey(key)) {
                // The raw suffix is normalized later by checkedSiteNeedles.
                SiteNeedles(needles = value, customName = key.removePrefix(CUSTOM_SITE_PREFIX))
            } else {
                SiteNeedles(
                    site = BodySite.valueOf(key),
                    needles = value,
                )
            }
        },
    )
}

/**
 * 自定义部位增改：把「名称 + 针数」并入输入字典。
 *
 * @param previousKey 正在编辑的自定义部位 key；null 表示新增。名称相同视作不变（仅改针数）。
 */
fun updateCustomSiteInput(
    input: Map<String, String>,
    previousKey: String?,
    name: String,
    count: String,
): Map<String, String> {
    // An edit must name a custom key that already exists in the input.
    val previous = previousKey?.also {
        require(isCustomSiteKey(it) && it in input) { "找不到这个自定义部位" }
    }
    val key = CUSTOM_SITE_PREFIX + normalizedCustomSiteName(name)
    // 单条校验针数与规范化（空白折叠、首尾去空）。
    val single = siteNeedlesFromInput(mapOf(key to count)).single()
    val others = if (previous != null) input - previous else input
    // Compared case-insensitively against preset and custom labels alike.
    require(others.keys.none { siteInputLabel(it).equals(single.label, ignoreCase = true) }) {
        "这个部位已添加，请修改已有针数"
    }
    // Strictly fewer than 20 others keeps the result at 20 or fewer.
    require(others.size < 20) {
        "每次最多记录 20 个部位"
    }
    // Unparsable existing counts add 0: others {"A":"300","B":"x"} total 300, so a new count of
    // 700 gives 1000 and is rejected.
    val otherTotal = others.values.sumOf { value ->
        value.trim().toIntOrNull()
            ?.takeIf { it in 1..999 }
            ?: 0
    }
    require(otherTotal + single.needles <= 999) {
        "合计针数不能超过 999"
    }
    return others + (key to single.needles.toString())
}

/**
 * Throws IllegalArgumentException on invalid entries, leaving the timer uncopied.
 */
fun ProcedureTimer.withSiteNeedles(entries: List<SiteNeedles>): ProcedureTimer {
    val checked = checkedSiteNeedles(entries)
    return copy(
        siteNeedles = checked,
    )
}

/** 旧版只有一个针数字段：空值表示「未记录」，不能误报为 0 针。 */
val ProcedureTimer.recordedNeedles: Int?
    get() = if (siteNeedles == null) needles
    else siteNeedles?.takeIf { it.isNotEmpty() }?.sumOf { it.needles }

/**
 * A null siteNeedles falls back to the legacy sites text, while an empty list yields "".
 */
fun ProcedureTimer.siteDescription(includeNeedles: Boolean = true): String =
    siteNeedles?.joinToString("、") { siteNeedles ->
        val label = siteNeedles.label
        if (includeNeedles) "$label ${siteNeedles.needles} 针" else label
    } ?: sites

/**
 * Joins only the non-blank parts, for example "头 · 5 针", or "" when both are absent.
 */
val ProcedureTimer.legacySiteDescription: String
    get() = listOfNotNull(sites.takeIf { it.isNotBlank() }, needles?.let { "$it 针" })
        .joinToString(" · ")

/**
 * "共" marks a per-site total: [A 3, B 4] gives "A 3 针、B 4 针 · 共 7 针", while legacy data shows just
 * "n 针".
 */
val ProcedureTimer.siteSummary: String
    get() = listOfNotNull(
        siteDescription().takeIf { it.isNotBlank() },
        recordedNeedles?.let { if (siteNeedles == null) "$it 针" else "共 $it 针" },
    ).joinToString(" · ")
