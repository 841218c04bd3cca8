/*
 * Builds the FAQ list screen from a property-list file. The file is named by fileNames under
 * "data_FAQ", and its categories and their question entries are flattened into one ListView.
 * Category rows are drawn as non-selectable separators, and tapping a question opens
 * FAQDetailFragment as a modal with that entry's map. The menu button, the back button and list
 * taps share the locked flag, which setLock keeps raised for 500 ms so that a quick second tap is
 * ignored. The "anchor" argument picks which category is scrolled into view, and "pushed" picks
 * whether the back button or the menu button is shown.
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

public class FAQFragment extends Fragment implements View.OnTouchListener {

    private MainActivity mainActivity;
    /**
     * Raised by setLock for 500 ms after a handled tap and checked first by each click handler.
     */
    private boolean locked = false;
    /**
     * Container width divided by 320, used to scale every design size; it depends on mainContainer
     * already being laid out.
     */
    private float factor;
    private int width;
    private int height;
    /**
     * Position in the flattened list of the anchored category row, and it stays 0 when no
     * categoryID matches.
     */
    private int indexNumber = 0;
    /**
     * categoryID to scroll to, read from the arguments with a default of 0.
     */
    private int anchor = 0;
    /**
     * Maps a logical data name to a file name, taken from MainActivity.
     */
    private HashMap<String, String> fileNames;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflate view
        View view = inflater.inflate(R.layout.fragment_faq, container, false);

        //Find views
        final Fragment that = this;
        FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
        TextView titleLabel = (TextView)view.findViewById(R.id.title_label);
        ImageButton menuButton = (ImageButton)view.findViewById(R.id.menu_button);
        Button backButton = (Button)view.findViewById(R.id.back_button);

        //Setup size and factor
        this.width = mainActivity.mainContainer.getWidth();
        this.height = mainActivity.mainContainer.getHeight();
        // For example, a 720-pixel container gives factor 2.25.
        this.factor = this.width / 320f;

        //Modify titleLabel
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

        //Modify toolbar
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height * factor)));

        //Modify menuButton
        menuButton.setColorFilter(mainActivity.iconsColor, PorterDuff.Mode.SRC_IN);
        // The width is scaled and the height fills the toolbar, and the padding below scales only
        // the horizontal sides.
        menuButton.setLayoutParams(new FrameLayout.LayoutParams((int)(menuButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
        menuButton.setPadding((int)(menuButton.getPaddingLeft() * this.factor), 0, (int)(menuButton.getPaddingRight() * this.factor), 0);
        // This fragment's onTouch darkens the icon while it is pressed and restores the tint on
        // release.
        menuButton.setOnTouchListener(this);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores the tap while the 500 ms lock from an earlier tap is still active.
                if (locked == true) { return; }
                setLock();
                mainActivity.showMenu();
            }
        });

        //Modify backButton
        Bitmap backBitmap = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix matrix = new Matrix();
        matrix.postRotate(180f);
        Bitmap rotatedBitmap = Bitmap.createBitmap(backBitmap, 0, 0, backBitmap.getWidth(), backBitmap.getHeight(), matrix, true);
        {
            Canvas canvas = new Canvas(rotatedBitmap);
            canvas.drawColor(mainActivity.iconsColor, PorterDuff.Mode.SRC_IN);
            Drawable drawable = new BitmapDrawable(mainActivity.getResources(), rotatedBitmap);
            drawable.setBounds(0, 0, (int)(rotatedBitmap.getWidth() * this.factor / 3f), (int)(rotatedBitmap.getHeight() * this.factor / 3f));
            backButton.setCompoundDrawables(drawable, null, null, null);
        }
        backButton.setLayoutParams(new FrameLayout.LayoutParams((int)(backButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
        backButton.setPadding((int)(backButton.getPaddingLeft() * this.factor), 0, (int)(backButton.getPaddingRight() * this.factor), 0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * this.factor);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (locked == true) { return; }
                setLock();
                mainActivity.removeModal(that);
            }
        });

        //Get filePaths and store
        this.fileNames = mainActivity.fileNames;

        //Get arguments
        if (getArguments() != null) {
            // Read only when arguments exist, so a fragment created without a bundle anchors to
            // categoryID 0.
            this.anchor = getArguments().getInt("anchor", 0);
        }

        //Load data from file
        try {
            //Setup categories and FAQs
            ArrayList<HashMap<String, Object>> categories = (ArrayList<HashMap<String, Object>>)new PlistParser().parse(mainActivity.openFileInput(this.fileNames.get("data_FAQ")));
            ArrayList<Object> faqs = new ArrayList<Object>();
            for (int i = 0; i < categories.size(); i++){
                //Setup category data
                HashMap<String, String> category = new HashMap<String, String>();
                // A synthetic row stores the category title under "question", so getView can label
                // it the same way as an entry; "isCategory" marks it as a separator.
                category.put("question", (String)categories.get(i).get("category"));
                category.put("isCategory", "1");

                //Append category to list
                faqs.add(category);

                //Remember the position of the anchored category
                if (Integer.parseInt((String)categories.get(i).get("categoryID")) == anchor) {
                    // Example: category A with two entries takes index 0 and its entries take 1
                    // and 2, so category B lands at 3, and an anchor matching B's ID gives
                    // indexNumber 3.
                    this.indexNumber = faqs.size() - 1;
                }

                ArrayList<HashMap<String, String>> qAndA = (ArrayList<HashMap<String, String>>)categories.get(i).get("QandA");
                for (int j = 0; j < qAndA.size(); j++){
                    // Entries are added unchanged, so each keeps the "question" and "answer" keys
                    // that FAQDetailFragment reads.
                    faqs.add(qAndA.get(j));
                }
            }

            ListView listView = (ListView)view.findViewById(R.id.faq_list_view);
            //Setup listView
            ListAdapter adapter = new ArrayAdapter<Object>(mainActivity, 0, faqs) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    //Ready view
                    HashMap<String, String> faq = (HashMap<String, String>)getItem(position);
                    int type;
                    // Rows without the "isCategory" key are questions and use the cell layout; all
                    // other rows use the separator layout.
                    if (faq.get("isCategory") == null) {
                        type = R.layout.faq_cell;
                    }else{
                        type = R.layout.separator;
                    }
                    // A recycled row is reused only when its id equals the needed layout resource
                    // id; otherwise a new row is inflated. Scaling happens only on inflation, so
                    // text in a reused row is not multiplied a second time.
                    if (convertView == null || convertView.getId() != type) {
                        convertView = mainActivity.getLayoutInflater().inflate(type, null);
                        TextView label = (TextView)convertView.findViewById(R.id.text_label);
                        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * factor);
                        if (type == R.layout.faq_cell) {
                            // factor times 320 equals the container width, and the heights are 44
                            // design pixels for a question cell and 20 for a separator.
                            convertView.setLayoutParams(new AbsListView.LayoutParams((int)(factor * 320f), (int)(factor * 44f)));
                        } else {
                            convertView.setLayoutParams(new AbsListView.LayoutParams((int)(factor * 320f), (int)(factor * 20f)));
                        }
                    }

                    if (type == R.layout.faq_cell) {
                        ImageView iconView = (ImageView) convertView.findViewById(R.id.icon_view);
                        // The question icon is decoded again each time a cell is bound.
                        iconView.setImageBitmap(mainActivity.decodeFile("image_question"));
                    }

                    //Setup label
                    TextView label = (TextView) convertView.findViewById(R.id.text_label);
                    label.setText(faq.get("question"));
                    // Long questions are cut off with an ellipsis at the end.
                    label.setEllipsize(TextUtils.TruncateAt.END);
                    return convertView;
                }

                // Disabling category rows keeps taps and selection from reaching them.
                @Override
                public boolean isEnabled(int position) {
                    //Category rows are separators and cannot be selected
                    return ((HashMap<String, String>)getItem(position)).get("isCategory") == null;
                }
            };
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    if (locked == true) { return; }
                    // MainActivity's own lock is also checked, so a tap is dropped while the
                    // activity is busy.
                    if (mainActivity.locked == true) { return; }
                    setLock();
                    // The item is the entry map itself, and it is passed on under "faq".
                    HashMap<String, String> faq = (HashMap<String, String>)((ListView)adapterView).getItemAtPosition(position);
                    Fragment fragmentFAQDetail = new FAQDetailFragment();
                    Bundle arguments = new Bundle();
                    arguments.putSerializable("faq", faq);
                    fragmentFAQDetail.setArguments(arguments);
                    mainActivity.addModal(fragmentFAQDetail);
                }
            });

            // Scrolls the anchored category row to the top of the list.
            listView.setSelection(this.indexNumber);
            // Set inside the try block, so the menu icon stays unset when loading fails.
            menuButton.setImageBitmap(mainActivity.decodeFile("icon_menu@2x"));

        } catch (FileNotFoundException e) {
        } catch (NullPointerException e) {
        }

        // A pushed screen hides the menu and keeps back. The root screen hides back and notifies
        // MainActivity through onFragmentChanged.
        if (getArguments() != null && getArguments().getBoolean("pushed", false) == true) {
            menuButton.setVisibility(View.INVISIBLE);
        }else{
            backButton.setVisibility(View.INVISIBLE);
            mainActivity.onFragmentChanged();
        }

        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter == true) {
                return AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_in_right);
            } else {
                return AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_out_left);
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter == true) {
                return AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_in_left);
            } else {
                return AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_out_right);
            }
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * Sets locked and posts a reset 500 ms later on the Handler of the calling thread's looper.
     * Each call posts its own reset, so the earliest pending reset clears the flag.
     */
    private void setLock() {
        this.locked = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                locked = false;
            }
        }, 500);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity)activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Same pressed-state tint as FAQDetailFragment, registered on the menu button; the cast
        // requires an ImageView.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView)view).setColorFilter(Color.argb(100, 0, 0, 0));
        }
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            ((ImageView)view).setColorFilter(mainActivity.iconsColor, PorterDuff.Mode.SRC_IN);
        }
        // Returning false leaves the event unconsumed so the click listener still fires.
        return false;
    }
}
