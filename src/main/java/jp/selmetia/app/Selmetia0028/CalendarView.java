/*
 * A FrameLayout that draws one month as a grid of DayView cells, with collection-type icons inside
 * each day. The seven-argument constructor scales a 320×395 design to the display width, inflates
 * the layout and calls drawView; redraw changes the month and rebuilds the grid. calendars maps
 * "yyyyMM" to a map from day number to a comma-separated list of type IDs, and typeImages maps
 * each type ID to its Bitmap. onMeasure forces the scaled size.
 */
package jp.selmetia.app.Selmetia0028;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class CalendarView extends FrameLayout {
	
	private View layout;
	private Context context;
	
	public int year;
	public int month;
	public boolean noData;
	
	private Date today;
	
	private HashMap<String, Object> calendars;
	private HashMap<String, Object> typeImages;
	
	private TextView monthLabel;
	private GridLayout daysView;
	
	/**
	 * These start as design units and are replaced by scaled pixel values in the full constructor.
	 */
	private int width = 320;
	private int height = 395;
	private float factor;
	
	/**
	 * Only the seven-argument constructor sets the fields and draws; this one and the AttributeSet
	 * one build an empty frame.
	 */
	public CalendarView(Context context) {
		super(context);
	}
	
	public CalendarView(Context context, int year, int month, boolean noData, Date today, HashMap<String, Object> calendars, HashMap<String, Object> typeImages) {
		super(context);
		
		this.context = context;
		this.year = year;
		this.month = month;
		this.noData = noData;
		this.today = today;
		this.calendars = calendars;
		this.typeImages = typeImages;
		
		// On a 1080 px wide display, factor is 3.375, giving 1080×1333 px.
		factor = ((MainActivity)context).getDisplaySize().x / (float)width;
		width = (int)(width * factor);
		height = (int)(height * factor);
		
		// レイアウトファイルから、レイアウトを読み込んで設定
		layout = LayoutInflater.from(context).inflate(R.layout.calendar_view, this);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
		setLayoutParams(params);
		
		// 部品を取得
		monthLabel = (TextView) layout.findViewById(R.id.month_label);
		TextView noDataLabel = (TextView) layout.findViewById(R.id.no_data_label);
		
		monthLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, monthLabel.getTextSize() * factor);
		noDataLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, noDataLabel.getTextSize() * factor);
		
		ImageView calendarImage = (ImageView) layout.findViewById(R.id.calendar_image_view);
		daysView = (GridLayout) layout.findViewById(R.id.days_view);
		
		// カレンダー枠の画像を設定
		calendarImage.setImageBitmap(((MainActivity)context).decodeFile("image_calendar"));
		
		drawView();
	}
	
	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	// 月を変更
	public void redraw(int year, int month, boolean noData, Date today) {
		this.year = year;
		this.month = month;
		this.noData = noData;
		this.today = today;
		// The old day views are removed so the new month is not stacked on top of them.
		daysView.removeAllViews();
		
		drawView();
	}
	
	// 表示部分を構成するビューを描画
	@SuppressLint("SimpleDateFormat")
	private void drawView() {
		int cellSize;
		double paddingX;
		double paddingY;
		
		// データなしビューの表示状態を変更
		((FrameLayout) layout.findViewById(R.id.no_data_view)).setVisibility(noData? VISIBLE : INVISIBLE);
		
		// 表示する月の1日でカレンダーを構成
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.set(Calendar.YEAR, year);
		// Calendar months are 0-based, while month here is 1-based.
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		
		// 月名を表わすラベルを設定
		monthLabel.setText(year + "年" + month + "月");
		
		// 今日の日付を文字列化
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd");
		String dateString = sdf2.format(today);
		
		// ループで各日付を作る
		int firstWeek = calendar.get(Calendar.DAY_OF_WEEK);
		int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		for(int i = 0; i < days; i++) {
			int dateIndex = i + firstWeek - 1;
			int dateGridX = dateIndex % 7;
			int dateGridY = dateIndex / 7;
			DayView childView = new DayView(
				context,
				i + 1,
				dateString.equals(String.format("%04d%02d%02d", year, month, i + 1)),
				dateGridX != 0 && dateGridX != 6,
				false
			);
			GridLayout.LayoutParams params = new GridLayout.LayoutParams();
			params.width = childView.getLayoutParams().width;
			params.height = childView.getLayoutParams().height;
			params.columnSpec = GridLayout.spec(dateGridX);
			params.rowSpec = GridLayout.spec(dateGridY);
			daysView.addView(childView, params);
			
			if(calendars.get(String.format("%04d%02d", year, month)) != null) {
				// 収集タイプの配列を作成
				String typeString = (String)((HashMap)calendars.get(String.format("%04d%02d", year, month))).get(i + 1 + "");
				if (typeString != null) {
					// 収集があれば、カンマ区切りで配列を作成
					String[] types = typeString.split(",");
					
					// Icons fill a square-ish grid: 3 types give 2 columns and 2 rows.
					int numItemsX = (int) Math.ceil(Math.sqrt(types.length));
					// The string "0" means the day has no icons.
					if(numItemsX > 0 && !(typeString.equals("0"))) {
						// Icons share a 40-unit box with 1-unit gaps: 2 columns give floor(39/2) =
						// 19 units each. A single icon is 24 units, shifted 9 units right.
						cellSize = (int)Math.floor((40 - (numItemsX - 1) * 1) / (float)numItemsX);
						if(cellSize == 0) {
							cellSize = 1;
						}
						int disp = 1;
						if(types.length == 1) {
							cellSize = 24;
							disp = 9;
						}
						paddingX = disp;
						// This centers the rows vertically. For 3 icons, 2 rows take 2 × 20 − 1 =
						// 39 units, giving (40 − 39) / 2 = 0. A single icon gives (40 − 24) / 2 =
						// 8.
						paddingY = (int)((40.0 - (Math.ceil(types.length * 1.0 / numItemsX) * (cellSize + 1.0) - 1.0)) / 2.0);

						for(int j = 0; j < types.length; j++) {
							float x = (float)(paddingX + (j % numItemsX) * (cellSize + 1) + 1);
							// The y position is offset 20 units down, and both coordinates are
							// multiplied by factor when set as margins.
							float y = (float)paddingY + (j / numItemsX) * (cellSize + 1) + 20;

							ImageView cellView = new ImageView(context);
							cellView.setImageBitmap((Bitmap)typeImages.get(types[j]));
							FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)(cellSize * factor), (int)(cellSize * factor));
							layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
							layoutParams.setMargins((int)(x * factor), (int)(y * factor), 0, 0);
							cellView.setLayoutParams(layoutParams);
							childView.addView(cellView);
						}
					}
				}
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The scaled width and height are reported whatever the parent's measure specs are.
		setMeasuredDimension(width, height);
	}
}
