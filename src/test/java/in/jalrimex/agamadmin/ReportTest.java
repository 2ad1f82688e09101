/*
 * Exercises the report screens opened from HomeActivity's drawer: count and amount tables, row
 * taps that open a SecondaryResultActivity breakdown, and the FilterActivity flow whose result is
 * delivered back to Home by hand. The expected rows are sums over the server's data file for the
 * dates and ids each request sends. Helpers build the first row's name view from the adapter, read
 * the text a multi-select spinner shows, deliver a filter result, and gather the DatePickers of
 * the range dialog by walking its view tree.
 */
package in.jalrimex.agamadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import in.jalrimex.agamadmin.activity.FilterActivity;
import in.jalrimex.agamadmin.activity.SecondaryResultActivity;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ReportTest extends JobTestBase {

    /**
     * Same day-month-year pattern as the report's date labels and the server's S_DATES parsing, so
     * dates compare as text.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    /**
     * Asks the adapter for row 0's view directly, so the helper does not depend on the list having
     * laid out any children.
     */
    private static TextView firstName(View screen) {
        ListView list = screen.findViewById(R.id.list);
        return list.getAdapter().getView(0, null, list).findViewById(R.id.tvCol1);
    }

    @Test
    public void countReportListsBranchesAndARowOpensItsBreakdown() {
        HomeActivity home = signIn();
        View report = openFromDrawer(home, R.id.nav_admissions);
        String today = LocalDate.now().format(DATE);
        assertEquals("Admission", home.getTitle());
        assertEquals(today, text(report, R.id.tvStartDate));
        assertEquals(today, text(report, R.id.tvEndDate));
        assertEquals("Branch Count", text(report, R.id.tvCol1) + " " + text(report, R.id.tvCol2));
        // Branches keep the data file's order, and Pune is listed with 0, so a group with no
        // records still gets a row.
        assertEquals(Arrays.asList("Andheri 4", "Borivali 2", "Thane 1", "Pune 0"), rows(report));
        assertEquals("Total Count 7", text(report, R.id.tvTotalTitle) + " " + text(report, R.id.tvTotalValue));
        // Only the primary table underlines the name, across all 7 characters of "Andheri"; the
        // breakdown's name is plain text, which the check at 361 confirms.
        assertEquals(1, ((Spanned) firstName(report).getText()).getSpans(0, 7, UnderlineSpan.class).length);

        tapRow(report, 0);
        // The breakdown is started from Home, not from the report view, so next() watches Home.
        SecondaryResultActivity breakdown = next(home);
        View rows = waitForTable(breakdown);
        assertEquals("Andheri", breakdown.getTitle());
        // Andheri's records split by course: 3 + 1 + 0 = 4, which matches the Andheri row of the
        // primary table.
        assertEquals(Arrays.asList("JEE 3", "NEET 1", "Foundation 0"), rows(rows));
        assertEquals("Total Count 4", text(rows, R.id.tvTotalTitle) + " " + text(rows, R.id.tvTotalValue));
        assertFalse(firstName(rows).getText() instanceof Spanned);
        // The Up item finishes the breakdown and returns to the report.
        shadowOf(breakdown).clickMenuItem(android.R.id.home);
        assertTrue(breakdown.isFinishing());
    }

    @Test
    public void amountReportShowsTwoDecimalsAndAZeroRowOnlyToasts() {
        HomeActivity home = signIn();
        View report = openFromDrawer(home, R.id.nav_billing);
        assertEquals("Amount", text(report, R.id.tvCol2));
        // Amount kinds print two decimals, and the total is 45000.00 + 38000.50 + 0 + 0 =
        // 83000.50.
        assertEquals(Arrays.asList("Andheri 45000.00", "Borivali 38000.50", "Thane 0.00", "Pune 0.00"), rows(report));
        assertEquals("Total Amount 83000.50", text(report, R.id.tvTotalTitle) + " " + text(report, R.id.tvTotalValue));
        // Row 3 is Pune with 0.00; a zero row only toasts and opens no breakdown.
        tapRow(report, 3);
        assertEquals("Data not available..", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).peekNextStartedActivity());
    }

    private static FilterActivity openFilter(HomeActivity home) {
        shadowOf(home).clickMenuItem(R.id.menu_filter);
        FilterActivity filter = next(home);
        // The filter's choices arrive from the server, so the test waits until the branch spinner
        // shows some names.
        waitUntil(() -> !shown(filter.findViewById(R.id.spBranch)).isEmpty());
        return filter;
    }

    /** What a MultiSelectSpinner shows: the names of its ticked items. */
    private static String shown(View spinner) {
        // The spinner's one adapter item carries the joined names of the ticked entries; an empty
        // adapter counts as nothing ticked and gives "".
        Spinner names = (Spinner) spinner;
        return names.getAdapter().getCount() == 0 ? "" : names.getAdapter().getItem(0).toString();
    }

    /** Taps Done and hands the filter's result back to the report, as Android does. */
    private static Intent done(HomeActivity home, FilterActivity filter) {
        shadowOf(filter).clickMenuItem(R.id.done);
        assertTrue(filter.isFinishing());
        // Robolectric does not pass results between activities by itself, so the request intent
        // Home started and the filter's result code and intent are handed to Home here.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent,
                shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        return shadowOf(filter).getResultIntent();
    }

    /**
     * Depth-first walk that adds DatePickers in layout order, so index 0 is the start picker and
     * index 1 the end picker.
     */
    private static List<DatePicker> datePickers(View view, List<DatePicker> found) {
        if (view instanceof DatePicker) {
            found.add((DatePicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                datePickers(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    @Test
    public void filterOverAPickedRangeCourseWiseReloadsAndARowKeepsTheFilter() {
        HomeActivity home = signIn();
        View report = openFromDrawer(home, R.id.nav_admissions);
        FilterActivity filter = openFilter(home);
        // Every branch is ticked at first, while no academic session is ticked.
        assertEquals("Andheri, Borivali, Thane, Pune", shown(filter.findViewById(R.id.spBranch)));
        assertEquals("", shown(filter.findViewById(R.id.spAcademicSession)));

        filter.findViewById(R.id.rbDateRange).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The date range radio shows the picker as a dialog fragment under this tag; the idle
        // before it lets the fragment transaction run.
        AlertDialog picker = (AlertDialog) ((DialogFragment) filter.getFragmentManager().findFragmentByTag("smoothDateRangePicker")).getDialog();
        // Going 500 days back widens the range well past the default of today only.
        LocalDate from = LocalDate.now().minusDays(500), to = LocalDate.now();
        List<DatePicker> pickers = datePickers(picker.getWindow().getDecorView(), new ArrayList<>());
        // DatePicker months are 0-based while LocalDate's are 1-based, hence the minus one.
        pickers.get(0).updateDate(from.getYear(), from.getMonthValue() - 1, from.getDayOfMonth());
        pickers.get(1).updateDate(to.getYear(), to.getMonthValue() - 1, to.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The filter's label writes day and month without zero padding, unlike the report's
        // dd-MM-yyyy labels checked at 440.
        assertEquals(from.getDayOfMonth() + "-" + from.getMonthValue() + "-" + from.getYear() + " to " + to.getDayOfMonth() + "-"
                + to.getMonthValue() + "-" + to.getYear(), text(filter.getWindow().getDecorView(), R.id.tvDateRange));

        filter.findViewById(R.id.rbCoursewise).performClick();
        filter.findViewById(R.id.spBranch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView ticks = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 0 is Andheri, so tapping it unticks that branch and leaves the other three.
        ticks.performItemClick(null, 0, 0);
        assertEquals("Borivali, Thane, Pune", shown(filter.findViewById(R.id.spBranch)));

        done(home, filter);
        // The reload is complete once the first column header has switched from "Branch" to
        // "Course".
        waitUntil(() -> text(report, R.id.tvCol1).equals("Course"));
        assertEquals(from.format(DATE) + " " + to.format(DATE), text(report, R.id.tvStartDate) + " " + text(report, R.id.tvEndDate));
        // Course rows over the picked range and the three ticked branches: 6 + 6 + 2 = 14.
        assertEquals(Arrays.asList("JEE 6", "NEET 6", "Foundation 2"), rows(report));
        assertEquals("14", text(report, R.id.tvTotalValue));

        tapRow(report, 0);
        View breakdown = waitForTable(next(home));
        assertEquals("Branch", text(breakdown, R.id.tvCol1));
        // The breakdown keeps the filter: only the ticked branches are listed, so Andheri is
        // absent.
        assertEquals(Arrays.asList("Borivali 5", "Thane 1", "Pune 0"), rows(breakdown));
    }

    @Test
    public void aFilterThatFindsNoRowsEmptiesTheTable() throws Exception {
        HomeActivity home = signIn();
        View report = openFromDrawer(home, R.id.nav_admissions);
        FilterActivity filter = openFilter(home);
        // From here every call, including the report's reload, gets an empty JSON array.
        HttpServer empty = pointAtOwnServer(200, "[]", new CountDownLatch(0), new AtomicInteger());
        done(home, filter);
        // The total drops to 0 only after the empty reply has replaced the table.
        waitUntil(() -> text(report, R.id.tvTotalValue).equals("0"));
        assertEquals(0, ((ListView) report.findViewById(R.id.list)).getCount());
        empty.stop(0);
    }

    @Test
    public void aFilterWhoseChoicesFailToLoadClearsItsProgressDialog() throws Exception {
        HomeActivity home = signIn();
        openFromDrawer(home, R.id.nav_admissions);
        // Pointed at a server that answers 500 before the filter opens, so the filter's choice
        // request is the one that fails.
        HttpServer failing = pointAtOwnServer(500, "", new CountDownLatch(0), new AtomicInteger());
        shadowOf(home).clickMenuItem(R.id.menu_filter);
        FilterActivity filter = next(home);
        waitUntil(() -> filter.getString(R.string.check_connection).equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the latest dialog, the progress dialog, must no longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        failing.stop(0);
    }

    @Test
    public void filterNeedsABranchAndACourse() {
        HomeActivity home = signIn();
        openFromDrawer(home, R.id.nav_admissions);
        FilterActivity filter = openFilter(home);
        filter.findViewById(R.id.tvBranchNone).performClick();
        assertEquals("", shown(filter.findViewById(R.id.spBranch)));
        // Done with no branch ticked toasts and leaves the filter open.
        shadowOf(filter).clickMenuItem(R.id.done);
        assertEquals("Select at least one Branch", ShadowToast.getTextOfLatestToast());

        filter.findViewById(R.id.tvBranchSelectAll).performClick();
        // Branches are ticked again first, so that the course check is the one that fails.
        filter.findViewById(R.id.tvCourseSelectNone).performClick();
        shadowOf(filter).clickMenuItem(R.id.done);
        assertEquals("Select at least one Course", ShadowToast.getTextOfLatestToast());
        assertFalse(filter.isFinishing());
    }

    @Test
    public void totalDueFilterCarriesNoDatesAndCoversAllData() {
        HomeActivity home = signIn();
        View report = openFromDrawer(home, R.id.nav_total_due);
        FilterActivity filter = openFilter(home);
        assertEquals(View.GONE, filter.findViewById(R.id.llDurationType).getVisibility());
        // The total-due filter hides the duration section and sends no S_DATES, and with no dates
        // the server sums records of every date.
        assertFalse(done(home, filter).hasExtra("S_DATES"));
        // With no range, the two date labels read "All" and "Data".
        waitUntil(() -> text(report, R.id.tvStartDate).equals("All"));
        assertEquals("Data", text(report, R.id.tvEndDate));
        // All-time due per branch: 15000 + 27500 + 11000 + 0 = 53500.00.
        assertEquals(Arrays.asList("Andheri 15000.00", "Borivali 27500.00", "Thane 11000.00", "Pune 0.00"), rows(report));
        assertEquals("53500.00", text(report, R.id.tvTotalValue));
    }
}
