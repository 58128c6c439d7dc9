/*
 * Checks the record rules on ProcedureTimer without Android: extending, which reminders are
 * pending or due, rebasing after a reboot, site input parsing, and the photo guard on start.
 * Moments are ClockReading values from at(), which moves wall and elapsed by the same offset from
 * start within boot 2. The shared running record has skipped its before-photo and was started at
 * start with photographAfterInsertion on.
 */
package cn.minezo.qinghe.timer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class RecordRulesTest {
    private val start = ClockReading(wall = 1_000_000L, elapsed = 500_000L, boot = 2)
    private fun at(passed: Long) = ClockReading(start.wall + passed, start.elapsed + passed, start.boot)
    /**
     * Keeps the default duration, which these tests take as 30 minutes: after a 5-minute extension
     * at 20 minutes, 30 + 5 - 20 = 15 remain.
     */
    private val running = ProcedureTimer(label = "1 床", sites = "", createdAt = 0, settings = TimerSettings(photographAfterInsertion = true))
        .skipPhoto(PhotoMoment.BEFORE).start(start)

    /**
     * Returns the thrown message, or null when the block does not throw, so refusals are compared
     * by their text.
     */
    private fun message(block: () -> Unit) = runCatching(block).exceptionOrNull()?.message

    @Test
    fun extendFoldsOvertimeInAndRearmsTheRemoveReminder() {
        // At 32 minutes the record is 2 minutes overdue. extend(5) counts the 5 minutes from now
        // rather than from the old end, so 5 remain, not 30 + 5 - 32 = 3. The remove reminder's
        // handled, muted and lastAlerts entries are all cleared.
        val overdue = running.copy(handled = mapOf("remove" to 1L), muted = setOf("remove"), lastAlerts = mapOf("remove" to 2L))
        val extended = overdue.extend(5, at(32 * MINUTE))
        assertEquals(5 * MINUTE, extended.remaining(at(32 * MINUTE)))
        assertEquals(Triple(emptyMap<String, Long>(), emptySet<String>(), emptyMap<String, Long>()), Triple(extended.handled, extended.muted, extended.lastAlerts))
        // Before the end nothing is folded in.
        assertEquals(15 * MINUTE, running.extend(5, at(20 * MINUTE)).remaining(at(20 * MINUTE)))
        // Zero minutes is outside 1 to 999, and a record whose removal is complete may not be
        // extended.
        assertEquals("请输入 1～999 的整数分钟", message { running.extend(0, at(1)) })
        assertEquals("只有正在计时或待起针的记录可以延时", message { running.completeRemoval(at(1)).extend(5, at(1)) })
    }

    @Test
    fun pendingAndDueFollowTheClockAndWhatWasHandled() {
        // At 30 seconds both reminders are pending but neither is due. The inserted-photo reminder
        // falls due at one MINUTE.
        assertEquals(listOf("remove", "inserted-photo"), running.pending(at(30_000)).map { it.id })
        assertEquals(emptyList<String>(), running.due(at(30_000)).map { it.id })
        assertEquals(listOf("inserted-photo"), running.due(at(MINUTE)).map { it.id })
        // Once the time is up only the remove reminder stays.
        assertEquals(listOf("remove"), running.due(at(30 * MINUTE)).map { it.id })
        // A remove reminder already marked handled is no longer pending.
        assertEquals(emptyList<String>(), running.copy(handled = mapOf("remove" to 0L)).pending(at(30 * MINUTE)).map { it.id })
        // After removal at 31 minutes, the after-photo reminder is not due 59 000 ms later but is
        // due at 32 minutes.
        val after = running.completeRemoval(at(31 * MINUTE))
        assertEquals(emptyList<String>(), after.due(at(31 * MINUTE + 59_000)).map { it.id })
        assertEquals(listOf("after-photo"), after.due(at(32 * MINUTE)).map { it.id })
    }

    @Test
    fun rebaseAfterBootKeepsTheWallTimeAlreadyPassed() {
        // In boot 3 at 10 minutes of wall time with elapsed 3 000, the start's elapsed becomes 3
        // 000 - 10 minutes. The 10 minutes already passed still count, so 20 remain.
        val rebooted = running.rebaseAfterBoot(ClockReading(start.wall + 10 * MINUTE, 3_000L, 3))
        assertEquals(3, rebooted.boot)
        assertEquals(3_000L - 10 * MINUTE, rebooted.startedElapsed)
        assertEquals(20 * MINUTE, rebooted.remaining(ClockReading(start.wall + 10 * MINUTE, 3_000L, 3)))
        // In the same boot a wall clock set forward re-anchors the start; small jitter does not.
        assertEquals(start.wall + 60_000L, running.rebaseAfterBoot(ClockReading(start.wall + 60_000L + MINUTE, start.elapsed + MINUTE, 2)).startedWall)
        assertSame(running, running.rebaseAfterBoot(ClockReading(start.wall + MINUTE + 1_500L, start.elapsed + MINUTE, 2)))
    }

    @Test
    fun siteInputRulesRefuseWithTheirMessages() {
        fun site(site: BodySite?, needles: Int, name: String = "") = SiteNeedles(site, needles, name)
        // Custom names are trimmed and inner runs of spaces collapse to one. The result puts the
        // WAIST entry before the custom one that was given first.
        assertEquals(listOf(site(BodySite.WAIST, 2), site(null, 3, "左 肩")), checkedSiteNeedles(listOf(site(null, 3, "  左  肩 "), site(BodySite.WAIST, 2))))
        // The refusals are: more than 20 sites, two names equal when case is ignored, a preset
        // with a custom name, a custom name equal to a preset's label, a zero count, and a total
        // over 999 (600 + 400 = 1000).
        assertEquals("每次最多记录 20 个部位", message { checkedSiteNeedles(List(21) { site(null, 1, "点$it") }) })
        assertEquals("同一部位只需记录一次", message { checkedSiteNeedles(listOf(site(null, 1, "Ab"), site(null, 1, "aB"))) })
        assertEquals("预设部位不能同时填写自定义名称", message { checkedSiteNeedles(listOf(site(BodySite.LEG, 1, "x"))) })
        assertEquals("列表中已有「腿」，请直接选择", message { checkedSiteNeedles(listOf(site(null, 1, "腿"))) })
        assertEquals("请填写每个已选部位的针数（1～999）", message { checkedSiteNeedles(listOf(site(BodySite.LEG, 0))) })
        assertEquals("合计针数不能超过 999", message { checkedSiteNeedles(listOf(site(BodySite.LEG, 600), site(BodySite.ARM, 400))) })
        // An input key that names no BodySite is refused.
        assertEquals("请选择列表中的部位", message { siteNeedlesFromInput(mapOf("TAIL" to "1")) })

        // Custom entries are keyed custom: plus the name. Editing by the old key replaces the
        // entry, even under a renamed key.
        val input = updateCustomSiteInput(mapOf("LEG" to "3"), null, "左肩", "4")
        assertEquals(mapOf("LEG" to "3", "custom:左肩" to "4"), input)
        assertEquals(mapOf("LEG" to "3", "custom:左 肩" to "5"), updateCustomSiteInput(input, "custom:左肩", "左 肩", "5"))
        assertEquals("找不到这个自定义部位", message { updateCustomSiteInput(input, "custom:右肩", "右肩", "1") })
        assertEquals("这个部位已添加，请修改已有针数", message { updateCustomSiteInput(input, null, "左肩", "1") })
        // The existing 3 and 4 plus 993 make 1000, which is over the limit.
        assertEquals("合计针数不能超过 999", message { updateCustomSiteInput(input, null, "右肩", "993") })
        assertEquals("请填写自定义部位名称", message { updateCustomSiteInput(input, null, " ", "1") })
    }

    @Test
    fun startRefusesBeforeThePhotoIsTakenOrSkipped() {
        val preparing = ProcedureTimer(label = "1 床", sites = "", createdAt = 0)
        // A fresh record has neither taken nor skipped its before-photo, so start is refused.
        // Starting a record that is already running throws IllegalStateException.
        assertEquals("请先拍针前照，或明确跳过这次拍照", message { preparing.start(start) })
        assertThrows(IllegalStateException::class.java) { running.start(start) }
    }
}
