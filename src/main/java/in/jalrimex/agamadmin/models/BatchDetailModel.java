/*
 * Plain holder for one batch's figures, which a list adapter reads getter by getter. isExpanded is
 * per-row screen state rather than batch data: it starts false, so rows start collapsed, and
 * setExpanded writes the same public field the adapter reads.
 */
package in.jalrimex.agamadmin.models;

/**
 * One batch of a branch, with the details its list row expands to.
 */
public class BatchDetailModel {

    /**
     * Has a setter but no getter here.
     */
    private long id;
    private String name;
    /**
     * Seat capacity count, shown as it was set.
     */
    private long capacity;
    private long totalStudents;
    private long examConducted;
    private long examScheduled;
    private long lectureConducted;
    private long lecturePeding;
    private long lectureScheduled;
    /**
     * Both dates are kept as text and never parsed here, so they show in whatever form they were
     * set.
     */
    private String startDate;
    private String endDate;
    /**
     * The three amounts are separate doubles. Nothing here derives the due amount from payable
     * minus paid.
     */
    private double payableAmount;
    private double paidAmount;
    private double dueAmount;

    /**
     * Whether the row shows its details; the adapter reads it when it binds a row.
     */
    public boolean isExpanded;

    /**
     * Write-only here; nothing in this class reads id back.
     */
    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCapacity() {
        return capacity;
    }

    public void setCapacity(long capacity) {
        this.capacity = capacity;
    }

    public long getTotalStudents() {
        return totalStudents;
    }

    public void setTotalStudents(long totalStudents) {
        this.totalStudents = totalStudents;
    }

    public long getExamConducted() {
        return examConducted;
    }

    public void setExamConducted(long examConducted) {
        this.examConducted = examConducted;
    }

    public long getExamScheduled() {
        return examScheduled;
    }

    public void setExamScheduled(long examScheduled) {
        this.examScheduled = examScheduled;
    }

    public long getLectureConducted() {
        return lectureConducted;
    }

    public void setLectureConducted(long lectureConducted) {
        this.lectureConducted = lectureConducted;
    }

    public long getLecturePeding() {
        return lecturePeding;
    }

    public void setLecturePeding(long lecturePeding) {
        this.lecturePeding = lecturePeding;
    }

    public long getLectureScheduled() {
        return lectureScheduled;
    }

    public void setLectureScheduled(long lectureScheduled) {
        this.lectureScheduled = lectureScheduled;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public double getPayableAmount() {
        return payableAmount;
    }

    public void setPayableAmount(double payableAmount) {
        this.payableAmount = payableAmount;
    }

    public double getPaidAmount() {
        return paidAmount;
    }

    public void setPaidAmount(double paidAmount) {
        this.paidAmount = paidAmount;
    }

    public double getDueAmount() {
        return dueAmount;
    }

    public void setDueAmount(double dueAmount) {
        this.dueAmount = dueAmount;
    }

    /**
     * Same field as the public isExpanded. Toggling it only affects how the row is bound the next
     * time.
     */
    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }
}
