/*
 * Fills a list with table_row_item rows of three columns: a serial number counted from 1, the
 * item's name, and either its count or its amount. Two constructor flags fix the format for the
 * whole list. One chooses count or amount for the second column, and the other underlines every
 * name. Each row is rebuilt from the held list on every getView call.
 */
package in.jalrimex.agamadmin.Adapters;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import in.jalrimex.agamadmin.R;
import in.jalrimex.agamadmin.models.NameAndCountModel;
import in.jalrimex.agamadmin.utils.NumberUtils;

import java.util.List;

public class TableItemAdapter extends BaseAdapter {

    private List<NameAndCountModel> array;
    private Context context;
    private LayoutInflater inflater;
    /**
     * true shows getCount as plain digits; false shows getAmount formatted by
     * NumberUtils.get2DecimalValue.
     */
    private boolean countOrAmount;
    /**
     * Only changes how names look; this adapter attaches no click handling.
     */
    private boolean isLinked;

    public TableItemAdapter(Context context, List<NameAndCountModel> array, boolean countOrAmount, boolean isLinked) {
        this.context = context;
        this.array = array;
        this.countOrAmount = countOrAmount;
        this.isLinked = isLinked;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public int getCount() {
        return array.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the row id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        Holder holder;

        // A view is reused only when it already carries a Holder as its tag; otherwise a fresh row
        // is inflated and its three text views are found.
        if (view != null && (view.getTag() != null)) {
            holder = (Holder) view.getTag();

        } else {
            view = inflater.inflate(R.layout.table_row_item, null);

            holder = new Holder();

            holder.tvSrNo = view.findViewById(R.id.tvSrNo);
            holder.tvCol1 = view.findViewById(R.id.tvCol1);
            holder.tvCol2 = view.findViewById(R.id.tvCol2);
        }

        // The serial number is the position plus one, so the row at position 0 shows 1.
        holder.tvSrNo.setText(String.valueOf(i + 1));
        if(isLinked){
            // A SpannableString lets an UnderlineSpan cover the whole name, from 0 to its length,
            // with no span flags.
            SpannableString content = new SpannableString(array.get(i).getName());
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            holder.tvCol1.setText(content);
        }else{
            holder.tvCol1.setText(array.get(i).getName());
        }

        // second column shows either a count or a two-decimal amount
        if (countOrAmount) {
            holder.tvCol2.setText(String.valueOf(array.get(i).getCount()));
        } else {
            holder.tvCol2.setText(NumberUtils.get2DecimalValue(array.get(i).getAmount()));
        }

        return view;
    }

    class Holder {
        TextView tvCol1, tvCol2, tvSrNo;
    }
}
