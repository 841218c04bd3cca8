/*
 * Builds a screen that lists contacts grouped by category. The data is parsed from a plist file
 * located through MainActivity's fileNames map. Every size from the layouts is scaled by factor,
 * the container width divided by 320. Optional arguments pick the row to scroll to ("anchor",
 * "subAnchor") and whether to show a back button instead of the menu button ("pushed"). The menu
 * and back buttons share a short lock against repeated taps. mainActivity is set in onAttach, and
 * onCreateView depends on it.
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

public class ContactFragment extends Fragment implements View.OnTouchListener {
  /**
   * Assigned in onAttach, so it is set before onCreateView reads the container size, fileNames and
   * resources through it.
   */
  private MainActivity mainActivity;
  /**
   * True for 500 ms after a menu or back tap (see setLock), during which further taps on either
   * button are ignored.
   */
  private boolean locked = false;
  private int width;
  private int height;
  /**
   * Scale from a 320 px base width; a 640 px wide container gives 2.0, and every layout size
   * multiplied by it doubles.
   */
  private float factor;
  private HashMap<String, String> fileNames;
  /**
   * Category ID to scroll to; subAnchor narrows it to a contact ID within that category. Both
   * default to 0 when no arguments are given.
   */
  private int anchor = 0;
  private int subAnchor = 0;
  /**
   * Position in the flattened contact list that the ListView is scrolled to once the list is
   * built.
   */
  private int indexNumber = 0;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_contact, container, false);
    this.width = mainActivity.mainContainer.getWidth();
    this.height = mainActivity.mainContainer.getHeight();
    this.factor = this.width / 320f;

    TextView titleLabel = (TextView)view.findViewById(R.id.title_label);
    // getTextSize returns pixels, so multiplying it and setting it back in PX units scales the
    // layout's own size rather than a fixed one.
    titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize()*factor);

    FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
    // Only the height is scaled; the width from the layout is kept.
    toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height * factor)));

    ImageButton menuButton = (ImageButton)view.findViewById(R.id.menu_button);
    menuButton.setColorFilter(0xFF00A0E9, PorterDuff.Mode.SRC_IN);
    menuButton.setLayoutParams(new FrameLayout.LayoutParams((int)(menuButton.getLayoutParams().width * factor), LinearLayout.LayoutParams.MATCH_PARENT));
    menuButton.setPadding((int)(menuButton.getPaddingLeft()*factor), 0, (int)(menuButton.getPaddingRight()*factor), 0);
    // The touch listener only tints the icon while pressed and returns false, so the click
    // listener below still runs.
    menuButton.setOnTouchListener(this);
    menuButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (locked) return;
        setLock();

        mainActivity.showMenu();
      }
    });

    Button backButton = (Button)view.findViewById(R.id.back_button);
    Bitmap bitmap = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
    Matrix matrix = new Matrix();
    matrix.postRotate(180);
    // Rotating the arrow by 180 degrees makes it point the other way for the back button.
    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    Canvas canvas = new Canvas(bitmap);
    // SRC_IN keeps the bitmap's alpha and replaces its colour, so only the arrow's opaque pixels
    // take the tint.
    canvas.drawColor(0xFF00A0E9, PorterDuff.Mode.SRC_IN);
    Drawable drawable = new BitmapDrawable(mainActivity.getResources(), bitmap);
    // The drawable is drawn at a third of the bitmap's size times factor; a 60 px bitmap with
    // factor 2.0 is drawn at 40 px.
    drawable.setBounds(0, 0, (int)(bitmap.getWidth() * factor / 3.0f), (int)(bitmap.getHeight() * factor / 3.0f));
    backButton.setCompoundDrawables(drawable, null, null, null);
    backButton.setLayoutParams(new FrameLayout.LayoutParams((int)(backButton.getLayoutParams().width * factor), LinearLayout.LayoutParams.MATCH_PARENT));
    backButton.setPadding((int)(backButton.getPaddingLeft()*factor), 0, (int)(backButton.getPaddingRight()*factor), 0);
    backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize()*factor);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (locked) return;
        setLock();

        // fragment is this fragment, held in a field so the anonymous listener can pass it.
        mainActivity.removeModal(fragment);
      }
    });

    // Map from the logical name "data_contact3" to the name of the stored file opened below.
    this.fileNames = mainActivity.fileNames;

    if(this.getArguments() != null) {
      anchor = this.getArguments().getInt("anchor", 0);
      subAnchor = this.getArguments().getInt("subAnchor", 0);
    }
    try {
      PlistParser plist = new PlistParser();
      // The root is expected to be a list of category dictionaries, each with "category",
      // "categoryID" and a "contacts" list. A missing file or a null value leaves the list unset
      // and skips straight to the button setup after the catch blocks.
      ArrayList<HashMap<String, Object>> categories = (ArrayList<HashMap<String, Object>>)plist.parse(mainActivity.openFileInput(fileNames.get("data_contact3")));

      // Flattened rows: for each category, a header entry followed by its contacts. Headers and
      // contacts share one list so a single adapter position indexes both.
      ArrayList<HashMap<String, Object>> contacts = new ArrayList<HashMap<String, Object>>();
      for (int i=0; i<categories.size(); i++) {
        HashMap<String, Object> header = new HashMap<String, Object>();
        header.put("name", (String)categories.get(i).get("category"));
        // Any non-null "isCategory" makes getView use the separator layout for this entry.
        header.put("isCategory", "1");
        contacts.add(header);
        // A matching category scrolls to its header unless a contact match below overrides it.
        if (Integer.parseInt((String)categories.get(i).get("categoryID")) == anchor) {
          indexNumber = contacts.size()-1;
        }

        ArrayList<HashMap<String, Object>> categoryContacts = (ArrayList<HashMap<String, Object>>)categories.get(i).get("contacts");
        for (int j=0; j<categoryContacts.size(); j++) {
          contacts.add(categoryContacts.get(j));
          // Example: category 1 with two contacts, then category 2 with contact 5; with anchor 2
          // and subAnchor 5 the header match sets index 3, then this match sets 4.
          if (Integer.parseInt((String)categories.get(i).get("categoryID")) == anchor && Integer.parseInt((String)categoryContacts.get(j).get("contactID")) == subAnchor) {
            indexNumber = contacts.size()-1;
          }
        }
      }
      ListView listView = (ListView)view.findViewById(R.id.contact_list_view);
      // Resource 0 is passed because getView inflates its own layouts and never uses the adapter's
      // default.
      ArrayAdapter<HashMap<String, Object>> adapter = new ArrayAdapter<HashMap<String, Object>>(mainActivity, 0, contacts) {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
          HashMap<String, Object> map = getItem(position);
          int layout = map.get("isCategory") == null ? R.layout.contact_cell : R.layout.separator;
          View row;
          // A recycled row is reused only when the check passes; otherwise a fresh row is
          // inflated.
          if (convertView == null || convertView.getId() != layout) {
            row = mainActivity.getLayoutInflater().inflate(layout, null);
            TextView textLabel = (TextView) row.findViewById(R.id.text_label);
            // Scaling is applied only to freshly inflated rows, so a reused row is not scaled a
            // second time.
            textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLabel.getTextSize() * factor);

            if (layout == R.layout.contact_cell) {
              LinearLayout.LayoutParams params0 = (LinearLayout.LayoutParams) textLabel.getLayoutParams();
              // Top and bottom margins are scaled from the layout values, and left and right are
              // set to 0; the same step repeats for each label below.
              params0.setMargins(0, (int) (((LinearLayout.LayoutParams) textLabel.getLayoutParams()).topMargin * factor), 0, (int) (((LinearLayout.LayoutParams) textLabel.getLayoutParams()).bottomMargin * factor));
              textLabel.setLayoutParams(params0);

              TextView telLabel = (TextView) row.findViewById(R.id.tel_label);
              telLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, telLabel.getTextSize() * factor);
              LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) telLabel.getLayoutParams();
              params1.setMargins(0, (int) (((LinearLayout.LayoutParams) telLabel.getLayoutParams()).topMargin * factor), 0, (int) (((LinearLayout.LayoutParams) telLabel.getLayoutParams()).bottomMargin * factor));
              telLabel.setLayoutParams(params1);

              TextView faxLabel = (TextView) row.findViewById(R.id.fax_label);
              faxLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, faxLabel.getTextSize() * factor);
              LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) faxLabel.getLayoutParams();
              params2.setMargins(0, (int) (((LinearLayout.LayoutParams) faxLabel.getLayoutParams()).topMargin * factor), 0, (int) (((LinearLayout.LayoutParams) faxLabel.getLayoutParams()).bottomMargin * factor));
              faxLabel.setLayoutParams(params2);

              TextView mailLabel = (TextView) row.findViewById(R.id.mail_label);
              mailLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, mailLabel.getTextSize() * factor);
              LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) mailLabel.getLayoutParams();
              params3.setMargins(0, (int) (((LinearLayout.LayoutParams) mailLabel.getLayoutParams()).topMargin * factor), 0, (int) (((LinearLayout.LayoutParams) mailLabel.getLayoutParams()).bottomMargin * factor));
              mailLabel.setLayoutParams(params3);

              TextView urlLabel = (TextView) row.findViewById(R.id.url_label);
              urlLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, urlLabel.getTextSize() * factor);
              LinearLayout.LayoutParams params4 = (LinearLayout.LayoutParams) urlLabel.getLayoutParams();
              params4.setMargins(0, (int) (((LinearLayout.LayoutParams) urlLabel.getLayoutParams()).topMargin * factor), 0, (int) (((LinearLayout.LayoutParams) urlLabel.getLayoutParams()).bottomMargin * factor));
              urlLabel.setLayoutParams(params4);

              TextView commentLabel = (TextView) row.findViewById(R.id.comment_label);
              commentLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, commentLabel.getTextSize() * factor);
              LinearLayout.LayoutParams params5 = (LinearLayout.LayoutParams) commentLabel.getLayoutParams();
              params5.setMargins(0, (int) (((LinearLayout.LayoutParams) commentLabel.getLayoutParams()).topMargin * factor), 0, (int) (((LinearLayout.LayoutParams) commentLabel.getLayoutParams()).bottomMargin * factor));
              commentLabel.setLayoutParams(params5);

              Button addressButton = (Button) row.findViewById(R.id.address_button);
              addressButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, addressButton.getTextSize() * factor);
              LinearLayout.LayoutParams params6 = (LinearLayout.LayoutParams) addressButton.getLayoutParams();
              params6.setMargins(0, (int) (((LinearLayout.LayoutParams) addressButton.getLayoutParams()).topMargin * factor), 0, (int) (((LinearLayout.LayoutParams) addressButton.getLayoutParams()).bottomMargin * factor));
              addressButton.setLayoutParams(params6);
            } else {
              // Separator rows are fixed at a 320 by 20 base size; with factor 2.0 that is 640 by
              // 40 px.
              row.setLayoutParams(new AbsListView.LayoutParams((int)(320*factor), (int)(20*factor)));
            }
          } else {
            row = convertView;
          }

          TextView textLabel = (TextView) row.findViewById(R.id.text_label);
          textLabel.setText((CharSequence) map.get("name"));

          if (layout == R.layout.contact_cell) {
            LinearLayout cell = (LinearLayout) row.findViewById(R.id.cell);
            // Padding is set on every bind, so reused and new cells look the same.
            cell.setPadding(0, (int) (8 * factor), 0, (int) (8 * factor));

            Button addressButton = (Button) row.findViewById(R.id.address_button);
            TextView telLabel = (TextView) row.findViewById(R.id.tel_label);
            TextView faxLabel = (TextView) row.findViewById(R.id.fax_label);
            TextView mailLabel = (TextView) row.findViewById(R.id.mail_label);
            TextView urlLabel = (TextView) row.findViewById(R.id.url_label);
            TextView commentLabel = (TextView) row.findViewById(R.id.comment_label);
            // The prefixes are part of the text, so Linkify below scans "TEL:..." and similar
            // strings for numbers, addresses and URLs.
            telLabel.setText("TEL:" + map.get("tel"));
            faxLabel.setText("FAX:" + map.get("fax"));
            mailLabel.setText("Mail:" + map.get("mail"));
            urlLabel.setText("Web:" + map.get("url"));
            commentLabel.setText((CharSequence) map.get("comment"));

            Linkify.addLinks(telLabel, Linkify.PHONE_NUMBERS);
            // Link colour is set after addLinks so the new link spans use the tint colour.
            telLabel.setLinkTextColor(getResources().getColor(R.color.tint));
            Linkify.addLinks(mailLabel, Linkify.EMAIL_ADDRESSES);
            mailLabel.setLinkTextColor(getResources().getColor(R.color.tint));
            Linkify.addLinks(urlLabel, Linkify.WEB_URLS);
            urlLabel.setLinkTextColor(getResources().getColor(R.color.tint));


            // Each field is hidden when its value is an empty string. The casts require every one
            // of these keys to hold a String.
            addressButton.setVisibility(((String)map.get("address")).equals("") ? View.GONE : View.VISIBLE);
            telLabel.setVisibility(((String)map.get("tel")).equals("") ? View.GONE : View.VISIBLE);
            faxLabel.setVisibility(((String)map.get("fax")).equals("") ? View.GONE : View.VISIBLE);
            mailLabel.setVisibility(((String)map.get("mail")).equals("") ? View.GONE : View.VISIBLE);
            urlLabel.setVisibility(((String)map.get("url")).equals("") ? View.GONE : View.VISIBLE);
            commentLabel.setVisibility(((String)map.get("comment")).equals("") ? View.GONE : View.VISIBLE);

            addressButton.setText((String)map.get("address"));
            addressButton.setPaintFlags(addressButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            // Copied into final locals so the click listener keeps this row's values even after
            // the row is rebound.
            final String name = (String)map.get("name");
            final String lat = (String)map.get("lat");
            final String lng = (String)map.get("lng");
            addressButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // With lat "35.0", lng "139.0" and name "Office", the URI is
                // geo:0,0?q=35.0,139.0(Office). Below that SDK level the "(name)" label is left
                // off.
                intent.setData(Uri.parse("geo:0,0?q="+lat+","+lng+(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? "("+name+")":"")));
                startActivity(intent);
              }
            });
            // Enabled state and colour are reset on every bind, so a reused row cannot carry over
            // another row's state.
            addressButton.setEnabled(true);
            addressButton.setTextColor(getResources().getColor(R.color.tint));
          }

          return row;
        }
        @Override
        public boolean isEnabled(int position) {
          // Every row reports itself as disabled, so the list never treats a row as clickable or
          // selectable.
          return false;
        }
      };
      listView.setAdapter(adapter);
      // Scrolls to the header or contact found for anchor and subAnchor, or to row 0 when nothing
      // matched.
      listView.setSelection(indexNumber);

      menuButton.setImageBitmap(mainActivity.decodeFile("icon_menu@2x"));
    } catch (FileNotFoundException e) {
    } catch (NullPointerException e) {
    }

    // A pushed screen hides the menu button and keeps the back button. Otherwise the back button
    // is hidden and MainActivity is notified of the change.
    if(this.getArguments() != null && this.getArguments().getBoolean("pushed", false)) {
      menuButton.setVisibility(View.INVISIBLE);
    } else {
      backButton.setVisibility(View.INVISIBLE);
      mainActivity.onFragmentChanged();
    }

    return view;
  }

  @Override
  public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
    // Opening slides the new screen in from the right and the old one out to the left; closing
    // reverses both directions.
    if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
      if (enter) {
        return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
      } else {
        return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
      }
    } else if(transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
      if (enter) {
        return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
      } else {
        return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
      }
    }
    // Any other transit falls back to the default animation handling.
    return super.onCreateAnimation(transit, enter, nextAnim);
  }

  private void setLock() {
    locked = true;
    // The Handler is created on the calling thread, so the unlock runs on that thread's looper 500
    // ms later.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        locked = false;
      }
    }, 500);
  }

  /**
   * Initialised to this when the object is constructed, so it is set before any listener can run.
   */
  private Fragment fragment = this;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The host activity must be a MainActivity or this cast throws.
    mainActivity = (MainActivity) activity;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Pressing darkens the icon; lifting or cancelling restores the tint set in onCreateView.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      ((ImageView)v).setColorFilter(Color.argb(100, 0, 0, 0));
    } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
      ((ImageView) v).setColorFilter(0xFF00A0E9, PorterDuff.Mode.SRC_IN);
    }
    // Returning false leaves the event unconsumed, so normal click handling still happens.
    return false;
  }
}
