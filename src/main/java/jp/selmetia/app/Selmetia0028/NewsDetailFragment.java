/*
 * Shows one news entry as a modal screen and marks it read. onAttach must run before onCreateView,
 * because the view setup reads the host activity's container size, resources and icon colour.
 * onCreateView fills the date, subject and linkified body from the "news" argument map, and scales
 * every size by the container width over 320. It then calls setRead, which parses read.plist with
 * PlistParser, adds the entry's newsID, rewrites the file, and asks TopFragment to refresh its new
 * mark. The back button and setLock share the locked flag, so a second tap within 500 ms is
 * ignored.
 */
package jp.selmetia.app.Selmetia0028;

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
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One news entry shown as a modal; showing it records its newsID in read.plist.
 */
public class NewsDetailFragment extends Fragment implements View.OnTouchListener {

    /**
     * Set in onAttach and read throughout onCreateView and setRead, so the fragment must be
     * attached before its view is created.
     */
    private MainActivity mainActivity;
    /**
     * The map passed under "news"; its keys "date", "subject", "body" and "newsID" are read as
     * strings.
     */
    private HashMap<String, String> news;
    private int width;
    private int height;
    /**
     * Every size from the XML layout is multiplied by this value once per onCreateView.
     */
    private float factor;
    /**
     * True while a back tap is being handled; setLock clears it after 500 ms.
     */
    private boolean locked = false;

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup container, Bundle savedInstanceState) {
        View myFragmentView = layoutinflater.inflate(R.layout.fragment_news_detail, container, false);

        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        // Scale from the 320-wide design: a 640-pixel container gives factor 2.0.
        factor = (float)width / 320;

        // Requires a "news" map in the arguments (newsID, subject, date, body).
        news = (HashMap<String, String>) getArguments().getSerializable("news");

        FrameLayout toolbar = (FrameLayout) myFragmentView.findViewById(R.id.toolbar);
        // The new params keep the XML width and scale only the height, so a 44 px toolbar at
        // factor 2.0 becomes 88 px.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(
                toolbar.getLayoutParams().width,
                (int) (toolbar.getLayoutParams().height * factor)));

        TextView title_label = (TextView)myFragmentView.findViewById(R.id.title_label);
        // getTextSize returns pixels, so setting the size back in COMPLEX_UNIT_PX scales it
        // exactly: 14 px at factor 1.5 becomes 21 px.
        title_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, title_label.getTextSize() * factor);

        //--------------------------------------------------------------------------------
        LinearLayout news_view = (LinearLayout) myFragmentView.findViewById(R.id.news_view);
        // All four paddings are scaled and truncated to whole pixels.
        news_view.setPadding(
                (int) (news_view.getPaddingLeft() * factor),
                (int) (news_view.getPaddingTop() * factor),
                (int) (news_view.getPaddingRight() * factor),
                (int) (news_view.getPaddingBottom() * factor));

        TextView date_label = (TextView) myFragmentView.findViewById(R.id.date_label);
        date_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, date_label.getTextSize() * factor);
        date_label.setText(news.get("date"));

        TextView subject_label = (TextView) myFragmentView.findViewById(R.id.subject_label);
        subject_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, subject_label.getTextSize() * factor);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) subject_label.getLayoutParams();
        // The left and right margins are set to 0 whatever the XML says; only the top and bottom
        // margins are scaled.
        params.setMargins(0, (int) (params.topMargin * factor), 0, (int) (params.bottomMargin * factor));
        subject_label.setLayoutParams(params);
        subject_label.setText(news.get("subject"));

        TextView body_text_view = (TextView) myFragmentView.findViewById(R.id.body_text_view);
        body_text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, body_text_view.getTextSize() * factor);
        body_text_view.setText(news.get("body"));
        // Runs after setText, so email addresses, phone numbers and web addresses in the body
        // become tappable links.
        Linkify.addLinks(body_text_view, Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.WEB_URLS);

        //--------------------------------------------------------------------------------
        Button back_button = (Button) myFragmentView.findViewById(R.id.back_button);

        // The arrow is decoded from resources each time the view is created.
        Bitmap arrowBmp = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix mat = new Matrix();
        // A half turn makes the right-pointing arrow point left for the back button.
        mat.postRotate(180);

        // The rotated bitmap replaces the decoded one, and the Canvas below paints onto it.
        arrowBmp = Bitmap.createBitmap(arrowBmp, 0, 0, arrowBmp.getWidth(), arrowBmp.getHeight(), mat, true);
        Canvas canvas = new Canvas(arrowBmp);
        // SRC_IN keeps the arrow's alpha shape and replaces its colours with iconsColor.
        canvas.drawColor(mainActivity.iconsColor, PorterDuff.Mode.SRC_IN);

        Drawable arrowDrawable = new BitmapDrawable(mainActivity.getResources(), arrowBmp);
        // The bounds are a third of the bitmap size times factor: a 60 px wide arrow at factor 2.0
        // is drawn 40 px wide. setCompoundDrawables uses these bounds as they are.
        arrowDrawable.setBounds(0, 0,
                (int) (arrowBmp.getWidth() * factor / 3),
                (int) (arrowBmp.getHeight() * factor / 3));
        back_button.setCompoundDrawables(arrowDrawable, null, null, null);
        // The button width is scaled from the XML value, and its height fills the toolbar.
        back_button.setLayoutParams(new FrameLayout.LayoutParams(
                (int) (back_button.getLayoutParams().width * factor),
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The horizontal padding is scaled and the vertical padding is zeroed.
        back_button.setPadding(
                (int) (back_button.getPaddingLeft() * factor),
                0,
                (int) (back_button.getPaddingRight() * factor), 0);
        back_button.setTextSize(TypedValue.COMPLEX_UNIT_PX, back_button.getTextSize() * factor);

        // Inside the anonymous listener, this is the listener itself, so the fragment is captured
        // here for removeModal.
        final NewsDetailFragment that = this;
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps arriving while the lock is set are dropped, so removeModal is called at
                // most once per 500 ms.
                if (locked) return;
                setLock();
                mainActivity.removeModal(that);
            }
        });
        //--------------------------------------------------------------------------------
        setRead(news.get("newsID"));

        // The view is returned only after setRead, so the entry is recorded as soon as the view is
        // built.
        return myFragmentView;
    }

    /**
     * Adds newsID to read.plist (an array of strings in the files directory; a missing file counts
     * as nothing read), then lets Home update its new mark when it is the main screen.
     */
    private void setRead(String newsID) {
        // This stays null when read.plist does not exist, because openFileInput throws and the
        // empty catch swallows it. It also stays null when PlistParser returns null for a file
        // that is not a property list.
        ArrayList<Object> readArray = null;
        try {
            readArray = (ArrayList<Object>) new PlistParser().parse(mainActivity.openFileInput("read.plist"));
        } catch (FileNotFoundException e) {
        }
        // Either case starts from an empty list, so the first entry read creates the file.
        if (readArray == null) {
            readArray = new ArrayList<Object>();
        }

        // A null ID, or one already listed, skips the write entirely, so each ID is stored once.
        if (newsID != null && !readArray.contains(newsID)) {
            readArray.add(newsID);

            // The whole file is rebuilt from the full list, not appended to.
            StringBuffer plist = new StringBuffer();
            plist.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            plist.append("<plist version=\"1.0\">\n");
            plist.append("<array>\n");
            for (int i = 0; i < readArray.size(); i++) {
                // "&" is replaced first so the "&" inside "&lt;" and "&gt;" is not escaped again:
                // "a<b&c" becomes "a&lt;b&amp;c".
                String readID = ((String) readArray.get(i))
                        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                plist.append("\t<string>").append(readID).append("</string>\n");
            }
            plist.append("</array>\n");
            plist.append("</plist>\n");

            try {
                // MODE_PRIVATE replaces the old file. A write failure is swallowed, and the Home
                // refresh below still runs.
                FileOutputStream fos = mainActivity.openFileOutput("read.plist", Context.MODE_PRIVATE);
                fos.write(plist.toString().getBytes("UTF-8"));
                fos.close();
            } catch (IOException e) {
            }
        }

        // Modals live in their own container, so the main container still holds Home when the news
        // was opened from it.
        Fragment fragment = mainActivity.getSupportFragmentManager().findFragmentById(mainActivity.mainContainer.getId());
        // Only a TopFragment in the main container is told to refresh; any other screen there is
        // left alone.
        if (fragment instanceof TopFragment) {
            ((TopFragment) fragment).setNew();
        }
    }

    /**
     * On open, the entering fragment slides in from the right and the leaving one slides out to
     * the left; on close, the directions reverse. Any other transit uses the default.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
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

    private void setLock() {
        // Blocks a second tap for 500 ms so the modal cannot be removed twice.
        locked = true;
        // The Handler binds to the calling thread's looper, here the UI thread of the click, so
        // the reset runs there too.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                locked = false;
            }
        }, 500);
    }

    /**
     * This casts the host to MainActivity, which throws ClassCastException for any other activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
    }

    /**
     * Pressing an ImageView darkens it with a semi-transparent black filter; releasing or
     * cancelling restores the iconsColor tint. Returning false leaves the event to the view, so
     * its click listener still fires.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView)view).setColorFilter(Color.argb(100, 0, 0, 0));
        }
        else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            ((ImageView)view).setColorFilter(mainActivity.iconsColor, PorterDuff.Mode.SRC_IN);
        }
        return false;
    }
}
