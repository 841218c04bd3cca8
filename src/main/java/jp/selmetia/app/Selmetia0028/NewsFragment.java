/*
 * Lists the news entries from the "data_news" file as a scrollable list, newest first, and opens a
 * tapped entry as a NewsDetailFragment modal. onAttach supplies the MainActivity, whose container
 * width sets the scale factor and whose fileNames map gives the data file. onCreateView scales the
 * toolbar, sets up the menu and back buttons, and reads and reverses the file into an
 * ArrayAdapter. It then chooses one of two modes. Without a true "pushed" argument, the screen is
 * a root screen: back is hidden and the activity is told the fragment changed. With it, menu is
 * hidden instead. The menu, back and item taps share one locked flag that setLock clears after 500
 * ms.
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

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the "data_news" entries, newest (the last in the file) first; tapping one opens its detail
 * as a modal.
 */
public class NewsFragment extends Fragment implements View.OnTouchListener {

    /**
     * Assigned in onAttach and used from onCreateView onward, including in the list listeners.
     */
    private MainActivity mainActivity;
    private int width;
    private int height;
    private float factor;
    /**
     * Maps logical data names to file names; only "data_news" is looked up here.
     */
    private HashMap<String, String> fileNames;
    /**
     * Shared by the menu, back and list listeners, so one accepted tap blocks all three for 500
     * ms.
     */
    private boolean locked = false;

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup container, Bundle savedInstanceState) {
        View myFragmentView = layoutinflater.inflate(R.layout.fragment_news, container, false);

        // The width sets factor and the list cell width; the height is stored but not read below.
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        // Layouts are designed for a 320-pixel width: a 480-pixel width gives 1.5.
        factor = (float)width / 320;

        //--------------------------------------------------------------------------------
        TextView title_label = (TextView)myFragmentView.findViewById(R.id.title_label);
        // getTextSize is in pixels, so 17 px at factor 1.5 becomes 25.5 px.
        title_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, title_label.getTextSize() * factor);

        //--------------------------------------------------------------------------------
        FrameLayout toolbar = (FrameLayout) myFragmentView.findViewById(R.id.toolbar);
        // Only the toolbar height is scaled; the XML width is kept.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(
                toolbar.getLayoutParams().width,
                (int) (toolbar.getLayoutParams().height * factor)));

        // The menu icon is tinted with iconsColor, and its width and horizontal padding are scaled
        // as the back button's are.
        ImageButton menu_button = (ImageButton)myFragmentView.findViewById(R.id.menu_button);
        menu_button.setColorFilter(mainActivity.iconsColor, PorterDuff.Mode.SRC_IN);
        menu_button.setLayoutParams(new FrameLayout.LayoutParams(
                (int) (menu_button.getLayoutParams().width * factor),
                FrameLayout.LayoutParams.MATCH_PARENT));
        menu_button.setPadding(
                (int) (menu_button.getPaddingLeft() * factor),
                0,
                (int) (menu_button.getPaddingRight() * factor), 0);
        // onTouch darkens the icon while pressed and returns false, so the click listener below
        // still runs.
        menu_button.setOnTouchListener(this);
        menu_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (locked) return;
                setLock();
                // The lock check above keeps a quick double tap from opening the menu twice.
                mainActivity.showMenu();
            }
        });
        //--------------------------------------------------------------------------------
        Button back_button = (Button) myFragmentView.findViewById(R.id.back_button);

        // The left arrow is made by turning the right arrow resource a half turn and tinting it
        // with SRC_IN.
        Bitmap arrowBmp = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix mat = new Matrix();
        mat.postRotate(180);

        arrowBmp = Bitmap.createBitmap(arrowBmp, 0, 0, arrowBmp.getWidth(), arrowBmp.getHeight(), mat, true);
        Canvas canvas = new Canvas(arrowBmp);
        canvas.drawColor(mainActivity.iconsColor, PorterDuff.Mode.SRC_IN);

        Drawable arrowDrawable = new BitmapDrawable(mainActivity.getResources(), arrowBmp);
        // Drawn at a third of the bitmap size times factor; a 48 px arrow at factor 1.5 gets 24 px
        // bounds.
        arrowDrawable.setBounds(0, 0,
                (int) (arrowBmp.getWidth() * factor / 3),
                (int) (arrowBmp.getHeight() * factor / 3));
        back_button.setCompoundDrawables(arrowDrawable, null, null, null);
        back_button.setLayoutParams(new FrameLayout.LayoutParams(
                (int) (back_button.getLayoutParams().width * factor),
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Only horizontal padding is kept and scaled; vertical padding is zeroed so the button
        // fills the toolbar height.
        back_button.setPadding(
                (int) (back_button.getPaddingLeft() * factor),
                0,
                (int) (back_button.getPaddingRight() * factor), 0);
        back_button.setTextSize(TypedValue.COMPLEX_UNIT_PX, back_button.getTextSize() * factor);

        // Captured because this inside the listener would be the listener, not the fragment
        // removeModal expects.
        final NewsFragment that = this;
        back_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (locked) return;
                setLock();
                // Only reachable in pushed mode, since the root mode hides this button below.
                mainActivity.removeModal(that);
            }
        });
        //--------------------------------------------------------------------------------
        fileNames = mainActivity.fileNames;
        // A missing data file throws FileNotFoundException, and a null result from PlistParser
        // makes size() throw NullPointerException. Both are caught silently, leaving an empty list
        // and the menu icon unset. The visibility setup after the try still runs.
        try {
            // The root must be an array of dictionaries whose values are strings, such as "date"
            // and "subject".
            ArrayList<HashMap<String, String>> newsArray = (ArrayList<HashMap<String, String>>) (new PlistParser()).parse(
                    mainActivity.openFileInput(fileNames.get("data_news")));

            // The last entry is the newest (Home's top news), so the list runs from the end of the
            // file to its start.
            final ArrayList<HashMap<String, String>> newestFirst = new ArrayList<HashMap<String, String>>();
            // Entries A, B, C in the file appear as C, B, A in the list.
            for (int i = newsArray.size() - 1; i >= 0; i--) {
                newestFirst.add(newsArray.get(i));
            }

            ListView list_view = (ListView) myFragmentView.findViewById(R.id.news_list_view);

            // The layout id 0 is never used, because getView inflates its own cell layout.
            list_view.setAdapter(new ArrayAdapter<HashMap<String, String>>(mainActivity, 0, newestFirst) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // A recycled cell arrives already scaled, so only the text is refreshed for
                    // it.
                    View cell = convertView;
                    if (cell == null) {
                        // Sized and scaled only when first inflated, so recycled cells are not
                        // scaled twice.
                        cell = mainActivity.getLayoutInflater().inflate(R.layout.news_cell, null);
                        // Rows are the full container width and 54 design pixels high, so 81 px at
                        // factor 1.5.
                        cell.setLayoutParams(new AbsListView.LayoutParams(
                                width, (int) (54 * factor)));
                        cell.setPadding(
                                (int) (cell.getPaddingLeft() * factor),
                                (int) (cell.getPaddingTop() * factor),
                                (int) (cell.getPaddingRight() * factor),
                                (int) (cell.getPaddingBottom() * factor));
                        // These text sizes are multiplied only here, on first inflation; scaling a
                        // recycled cell again would enlarge it each time it is reused.
                        TextView date_label = (TextView) cell.findViewById(R.id.date_label);
                        date_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, date_label.getTextSize() * factor);
                        TextView subject_label = (TextView) cell.findViewById(R.id.subject_label);
                        subject_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, subject_label.getTextSize() * factor);
                    }
                    // The item comes from the newest-first list, so position 0 is the last entry
                    // in the file.
                    HashMap<String, String> newsItem = getItem(position);

                    TextView date_label = (TextView) cell.findViewById(R.id.date_label);
                    date_label.setText(newsItem.get("date"));

                    TextView subject_label = (TextView) cell.findViewById(R.id.subject_label);
                    subject_label.setText(newsItem.get("subject"));
                    // Long subjects are cut off with an ellipsis at the end.
                    subject_label.setEllipsize(TextUtils.TruncateAt.END);

                    return cell;
                }
                @Override
                public boolean isEnabled(int position) {
                    // Every row accepts taps.
                    return true;
                }
            });
            list_view.setOnItemClickListener(new ListView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (locked) return;
                    // Taps are also ignored while the activity's own lock is set.
                    if (mainActivity.locked) return;
                    setLock();
                    ListView listView = (ListView) parent;
                    // getItemAtPosition returns the adapter's item, so the tapped row and the
                    // opened entry are the same map.
                    HashMap<String, String> item = (HashMap<String, String>) listView.getItemAtPosition(position);

                    Fragment newFragment = new NewsDetailFragment();
                    Bundle args = new Bundle();
                    // The key must match the one NewsDetailFragment reads in onCreateView.
                    args.putSerializable("news", item);
                    // The whole entry map, including its "newsID", is passed so the detail screen
                    // can mark it read.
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
            // Root mode: INVISIBLE hides back but keeps its space in the toolbar, and the activity
            // is notified this screen is now shown.
            back_button.setVisibility(View.INVISIBLE);
            mainActivity.onFragmentChanged();
        }
        else {
            // Pushed mode: the menu button is hidden and the back button stays.
            menu_button.setVisibility(View.INVISIBLE);
        }

        return myFragmentView;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = null;
        // Open slides the entering fragment in from the right and the leaving one out to the left;
        // close reverses both. Other transits use the default.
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

    private void setLock() {
        // The lock clears itself after 500 ms on the main thread.
        locked = true;
        // Created on the click's thread, the UI thread, so the Runnable clearing the lock runs
        // there as well.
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
        // The cast fails with ClassCastException under any other activity.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Pressing darkens the ImageView with a translucent black filter, and release or cancel
        // restores the iconsColor tint. Returning false lets the click through.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView)view).setColorFilter(Color.argb(100, 0, 0, 0));
        }
        else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            ((ImageView)view).setColorFilter(mainActivity.iconsColor, PorterDuff.Mode.SRC_IN);
        }
        return false;
    }
}
