/*
 * Draws one week of a calendar strip: seven day cells for the week that lies a given number of
 * weeks from a reference date, each cell topped with icons picked from a month-keyed map. The
 * constructor scales a 320x62 base size by screen width divided by 320, inflates the layout, then
 * draws. redraw swaps in a new week, flag and date, clears the day cells and draws again. Icon
 * positions are worked out in 320-wide design units and multiplied by the same factor when placed.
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

public class WeekView extends FrameLayout {
	private GridLayout daysView;
	/**
	 * Keyed by a "yyyyMM" string to an inner map keyed by the unpadded day of month, whose values
	 * are comma-separated keys into typeImages.
	 */
	private HashMap<String, Object> calendars;
	private HashMap<String, Object> typeImages;
	private View layout;
	public int week;
	public boolean noData;
	private Context context;
	private Date today;
	public WeekView(Context context) {
		super(context);
	}
	@SuppressLint("SimpleDateFormat")
    public WeekView(Context context, int week, boolean noData, Date today, HashMap<String, Object> calendars, HashMap<String, Object> typeImages) {
		super(context);
		// The context must be a MainActivity or this cast throws; for a 360-pixel-wide display the
		// factor is 1.125.
		factor = ((MainActivity)context).getDisplaySize().x/320.0f;
		
		this.context = context;
		this.week = week;
		this.noData = noData;
		this.today = today;
		this.calendars = calendars;
		this.typeImages = typeImages;
        // Field initializers have already run, so this scales 320 and 62; the int compound
        // assignment truncates, so 62*1.125 gives 69.
        width *= factor;
        height *= factor;
        setLayoutParams(new FrameLayout.LayoutParams(width, height));
        layout = LayoutInflater.from(context).inflate(R.layout.week_view, this);
        daysView = (GridLayout)layout.findViewById(R.id.days_view);
		TextView noDataLabel = ((TextView)layout.findViewById(R.id.no_data_label));
		// The label is scaled once here, so redraw leaves its text size unchanged.
		noDataLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, noDataLabel.getTextSize()*factor);
        
        
        drawView();
    }

	public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	
	
	public void redraw(int week, boolean noData, Date today){
		this.week = week;
		this.noData = noData;
		this.today = today;
		// Only the day cells are removed; drawView resets the no-data overlay's visibility itself.
		daysView.removeAllViews();
        this.drawView();
	}

	private int width = 320;
	private int height = 62;
	private float factor;
	@SuppressLint("SimpleDateFormat")
	private void drawView(){
		((FrameLayout)layout.findViewById(R.id.no_data_view)).setVisibility(noData?View.VISIBLE:View.INVISIBLE);
		String todayStr = (new SimpleDateFormat("yyyyMMdd")).format(today);

		Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getDefault());
        cal.setTime(today);
        // week counts whole weeks from today, so negative values move back in time.
        cal.add(Calendar.DAY_OF_MONTH, week*7);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        
    	for(int i = 0; i < 7; i++){
        	Calendar calDate = (Calendar)cal.clone();
        	// DAY_OF_WEEK is 1 for Sunday, so column 0 is that week's Sunday; for a Wednesday (4)
        	// the first cell is shifted by -3 days.
        	calDate.add(Calendar.DAY_OF_MONTH, i-dayOfWeek+1);
        	// The third argument is true only when the cell's date string matches today's, and the
        	// fourth is false only for columns 0 and 6.
        	DayView day = new DayView(context, calDate.get(Calendar.DAY_OF_MONTH), todayStr.equals(String.format("%04d%02d%02d", calDate.get(Calendar.YEAR), calDate.get(Calendar.MONTH)+1, calDate.get(Calendar.DAY_OF_MONTH))), i != 0 && i != 6, false);
        	GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        	params.width = day.getLayoutParams().width;
        	params.height = day.getLayoutParams().height;
        	params.columnSpec = GridLayout.spec(i);
        	params.rowSpec = GridLayout.spec(0);
        	daysView.addView(day, params);
        	if (calendars.get(String.format("%04d%02d", calDate.get(Calendar.YEAR), calDate.get(Calendar.MONTH)+1)) != null){
        		String typeStr = (String) ((HashMap<String, Object>)calendars.get(String.format("%04d%02d", calDate.get(Calendar.YEAR), calDate.get(Calendar.MONTH)+1))).get(""+calDate.get(Calendar.DAY_OF_MONTH));
        		if(typeStr != null){
        			String[] typeVals = typeStr.split(",");

        			// Icons go on a grid of ceil(sqrt(count)) columns; for example 5 types give
        			// 3 columns, two rows, and iconSize floor((40-2)/3) = 12.
        			int columns = (int) Math.ceil(Math.sqrt(typeVals.length));
        			// A value of exactly "0" draws no icons; a string of only commas splits to
        			// nothing and gives 0 columns.
        			if(columns > 0 && !typeStr.equals("0")) {
        				final int  ICON_SIZE_MAX = 40;
        				final int PADDING_BETWEEN_ICON = 1;
        				int iconSize = (int)Math.floor((ICON_SIZE_MAX - PADDING_BETWEEN_ICON*(columns-1))/(float)columns);
        				// With 21 or more columns the division floors to 0, so icons keep at least
        				// one unit.
        				if(iconSize == 0){
        					iconSize = 1;
        				}
        				int offset = 1;
        				// a single icon is drawn larger and centred horizontally
        				if(typeVals.length == 1){
        					iconSize = 24;
        					offset = 9;
        				}
        				double rows = Math.ceil(typeVals.length*1.0f/columns);
        				// Centres the icon rows in the 40-unit box; 5 icons fill 2*13-1 = 25
        				// units, giving a shift of 7.
        				int shiftHeight = (int)((ICON_SIZE_MAX-(rows*(iconSize + PADDING_BETWEEN_ICON)-PADDING_BETWEEN_ICON))/2);
        				
        				for(int j = 0; j < typeVals.length; j++){
            				int x = 1 + j%columns*(iconSize+PADDING_BETWEEN_ICON) + offset;
            				// Icons start 20 units below the cell top; a single icon has shift
            				// (40-24)/2 = 8, so it sits at x 10, y 28.
            				int y = shiftHeight + j/columns*(iconSize+PADDING_BETWEEN_ICON) + 20;
            				ImageView iv = new ImageView(context);
            				iv.setImageBitmap((Bitmap)typeImages.get(typeVals[j]));
            				FrameLayout.LayoutParams lpp = new FrameLayout.LayoutParams((int)(iconSize * factor),(int)(iconSize * factor));
            				lpp.setMargins((int)(x * factor),(int)(y * factor), 0, 0);
            				lpp.gravity = Gravity.TOP|Gravity.LEFT;
            				iv.setLayoutParams(lpp);
            				day.addView(iv);
            			}
        			}
        		}
        	}
        }
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){ 
		super.onMeasure(widthMeasureSpec, heightMeasureSpec); 
		// The spec passed in by the parent is overridden; the view always reports its scaled fixed
		// size.
		this.setMeasuredDimension(width, height); 
	}

}
