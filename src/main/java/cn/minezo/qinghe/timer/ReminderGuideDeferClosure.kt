/*
 * Zero-argument function object bound to a receiver; invoking it casts the receiver to
 * TimerViewModel and calls deferReminderGuide.
 */
package cn.minezo.qinghe.timer

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * 绑定到 TimerViewModel.deferReminderGuide 的函数引用。
 */
internal class ReminderGuideDeferClosure(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    TimerViewModel::class.java,
    "deferReminderGuide",
    "deferReminderGuide()V",
    0
),
    kotlin.jvm.functions.Function0<Any?> {
    /**
     * A receiver that is not a TimerViewModel throws ClassCastException here.
     */
    override fun invoke() {
        (receiver as TimerViewModel).deferReminderGuide()
    }
}
