/*
 * Builds a list of contact entries grouped into categories, read from a plist file that the
 * activity's fileNames map lists under data_trader. onCreateView flattens the categories into
 * header rows and entry rows, scales sizes by the container width over 320, and scrolls to the row
 * chosen by the anchor and subAnchor arguments. The activity stored in onAttach supplies sizes,
 * file names, icons and the menu and close calls, so attachment must come first. A lock flag is
 * set on a tap and cleared 500 ms later, so the menu and back buttons ignore repeated taps.
 */
package jp.selmetia.app.Selmetia0028;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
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

public class TraderFragment extends Fragment implements View.OnTouchListener{
    /**
     * Set in onAttach and used by onCreateView and the list cells, so it is null before
     * attachment.
     */
    private MainActivity mainActivity;
    /**
     * True for 500 ms after a menu or back tap, and both click handlers return early while it is
     * set.
     */
    private boolean locked = false;
    /**
     * Ratio of the container width to 320, applied to text sizes, margins, paddings and widths.
     * For example, a 480 px wide container gives 1.5.
     */
    private float factor;
    /**
     * Category id to scroll to, read from the arguments, and 0 when absent.
     */
    private int anchor = 0;
    /**
     * Entry id to scroll to, matched only inside the anchor category.
     */
    private int subAnchor = 0;
    /**
     * Position in the flattened row list passed to setSelection. It stays 0, the top, when nothing
     * matches.
     */
    private int indexNumber = 0;
    private int height;
    private int width;
    /**
     * Maps file keys to stored file names and is taken from the activity; data_trader names the
     * list data.
     */
    private HashMap<String, String> fileNames;

