/*
 * Shows one FAQ question and its answer, taken from the serialized map under "faq" in the fragment
 * arguments. Sizes from the layout are treated as design values for a 320-pixel-wide screen and
 * multiplied by factor, which is the display width divided by 320. onAttach has to run first,
 * because it stores the MainActivity that onCreateView uses for the display size, icon colour,
 * image decoding and closing the modal. The back button hands the fragment back to removeModal,
 * and onCreateAnimation picks a slide direction from the transaction's open or close transit.
 */
package jp.selmetia.app.Selmetia0028;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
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

import java.util.HashMap;

public class FAQDetailFragment extends Fragment implements View.OnTouchListener {

    /**
     * Assigned in onAttach and used throughout onCreateView, so the host activity must be a
     * MainActivity or the cast there throws.
     */
    private MainActivity mainActivity;
    /**
     * Scale from the 320-pixel design to the real display, e.g. a 1080-pixel-wide display gives
     * 3.375, so a 44-pixel toolbar becomes (int)148.5 = 148 pixels.
     */
    private float factor;
    private int width;
    private int height;
    /**
     * Entry being shown; only its "question" and "answer" values are read.
     */
    private HashMap<String, String> faq;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_faq_detail, container, false);

        Point displaySize = mainActivity.getDisplaySize();
        // The 320f literal forces float division, so a 480-pixel width gives 1.5 rather than the
        // integer 1.
        this.factor = displaySize.x / 320f;

        //Find views
        final Fragment that = this;
        FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
        TextView titleLabel = (TextView)view.findViewById(R.id.title_label);
        FrameLayout lineView = (FrameLayout)view.findViewById(R.id.line_view);
        TextView questionLabel = (TextView)view.findViewById(R.id.question_label);
        TextView answerTextView = (TextView)view.findViewById(R.id.answer_text_view);
        ImageView questionImageView = (ImageView)view.findViewById(R.id.question_image_view);
        ImageView answerImageView = (ImageView)view.findViewById(R.id.answer_image_view);
        Button backButton = (Button)view.findViewById(R.id.back_button);

        //Get arguments
        Bundle arguments = getArguments();
        // Arguments must exist and hold "faq"; FAQFragment's item click builds this bundle before
        // calling addModal.
        this.faq = (HashMap<String, String>)arguments.getSerializable("faq");

        //Modify toolbar
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height * factor)));

        //Modify titleLabel
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

        //Modify horizontal line
        {
            // New LinearLayout params replace the inflated ones so that the height and all four
            // XML margins can be multiplied by factor; the cast needs the inflated params to carry
            // margins.
            ViewGroup.MarginLayoutParams oldParams = (ViewGroup.MarginLayoutParams)lineView.getLayoutParams();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(oldParams.height * factor));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int)(oldParams.leftMargin * factor), (int)(oldParams.topMargin * factor), (int)(oldParams.rightMargin * factor), (int)(oldParams.bottomMargin * factor));
            lineView.setLayoutParams(layoutParams);
        }

        //Modify questionLabel
        questionLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, questionLabel.getTextSize() * factor);
        questionLabel.setText(this.faq.get("question"));
        {
            ViewGroup.MarginLayoutParams oldParams = (ViewGroup.MarginLayoutParams)questionLabel.getLayoutParams();
            // WRAP_CONTENT lets the label size itself to the text that was already scaled above,
            // and only its margins are taken from the XML.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int)(oldParams.leftMargin * factor), (int)(oldParams.topMargin * factor), (int)(oldParams.rightMargin * factor), (int)(oldParams.bottomMargin * factor));
            questionLabel.setLayoutParams(layoutParams);
        }

        //Modify answerTextView
        answerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, answerTextView.getTextSize() * factor);
        answerTextView.setText(this.faq.get("answer"));

        //Modify images
        {
            ViewGroup.MarginLayoutParams oldParams = (ViewGroup.MarginLayoutParams)questionImageView.getLayoutParams();
            // The image is pinned top-right, so only the top and right margins are scaled and
            // kept, and the left and bottom margins are set to zero.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)(oldParams.width * factor), (int)(oldParams.height * factor));
            layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            layoutParams.setMargins(0, (int)(oldParams.topMargin * factor), (int)(oldParams.rightMargin * factor), 0);
            questionImageView.setLayoutParams(layoutParams);
        }
        {
            ViewGroup.MarginLayoutParams oldParams = (ViewGroup.MarginLayoutParams)answerImageView.getLayoutParams();
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)(oldParams.width * factor), (int)(oldParams.height * factor));
            layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            layoutParams.setMargins(0, (int)(oldParams.topMargin * factor), (int)(oldParams.rightMargin * factor), 0);
            answerImageView.setLayoutParams(layoutParams);
        }
        // Both icons are loaded through MainActivity.decodeFile under these names, once for each
        // view creation.
        questionImageView.setImageBitmap(mainActivity.decodeFile("image_question"));
        answerImageView.setImageBitmap(mainActivity.decodeFile("image_answer"));

        //Modify backButton
        Bitmap backBitmap = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        // Rotating the right-arrow resource by 180 degrees produces the left-pointing back arrow,
        // so no separate drawable is needed.
        Matrix matrix = new Matrix();
        matrix.postRotate(180f);
        Bitmap rotatedBitmap = Bitmap.createBitmap(backBitmap, 0, 0, backBitmap.getWidth(), backBitmap.getHeight(), matrix, true);
        {
            // SRC_IN keeps the arrow's alpha shape and replaces its colour with iconsColor, which
            // tints the rotated bitmap in place.
            Canvas canvas = new Canvas(rotatedBitmap);
            canvas.drawColor(mainActivity.iconsColor, PorterDuff.Mode.SRC_IN);
            Drawable drawable = new BitmapDrawable(mainActivity.getResources(), rotatedBitmap);
            // The drawable is a third of the bitmap size times factor, e.g. a 60-pixel bitmap at
            // factor 2 gives 40 pixels; setCompoundDrawables uses these bounds as given.
            drawable.setBounds(0, 0, (int)(rotatedBitmap.getWidth() * this.factor / 3f), (int)(rotatedBitmap.getHeight() * this.factor / 3f));
            backButton.setCompoundDrawables(drawable, null, null, null);
        }
        // Only the width is scaled, and MATCH_PARENT makes the button fill the toolbar height.
        backButton.setLayoutParams(new FrameLayout.LayoutParams((int)(backButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
        // Only horizontal padding is scaled, and vertical padding is cleared to zero.
        backButton.setPadding((int)(backButton.getPaddingLeft() * this.factor), 0, (int)(backButton.getPaddingRight() * this.factor), 0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * this.factor);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // that is captured above because this inside the listener refers to the anonymous
                // OnClickListener and not the fragment.
                mainActivity.removeModal(that);
            }
        });

        //Make links in answerTextView
        Linkify.addLinks(answerTextView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);

        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Opening slides the new screen in from the right and pushes the old one out to the left,
        // closing reverses both, and any other transit falls back to the default.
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

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stores the activity before onCreateView needs it.
        mainActivity = (MainActivity)activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Darkens a pressed ImageView with black at alpha 100 of 255 and restores the iconsColor
        // tint on release or cancel; the cast requires the touched view to be an ImageView.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView)view).setColorFilter(Color.argb(100, 0, 0, 0));
        }
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            ((ImageView)view).setColorFilter(mainActivity.iconsColor, PorterDuff.Mode.SRC_IN);
        }
        // Returning false leaves the event unconsumed, so click handling still runs after the
        // highlight.
        return false;
    }
}
