/*
 * Looks up the image and the three text views of a recent-item row each time it is built.
 * RecentListAdapter creates one per getView call and fills only the texts.
 */
package id.ac.garviria.m_repositorynuri.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import id.ac.garviria.m_repositorynuri.R;

class VHolder {
    ImageView img;
    TextView txtTitle;
    TextView txtTitle2;
    TextView txtTitle3;

    VHolder(View v) {
        img = (ImageView)v.findViewById(R.id.imgListItem);
        txtTitle = (TextView)v.findViewById(R.id.txtTitle);
        txtTitle2 = (TextView)v.findViewById(R.id.txtTitle2);
        txtTitle3 = (TextView)v.findViewById(R.id.txtTitle3);

    }

}
