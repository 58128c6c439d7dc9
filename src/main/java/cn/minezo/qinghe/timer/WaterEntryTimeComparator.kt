package cn.minezo.qinghe.timer

import kotlin.comparisons.compareValues

// Orders water entries by their timestamp.
class WaterEntryTimeComparator : Comparator<WaterEntry> {
    /**
     * Equal timestamps compare as zero, so a stable sort keeps their original order.
     */
    override fun compare(a: WaterEntry, b: WaterEntry): Int = compareValues(a.at, b.at)
}
