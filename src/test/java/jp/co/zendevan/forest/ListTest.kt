/*
 * Robolectric tests for the list of stored reads. Each test seeds reads through the DAO, logs in
 * against the event server and opens ListActivity from Main's send button. They check the row
 * colours for each status. They also send or delete through a choice dialog and wait for the
 * progress fragment tagged "TAG" to go away. Then they check the database and the rebuilt table.
 */
package jp.co.zendevan.forest

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class ListTest : AppTest() {
    /** Stores reads in these states through the app's DAO, logs in and opens the list from Main. */
    private fun listScreen(vararg states: Int): ListActivity {
        // Each read gets its own minute and QR code "VISITOR-i". The one-digit minute format works
        // for at most ten states.
        states.forEachIndexed { i, state ->
            dao.insert(RoomDB.Visitor(0, "booth1", "E201", "2026-12-12 10:0$i:00", "VISITOR-$i", state, 0))
        }
        val main = login("booth1")
        main.findViewById<View>(R.id.btn_data_send).performClick()
        return open(main, ListActivity::class.java)
    }

    /**
     * Child 0 of the table is a header row, so read i is child i + 1. This is also why an emptied
     * table still has one child.
     */
    private fun row(list: ListActivity, i: Int) = list.findViewById<TableLayout>(R.id.table_layout).getChildAt(i + 1) as TableRow
    private fun colour(row: TableRow) = (row.getChildAt(0).background as ColorDrawable).color
    private fun colour(list: ListActivity, id: Int) = ContextCompat.getColor(list, id)

    /** Presses [button], picks [item] in the choice dialog (null keeps the preselected one) and presses OK. */
    private fun choose(list: ListActivity, button: Int, item: Int?) {
        list.findViewById<View>(button).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        if (item != null) shadowOf(dialog).clickOnItem(item)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The progress dialog is a fragment tagged "TAG". Its removal means the background work has
     * finished, and sending gets up to 30 seconds.
     */
    private fun waitUntilDone(list: ListActivity) =
        waitFor("the progress dialog to close", 30) { list.supportFragmentManager.findFragmentByTag("TAG") == null }

    @Test fun sendSendsTheUnsentRowsAndWritesTheirStatus() {
        val list = listScreen(200, 1, 401)
        // The expected colours are aliceblue for 200, lightpink for state 1 and hotpink for 401.
        // State 1 also shows the not_send text in column 4.
        assertEquals(colour(list, R.color.aliceblue), colour(row(list, 0)))
        assertEquals(colour(list, R.color.lightpink), colour(row(list, 1)))
        assertEquals(colour(list, R.color.hotpink), colour(row(list, 2)))
        assertEquals(list.getString(R.string.not_send), (row(list, 1).getChildAt(4) as TextView).text.toString())

        choose(list, R.id.btn_data_send, null)
        waitUntilDone(list)
        // Every row ends at 200, including the row that was already 200.
        assertEquals(listOf(200, 200, 200), dao.getAll().map { it.state })
        assertEquals(0L, dao.getAll()[0].createdAt)
        // The table is rebuilt asynchronously, so the test polls for the sended text instead of
        // asserting it at once.
        waitFor("the rebuilt table") { (row(list, 2).getChildAt(4) as TextView).text == list.getString(R.string.sended) }
    }

    @Test fun sendWithNoServerEndsWithStatusOffline() {
        val list = listScreen(401)
        EventServer.stop()
        choose(list, R.id.btn_data_send, null)
        waitUntilDone(list)
        // With the server stopped, the send fails and the row's state becomes Network.OFFLINE.
        assertEquals(Network.OFFLINE, dao.getAll().single().state)
    }

    @Test fun deleteAllRemovesEveryRow() {
        val list = listScreen(200, 1)
        // Item 1 in the delete dialog deletes every row, whatever is selected.
        choose(list, R.id.btn_delete, 1)
        waitUntilDone(list)
        assertEquals(0L, dao.count())
        waitFor("the rebuilt table") { list.findViewById<TableLayout>(R.id.table_layout).childCount == 1 }
    }

    @Test fun deleteRemovesOnlyTheSelectedRows() {
        val list = listScreen(200, 1, 401)
        // Clicking a row marks it yellow. Clicking it a second time restores its status colour, so
        // row 2 ends up unselected.
        row(list, 1).performClick()
        assertEquals(colour(list, R.color.yellow), colour(row(list, 1)))
        row(list, 2).performClick()
        row(list, 2).performClick()
        assertEquals(colour(list, R.color.hotpink), colour(row(list, 2)))

        choose(list, R.id.btn_delete, null)
        waitUntilDone(list)
        // Only the selected row, VISITOR-1, is deleted.
        assertEquals(listOf("VISITOR-0", "VISITOR-2"), dao.getAll().map { it.qrcode })

        list.findViewById<View>(R.id.btn_back_main).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(list).nextStartedActivity.component?.className)
    }
}
