/*
 * Binds one drawer row to its menu record inside the constructor. Rows with an id above 0 get
 * their text, icon and expand indicator, while the banner (id 0) keeps its inflated layout
 * untouched.
 */
package id.ac.garviria.m_repositorynuri.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import id.ac.garviria.m_repositorynuri.R;

class VHolder{
    public TextView text1;
    public ImageView itemIndicator;
    public ImageView itemIcon;

    public VHolder(View view,ExpLvDrawerAdapter.ItemMenuExplDrawer itm,
                   boolean isExpanded,boolean hasChilds) {

        if (itm.id > 0) {
            try {
                itemIcon = (ImageView) view.findViewById(R.id.itemIcon);
                itemIndicator = (ImageView) view.findViewById(R.id.itemIndicator);
                text1 = (TextView) view.findViewById(R.id.text1);

                // The icon is set only for a positive resource id. Children carry 0 and leave the
                // ImageView as it was.
                if (itm.resID>0) itemIcon.setImageResource(itm.resID);
                text1.setText(itm.textMenu);

                //RESET indikator
                itemIndicator.setImageResource(0);

                // With children, the arrow points up when expanded and down when collapsed.
                // Without children, the cleared indicator stays empty.
                if (hasChilds) {
                    if (isExpanded) {
                        itemIndicator.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
                    }else{
                        itemIndicator.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
                    }
                }
            }catch (Exception ex) {

            }
        }
    }
}
