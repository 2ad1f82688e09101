package in.jalrimex.agamadmin.models;

/**
 * One row of a branch-wise or course-wise table: a count or an amount against a name.
 */
public class NameAndCountModel {

    private long id;
    private String name;
    private long count;
    private double amount;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }
}
