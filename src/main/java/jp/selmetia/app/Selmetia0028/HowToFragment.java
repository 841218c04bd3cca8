/*
 * Shows a list of item types loaded from a plist data file and opens a HowToDetailFragment modal
 * for the tapped entry. Layout and text sizes are scaled by container width / 320, as on the
 * detail screen. A shared locked flag, set by setLock and cleared 500 ms later, makes the menu
 * button, back button and list ignore taps while an earlier accepted tap is still in effect. The
 * "pushed" argument decides whether the screen acts as a root with a menu button or as a pushed
 * screen with a back button.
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

public class HowToFragment extends Fragment implements View.OnTouchListener {

    private MainActivity mainActivity;
    private int width;
    private int height;
    private float factor;
    private HashMap<String, String> fileNames;
    /**
     * True for 500 ms after any accepted tap; each click handler returns early while it is set.
     */
    private boolean locked = false;

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup container, Bundle savedInstanceState) {
        View myFragmentView = layoutinflater.inflate(R.layout.fragment_how_to, container, false);

        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        // E.g. a 480-px-wide container gives 1.5, so a 44-px row becomes 66 px.
        factor = (float)width / 320;

        //--------------------------------------------------------------------------------
        TextView title_label = (TextView)myFragmentView.findViewById(R.id.title_label);
        title_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, title_label.getTextSize() * factor);

        //--------------------------------------------------------------------------------
        FrameLayout toolbar = (FrameLayout) myFragmentView.findViewById(R.id.toolbar);
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(
                toolbar.getLayoutParams().width,
                (int) (toolbar.getLayoutParams().height * factor)));

        ImageButton menu_button = (ImageButton)myFragmentView.findViewById(R.id.menu_button);
        // The menu icon gets the host's tint, which onTouch darkens on press and restores on
        // release.
        menu_button.setColorFilter(mainActivity.iconsColor, PorterDuff.Mode.SRC_IN);
        menu_button.setLayoutParams(new FrameLayout.LayoutParams(
                (int) (menu_button.getLayoutParams().width * factor),
                FrameLayout.LayoutParams.MATCH_PARENT));
        menu_button.setPadding(
                (int) (menu_button.getPaddingLeft() * factor),
                0,
                (int) (menu_button.getPaddingRight() * factor), 0);
        // onTouch returns false, so the click listener below still runs after the tint change.
        menu_button.setOnTouchListener(this);
        menu_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The lock is checked before setLock, so a second tap within 500 ms is dropped.
                if (locked) return;
                setLock();
                mainActivity.showMenu();
            }
        });
        //--------------------------------------------------------------------------------
        Button back_button = (Button) myFragmentView.findViewById(R.id.back_button);

        Bitmap arrowBmp = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix mat = new Matrix();
        mat.postRotate(180);

        arrowBmp = Bitmap.createBitmap(arrowBmp, 0, 0, arrowBmp.getWidth(), arrowBmp.getHeight(), mat, true);
        Canvas canvas = new Canvas(arrowBmp);
        canvas.drawColor(mainActivity.iconsColor, PorterDuff.Mode.SRC_IN);

        Drawable arrowDrawable = new BitmapDrawable(mainActivity.getResources(), arrowBmp);
        arrowDrawable.setBounds(0, 0,
                (int) (arrowBmp.getWidth() * factor / 3),
                (int) (arrowBmp.getHeight() * factor / 3));
        back_button.setCompoundDrawables(arrowDrawable, null, null, null);
        back_button.setLayoutParams(new FrameLayout.LayoutParams(
                (int) (back_button.getLayoutParams().width * factor),
                FrameLayout.LayoutParams.MATCH_PARENT));
        back_button.setPadding(
                (int) (back_button.getPaddingLeft() * factor),
                0,
                (int) (back_button.getPaddingRight() * factor), 0);
        back_button.setTextSize(TypedValue.COMPLEX_UNIT_PX, back_button.getTextSize() * factor);

        final HowToFragment that = this;
        back_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Same debounce as the menu button, which keeps a double tap from removing the
                // modal twice.
                if (locked) return;
                setLock();
                mainActivity.removeModal(that);
            }
        });
        //--------------------------------------------------------------------------------
        fileNames = mainActivity.fileNames;
        // If the data file is missing or a null is hit inside this block, the exception is caught
        // and the rest of the block (adapter, click listener and menu icon) is skipped.
        try {
            // The file name comes from fileNames under "data_type", and openFileInput reads it
            // from the app's private files directory.
            FileInputStream fis = mainActivity.openFileInput(fileNames.get("data_type"));
            // Unchecked cast; each map is expected to hold "typeID", "name" and the keys
            // HowToDetailFragment reads.
            final ArrayList<HashMap<String, String>> typeArray
                    = (ArrayList<HashMap<String, String>>) (new PlistParser()).parse(fis);

            ListView list_view = (ListView) myFragmentView.findViewById(R.id.howto_list_view);

            // Resource id 0 is never used, because getView inflates its own cell layout.
            list_view.setAdapter(new ArrayAdapter<HashMap<String, String>>(mainActivity, 0, typeArray) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View cell = convertView;
                    // Text size is scaled only on a freshly inflated cell; scaling a recycled cell
                    // again would multiply its size by the factor once more on each reuse.
                    if (cell == null) {
                        cell = mainActivity.getLayoutInflater().inflate(R.layout.how_to_cell, null);
                        // The cell is inflated without a parent, so these params give it the full
                        // container width and a 44 * factor height, e.g. 88 px at factor 2.
                        cell.setLayoutParams(new AbsListView.LayoutParams(
                                width, (int) (44 * factor)));
                        TextView type_label = (TextView) cell.findViewById(R.id.type_label);
                        type_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, type_label.getTextSize() * factor);
                    }
                    HashMap<String, String> typeItem = getItem(position);

                    // icon
                    String imgname = "image_type" + typeItem.get("typeID");
                    // Same icon rule as the detail screen: use the default image when fileNames
                    // has no key for this typeID.
                    if(fileNames.get(imgname) == null) {
                        imgname = "image_type_default";
                    }

                    ImageView icon_view = (ImageView) cell.findViewById(R.id.icon_view);
                    icon_view.setImageBitmap(mainActivity.decodeFile(imgname));

                    // type name
                    TextView type_label = (TextView) cell.findViewById(R.id.type_label);
                    type_label.setText(typeItem.get("name"));

                    return cell;
                }
                @Override
                public boolean isEnabled(int position) {
                    // Every row reports itself enabled, so every row is clickable.
                    return true;
                }
            });
            list_view.setOnItemClickListener(new ListView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (locked) return;
                    // The host's own lock is honoured as well, and the fragment's lock is set only
                    // after both checks pass.
                    if (mainActivity.locked) return;
                    setLock();
                    ListView listView = (ListView) parent;
                    // This is the same map the adapter holds; HashMap is Serializable, so it can
                    // go into the Bundle directly.
                    HashMap<String, String> item = (HashMap<String, String>) listView.getItemAtPosition(position);

                    Fragment newFragment = new HowToDetailFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("typeItem", item);
                    newFragment.setArguments(args);
                    mainActivity.addModal(newFragment);
                }
            });

            //--------------------------------------------------------------------------------
            menu_button.setImageBitmap(mainActivity.decodeFile("icon_menu@2x"));
        } catch (FileNotFoundException e) {
        } catch(NullPointerException e){
        }

        //--------------------------------------------------------------------------------
        if (getArguments() == null || !getArguments().getBoolean("pushed", false)) {
            // With no "pushed" flag the screen is a root: the back button is hidden but still
            // takes its space, and the host is told the fragment changed.
            back_button.setVisibility(View.INVISIBLE);
            mainActivity.onFragmentChanged();
        }
        else {
            // A pushed screen hides the menu button and keeps the back button.
            menu_button.setVisibility(View.INVISIBLE);
        }

        return myFragmentView;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Open slides the entering fragment in from the right and the leaving one out to the left;
        // close mirrors this.
        Animation anim = null;
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter)
                anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
            else
                anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter)
                anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
            else
                anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
        } else {
            anim = super.onCreateAnimation(transit, enter, nextAnim);
        }
        return anim;
    };

    /**
     * Blocks taps for 500 ms after an accepted tap, which stops a double tap from starting the
     * same navigation twice.
     */
    private void setLock() {
        locked = true;
        // A Handler made without arguments uses the calling thread's looper; click callbacks run
        // on the main thread, so the reset runs there too and needs no synchronisation.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                locked = false;
            }
        }, 500);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs before onCreateView, which depends on mainActivity; a host that is not a
        // MainActivity throws here.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Press adds a translucent black filter; release or cancel puts the icon tint back.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView)view).setColorFilter(Color.argb(100, 0, 0, 0));
        }
        else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            ((ImageView)view).setColorFilter(mainActivity.iconsColor, PorterDuff.Mode.SRC_IN);
        }
        // Not consuming the event lets the click listener fire.
        return false;
    }
}
