/*
 * Builds a detail screen for one item map passed in the "typeItem" argument. It shows the item's
 * name, example text and icon, and renders its "howto" text as HTML in a WebView, with addresses
 * linkified and {text} placeholders turned into links. Layout and font sizes are multiplied by a
 * scale factor taken from the host container's width, and the same factor sizes the back button's
 * tinted arrow. Link taps in the WebView go either to the host's pushMainFragment or to an
 * external ACTION_VIEW intent. The back button asks the host to remove this fragment as a modal.
 */
package jp.selmetia.app.Selmetia0028;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

public class HowToDetailFragment extends Fragment implements View.OnTouchListener {

    /**
     * Host activity, cast in onAttach; the fragment lifecycle runs that before onCreateView, which
     * reads sizes, file names, icon tint and navigation from it.
     */
    private MainActivity mainActivity;
    private HashMap<String, String> typeItem;
    private int width;
    private int height;
    /**
     * Ratio of the container width to a 320-px design width; e.g. a 720-px-wide container gives
     * 2.25, so a 44-px toolbar becomes 99 px.
     */
    private float factor;
    private HashMap<String, String> fileNames;

    @SuppressLint("DefaultLocale")
    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup container, Bundle savedInstanceState) {
        View myFragmentView = layoutinflater.inflate(R.layout.fragment_how_to_detail, container, false);

        // The container must already be laid out, because its measured width drives every scaled
        // size below.
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        factor = (float)width / 320;


        fileNames = mainActivity.fileNames;

        // Unchecked cast; HowToFragment puts the tapped list entry under this key, and the map is
        // read for "name", "example", "howto", "links" and "typeID".
        typeItem = (HashMap<String, String>) getArguments().getSerializable("typeItem");

        FrameLayout toolbar = (FrameLayout) myFragmentView.findViewById(R.id.toolbar);
        // Only the height is scaled; the width from the layout is kept as it is.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(
                toolbar.getLayoutParams().width,
                (int) (toolbar.getLayoutParams().height * factor)));

        TextView title_label = (TextView)myFragmentView.findViewById(R.id.title_label);
        // getTextSize returns pixels, so the new size is set in COMPLEX_UNIT_PX to avoid a second
        // density conversion; the same pattern repeats for each label below.
        title_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, title_label.getTextSize() * factor);

        //--------------------------------------------------------------------------------
        LinearLayout abstractsView = (LinearLayout) myFragmentView.findViewById(R.id.abstracts_view);
        abstractsView.setLayoutParams(new LinearLayout.LayoutParams(
                width, (int) (abstractsView.getLayoutParams().height * factor)));

        TextView name_label = (TextView) myFragmentView.findViewById(R.id.name_label);
        name_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, name_label.getTextSize() * factor);
        name_label.setText(typeItem.get("name"));

        TextView example_label0 = (TextView) myFragmentView.findViewById(R.id.example_label0);
        example_label0.setTextSize(TypedValue.COMPLEX_UNIT_PX, example_label0.getTextSize() * factor);

        TextView example_text_view = (TextView) myFragmentView.findViewById(R.id.example_text_view);
        example_text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, example_text_view.getTextSize() * factor);
        example_text_view.setText(typeItem.get("example"));

        TextView howto_label0 = (TextView) myFragmentView.findViewById(R.id.howto_label0);
        howto_label0.setTextSize(TypedValue.COMPLEX_UNIT_PX, howto_label0.getTextSize() * factor);

        WebView howto_web_view = (WebView) myFragmentView.findViewById(R.id.howto_web_view);

        SpannableString spanString = new SpannableString(typeItem.get("howto"));
        // Spans are added before the HTML conversion so that Html.toHtml emits anchor tags for the
        // detected addresses, phone numbers and web links.
        Linkify.addLinks(spanString, Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.WEB_URLS);
        // The initial scale is a percentage, e.g. a factor of 1.5 gives 150.
        howto_web_view.setInitialScale((int) (100 * factor));
        howto_web_view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        String linkedHowTo = Html.toHtml(spanString);

        // Turn each {text} placeholder into a link, taking the targets from "links" in order
        String[] links = typeItem.get("links").split(",");
        for (int i = 0; i < links.length; i++) {
            // Each pass replaces only the first remaining placeholder, and $1 keeps the braced
            // text as the anchor text; e.g. with links "1-2-3,4-5-6" and "see {A} or {B}", pass
            // one yields <a href="1-2-3">A</a> and pass two <a href="4-5-6">B</a>.
            String curLinkedHowTo = linkedHowTo.replaceFirst("\\{([^}]*)\\}","<a href=\"" + links[i] + "\">$1</a>");
            // When no placeholder is left, replaceFirst returns an equal string and the loop
            // stops, so surplus entries in "links" are ignored; placeholders beyond the number of
            // links stay as literal braces.
            if(curLinkedHowTo.equals(linkedHowTo)) {
                break;
            }
            linkedHowTo = curLinkedHowTo;
        }

        String dataPath = mainActivity.parameters.get("dataPath");
        String html = String.format("" +
                "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
                "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                "<style type=\"text/css\">\n" +
                "body{color:#333;width:%dpx;margin:2px 1px;padding:0;-webkit-tap-highlight-color: rgba(0, 0, 0, 0);" +
                "font-size:14px;line-height:17px;}\n" +
                "p{margin:0}\n" +
                "a:link,a:visited,a:hover,a:active{color:#00a0e9;}\n" +
                "</style>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n" +
                "</head>\n<body>\n%s</body></html>",
                278,
                linkedHowTo);
        // The data path is the base URL, so relative hrefs such as "1-2-3" are resolved against it
        // before they reach the client below.
        howto_web_view.loadDataWithBaseURL(dataPath, html, "text/html", "UTF-8", null);
        howto_web_view.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String modifiedURL = url;
                // The prefix is stripped only when the URL starts with it, which recovers the bare
                // href written by the loop above.
                if(modifiedURL.indexOf(dataPath) == 0) {
                    modifiedURL = modifiedURL.replace(dataPath, "");
                }
                // Internal links of the form "a-b-c" open a main fragment, others go to an external viewer
                if(modifiedURL.matches("^\\d+-\\d+-\\d+$")) {
                    String[] params = modifiedURL.split("-");
                    // E.g. a resolved URL of the data path plus "4-12-7" becomes
                    // pushMainFragment(4, 12, 7).
                    mainActivity.pushMainFragment(Integer.parseInt(params[0]), Integer.parseInt(params[1]), Integer.parseInt(params[2]));
                }
                else {
                    // The unstripped URL is used here, so external links keep their full form.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
                // Returning true stops the WebView from loading any tapped URL itself, so the page
                // never navigates away.
                return true;
            }

        });

        //--------------------------------------------------------------------------------
        String imgname = "";
        try {
            // The icon key is built from the typeID, and the default image is used when fileNames
            // has no entry for that key.
            imgname = "image_type" + typeItem.get("typeID");
            if (fileNames.get(imgname) == null) {
                imgname = "image_type_default";
            }
        } catch (Exception e) {
        }
        ImageView icon_view = (ImageView) myFragmentView.findViewById(R.id.icon_view);
        icon_view.setImageBitmap(mainActivity.decodeFile(imgname));

        //--------------------------------------------------------------------------------
        Button back_button = (Button) myFragmentView.findViewById(R.id.back_button);

        Bitmap arrowBmp = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix mat = new Matrix();
        // Rotating the right-arrow bitmap by 180 degrees gives a left-pointing back arrow.
        mat.postRotate(180);

        arrowBmp = Bitmap.createBitmap(arrowBmp, 0, 0, arrowBmp.getWidth(), arrowBmp.getHeight(), mat, true);
        Canvas canvas = new Canvas(arrowBmp);
        // SRC_IN keeps the arrow's alpha shape and fills it with the host's icon color.
        canvas.drawColor(mainActivity.iconsColor, PorterDuff.Mode.SRC_IN);

        Drawable arrowDrawable = new BitmapDrawable(mainActivity.getResources(), arrowBmp);
        // setCompoundDrawables draws with the drawable's own bounds, so they must be set first; a
        // 60-px-wide arrow at factor 2 gets 40 px.
        arrowDrawable.setBounds(0, 0,
                (int) (arrowBmp.getWidth() * factor / 3),
                (int) (arrowBmp.getHeight() * factor / 3));
        back_button.setCompoundDrawables(arrowDrawable, null, null, null);
        back_button.setLayoutParams(new FrameLayout.LayoutParams(
                (int) (back_button.getLayoutParams().width * factor),
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Only the horizontal padding is scaled; the vertical padding is set to 0.
        back_button.setPadding(
                (int) (back_button.getPaddingLeft() * factor),
                0,
                (int) (back_button.getPaddingRight() * factor), 0);
        back_button.setTextSize(TypedValue.COMPLEX_UNIT_PX, back_button.getTextSize() * factor);


        // Inside the anonymous listener "this" is the listener, so the fragment is captured here.
        final HowToDetailFragment that = this;
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.removeModal(that);
            }
        });
        //--------------------------------------------------------------------------------

        return myFragmentView;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // On open, the entering fragment slides in from the right and the leaving one slides out
        // to the left; close mirrors this, and any other transit uses the default.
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

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host is not a MainActivity.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Pressing darkens the image with a translucent black filter; release or cancel restores
        // the SRC_IN icon tint. The view must be an ImageView for the cast.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView)view).setColorFilter(Color.argb(100, 0, 0, 0));
        }
        else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            ((ImageView)view).setColorFilter(mainActivity.iconsColor, PorterDuff.Mode.SRC_IN);
        }
        // Returning false leaves the event unconsumed, so click listeners on the same view still
        // fire.
        return false;
    }
}
