/*
 * A calendar day cell inflated from day_view that shows the day number. It scales a 44 by 62 base
 * size and the layout's sizes by the display width over 320. Today's cell shows the marker image
 * with white 14-unit text, and non-weekdays get grey text. onMeasure always reports the scaled
 * size, whatever the parent asks for.
 */
package jp.selmetia.app.Selmetia0028;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DayView extends FrameLayout {
  /**
   * Base sizes for a 320 px wide display; the second constructor replaces them with scaled values,
   * and the plain constructor leaves them unscaled.
   */
  private int width = 44;
  private int height = 62;
  public DayView(Context context) {
    super(context);
  }
  public DayView(final Context context, int day, boolean today, boolean weekday, boolean isfont) {
    super(context);

    MainActivity mainActivity = (MainActivity)context;

    // On a 720 px wide display factor is 2.25, so the cell becomes 99 by 139 px (139.5 truncated).
    final float factor = mainActivity.getDisplaySize().x / 320f;
    width = (int)(width * factor);
    height = (int)(height * factor);

    View view = LayoutInflater.from(context).inflate(R.layout.day_view, this);
    // Layout params are set here, but onMeasure still forces this size on its own.
    this.setLayoutParams(new FrameLayout.LayoutParams(width, height));

    TextView numberLabel = (TextView)view.findViewById(R.id.number_label);
    LinearLayout dayViewLinearLayout = (LinearLayout)view.findViewById(R.id.day_view_linear_layout);
    ImageView todayView = (ImageView)view.findViewById(R.id.today_view);

    dayViewLinearLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(dayViewLinearLayout.getLayoutParams().height * factor)));
    numberLabel.setText(day + "");
    numberLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberLabel.getTextSize()*factor);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(todayView.getLayoutParams().width * factor), (int)(todayView.getLayoutParams().height * factor));
    params.gravity = Gravity.CENTER;
    todayView.setLayoutParams(params);

    // Today shows the marker image with white, larger text; other days on Sunday or Saturday are
    // greyed, and weekdays keep the layout's colour.
    if (today) {
      todayView.setVisibility(View.VISIBLE);
      numberLabel.setTextColor(Color.WHITE);
      numberLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14*factor);
      todayView.setImageBitmap(mainActivity.decodeFile("image_today"));
    } else if (!weekday) {
      numberLabel.setTextColor(0xFFCCCCCC);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Overrides whatever size the parent's measure specs allow with the fixed scaled width and
    // height.
    this.setMeasuredDimension(width, height);
  }
}