    /**
     * Open transitions slide the incoming fragment in from the right and the outgoing one out to
     * the left. Close transitions run the mirror image, and any other transit falls back to the
     * default.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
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
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    /**
     * Inflates the layout, scales the toolbar and buttons, builds the list from the data file, and
     * shows either the menu button or the back button depending on the pushed argument.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_trader, container, false);
        // The container must already be laid out, since a width of 0 gives factor 0 and every
        // scaled size collapses to 0.
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        factor = (float)width / 320.0f;
        TextView titleLabel = (TextView)view.findViewById(R.id.title_label);
        // getTextSize returns pixels, so the size is set back in pixels and the scale is applied
        // exactly once.
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);
        FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
        // Only the toolbar height is scaled, and its width stays as declared.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height * factor)));
        // メニューボタン
        ImageButton menuButton = (ImageButton)view.findViewById(R.id.menu_button);
        // SRC_IN repaints the icon's opaque pixels in this single opaque color while keeping its
        // shape.
        menuButton.setColorFilter(0xFF00A0E9, PorterDuff.Mode.SRC_IN);
        menuButton.setLayoutParams(new FrameLayout.LayoutParams((int)(menuButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
        menuButton.setPadding((int)(menuButton.getPaddingLeft() * factor), 0, (int)(menuButton.getPaddingRight() * factor), 0);
        // The touch listener only changes the icon tint on press and release, and clicks are still
        // handled by the click listener below.
        menuButton.setOnTouchListener(this);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ロック中はタップをブロック
                if (locked) return;
                // The lock is set before the menu opens, so a second tap within 500 ms is dropped.
                setLock();
                mainActivity.showMenu();
            }
        });
        // 戻るボタン
        final Button backButton = (Button)view.findViewById(R.id.back_button);
        // The back arrow reuses the right-arrow image, rotated 180 degrees and tinted the same way
        // as the menu icon.
        Bitmap bmpOriginal = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix mtx= new Matrix();
        mtx.postRotate(180);
        Bitmap rotatedBMP = Bitmap.createBitmap(bmpOriginal, 0, 0, bmpOriginal.getWidth(), bmpOriginal.getHeight(), mtx, true);
        Canvas canvas = new Canvas(rotatedBMP);
        canvas.drawColor(0xFF00A0E9, PorterDuff.Mode.SRC_IN);
        Drawable d = new BitmapDrawable(mainActivity.getResources(), rotatedBMP);
        // The bounds give the drawn size, a third of the bitmap size times factor. For example, a
        // 60 px bitmap with factor 1.5 draws at 30 px.
        d.setBounds(0, 0, (int)(rotatedBMP.getWidth() * factor / 3.0f), (int)(rotatedBMP.getHeight() * factor / 3.0f));
        backButton.setCompoundDrawables(d, null, null, null);
        backButton.setLayoutParams(new FrameLayout.LayoutParams((int)(backButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
        backButton.setPadding((int)(backButton.getPaddingLeft() * factor), 0, (int)(backButton.getPaddingRight() * factor), 0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
        // Captures the fragment for the inner click listener, where this would refer to the
        // listener.
        final TraderFragment that = this;
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ロック中はタップをブロック
                if (locked) return;
                setLock();
                // Closes this fragment through the activity, and the lock keeps a double tap from
                // asking twice.
                mainActivity.removeModal(that);
            }
        });
        fileNames = mainActivity.fileNames;
        // Without arguments, both anchors stay 0.
        if (getArguments() != null) {
            anchor = getArguments().getInt("anchor", 0);
            subAnchor = getArguments().getInt("subAnchor", 0);
        }
        // 業者データファイルの読み込み
        try {
            PlistParser parser = new PlistParser();
            // The plist root is cast to a list of category maps, each holding category, categoryID
            // as text, and an addresses list of entry maps.
            ArrayList parsedList = (ArrayList)parser.parse(mainActivity.openFileInput(fileNames.get("data_trader")));
            final ArrayList rows = new ArrayList();
            // Example: category 1 with two entries and category 2 with three gives the rows
            // header1, e, e, header2, e, e, e. Anchor 2 selects 3, and anchor 2 with the second
            // entry's addressID as subAnchor selects 5.
            for (int i = 0; i < parsedList.size(); i++) {
                // Header rows are built maps holding only a name and the isCategory marker, which
                // getView uses to pick the separator layout.
                HashMap row = new HashMap();
                HashMap categoryRow = (HashMap)parsedList.get(i);
                row.put("name", (String)categoryRow.get("category"));
                row.put("isCategory", "1");
                rows.add(row);
                // categoryID is stored as text and parsed here, and non-numeric text throws
                // NumberFormatException.
                int categoryID = Integer.parseInt((String)categoryRow.get("categoryID"));
                if (categoryID == anchor) {
                    // Points at the header row when the category matches, and a matching entry
                    // further down then overrides it.
                    indexNumber = rows.size() - 1;
                }
                ArrayList addresses = (ArrayList)categoryRow.get("addresses");
                for (int j = 0; j < addresses.size(); j++) {
                    // Entry maps are added as they are, so getView reads their keys directly.
                    rows.add(addresses.get(j));
                    if (categoryID == anchor && Integer.parseInt((String)((HashMap)addresses.get(j)).get("addressID")) == subAnchor) {
                        indexNumber = rows.size() - 1;
                    }
                }
            }
            // Two row types share one adapter, and with resource 0 every view is built in getView.
            ArrayAdapter adapter = new ArrayAdapter(mainActivity, 0, rows) {
                // No row is selectable or clickable as a list item, so taps reach only the address
                // button inside entry rows.
                public boolean isEnabled(int position) {
                    return false;
                }
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    final HashMap item = (HashMap) getItem(position);
                    // Rows lacking isCategory are entries, and header rows use the separator
                    // layout.
                    int layoutID = item.get("isCategory") == null ? R.layout.trader_cell : R.layout.separator;
                    View rtnView;
                    // A recycled view is reused only when its id equals the chosen layout resource
                    // id; otherwise a new one is inflated. Scaling runs only on new views because
                    // each step multiplies the current size, so repeating it would compound.
                    if (convertView == null || convertView.getId() != layoutID) {
                        rtnView = mainActivity.getLayoutInflater().inflate(layoutID, null);
                        TextView textLabel = (TextView)rtnView.findViewById(R.id.text_label);
                        textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLabel.getTextSize() * factor);
                        if (layoutID == R.layout.trader_cell) {
                            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) textLabel.getLayoutParams();
                            // Top and bottom margins are scaled from the layout's values, while
                            // left and right margins are set to 0.
                            param.setMargins(0, (int)(((MarginLayoutParams)textLabel.getLayoutParams()).topMargin * factor), 0, (int)(((MarginLayoutParams)textLabel.getLayoutParams()).bottomMargin * factor));
                            textLabel.setLayoutParams(param);
                            TextView telLabel = (TextView)rtnView.findViewById(R.id.tel_label);
                            telLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, telLabel.getTextSize() * factor);
                            param = (LinearLayout.LayoutParams) telLabel.getLayoutParams();
                            param.setMargins(0, (int)(((MarginLayoutParams)telLabel.getLayoutParams()).topMargin * factor), 0, (int)(((MarginLayoutParams)telLabel.getLayoutParams()).bottomMargin * factor));
                            telLabel.setLayoutParams(param);
                            TextView faxLabel = (TextView)rtnView.findViewById(R.id.fax_label);
                            faxLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, faxLabel.getTextSize() * factor);
                            param = (LinearLayout.LayoutParams) faxLabel.getLayoutParams();
                            param.setMargins(0, (int)(((MarginLayoutParams)faxLabel.getLayoutParams()).topMargin * factor), 0, (int)(((MarginLayoutParams)faxLabel.getLayoutParams()).bottomMargin * factor));
                            faxLabel.setLayoutParams(param);
                            TextView urlLabel = (TextView)rtnView.findViewById(R.id.url_label);
                            urlLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, urlLabel.getTextSize() * factor);
                            param = (LinearLayout.LayoutParams) urlLabel.getLayoutParams();
                            param.setMargins(0, (int)(((MarginLayoutParams)urlLabel.getLayoutParams()).topMargin * factor), 0, (int)(((MarginLayoutParams)urlLabel.getLayoutParams()).bottomMargin * factor));
                            urlLabel.setLayoutParams(param);
                            TextView commentLabel = (TextView)rtnView.findViewById(R.id.comment_label);
                            commentLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, commentLabel.getTextSize() * factor);
                            param = (LinearLayout.LayoutParams) commentLabel.getLayoutParams();
                            param.setMargins(0, (int)(((MarginLayoutParams)commentLabel.getLayoutParams()).topMargin * factor), 0, (int)(((MarginLayoutParams)commentLabel.getLayoutParams()).bottomMargin * factor));
                            commentLabel.setLayoutParams(param);
                            Button addressButton = (Button)rtnView.findViewById(R.id.address_button);
                            addressButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, addressButton.getTextSize() * factor);
                            param = (LinearLayout.LayoutParams) addressButton.getLayoutParams();
                            param.setMargins(0, (int)(((MarginLayoutParams)addressButton.getLayoutParams()).topMargin * factor), 0, (int)(((MarginLayoutParams)addressButton.getLayoutParams()).bottomMargin * factor));
                            addressButton.setLayoutParams(param);
                        } else {
                            // Header rows get a fixed 320 by 20 design size scaled by factor, for
                            // example 480 by 30 px at factor 1.5.
                            AbsListView.LayoutParams param = new AbsListView.LayoutParams((int)(320.0f * factor), (int)(20.0f * factor));
                            rtnView.setLayoutParams(param);
                        }
                    } else {
                        rtnView = convertView;
                    }
                    // From here on the code runs on every bind, for new and recycled views alike,
                    // filling the row from this item.
                    TextView textLabel = (TextView) rtnView.findViewById(R.id.text_label);
                    textLabel.setText((String)item.get("name"));
                    if (layoutID == R.layout.trader_cell) {
                        LinearLayout cell = (LinearLayout) rtnView.findViewById(R.id.cell);
                        // Padding is set to an absolute value rather than multiplied, so repeated
                        // binds keep it at 8 design units.
                        cell.setPadding(0, (int)(8.0f * factor), 0, (int)(8.0f * factor));
                        Button addressButton = (Button) rtnView.findViewById(R.id.address_button);
                        final TextView telLabel = (TextView) rtnView.findViewById(R.id.tel_label);
                        TextView faxLabel = (TextView) rtnView.findViewById(R.id.fax_label);
                        TextView urlLabel = (TextView) rtnView.findViewById(R.id.url_label);
                        TextView commentLabel = (TextView) rtnView.findViewById(R.id.comment_label);
                        // The tel, fax, url, comment, address and ad values must be non-null
                        // strings, because the checks below call equals on each.
                        telLabel.setText("TEL:" + (String) item.get("tel"));
                        faxLabel.setText("FAX:" + (String) item.get("fax"));
                        urlLabel.setText("Web:" + (String) item.get("url"));
                        commentLabel.setText((String) item.get("comment"));
                        // Phone and web text become tappable links only for items whose ad value
                        // is 1.
                        if (((String)item.get("ad")).equals("1")) {
                            Linkify.addLinks(telLabel, Linkify.PHONE_NUMBERS);
                            int tintColor = getResources().getColor(R.color.tint);
                            telLabel.setLinkTextColor(tintColor);
                            Linkify.addLinks(urlLabel, Linkify.WEB_URLS);
                            urlLabel.setLinkTextColor(tintColor);
                        }
                        // An empty string hides the matching view, so an entry shows only the
                        // fields it has.
                        addressButton.setVisibility(((String) item.get("address")).equals("") ? View.GONE : View.VISIBLE);
                        telLabel.setVisibility(((String) item.get("tel")).equals("") ? View.GONE : View.VISIBLE);
                        faxLabel.setVisibility(((String) item.get("fax")).equals("") ? View.GONE : View.VISIBLE);
                        urlLabel.setVisibility(((String) item.get("url")).equals("") ? View.GONE : View.VISIBLE);
                        commentLabel.setVisibility(((String) item.get("comment")).equals("") ? View.GONE : View.VISIBLE);
                        addressButton.setText((String) item.get("address"));
                        addressButton.setPaintFlags(addressButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        // These final locals give the listener this bind's values, and rebinding a
                        // recycled view installs a new listener.
                        final String name = (String) item.get("name");
                        final String lat = (String) item.get("lat");
                        final String lng = (String) item.get("lng");
                        addressButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent i = new Intent();
                                i.setAction(Intent.ACTION_VIEW);
                                // Opens a map app through a geo URI. For example, lat 35.0, lng
                                // 139.0 and name Shop give geo:0,0?q=35.0,139.0(Shop), with the
                                // label in parentheses added only on API 14 and later.
                                i.setData(Uri.parse("geo:0,0?q=" + lat + "," + lng + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? ("(" + name + ")") : "")));
                                startActivity(i);
                            }
                        });
                        addressButton.setEnabled(true);
                        addressButton.setTextColor(getResources().getColor(R.color.tint));
                    }
                    return rtnView;
                }
            };
            ListView listView = (ListView)view.findViewById(R.id.trader_list_view);
            listView.setAdapter(adapter);
            // Scrolls so the anchor row is at the top, or to index 0 when no anchor matched.
            listView.setSelection(indexNumber);
            // Runs only when the list loaded, and is skipped when either exception below is
            // caught.
            menuButton.setImageBitmap(mainActivity.decodeFile("icon_menu@2x"));
        } catch (FileNotFoundException e) {
        } catch (NullPointerException e) {}
        // Reached even when loading failed. A pushed fragment shows only the back button;
        // otherwise only the menu button shows and the activity is told the fragment changed.
        if (getArguments() != null && getArguments().getBoolean("pushed", false)) {
            menuButton.setVisibility(View.INVISIBLE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
            mainActivity.onFragmentChanged();
        }
        return view;
    }

    /**
     * Sets locked and clears it 500 ms later through a Handler bound to the calling thread's
     * looper, which is the UI thread for click handlers.
     */
    private void setLock() {
        locked = true;
        Handler handler = new Handler();
        // 500ms後にunlock
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                locked = false;
            }
        }, 500);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be MainActivity, since any other activity makes this cast throw
        // ClassCastException.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // A press darkens the icon with a translucent black filter, and release or cancel restores
        // the tint. The view must be an ImageView, which holds for the menu button, the only view
        // registered.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView) view).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            ((ImageView) view).setColorFilter(0xFF00A0E9, PorterDuff.Mode.SRC_IN);
        }
        // Returning false leaves the event unconsumed, so the click listener still fires.
        return false;
    }
}
