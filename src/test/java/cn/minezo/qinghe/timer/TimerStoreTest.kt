/*
 * Checks TimerStore against its own temporary directory. A written workspace must be read back by
 * a new store, an unreadable workspace.json must be reported and left as it is, and changing a
 * missing record must be refused.
 */
package cn.minezo.qinghe.timer

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class TimerStoreTest {
    private val directory: File = Files.createTempDirectory("store").toFile()

    @Test
    fun aWriteSurvivesANewStoreOnTheSameFiles() {
        val timer = ProcedureTimer(label = "5 床", sites = "", createdAt = 1L)
        // update must reach the files, since a second store on the same directory sees both the
        // timer and the board view.
        TimerStore(directory).update { it.copy(timers = listOf(timer), boardView = BoardView.CARDS) }

        val reopened = TimerStore(directory)

        assertNull(reopened.readError)
        assertEquals(listOf(timer), reopened.state.value.timers)
        assertEquals(BoardView.CARDS, reopened.state.value.boardView)
    }

    @Test
    fun anUnreadableFileSetsReadErrorAndRefusesWritesLeavingItUntouched() {
        // With truncated JSON the store sets readError and throws IllegalStateException on update,
        // and the bytes on disk stay exactly as written.
        val file = File(directory, "workspace.json").apply { writeText("{\"timers\": [broken") }

        val store = TimerStore(directory)

        assertNotNull(store.readError)
        assertThrows(IllegalStateException::class.java) { store.update { it.copy(updateUrl = "https://x.example/") } }
        assertEquals("{\"timers\": [broken", file.readText())
    }

    @Test
    fun changeRefusesARecordThatIsGone() {
        val store = TimerStore(directory)
        // No record has the id missing, so change throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { store.change("missing") { it } }
    }
}
