/*
 * Adapts a list of card rows to RecyclerView cards. Each row is a ContentValues whose txt1 is the
 * label, jml the count and the optional resImg the icon. Every bound card is tagged with its row
 * so that ViewHolder's click handler can read it.
 */
package id.ac.garviria.m_repositorynuri.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import id.ac.garviria.m_repositorynuri.R;

import java.util.ArrayList;
import java.util.List;

class RVAdapter extends RecyclerView.Adapter<ViewHolder> {
    List<ContentValues> listcv;
    Context context;
    /**
     * Collects every holder this adapter creates. Holders are added here and never removed.
     */
    public List<ViewHolder> listVHolder;

    RVAdapter(Context context,List<ContentValues> listcv){
        listVHolder = new ArrayList<>();
        this.listcv = listcv;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_cardview_item, viewGroup, false);
        ViewHolder vh = new ViewHolder(context,v);

        listVHolder.add(vh);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        ContentValues cval = listcv.get(i);

        // jml must parse as an integer. A count above 0 is shown, for example "12" is shown as 12.
        // A count of 0 or below hides the badge but keeps its space, so the labels stay aligned.
        int iJml = Integer.parseInt(getVal(cval,"jml"));
        if (iJml > 0) {
            viewHolder.txtJml.setText(""+iJml);
        }

        viewHolder.itemView.setTag(cval);

        //INVISIBLE : tidak terlihat tapi menempati space
        viewHolder.txtJml.setVisibility( (iJml < 1) ? View.INVISIBLE : View.VISIBLE );
        viewHolder.txt1.setText(getVal(cval,"txt1"));

        // The icon is set only when resImg is present. Other rows keep whatever the holder's
        // ImageView already shows.
        Integer iImg = cval.getAsInteger("resImg");
        if (iImg != null) {
            viewHolder.imgV.setImageResource(cval.getAsInteger("resImg"));
        }
    }

    private String getVal(ContentValues cv,String strField) {
        try {
            return cv.getAsString(strField);
        }catch (Exception ex) {
            return "";
        }

    }

    @Override
    public int getItemCount() {
        return listcv.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
}
