/*
 * Keeps composable content blocks for a photo-delete screen as fixed values, so each lambda is
 * built once and the same instance is reused every composition; three are list-item blocks and one
 * is row content for a button.
 */
package cn.minezo.qinghe.timer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object ComposableSingletons {
    object PhotoDeleteUi {
        /**
         * Has a LazyItemScope receiver, so it is meant as a lazy-list item; the indicator fills
         * the item's full width.
         */
        internal val progressLambda: @Composable LazyItemScope.() -> Unit = {
            TimerProgressIndicator(Modifier.fillMaxWidth())
        }

        internal val cancelButtonLambda: @Composable RowScope.() -> Unit = {
            Text(
                text = "取消"
            )
        }

        /**
         * Uses bodySmall so this note reads as secondary text.
         */
        internal val recordKeptLambda: @Composable LazyItemScope.() -> Unit = {
            Text(
                text = "计时记录会保留。系统相册中已保存的副本不会删除。",
                style = MaterialTheme.typography.bodySmall
            )
        }

        /**
         * Colour comes from TimerColors.error, so this warning follows the timer palette.
         */
        internal val copyBlockedLambda: @Composable LazyItemScope.() -> Unit = {
            Text(
                text = "请等相册保存结束，或先停止后续保存。",
                color = TimerColors.error
            )
        }
    }
}
