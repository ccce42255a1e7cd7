/*
 * Holds recent-item rows for a ListView, keeping them unique by id and sorted newest first by
 * dt_entry. Rows enter only through addItem. Each row is drawn with its title, year, publish date,
 * author and category, and is tagged with its ContentValues for the click handler.
 */
package id.ac.garviria.m_repositorynuri.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import id.ac.garviria.m_repositorynuri.R;
import id.ac.garviria.m_repositorynuri.library.Model;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

class RecentListAdapter extends ArrayAdapter<ContentValues> {
    /**
     * Ids already added. The stored value is only a marker.
     */
    private HashMap <Long,String> map;
    private List<ContentValues> mList;
    private Context context;

    public RecentListAdapter(@NonNull Context context, int resource, int textViewResourceId, @NonNull List<ContentValues> objects) {
        super(context, resource, textViewResourceId, objects);

        // mList is the same list given to ArrayAdapter, so adding to it and calling sort change
        // what the ArrayAdapter holds.
        mList = objects;
        map = new HashMap<>();

        this.context = context;
    }

    public void addItem(ContentValues v) {
        // skip ids that were already added, then keep newest entries first
        if (map.get(
                v.getAsLong("id")) == null
        ) {
            map.put(v.getAsLong("id"),"1");
            mList.add(v);
            // Every row must carry dt_entry, because the comparator dereferences it. Comparing t2
            // to t1 gives descending order, so a row with 200 sorts ahead of one with 100.
            sort(new Comparator<ContentValues>() {
                @Override
                public int compare(ContentValues t1, ContentValues t2) {
                    Log.d("COMPARE",t1.getAsLong("dt_entry").compareTo(t2.getAsLong("dt_entry"))+" : ");
                    return t2.getAsLong("dt_entry").compareTo(t1.getAsLong("dt_entry"));
                }
            });
            notifyDataSetChanged();
        }

    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_list_item_with_image,parent,false);

        }
        // A new holder looks the views up again on every call. The tag holds the row, not the
        // holder.
        VHolder vh = new VHolder(convertView);
        ContentValues v = mList.get(position);

        String tDate;
        Long lTime = v.getAsLong("dt_publish");
        // dt_publish is in milliseconds and is shown as dd-MMM-yyyy, or left blank when absent.
        tDate = (lTime != null) ? Model.timeMilisToDateStr(lTime,"dd-MMM-yyyy") : "";

        vh.txtTitle.setText(
                (Model.normGetString(v.getAsString("book_title"))+
                        " "+
                        Model.normGetString(v.getAsString("title"))).trim() );
        vh.txtTitle2.setText("Tahun: "+v.getAsInteger("nyear")+" | Publish: "+tDate);
        vh.txtTitle3.setText(
                Model.normGetString(v.getAsString("author"))+"  |  "+
                Model.normGetString(v.getAsString("kategori"))
        );

        convertView.setTag(v);

        return convertView;
    }
}
