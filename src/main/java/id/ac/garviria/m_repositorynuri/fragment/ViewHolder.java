/*
 * Holds one card of the RVAdapter lists and, on tap, opens ListActivity filtered by that card's
 * row. The row comes from the card's tag, set in onBindViewHolder, and its jns value decides which
 * filter key receives the id.
 */
package id.ac.garviria.m_repositorynuri.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import id.ac.garviria.m_repositorynuri.R;
import id.ac.garviria.m_repositorynuri.activity.ListActivity;

import org.json.JSONArray;
import org.json.JSONObject;

class ViewHolder extends RecyclerView.ViewHolder{
    CardView cv;
    TextView txt1;
    ImageView imgV;
    TextView txtJml;
    ContentValues cval;
    Context context;

    public ViewHolder(final Context context, View itemView) {
        super(itemView);
        this.context = context;
        cv = (CardView)itemView.findViewById(R.id.cv);
        txt1 = (TextView)itemView.findViewById(R.id.txtlabel1);
        txtJml = (TextView)itemView.findViewById(R.id.txtJml);
        imgV = (ImageView)itemView.findViewById(R.id.itemIcon);

        // The listener is attached once per holder but reads the tag at click time, so a recycled
        // card opens the row it currently shows.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContentValues cv = (ContentValues)view.getTag();

                String sJnsVal = cv.getAsString("jns");
                String sVal = cv.getAsString("id");

                Intent i = new Intent(context,ListActivity.class);
                try {
                    // filter passed to ListActivity as a JSON array
                    JSONObject o = new JSONObject();
                    JSONArray a = new JSONArray();
                    String sByDiv = cv.getAsString("bydiv");

                    o.accumulate("id",sVal);
                    o.accumulate("text",cv.getAsString("txt1"));
                    o.accumulate("mode",sJnsVal);
                    o.accumulate("bydiv",sByDiv);

                    // Only the key that matches jns carries the id. The other keys are 0, and thn
                    // is "". For example, jns uid with id 7 yields uid 7, cid, did and sid 0, and
                    // thn empty.
                    o.accumulate("cid",(sJnsVal.equals("cid")) ? sVal : 0);
                    o.accumulate("did",(sJnsVal.equals("did")) ? sVal : 0);
                    o.accumulate("sid",(sJnsVal.equals("sid")) ? sVal : 0);
                    o.accumulate("uid",(sJnsVal.equals("uid")) ? sVal : 0);
                    o.accumulate("thn",(sJnsVal.equals("thn")) ? sVal : "");

                    // a.length() is 0 here, so the array holds just this one object.
                    a.put(a.length(),o);
                    i.putExtra("json",a.toString());

                    i.putExtra("id",sVal);
                    i.putExtra("txt1",cv.getAsString("txt1"));
                    i.putExtra("mode",sJnsVal);
                }catch (Exception ex) {

                }
                // Reached even after a JSON error, in which case the intent carries none of the
                // extras set in the try block.
                context.startActivity(i);

            }
        });
    }
}
