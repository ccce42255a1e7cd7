/*
 * Supplies an ExpandableListView with a fixed navigation menu made of a banner group, three menu
 * groups and five child entries under the third group. Groups and children are ItemMenuExplDrawer
 * records. getGroupView and getChildView inflate or reuse a row, hand it with its record to
 * VHolder for binding, and tag the row with that record, so a later call can tell which kind of
 * row a recycled view last showed. All menu data is built in the constructor, and nothing in this
 * class changes it afterwards.
 */
package id.ac.garviria.m_repositorynuri.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import id.ac.garviria.m_repositorynuri.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExpLvDrawerAdapter extends BaseExpandableListAdapter{

    /**
     * Child lists keyed by Integer. getChildrenCount, getChild and getChildId look them up by
     * group position, while getGroupView looks them up by group id, so both lookups agree only
     * because each header's id equals its position (0 to 3).
     */
    private HashMap<Integer,List<ItemMenuExplDrawer>> listChilds;
    private List<ItemMenuExplDrawer> listHeader;

    private Context mContext;

    /**
     * Menu record: id 0 marks the banner row, and resID is a drawable resource or 0 for no icon.
     */
    public class ItemMenuExplDrawer{
        public int id;
        public String textMenu;
        public int resID;

        public ItemMenuExplDrawer(int id, String textMenu,int resID) {
            this.id = id;
            this.textMenu = textMenu;
            this.resID = resID;
        }
    }

    public ExpLvDrawerAdapter(Context mContext) {
        this.mContext = mContext;
        listHeader = new ArrayList<>();
        listChilds = new HashMap<>();

        // Headers are added in id order so that position and id stay equal. Id 0 selects the
        // banner layout in getGroupView and makes VHolder skip binding.
        listHeader.add(new ItemMenuExplDrawer(0,"BANNER",0));
        listHeader.add(new ItemMenuExplDrawer(1,"Beranda",R.drawable.ic_menu_beranda));
        listHeader.add(new ItemMenuExplDrawer(2,"Jelajah",R.drawable.ic_search_grey));
        listHeader.add(new ItemMenuExplDrawer(3,"Favorit",R.drawable.stargrey));

        List<ItemMenuExplDrawer> lst = new ArrayList<>();
        lst.add(new ItemMenuExplDrawer(201,"Tahun",0));
        lst.add(new ItemMenuExplDrawer(202,"Kontributor",0));
        lst.add(new ItemMenuExplDrawer(203,"Unit Kerja",0));
        lst.add(new ItemMenuExplDrawer(204,"Bidang Ilmu",0));
        lst.add(new ItemMenuExplDrawer(205,"Penulis",0));

        // Key 2 attaches these five entries to the Jelajah group at position 2. The other groups
        // have no entry and report zero children.
        listChilds.put(2,lst);
    }

    @Override
    public int getGroupCount() {
        return listHeader.size();
    }

    @Override
    public int getChildrenCount(int i) {
        List<ItemMenuExplDrawer> cv = listChilds.get(i);
        return cv == null ? 0 : cv.size();
    }

    @Override
    public Object getGroup(int i) {
        return listHeader.get(i);
    }

    @Override
    public Object getChild(int i, int i1) {
        List<ItemMenuExplDrawer> cv = listChilds.get(i);
        return cv == null ? null : cv.get(i1);
    }

    @Override
    public long getGroupId(int i) {
        return listHeader.get(i).id;
    }

    @Override
    public long getChildId(int i, int i1) {
        List<ItemMenuExplDrawer> cv = listChilds.get(i);
        // A group without a child list reports id 0 here instead of failing.
        return cv == null ? 0 : cv.get(i1).id;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int i, boolean isExpanded, View view, ViewGroup viewGroup) {
        ItemMenuExplDrawer itm = (ItemMenuExplDrawer)getGroup(i);
        int noc = 0;

        // A recycled view is reused only when it has this row's layout: banner or menu row.
        if (view==null || (((ItemMenuExplDrawer) view.getTag()).id==0) != (itm.id==0)) {
            if (itm.id==0) {
                view = LayoutInflater.from(mContext).inflate(R.layout.nav_header_main,null);
            }else {
                view = LayoutInflater.from(mContext).inflate(R.layout.row_itemexp,null);
            }
        }

        // noc stays 0 when this group has no child list, so hasChilds is false and no arrow is
        // drawn.
        List<ItemMenuExplDrawer> lstChild = listChilds.get(itm.id);
        noc = lstChild != null ? lstChild.size() : noc;

        // VHolder does all its binding in its constructor, and the object itself is not kept.
        new VHolder(view,itm,isExpanded,noc > 0);

        // The tag records which record this row shows, and the layout check above reads it on the
        // next reuse.
        view.setTag(itm);

        return view;
    }

    @Override
    public View getChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {
        if (view==null) {
            // Child rows always use the menu-row layout, so a recycled view is reused as it is.
            view = LayoutInflater.from(mContext).inflate(R.layout.row_itemexp,null);
        }

        ItemMenuExplDrawer itm = (ItemMenuExplDrawer)getChild(i,i1);

        new VHolder(view,itm,false,false);

        view.setTag(itm);
        return view;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return true;
    }


}
