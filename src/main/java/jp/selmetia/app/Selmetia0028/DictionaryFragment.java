/*
 * Shows the dictionary plist as a tappable list under a search bar and opens the chosen entry in
 * DictionaryDetailFragment as a modal. onCreateView scales every view by the container width,
 * parses the list once and wires the search bar. Each edit runs search, which normalises the text
 * and rebuilds the adapter through loadDictionary only when the keyword changes. A 500 ms lock set
 * by setLock, together with MainActivity's own lock for list taps, drops quick repeated taps. The
 * same class serves as a main screen and, when its arguments carry "pushed", as a modal with a
 * back button instead of the menu button.
 */
package jp.selmetia.app.Selmetia0028;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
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
 * Lists the "data_dictionary" entries under a keyword search bar; tapping one opens its detail as
 * a modal.
 */
public class DictionaryFragment extends Fragment implements View.OnTouchListener {

    /**
     * Set in onAttach, which runs before onCreateView; every use of the activity below relies on
     * it.
     */
    private MainActivity mainActivity;
    private int width;
    private int height;
    /**
     * Scale applied to every size, padding and text size read from the layout XML.
     */
    private float factor;
    private HashMap<String, String> fileNames;
    /**
     * True for 500 ms after a button or row tap; the handlers ignore taps while it is set.
     */
    private boolean locked = false;

