/*
 * Shows the map screen: a map image, a control that opens the full map detail, and a list of map
 * categories read from a plist file named in the activity's fileNames. onCreateView scales each
 * sized view by the container width over 320, wires the menu, back and detail controls, then loads
 * the categories and binds them to the list. Tapping a category passes its position and its
 * addresses list to a MapAddressFragment through the activity's addModal. The pushed argument
 * decides whether the screen shows a back button or the menu button, and the locked flag blocks
 * repeated taps for 500 ms.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

public class MapListFragment extends Fragment implements View.OnTouchListener {

    /**
     * Set in onAttach, before onCreateView reads the container size, fileNames and helper methods
     * from it.
     */
    private MainActivity mainActivity;
    private HashMap<String, String> fileNames;
    private float factor;
    private int width;
    private int height;
    private boolean locked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map_list, container, false);

        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        // For example, a 720 px container gives 2.25, so a 44 px toolbar becomes 99 px.
        factor = (float) width / 320;    // 320 -> フォントサイズ調整の基準とする画面幅

        // タイトルのフォントサイズ調整 //
        TextView titleLabel = (TextView) view.findViewById(R.id.title_label);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

        // ツールバーのサイズ調整 //
        FrameLayout toolbar = (FrameLayout) view.findViewById(R.id.toolbar);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int) (toolbar.getLayoutParams().height * factor));
        toolbar.setLayoutParams(params);

        // 地図詳細へのボタンのサイズ調整・フォント調整 //
        LinearLayout toMapDetailView = (LinearLayout) view.findViewById(R.id.to_map_detail_view);
        // Only the height of the detail row is scaled; its width comes from the layout.
        toMapDetailView.setLayoutParams(new LinearLayout.LayoutParams(toMapDetailView.getLayoutParams().width, (int) (toMapDetailView.getLayoutParams().height * factor)));
        TextView mapLabel = (TextView) view.findViewById(R.id.map_label);
        mapLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, mapLabel.getTextSize() * factor);
        TextView addressLabel = (TextView) view.findViewById(R.id.address_label);
        addressLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, addressLabel.getTextSize() * factor);

        LinearLayout toMapDetailControl = (LinearLayout) view.findViewById(R.id.to_map_detail_control);
        toMapDetailControl.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (locked) {
                            return;
                        }
                        setLock();
                        MapDetailFragment mapDetailFragment = new MapDetailFragment();
                        Bundle args = new Bundle();
                        // Both IDs are -1 here, while the values sent from MapAddressFragment are
                        // a category position and an address index, both zero or more.
                        args.putInt("categoryID", -1);
                        args.putInt("addressID", -1);
                        mapDetailFragment.setArguments(args);
                        mainActivity.addModal(mapDetailFragment);
                    }
                }
        );
        ImageView mapImageView = (ImageView) view.findViewById(R.id.map_image_view);
        mapImageView.setImageBitmap(mainActivity.decodeFile("image_map"));

        // メニューボタンの色・サイズ調整 //
        ImageButton menuButton = (ImageButton) view.findViewById(R.id.menu_button);
        // This tint is the resting state; onTouch switches between it and a dim filter during a
        // press.
        menuButton.setColorFilter(0xFF00A0E9, PorterDuff.Mode.SRC_IN);    // テーマカラー
        menuButton.setLayoutParams(new FrameLayout.LayoutParams((int) (menuButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
        menuButton.setPadding((int) (menuButton.getPaddingLeft() * factor), 0, (int) (menuButton.getPaddingRight() * factor), 0);

        // onTouch returns false, so the click listener below still fires after the press feedback.
        menuButton.setOnTouchListener(this);
        menuButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (locked) {
                            return;
                        }
                        // Opening the menu also takes the lock, so a double tap opens it once.
                        setLock();
                        mainActivity.showMenu();
                    }
                }
        );

        // 戻るボタンのサイズ・フォント調整 //
        Button backButton = (Button) view.findViewById(R.id.back_button);
        final Bitmap bmp = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix matrix = new Matrix();
        matrix.postRotate(180);
        // Rotating the right arrow 180 degrees gives the back arrow, and SRC_IN then recolours
        // only its opaque pixels.
        Bitmap dstBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        Canvas backCanvas = new Canvas(dstBmp);
        backCanvas.drawColor(0xFF00A0E9, PorterDuff.Mode.SRC_IN);    // テーマカラー
        Drawable image = new BitmapDrawable(mainActivity.getResources(), dstBmp);
        // A third of the scaled size, e.g. a 60 px arrow at factor 2.25 is drawn at 45 px;
        // setCompoundDrawables uses these bounds as set.
        image.setBounds(0, 0, (int) (dstBmp.getWidth() * factor / 3), (int) (dstBmp.getHeight() * factor / 3));
        backButton.setCompoundDrawables(image, null, null, null);
        backButton.setLayoutParams(new FrameLayout.LayoutParams((int) (backButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
        backButton.setPadding((int) (backButton.getPaddingLeft() * factor), 0, (int) (backButton.getPaddingRight() * factor), 0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
        final MapListFragment self = this;
        backButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (locked) {
                            return;
                        }
                        setLock();
                        // Hands this fragment to the activity to close it.
                        mainActivity.removeModal(self);
                    }
                }
        );

        fileNames = mainActivity.fileNames;

        try {
            // 地図データの読み込み //
            PlistParser plistParser = new PlistParser();
            FileInputStream fis = mainActivity.openFileInput(fileNames.get("data_map"));
            // The adapter and click handler read each entry as a map, using its category text, its
            // addresses list and an optional isCategory key.
            ArrayList<Object> categoryArray = (ArrayList<Object>) plistParser.parse(fis);

            ListView categoryListView = (ListView) view.findViewById(R.id.category_list_view);
            categoryListView.setAdapter(
                    new ArrayAdapter<Object>(mainActivity, 0, categoryArray) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            HashMap dataMap = (HashMap) getItem(position);
                            // A view is inflated and scaled only when nothing is recycled; a
                            // recycled row already has scaled text, and scaling it again would
                            // apply factor twice.
                            if (convertView == null) {
                                convertView = mainActivity.getLayoutInflater().inflate(R.layout.category_cell, null);
                                TextView textLabel = (TextView) convertView.findViewById(R.id.text_label);
                                textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLabel.getTextSize() * factor);
                                // Rows span 320 * factor, which is the container width up to
                                // rounding, and are 32 * factor tall, e.g. 72 px at factor 2.25.
                                convertView.setLayoutParams(new AbsListView.LayoutParams((int) (320 * factor), (int) (32 * factor)));
                            }

                            TextView textLabel = (TextView) convertView.findViewById(R.id.text_label);
                            textLabel.setText((String) dataMap.get("category"));
                            textLabel.setEllipsize(TextUtils.TruncateAt.END);

                            return convertView;
                        }

                        @Override
                        public boolean isEnabled(int position) {
                            // Entries that carry isCategory are disabled and cannot be tapped; the
                            // others open their addresses.
                            return ((HashMap) getItem(position)).get("isCategory") == null;
                        }
                    }
            );
            categoryListView.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The tap is ignored while this fragment's lock or the activity's
                            // locked flag is set.
                            if (locked) {
                                return;
                            } else if (mainActivity.locked) {
                                return;
                            }
                            setLock();
                            ListView listView = (ListView) parent;
                            HashMap mapData = (HashMap) listView.getItemAtPosition(position);
                            MapAddressFragment mapAddressFragment = new MapAddressFragment();
                            Bundle args = new Bundle();
                            // categoryID is the list position, which MapAddressFragment passes on
                            // unchanged to MapDetailFragment.
                            args.putInt("categoryID", position);
                            // This category's addresses go along as a Serializable argument, and
                            // MapAddressFragment groups them by legend.
                            args.putSerializable("addresses", (ArrayList<Object>) mapData.get("addresses"));
                            mapAddressFragment.setArguments(args);
                            mainActivity.addModal(mapAddressFragment);
                        }
                    }
            );

            // メニューボタン上の画像設定 //
            menuButton.setImageBitmap(mainActivity.decodeFile("icon_menu@2x"));
        } catch (FileNotFoundException | NullPointerException e) {
        }

        // With pushed true the menu button hides and the back button stays; with no arguments or
        // pushed false the back button hides and the activity is told the main fragment changed.
        if (getArguments() != null && getArguments().getBoolean("pushed", false)) {
            menuButton.setVisibility(View.INVISIBLE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
            mainActivity.onFragmentChanged();
        }

        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        // Opening slides the new screen in from the right and the old one out to the left, closing
        // reverses both, and other transits fall back to the default.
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
     * Sets locked and clears it 500 ms later through a Handler on the calling thread's looper; the
     * click handlers run on the UI thread, so the reset runs there as well.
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
     * Dims the pressed menu button with translucent black and restores the theme tint on release
     * or cancel; it returns false so the click still goes through.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView) v).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            ((ImageView) v).setColorFilter(0xFF00A0E9, PorterDuff.Mode.SRC_IN);    // テーマカラー
        }

        return false;
    }

}
