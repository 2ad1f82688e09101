package in.jalrimex.agamadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import in.jalrimex.agamadmin.activity.SecondaryBatchListActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric tests of the batch report. The drawer's batch entry shows branches with their batch
 * counts, a total, and rows that open a branch's batch list unless the count is zero. Inside that
 * list, tapping a batch name shows and hides its details. Setup, navigation and table reading come
 * from JobTestBase.
 */
public class BatchTest extends JobTestBase {

    @Test
    public void branchesWithTheirBatchCountsOpenTheirBatches() {
        HomeActivity home = signIn();
        View table = openFromDrawer(home, R.id.nav_batch);
        assertEquals("Batches", home.getTitle());
        assertEquals("Branch Batch Count", text(table, R.id.tvCol1) + " " + text(table, R.id.tvCol2));
        // Each row is read as "name count"; the total below is the sum of these counts, 2+1+1+0.
        assertEquals(Arrays.asList("Andheri 2", "Borivali 1", "Thane 1", "Pune 0"), rows(table));
        assertEquals("Total Batch Count 4", text(table, R.id.tvTotalTitle) + " " + text(table, R.id.tvTotalValue));

        // Pune is the zero-count row: tapping it only shows a toast and starts no screen.
        tapRow(table, 3);
        assertEquals("Data not available..", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).peekNextStartedActivity());

        // Andheri has 2 batches, which the list opened next must match.
        tapRow(table, 0);
        SecondaryBatchListActivity batches = next(home);
        ListView list = (ListView) waitForTable(batches).findViewById(R.id.list);
        assertEquals("Andheri", batches.getTitle());
        assertEquals(2, list.getAdapter().getCount());
        // Binds the second batch straight through the adapter, so no layout pass is needed.
        assertEquals("NEET Evening", text(list.getAdapter().getView(1, null, list), R.id.tvBatchName));
        // The Up arrow finishes the batch list.
        shadowOf(batches).clickMenuItem(android.R.id.home);
        assertTrue(batches.isFinishing());
    }

    @Test
    public void tappingABatchNameShowsAndHidesItsDetails() {
        HomeActivity home = signIn();
        tapRow(openFromDrawer(home, R.id.nav_batch), 0);
        ListView list = (ListView) waitForTable(next(home)).findViewById(R.id.list);
        // Lets the list lay out its rows, since getChildAt returns only views that have been laid
        // out.
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(1);
        assertEquals(View.GONE, row.findViewById(R.id.llBatchDetails).getVisibility());
        row.findViewById(R.id.tvBatchName).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.llBatchDetails).getVisibility());
        // Expected texts pair with ids by index: counts as plain integers, dates as sent, and
        // amounts with two decimals.
        String[] details = {"30", "18", "90", "40", "50", "8", "3", "15-07-2026", "28-02-2027", "540000.00", "300000.50", "239999.50"};
        int[] ids = {R.id.tvCapacity, R.id.tvStudents, R.id.tvScLecture, R.id.tvConLecture, R.id.tvPeLecture, R.id.tvScExam,
                R.id.tvConExam, R.id.tvStartDate, R.id.tvEndDate, R.id.tvPayable, R.id.tvPaid, R.id.tvDue};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(details[i], text(row, ids[i]));
        }
        // A second tap on the same name collapses the row again.
        row.findViewById(R.id.tvBatchName).performClick();
        assertEquals(View.GONE, row.findViewById(R.id.llBatchDetails).getVisibility());
    }
}
