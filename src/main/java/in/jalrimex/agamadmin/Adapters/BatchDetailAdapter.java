/*
 * Feeds a list view with one row per BatchDetailModel, filling a batch_detail_item row with the
 * batch name, capacity, student count, lecture and exam counts, start and end dates, and the
 * payable, paid and due amounts. Each row has a detail section that is shown or hidden according
 * to the model's isExpanded flag. Tapping the name flips both the section and that flag, so the
 * choice holds when the row is bound again. The list passed in is kept by reference and read on
 * every bind.
 */
package in.jalrimex.agamadmin.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.jalrimex.agamadmin.R;
import in.jalrimex.agamadmin.models.BatchDetailModel;
import in.jalrimex.agamadmin.utils.NumberUtils;

import java.util.List;

public class BatchDetailAdapter  extends BaseAdapter {

    /**
     * Read by getCount and on every getView call; getView also writes each item's expanded flag
     * back into it.
     */
    private List<BatchDetailModel> array;
    private Context context;
    private LayoutInflater inflater;

    public BatchDetailAdapter(Context context, List<BatchDetailModel> array) {
        this.array = array;
        this.context = context;
        // Obtained once from the context and used to inflate every new row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return array.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so an id follows the slot, not the item.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        Holder holder;

        // A recycled view is reused only when it carries a Holder as its tag; otherwise a new row
        // is inflated and all its child views are looked up again.
        if (view != null && (view.getTag() != null)) {
            holder = (Holder) view.getTag();
        } else {
            // Inflated with no parent, so the layout_* attributes on the row's root element are
            // not applied.
            view = inflater.inflate(R.layout.batch_detail_item, null);
            holder = new Holder();

            holder.tvBatchName = view.findViewById(R.id.tvBatchName);
            holder.tvCapacity = view.findViewById(R.id.tvCapacity);
            holder.tvStudents = view.findViewById(R.id.tvStudents);
            holder.tvStartDate = view.findViewById(R.id.tvStartDate);
            holder.tvEndDate = view.findViewById(R.id.tvEndDate);
            holder.tvScLecture = view.findViewById(R.id.tvScLecture);
            holder.tvConLecture = view.findViewById(R.id.tvConLecture);
            holder.tvPeLecture = view.findViewById(R.id.tvPeLecture);
            holder.tvScExam = view.findViewById(R.id.tvScExam);
            holder.tvConExam = view.findViewById(R.id.tvConExam);
            holder.tvPayable = view.findViewById(R.id.tvPayable);
            holder.tvPaid = view.findViewById(R.id.tvPaid);
            holder.tvDue = view.findViewById(R.id.tvDue);
            holder.llBatchDetails = view.findViewById(R.id.llBatchDetails);

        }

        holder.tvBatchName.setText(array.get(position).getName());
        // Appending an empty string turns each number into text, which setText shows as is; an int
        // passed straight to setText would be read as a string resource id.
        holder.tvCapacity.setText(array.get(position).getCapacity() + "");
         holder.tvStudents.setText(array.get(position).getTotalStudents() + "");
         holder.tvScLecture.setText(array.get(position).getLectureScheduled() + "");
         holder.tvConLecture.setText(array.get(position).getLectureConducted() + "");
         holder.tvPeLecture.setText(array.get(position).getLecturePeding() + "");
         holder.tvScExam.setText(array.get(position).getExamScheduled() + "");
         holder.tvConExam.setText(array.get(position).getExamConducted() + "");

         holder.tvStartDate.setText(array.get(position).getStartDate());
         holder.tvEndDate.setText(array.get(position).getEndDate());

         // Money fields go through NumberUtils.get2DecimalValue, the same formatting
         // TableItemAdapter uses for amounts, instead of plain string conversion.
         holder.tvPayable.setText(NumberUtils.get2DecimalValue(array.get(position).getPayableAmount()));
         holder.tvPaid.setText(NumberUtils.get2DecimalValue(array.get(position).getPaidAmount()));
         holder.tvDue.setText(NumberUtils.get2DecimalValue(array.get(position).getDueAmount()));

        // Visibility is set from the model on every bind, because a recycled view may still show
        // the previous row's expanded state.
        holder.llBatchDetails.setVisibility(array.get(position).isExpanded ? View.VISIBLE : View.GONE);

        // The anonymous listener needs an effectively final copy of the holder.
        final Holder finalHolder = holder;

        // tapping the batch name toggles its detail section
        holder.tvBatchName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current visibility decides the toggle, and the flag is kept in step with it.
                // For example, a collapsed row (GONE) becomes VISIBLE and its item's isExpanded
                // becomes true.
                if(finalHolder.llBatchDetails.getVisibility() == View.GONE){
                    finalHolder.llBatchDetails.setVisibility(View.VISIBLE);
                    array.get(position).setExpanded(true);
                }else{
                    finalHolder.llBatchDetails.setVisibility(View.GONE);
                    array.get(position).setExpanded(false);
                }
            }
        });

        return view;
    }

    /**
     * Caches the child views of one row so they can be set without searching the row each time.
     */
    class Holder{
        TextView tvBatchName, tvCapacity, tvStudents, tvScLecture, tvConLecture, tvPeLecture, tvScExam, tvConExam,
                tvStartDate, tvEndDate, tvPayable, tvPaid, tvDue;
        LinearLayout llBatchDetails;
    }
}
