/*
 * A spinner whose only adapter entry is the comma-joined names of the ticked items. A tap opens a
 * dialog of tick boxes instead of the usual drop-down. Each tick is written straight into the
 * caller's model objects, and the label is rebuilt at once. setItems, the dialog and
 * getSelectedList all share the one list handed in, so the caller sees the ticks without reading
 * anything back.
 */
package in.jalrimex.agamadmin.customviews;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import in.jalrimex.agamadmin.models.SpinnerNameValueModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinner that shows the names of the ticked items; a tap opens a list of all of them with a
 * tick box each. The ticks are kept in the caller's items themselves.
 */
public class MultiSelectSpinner extends AppCompatSpinner implements DialogInterface.OnMultiChoiceClickListener {

    /**
     * Starts empty so that a tap or getSelectedList before setItems gives an empty dialog or an
     * empty result.
     */
    private List<SpinnerNameValueModel> items = new ArrayList<>();
    private String title;
    private final ArrayAdapter<String> adapter;

    /**
     * The only constructor, the one used when the view is inflated from a layout.
     */
    public MultiSelectSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        setAdapter(adapter);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The list is kept, not copied, so the caller's items are what the dialog ticks.
     */
    public void setItems(List<SpinnerNameValueModel> items) {
        this.items = items;
        showChecked();
    }

    /**
     * Keeps the items' order; the result is empty when nothing is ticked.
     */
    public List<SpinnerNameValueModel> getSelectedList() {
        List<SpinnerNameValueModel> selected = new ArrayList<>();
        for (SpinnerNameValueModel item : items) {
            if (item.isChecked()) {
                selected.add(item);
            }
        }
        return selected;
    }

    /**
     * Returning true without calling super means the normal drop-down never opens. The OK button
     * only closes the dialog, since ticks are applied as they happen.
     */
    @Override
    public boolean performClick() {
        String[] names = new String[items.size()];
        boolean[] checked = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            names[i] = items.get(i).getName();
            checked[i] = items.get(i).isChecked();
        }
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMultiChoiceItems(names, checked, this)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // which indexes the names array, which was built in the same order as items.
        items.get(which).setChecked(isChecked);
        showChecked();
    }

    private void showChecked() {
        StringBuilder names = new StringBuilder();
        for (SpinnerNameValueModel item : getSelectedList()) {
            // A separator goes only between names, e.g. ticked "A" and "B" give "A, B".
            names.append(names.length() == 0 ? "" : ", ").append(item.getName());
        }
        // The adapter always holds exactly one entry, an empty string when nothing is ticked.
        adapter.clear();
        adapter.add(names.toString());
    }
}
