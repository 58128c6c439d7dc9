/*
 * Zero-argument function object bound to a receiver; invoking it casts the receiver to
 * TimerViewModel and calls testReminderFromGuide.
 */
package cn.minezo.qinghe.timer

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * 绑定到 TimerViewModel.testReminderFromGuide 的函数引用。
 */
internal class ReminderGuideTestClosure(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    TimerViewModel::class.java,
    "testReminderFromGuide",
    "testReminderFromGuide()V",
    0
),
    kotlin.jvm.functions.Function0<Any?> {
    override fun invoke() {
        (receiver as TimerViewModel).testReminderFromGuide()
    }
}
