package in.jalrimex.agamadmin.models;

/**
 * A branch, course or academic session the filter offers, with whether it is ticked.
 */
public class SpinnerNameValueModel {

    private long id;
    private String name;
    private String type;
    private boolean checked;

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

    public void setType(String type) {
        this.type = type;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
