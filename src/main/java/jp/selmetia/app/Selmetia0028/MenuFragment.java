/*
 * Builds the slide-out menu list: a title row followed by one row per screen, each with an icon
 * that the activity decodes by name. Tapping a row passes its position to the activity's
 * changeMainFragment unless the activity's menu container is not clickable at that moment.
 */
package jp.selmetia.app.Selmetia0028;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class MenuFragment extends Fragment {

    private MainActivity mainActivity;
    private ListView menuListView;
    /**
     * Icon names are read by row position in getView; the first entry is never read because row 0
     * uses the title layout.
     */
    private ArrayList<String> icons;
    private float factor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_menu, container, false);

        ArrayList<String> labelNames = new ArrayList<>();
        // Row 0 is the title row; labelNames and icons must keep the same length and order,
        // because icons is read by the same position.
        labelNames.add("MENU");
        labelNames.add("ホーム");
        labelNames.add("ごみ分別辞典");
        labelNames.add("ごみの出し方");
        labelNames.add("よくある質問");
        labelNames.add("ステーションMAP");
        labelNames.add("関連業者");
        labelNames.add("問い合わせ先");
        labelNames.add("お知らせ");
        labelNames.add("設定");

        icons = new ArrayList<>();
        icons.add("");
        icons.add("image_menu_top");
        icons.add("image_menu_dictionary");
        icons.add("image_menu_howto");
        icons.add("image_menu_faq");
        icons.add("image_menu_map");
        icons.add("image_menu_trader");
        icons.add("image_menu_contact");
        icons.add("image_menu_news");
        icons.add("image_menu_config");

        // The scale comes from the display width, not a container, e.g. 1080 px gives 3.375, so
        // rows are 864 by (int) 148.5 = 148 px.
        factor = (float) mainActivity.getDisplaySize().x / 320;    // 320 -> フォントサイズ調整の基準とする画面幅

        menuListView = (ListView) view.findViewById(R.id.menu_list_view);
        menuListView.setAdapter(
                new ArrayAdapter<String>(getActivity(), 0, labelNames) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        String labelName = getItem(position);
                        int layoutID;
                        // Only row 0 uses the title layout.
                        if (position == 0) {
                            layoutID = R.layout.menu_title;
                        } else {
                            layoutID = R.layout.menu_cell;
                        }

                        // A view is inflated and scaled only when nothing is recycled or its id
                        // differs from layoutID, so a reused view's text is not scaled again; both
                        // layouts must contain menu_label.
                        if (convertView == null || convertView.getId() != layoutID) {
                            convertView = mainActivity.getLayoutInflater().inflate(layoutID, null);
                            convertView.setLayoutParams(new AbsListView.LayoutParams((int) (256 * factor), (int) (44 * factor)));
                            TextView menuLabel = (TextView) convertView.findViewById(R.id.menu_label);
                            menuLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, menuLabel.getTextSize() * factor);
                        }

                        // Icon and text are set only on menu cells, so the title row shows its
                        // layout's own text rather than the MENU entry.
                        if (layoutID == R.layout.menu_cell) {
                            ImageView iconView = (ImageView) convertView.findViewById(R.id.icon_view);
                            iconView.setImageBitmap(mainActivity.decodeFile(icons.get(position)));

                            TextView menuLabel = (TextView) convertView.findViewById(R.id.menu_label);
                            menuLabel.setText(labelName);
                        }

                        return convertView;
                    }

                    @Override
                    public boolean isEnabled(int position) {
                        // The title row is disabled so it cannot be tapped.
                        if (position == 0) {
                            return false;
                        } else {
                            return true;
                        }
                    }
                }
        );
        menuListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Taps are dropped while the activity's menu container is not clickable.
                        if (!mainActivity.menuContainer.isClickable()) {
                            return;
                        }
                        // The raw list position is passed, title row included, so the first screen
                        // entry arrives as 1; reordering labelNames and icons changes which entry
                        // sends which position.
                        mainActivity.changeMainFragment(position);
                    }
                }
        );

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
    }

}
