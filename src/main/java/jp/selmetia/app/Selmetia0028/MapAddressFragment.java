/*
 * Shows one map category's addresses as a list grouped under legend headers, and opens a detail
 * screen for the tapped address. onCreateView scales the toolbar, title and back button by the
 * ratio of the container width to 320. It reads the legend list from a plist file named in the
 * activity's fileNames and sorts the addresses passed in the arguments into buckets by their
 * mapLegendID. The buckets are then flattened in legend order into addressArray, with a header row
 * before each non-empty bucket, and that one array backs both the list adapter and the click
 * handler. The locked flag, set by setLock for 500 ms, keeps repeated taps from opening several
 * detail screens.
 */
package jp.selmetia.app.Selmetia0028;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

public class MapAddressFragment extends Fragment implements View.OnTouchListener {

    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateView, so onCreateView can
     * read the container size and file names from it.
     */
    private MainActivity mainActivity;
    private HashMap<String, String> fileNames;
    private float factor;
    private int width;
    private int height;
    private int categoryID;
    private HashMap<String, String> mapLegendArray;
    private ArrayList<Object> addressArray;
    private boolean locked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map_address, container, false);

        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        // Scale used for every size below: a 1080 px wide container gives 1080 / 320 = 3.375, so a
        // 44 px height becomes (int) 148.5 = 148 px.
        factor = (float) width / 320;    // 320 -> フォントサイズ調整の基準とする画面幅

        Bundle args = getArguments();
        // getArguments() is dereferenced directly, so this fragment must be created with arguments
        // holding categoryID and addresses.
        categoryID = args.getInt("categoryID");

        // ツールバーのサイズ調整 //
        FrameLayout toolBar = (FrameLayout) view.findViewById(R.id.toolbar);
        // Only the toolbar height is scaled; its width keeps the layout's value.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(toolBar.getLayoutParams().width, (int) (toolBar.getLayoutParams().height * factor));
        toolBar.setLayoutParams(params);

        // タイトルのフォントサイズ調整 //
        TextView titleLabel = (TextView) view.findViewById(R.id.title_label);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

        // 戻るボタンのサイズ・フォント調整 //
        Button backButton = (Button) view.findViewById(R.id.back_button);
        // The back icon is the right arrow rotated 180 degrees into a new bitmap, so the
        // left-pointing arrow needs no resource of its own.
        final Bitmap bmp = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix matrix = new Matrix();
        matrix.postRotate(180);
        Bitmap dstBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        Canvas backCanvas = new Canvas(dstBmp);
        // SRC_IN keeps the arrow's alpha and replaces its colour, so only the opaque pixels take
        // the theme colour.
        backCanvas.drawColor(0xFF00A0E9, PorterDuff.Mode.SRC_IN);    // テーマカラー
        Drawable image = new BitmapDrawable(mainActivity.getResources(), dstBmp);
        // Bounds are a third of the scaled bitmap size, e.g. a 60 px arrow at factor 3.375 is
        // drawn at (int) 67.5 = 67 px; setCompoundDrawables draws with whatever bounds were set
        // here.
        image.setBounds(0, 0, (int) (dstBmp.getWidth() * factor / 3), (int) (dstBmp.getHeight() * factor / 3));
        backButton.setCompoundDrawables(image, null, null, null);
        backButton.setLayoutParams(new FrameLayout.LayoutParams((int) (backButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
        backButton.setPadding((int) (backButton.getPaddingLeft() * factor), 0, (int) (backButton.getPaddingRight() * factor), 0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
        final MapAddressFragment self = this;
        backButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes this screen by handing this fragment to the activity.
                        mainActivity.removeModal(self);
                    }
                }
        );

        fileNames = mainActivity.fileNames;

        ArrayList<Object> legendArray;
        ArrayList<Object> addressArrays;
        HashMap<String, Integer> legendIndexes;
        try {
            // 凡例データの読み込み //
            PlistParser xmlPListParser = new PlistParser();
            FileInputStream fis = mainActivity.openFileInput(fileNames.get("data_map_legend"));
            legendArray = (ArrayList<Object>) xmlPListParser.parse(fis);

            // legendIndexes maps each legend ID to its position in the legend file, and
            // addressArrays gets one empty bucket per legend, so bucket order follows the file's
            // legend order.
            legendIndexes = new HashMap<>();
            addressArrays = new ArrayList<>();
            HashMap map;
            for (int i = 0; i < legendArray.size(); i++) {
                map = (HashMap) legendArray.get(i);
                legendIndexes.put((String)map.get("mapLegendID"), i);
                addressArrays.add(new ArrayList<>());
            }

            // These address maps are modified in place below by adding addressID.
            ArrayList<Object> addresses = (ArrayList<Object>) args.getSerializable("addresses");
            int legendIndex;

            for (int i = 0; i < addresses.size(); i++) {
                map = (HashMap) addresses.get(i);
                // addressID is the address's index in the arguments list, stored as a string, e.g.
                // the third address gets "2"; the detail screen receives this index, not the row
                // position.
                map.put("addressID", "" + i);
                // An address whose mapLegendID is not a key of legendIndexes makes get return
                // null, and unboxing that throws NullPointerException, which ends loading at the
                // catch below before any adapter is set.
                legendIndex = legendIndexes.get(map.get("mapLegendID"));
                ((ArrayList<Object>) addressArrays.get(legendIndex)).add(addresses.get(i));
            }

            // Example: with legends A then B and addresses [x in B, y in A, z in B], addressArray
            // becomes [A header, y, B header, x, z]; a legend with no addresses gets no header.
            addressArray = new ArrayList<>();
            for (int i = 0; i < addressArrays.size(); i++) {
                ArrayList<Object> array = (ArrayList<Object>) addressArrays.get(i);
                if (array.size() > 0) {
                    HashMap dataMap = new HashMap<>();
                    dataMap.put("name", ((HashMap) legendArray.get(i)).get("name"));
                    // Header rows are recognised only by isLegend being non-null, so the value
                    // itself does not matter.
                    dataMap.put("isLegend", "1");
                    addressArray.add(dataMap);

                    for (int j = 0; j < array.size(); j++) {
                        addressArray.add(array.get(j));
                    }
                }
            }

            ListView addressListView = (ListView) view.findViewById(R.id.address_list_view);
            addressListView.setAdapter(new ArrayAdapter<Object>(mainActivity, 0, addressArray) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    HashMap dataMap = (HashMap) getItem(position);
                    int layoutID;
                    // Rows without isLegend are addresses; all others are section headers.
                    if (dataMap.get("isLegend") == null) {
                        layoutID = R.layout.address_cell;
                    } else {
                        layoutID = R.layout.separator;
                    }

                    // A view is inflated and scaled only when there is no recycled view or its id
                    // differs from layoutID; scaling only here keeps a reused view's text from
                    // being multiplied by factor again.
                    if (convertView == null || convertView.getId() != layoutID) {
                        convertView = mainActivity.getLayoutInflater().inflate(layoutID, null);
                        if (layoutID == R.layout.address_cell) {
                            TextView nameLabel = (TextView) convertView.findViewById(R.id.name_label);
                            nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameLabel.getTextSize() * factor);
                            nameLabel.setPadding(0, (int) (nameLabel.getPaddingTop() * factor), 0, 0);

                            TextView addressLabel = (TextView) convertView.findViewById(R.id.address_label);
                            addressLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, addressLabel.getTextSize() * factor);
                            addressLabel.setPadding(0, 0, 0, (int) (addressLabel.getPaddingBottom() * factor));

                            // 320 * factor equals the container width up to rounding, e.g. 320 *
                            // 3.375 = 1080.
                            convertView.setLayoutParams(new AbsListView.LayoutParams((int) (320 * factor), AbsListView.LayoutParams.WRAP_CONTENT));
                        } else {
                            TextView textLabel = (TextView) convertView.findViewById(R.id.text_label);
                            textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLabel.getTextSize() * factor);
                            // Header rows get a fixed height of 20 px scaled by factor.
                            convertView.setLayoutParams(new AbsListView.LayoutParams((int) (320 * factor), (int) (20 * factor)));
                        }
                    }

                    // Text is set on every call, for new and recycled views alike.
                    if (layoutID == R.layout.address_cell) {
                        TextView nameLabel = (TextView) convertView.findViewById(R.id.name_label);
                        nameLabel.setText((String) dataMap.get("name"));
                        nameLabel.setEllipsize(TextUtils.TruncateAt.END);

                        TextView addressLabel = (TextView) convertView.findViewById(R.id.address_label);
                        addressLabel.setText((String) dataMap.get("address"));
                        addressLabel.setEllipsize(TextUtils.TruncateAt.END);
                    } else {
                        TextView textLabel = (TextView) convertView.findViewById(R.id.text_label);
                        textLabel.setText((String) dataMap.get("name"));
                        textLabel.setEllipsize(TextUtils.TruncateAt.END);
                    }

                    return convertView;
                }

                @Override
                public boolean isEnabled(int position) {
                    // Header rows are disabled, so they do not reach the click listener.
                    return ((HashMap) getItem(position)).get("isLegend") == null;
                }
            });
            addressListView.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The tap is ignored while this fragment's own 500 ms lock or the
                            // activity's locked flag is set.
                            if (locked) {
                                return;
                            } else if (mainActivity.locked) {
                                return;
                            }
                            setLock();
                            MapDetailFragment mapDetailFragment = new MapDetailFragment();
                            Bundle args = new Bundle();
                            args.putInt("categoryID", categoryID);
                            // position indexes addressArray, which includes header rows, so the
                            // stored addressID is read instead; in the example above, position 4
                            // (z) gives addressID 2.
                            args.putInt("addressID", Integer.parseInt((String) ((HashMap) addressArray.get(position)).get("addressID")));
                            mapDetailFragment.setArguments(args);
                            mainActivity.addModal(mapDetailFragment);
                        }
                    }
            );
        } catch(FileNotFoundException | NullPointerException e) {
        }

        // The view is returned even when loading stopped early, and in that case the list has no
        // adapter.
        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Opening slides the new screen in from the right and the old one out to the left, closing
        // reverses both, and any other transit uses the default animation.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
            } else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
            } else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
            }
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * Sets locked and clears it 500 ms later through a Handler bound to the calling thread's
     * looper; the click handlers call this on the UI thread, so the reset runs there too.
     */
    private void setLock() {
        locked = true;
        Handler handler = new Handler();
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        locked = false;
                    }
                },
                500
        );
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
    }

    /**
     * Dims the touched view with a translucent black filter on press and restores the theme tint
     * on release or cancel; v is cast to ImageView, so this listener only fits image views.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView) v).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            ((ImageView) v).setColorFilter(0xFF00A0E9, PorterDuff.Mode.SRC_IN);    // テーマカラー
        }

        // Returning false leaves the event unconsumed, so the view's own click handling still
        // runs.
        return false;
    }

}