    private ListView listView;
    /**
     * Replaced on each loadDictionary; null before the first load and after onDestroyView.
     */
    private ArrayAdapter<HashMap<String, String>> adapter = null;
    private ArrayList<HashMap<String, String>> dictionaryArray;
    /**
     * Normalised search text, or null when the bar is empty, which means no filter.
     */
    private String keyword;
    /**
     * Keyword the list was last built with, so search can skip a rebuild when nothing changed.
     */
    private String lastKeyword;

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup container, Bundle savedInstanceState) {
        View myFragmentView = layoutinflater.inflate(R.layout.fragment_dictionary, container, false);

        // The container must already be laid out. MainActivity shows the first screen only once
        // its width is non-zero, and a zero width here would give a factor of 0.
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        // Layouts are designed for a 320-pixel width: a 480-pixel width gives 1.5.
        factor = (float)width / 320;

        //--------------------------------------------------------------------------------
        TextView title_label = (TextView)myFragmentView.findViewById(R.id.title_label);
        title_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, title_label.getTextSize() * factor);

        //--------------------------------------------------------------------------------
        FrameLayout toolbar = (FrameLayout) myFragmentView.findViewById(R.id.toolbar);
        // Only the height scales; the width from the layout stays as it is.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(
                toolbar.getLayoutParams().width,
                (int) (toolbar.getLayoutParams().height * factor)));

        ImageButton menu_button = (ImageButton)myFragmentView.findViewById(R.id.menu_button);
        // SRC_IN paints the icon's opaque pixels with the app tint and keeps its shape.
        menu_button.setColorFilter(mainActivity.iconsColor, PorterDuff.Mode.SRC_IN);
        menu_button.setLayoutParams(new FrameLayout.LayoutParams(
                (int) (menu_button.getLayoutParams().width * factor),
                FrameLayout.LayoutParams.MATCH_PARENT));
        menu_button.setPadding(
                (int) (menu_button.getPaddingLeft() * factor),
                0,
                (int) (menu_button.getPaddingRight() * factor), 0);
        // The touch listener gives press feedback and returns false, so the click listener below
        // still runs.
        menu_button.setOnTouchListener(this);
        menu_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (locked) return;
                setLock();
                mainActivity.showMenu();
            }
        });
        //--------------------------------------------------------------------------------
        Button back_button = (Button) myFragmentView.findViewById(R.id.back_button);

        // The back arrow is built from the right-arrow image: rotated 180 degrees, then its opaque
        // pixels painted with the tint on a canvas.
        Bitmap arrowBmp = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix mat = new Matrix();
        mat.postRotate(180);

        arrowBmp = Bitmap.createBitmap(arrowBmp, 0, 0, arrowBmp.getWidth(), arrowBmp.getHeight(), mat, true);
        Canvas canvas = new Canvas(arrowBmp);
        canvas.drawColor(mainActivity.iconsColor, PorterDuff.Mode.SRC_IN);

        Drawable arrowDrawable = new BitmapDrawable(mainActivity.getResources(), arrowBmp);
        // Bounds are a third of the bitmap size times factor: a 60-pixel image at factor 1.5 is
        // drawn 30 pixels wide.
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

        // Inside the listener, this would be the listener, so the fragment is kept here for
        // removeModal.
        final DictionaryFragment that = this;
        back_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (locked) return;
                setLock();
                // Closes this fragment when it was opened as a modal; the back button is hidden
                // otherwise.
                mainActivity.removeModal(that);
            }
        });
        //--------------------------------------------------------------------------------
        LinearLayout search_view = (LinearLayout) myFragmentView.findViewById(R.id.search_view);
        search_view.setLayoutParams(new LinearLayout.LayoutParams(
                search_view.getLayoutParams().width,
                (int) (search_view.getLayoutParams().height * factor)));
        search_view.setPadding(
                (int) (search_view.getPaddingLeft() * factor),
                (int) (search_view.getPaddingTop() * factor),
                (int) (search_view.getPaddingRight() * factor),
                (int) (search_view.getPaddingBottom() * factor));

        EditText keyword_search_bar = (EditText) myFragmentView.findViewById(R.id.keyword_search_bar);
        keyword_search_bar.setTextSize(TypedValue.COMPLEX_UNIT_PX, keyword_search_bar.getTextSize() * factor);
        keyword_search_bar.setPadding(
                (int) (keyword_search_bar.getPaddingLeft() * factor),
                0,
                (int) (keyword_search_bar.getPaddingRight() * factor), 0);

        Button cancel_button2 = (Button) myFragmentView.findViewById(R.id.cancel_button2);
        cancel_button2.setTextSize(TypedValue.COMPLEX_UNIT_PX, cancel_button2.getTextSize() * factor);
        cancel_button2.setPadding(
                (int) (cancel_button2.getPaddingLeft() * factor),
                0,
                (int) (cancel_button2.getPaddingRight() * factor), 0);
        // Cancel only hides the keyboard; the typed keyword and the filtered list stay.
        cancel_button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                InputMethodManager inputMethodManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        //--------------------------------------------------------------------------------
        fileNames = mainActivity.fileNames;
        // If the dictionary file cannot be opened, the list, its listeners and the menu icon are
        // left unset, and the rest of the screen still builds.
        try {
            // fileNames maps a name without extension to the copied file, so "data_dictionary"
            // reaches the stored plist.
            dictionaryArray = (ArrayList<HashMap<String, String>>) (new PlistParser()).parse(
                    mainActivity.openFileInput(fileNames.get("data_dictionary")));

            // Both start null, so the first loadDictionary lists every entry and the first
            // non-empty search counts as a change.
            keyword = null;
            lastKeyword = null;

            listView = (ListView) myFragmentView.findViewById(R.id.dictionary_list_view);
            loadDictionary();

            listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (locked) return;
                    // MainActivity.locked stays true while the main screen is being replaced, so
                    // taps during that change are dropped.
                    if (mainActivity.locked) return;
                    setLock();
                    ListView listView = (ListView) parent;
                    HashMap<String, String> item = (HashMap<String, String>) listView.getItemAtPosition(position);

                    Fragment newFragment = new DictionaryDetailFragment();
                    Bundle args = new Bundle();
                    // DictionaryDetailFragment reads name, typeID and comment from this map.
                    args.putSerializable("dictionary", item);
                    newFragment.setArguments(args);
                    // The detail screen stacks in the modal container above whatever is shown.
                    mainActivity.addModal(newFragment);
                }
            });

            keyword_search_bar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    try {
                        // For the keyboard's action button the event may be null; the resulting
                        // exception is caught. The text watcher below has already searched on
                        // every edit, so this path mainly hides the keyboard after Enter.
                        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                            search(v.getText().toString());
                            InputMethodManager inputMethodManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    } catch (Exception e) {}
                    // Returning true marks the action as handled.
                    return true;
                }
            });
            keyword_search_bar.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                // Runs on every edit, deletions included, so the list follows the text as it is
                // typed.
                public void afterTextChanged(Editable s) {
                    search(s.toString());
                }
            });

            //--------------------------------------------------------------------------------
            menu_button.setImageBitmap(mainActivity.decodeFile("icon_menu@2x"));
        } catch (FileNotFoundException e) {
        } catch(NullPointerException e){
        }

        //--------------------------------------------------------------------------------
        if (getArguments() == null || !getArguments().getBoolean("pushed", false)) {
            // As a main screen it has no back target. onFragmentChanged clears MainActivity's
            // lock, closes an open menu and hides the loading indicator.
            back_button.setVisibility(View.INVISIBLE);
            mainActivity.onFragmentChanged();
        }
        else {
            // As a pushed modal, the back button takes the menu button's place.
            menu_button.setVisibility(View.INVISIBLE);
        }

        return myFragmentView;
    }

    @SuppressLint("DefaultLocale")
    private void search(String text) {
        // Same normalisation as the area picker: upper case, hiragana to katakana, then Latin
        // letters to full width.
        keyword = AreaConfigFragment.halfWidthToFullWidth(AreaConfigFragment.hiraganaToKatakana(text.toUpperCase()));
        // An empty result becomes null, so an empty bar and no search are treated alike.
        if (keyword.equals("")) {
            keyword = null;
        }
        // The three tests form a null-aware inequality. Typing "ab" into an empty bar (null to
        // "ＡＢ") or clearing it ("ＡＢ" to null) rebuilds the list; an edit that normalises to the
        // same keyword does not.
        if (
            (lastKeyword == null && keyword != null) ||
            (lastKeyword != null && keyword == null) ||
            (keyword != null && !keyword.equals(lastKeyword))
        ) {
            lastKeyword = keyword;
            loadDictionary();
        }
    }

    @SuppressLint("DefaultLocale")
    private void loadDictionary() {
        // Clearing the old adapter empties the list view before the new adapter is set.
        if (adapter != null) {
            adapter.clear();
        }

        ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
        // Every entry needs a "name", since toUpperCase is called on it.
        for (int i = 0; i < dictionaryArray.size(); i++) {
            HashMap<String, String> item = dictionaryArray.get(i);
            // The name gets the same normalisation as the keyword, so hiragana input finds
            // katakana names and lower case finds upper case.
            String name = AreaConfigFragment.halfWidthToFullWidth(AreaConfigFragment.hiraganaToKatakana(item.get("name").toUpperCase()));
            // Substring match against the normalised name; a null keyword shows every entry.
            if (keyword == null || name.indexOf(keyword) != -1) {
                data.add(item);
            }
        }

        // Resource id 0 is never inflated, because getView builds each row itself.
        adapter = new ArrayAdapter<HashMap<String, String>>(mainActivity, 0, data) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View cell = convertView;
                if (cell == null) {
                    // Sized and scaled only when first inflated, so recycled cells are not scaled
                    // twice.
                    cell = mainActivity.getLayoutInflater().inflate(R.layout.dictionary_cell, null);
                    // Rows are 44 units tall scaled by factor, so 66 pixels at factor 1.5.
                    cell.setLayoutParams(new AbsListView.LayoutParams(
                            width, (int) (44 * factor)));
                    TextView name_label = (TextView) cell.findViewById(R.id.name_label);
                    name_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, name_label.getTextSize() * factor);
                }
                HashMap<String, String> item = getItem(position);

                // icon
                String imgname = "image_type" + item.get("typeID");
                if (fileNames.get(imgname) == null) {
                    imgname = "image_type_default";
                }

                ImageView icon_view = (ImageView) cell.findViewById(R.id.icon_view);
                // The bitmap is decoded from file each time a row is bound; a null from decodeFile
                // leaves the icon empty.
                icon_view.setImageBitmap(mainActivity.decodeFile(imgname));

                // name
                TextView name_label = (TextView) cell.findViewById(R.id.name_label);
                name_label.setText(item.get("name"));

                return cell;
            }
            @Override
            public boolean isEnabled(int position) {
                // Every row accepts taps.
                return true;
            }
        };
        listView.setAdapter(adapter);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = null;
        // MainActivity.addModal and removeModal set these transitions. On opening, the new screen
        // slides in from the right and the old one out to the left; closing reverses both.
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
            // Any other transition falls back to the default behaviour.
            anim = super.onCreateAnimation(transit, enter, nextAnim);
        }
        return anim;
    };

    /**
     * Called at the start of each tap action. The Handler uses the looper of the thread that
     * handles the clicks, so the reset runs on that same thread.
     */
    private void setLock() {
        // The lock clears itself after 500 ms on the main thread.
        locked = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                locked = false;
            }
        }, 500);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the adapter and parsed data while the view is gone; onCreateView parses the file
        // again.
        if (listView != null) {
            listView.setAdapter(null);
        }
        adapter = null;
        listView = null;
        dictionaryArray = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails for any other host activity, so this fragment works only inside
        // MainActivity.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // A press darkens the icon with a translucent black filter; release or cancel restores the
        // tint.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView)view).setColorFilter(Color.argb(100, 0, 0, 0));
        }
        else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            ((ImageView)view).setColorFilter(mainActivity.iconsColor, PorterDuff.Mode.SRC_IN);
        }
        return false;
    }
}
