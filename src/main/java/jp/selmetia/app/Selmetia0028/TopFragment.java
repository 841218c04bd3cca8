/*
 * Builds and drives the top screen, which shows collection types for today and tomorrow, a
 * three-page week strip and a three-page month calendar under a cover that scrolls vertically.
 * onCreateView scales every XML size by factor (width / 320) and reads the type, area, calendar
 * and news plist files named in mainActivity.fileNames into legendArray, typeImages and calendars;
 * initialize() must run after it to build the pages and wire touch handling. Transparent touch
 * scroll views take horizontal drags and mirror their position onto the visible scroll views.
 * onFling records a fling code, and the ACTION_UP handlers pass it to flingScroll, which snaps to
 * a page. Pages are rotated and recycled, never rebuilt, and the shared state scrollingFlg, fling
 * and locked coordinates these callbacks.
 */
package jp.selmetia.app.Selmetia0028;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Acts as the GestureDetector listener built in setPager, as the scroll listener for the
 * ScrollView2 cover and both HorizontalScrollView2 touch layers, and as the touch listener that
 * tints the toolbar image buttons while they are pressed.
 */
public class TopFragment extends Fragment implements OnGestureListener, HorizontalScrollView2.HorizontalScrollViewListener, ScrollView2.ScrollViewListener, OnTouchListener {
	/**
	 * Set once in loadCalendars from the current clock. Tomorrow, week offsets and the calendar
	 * scope are all derived from it, so it stays fixed until loadCalendars runs again.
	 */
	public Date today;
	/**
	 * Sorted yearMonth keys of calendars, filled in initializeCalendars; calendarIndex points into
	 * this array.
	 */
	Object[] months;
	private int width, height;
	/**
	 * Ratio of the container width to a 320-wide design. For example, a 640 px wide container
	 * gives 2.0, so a design value of 86 becomes 172 px.
	 */
	private float factor;
	/**
	 * Year and 1-based month of today, set in initializeCalendars; onScrollChanged compares them
	 * with calendarView1 to decide whether the month pages must be rebuilt.
	 */
	private int yearNow = 0;
	private int monthNow = 0;
	/**
	 * Top margin that lines the calendar row of the displayed week up with the week strip.
	 * setCalendarScopeOffset writes it; onScrollChanged and setWeekScrollOffset apply it.
	 */
	private int calendarScopeOffsetY = 0;
	/**
	 * Top margin of the week strip while the cover is fully open, computed in initializeWeeks.
	 */
	private int weekScrollViewOffsetY;
	private int coverScrollOffsetY;
	/**
	 * Fling code set by onFling and read by flingScroll. 0 means none, 1 scrolls the cover closed,
	 * 2 scrolls it open, 3/4 move the calendar back/forward, and 5/6 move the week back/forward.
	 * It is reset to 0 whenever a page settles.
	 */
	private int fling = 0;
	/**
	 * Which scroller is active: 0 idle, 1 cover (vertical), 2 calendar touch layer, 3 week touch
	 * layer. onFling uses it to decide which axis a fling belongs to.
	 */
	private int scrollingFlg = 0;
	/**
	 * Index in months of the month shown on the calendar page the user sees; at the two ends of
	 * months that page is not the middle one.
	 */
	private int calendarIndex;
	
	/**
	 * True when the toolbar, the calendars' top margin and their height together exceed the space
	 * above the bottom panel; it is set at the end of layout in onCreateView.
	 */
	private boolean isSmallDisplay;
	/**
	 * The news and dictionary buttons set this before changing fragment. setLock sets it and
	 * clears it after 500 ms, and onCreateView clears it when the view is built.
	 */
	private boolean locked; // 遷移中にさらにタップされてしまわないように
	
	private MainActivity mainActivity;
	
	private FrameLayout topView;
	/**
	 * Spacer inside coverScrollView; its height minus the viewport height is the cover's scroll
	 * range, called limit elsewhere.
	 */
	private View coverScrollViewSpace;
	private ScrollView2 coverScrollView;
	private FrameLayout recentDaysView;
	private FrameLayout coverView;
	private FrameLayout calendarsView;
	private HorizontalScrollView calendarScrollView, weekScrollView;
	/**
	 * Transparent layers three screens wide that receive horizontal drags. Their scrollX is copied
	 * to calendarScrollView and weekScrollView in onHorizontalScrollChanged.
	 */
	private HorizontalScrollView2 touchCalendarScrollView, touchWeekScrollView;
	private LinearLayout calendarScrollViewContent, weekScrollViewContent, arrowsView;
	private FrameLayout legendView;
	private TextView todayLabel, tomorrowLabel, weekLabel;
	private FrameLayout todayTypesView, tomorrowTypesView;
	private WebView todayTypesWebView, tomorrowTypesWebView;
	private ImageView newImageView;
	private ProgressBar loading;
	
	/**
	 * Type dictionaries whose legend value is "1", in file order. The legend list and the
	 * typeID-to-name lookup in initializeCalendars both use it.
	 */
	private ArrayList<Object> legendArray;
	private HashMap<String, String> fileNames;
	/**
	 * Maps "yyyyMM" to that month's day dictionary for the saved area. A key holding null marks a
	 * month that has no data.
	 */
	private HashMap<String, Object> calendars;
	/**
	 * Bitmaps keyed by typeID; the key "0" holds the fallback image used for an unknown typeID.
	 */
	private HashMap<String, Object> typeImages;
	private GestureDetector gestureDetector;
	/**
	 * Three recycled pages: index 0 is the previous month or week, 1 the one in the middle, and 2
	 * the next.
	 */
	private CalendarView calendarView0, calendarView1, calendarView2;
	private WeekView weekView0, weekView1, weekView2;

	/**
	 * Needs onAttach to have set mainActivity and mainContainer to be measured already; otherwise
	 * width is 0 and factor becomes 0, which collapses every scaled size.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_top, container, false);

		width = mainActivity.mainContainer.getWidth();
		height = mainActivity.mainContainer.getHeight();
		factor = width / (float)320;
		loading = mainActivity.loading;

		topView = (FrameLayout)rootView.findViewById(R.id.top_view);
		// Kept invisible until the first posted runnable in initializeCalendars fades it in.
		topView.setVisibility(View.INVISIBLE);

		FrameLayout toolbar = (FrameLayout)rootView.findViewById(R.id.toolbar);
		coverScrollView = (ScrollView2)rootView.findViewById(R.id.cover_scroll_view);
		recentDaysView = (FrameLayout)rootView.findViewById(R.id.recent_days_view);
		
		coverScrollViewSpace = rootView.findViewById(R.id.cover_scroll_view_space);
		LinearLayout touchCalendarScrollViewContent = (LinearLayout)rootView.findViewById(R.id.touch_calendar_scroll_view_content);
		LinearLayout touchWeekScrollViewContent = (LinearLayout)rootView.findViewById(R.id.touch_week_scroll_view_content);

		coverView = (FrameLayout)rootView.findViewById(R.id.cover_view);
		calendarsView = (FrameLayout)rootView.findViewById(R.id.calendars_view);
		calendarScrollView = (HorizontalScrollView)rootView.findViewById(R.id.calendar_scroll_view);
		touchCalendarScrollView = (HorizontalScrollView2)rootView.findViewById(R.id.touch_calendar_scroll_view);
		weekScrollView = (HorizontalScrollView)rootView.findViewById(R.id.week_scroll_view);
		weekScrollViewContent = (LinearLayout)rootView.findViewById(R.id.week_scroll_view_content);
		touchWeekScrollView = (HorizontalScrollView2)rootView.findViewById(R.id.touch_week_scroll_view);
		calendarScrollViewContent = (LinearLayout)rootView.findViewById(R.id.calendar_scroll_view_content);
		
		FrameLayout clippedCoverImageView = (FrameLayout)rootView.findViewById(R.id.clipped_cover_image_view);
		ImageView coverImageView = (ImageView)rootView.findViewById(R.id.cover_image_view);
		ImageView weekBgImageView = (ImageView)rootView.findViewById(R.id.week_bg_image_view);
		ImageView arrowImageView = (ImageView)rootView.findViewById(R.id.arrow_image_view);
		ImageView recentBgImageView = (ImageView)rootView.findViewById(R.id.recent_bg_image_view);

		LinearLayout todayView = (LinearLayout)rootView.findViewById(R.id.today_view);
		LinearLayout tomorrowView = (LinearLayout)rootView.findViewById(R.id.tomorrow_view);
		TextView todayLabel0 = (TextView)rootView.findViewById(R.id.today_label0);
		todayLabel = (TextView)rootView.findViewById(R.id.today_label);
		TextView tomorrowLabel0 = (TextView)rootView.findViewById(R.id.tomorrow_label0);
		tomorrowLabel = (TextView)rootView.findViewById(R.id.tomorrow_label);
		todayTypesView = (FrameLayout)rootView.findViewById(R.id.today_types_view);
		tomorrowTypesView = (FrameLayout)rootView.findViewById(R.id.tomorrow_types_view);
		todayTypesWebView = (WebView)rootView.findViewById(R.id.today_types_webview);
		tomorrowTypesWebView = (WebView)rootView.findViewById(R.id.tomorrow_types_webview);

		legendView = (FrameLayout)rootView.findViewById(R.id.legend_view);

		ImageView topNewsImageView = (ImageView)rootView.findViewById(R.id.top_news_image_view);
		newImageView = (ImageView)rootView.findViewById(R.id.new_image_view);
		TextView topNewsLabel = (TextView)rootView.findViewById(R.id.top_news_label);

		// Each XML width, height, margin and text size below is treated as a 320-wide design value
		// and multiplied by factor.
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height * factor)));

		// Shortens the spacer so the cover's closed position leaves this much of the viewport
		// unscrolled.
		coverScrollOffsetY = (int)(86 * factor);

		FrameLayout.LayoutParams recentDaysViewLayoutParams = new FrameLayout.LayoutParams(width, (int)(recentDaysView.getLayoutParams().height * factor));
		recentDaysViewLayoutParams.gravity = Gravity.BOTTOM;
		recentDaysView.setLayoutParams(recentDaysViewLayoutParams);
		// Viewport height is what remains after the bottom panel and the toolbar. Both were scaled
		// above, so their layout params must be set before this line.
		coverScrollView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height - (recentDaysView.getLayoutParams().height + toolbar.getLayoutParams().height)));
		// The spacer is twice the viewport minus the offset, so the scroll range equals viewport
		// minus offset. For example, a 400 px viewport and a 172 px offset give a 628 px spacer
		// and a 228 px range.
		coverScrollViewSpace.setLayoutParams(new FrameLayout.LayoutParams(width, coverScrollView.getLayoutParams().height * 2 - coverScrollOffsetY));
		// A blank child as wide as three screens gives the touch layer content to scroll, with
		// page boundaries at x = 0, width and 2*width.
		touchCalendarScrollViewContent.setLayoutParams(new FrameLayout.LayoutParams(width * 3, coverScrollView.getLayoutParams().height));
		View calendarTouchArea = new View(mainActivity);
		calendarTouchArea.setLayoutParams(new LinearLayout.LayoutParams(width * 3, coverScrollView.getLayoutParams().height));
		touchCalendarScrollViewContent.addView(calendarTouchArea);
		// Stays hidden until setTouch shows it in the closed-cover state.
		touchCalendarScrollView.setVisibility(View.INVISIBLE);

		scrollingFlg = 0; // とりあえず何もない状態
		touchWeekScrollViewContent.setLayoutParams(new FrameLayout.LayoutParams(width * 3, touchWeekScrollView.getLayoutParams().height));
		View weekTouchArea = new View(mainActivity);
		weekTouchArea.setLayoutParams(new LinearLayout.LayoutParams(width * 3, touchWeekScrollView.getLayoutParams().height));
		touchWeekScrollViewContent.addView(weekTouchArea);

		FrameLayout.LayoutParams coverViewLayoutParams = new FrameLayout.LayoutParams(width, (int)(coverView.getLayoutParams().height * factor));
		coverViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		// A top margin of viewport height minus cover height puts the bottom edge of coverView on
		// the bottom of the viewport.
		coverViewLayoutParams.setMargins(0, coverScrollView.getLayoutParams().height - coverViewLayoutParams.height, 0, 0);
		coverView.setLayoutParams(coverViewLayoutParams);
		
		FrameLayout.LayoutParams touchWeekScrollViewLayoutParams = new FrameLayout.LayoutParams(width, (int)(touchWeekScrollView.getLayoutParams().height * factor));
		touchWeekScrollViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		// Places the week touch layer flush with the bottom of coverView.
		touchWeekScrollViewLayoutParams.setMargins(0, coverView.getLayoutParams().height - touchWeekScrollViewLayoutParams.height, 0, 0);
		touchWeekScrollView.setLayoutParams(touchWeekScrollViewLayoutParams);
		
		// Height is the space left below the toolbar, the bottom panel and the scaled top margin
		// if that exceeds the scaled XML height, otherwise the XML height. The chosen value is
		// then multiplied by factor.
		FrameLayout.LayoutParams calendarsViewLayoutParams = new FrameLayout.LayoutParams(width,
			(int)(((height - (recentDaysView.getLayoutParams().height + toolbar.getLayoutParams().height + ((MarginLayoutParams) calendarsView.getLayoutParams()).topMargin * factor) > calendarsView.getLayoutParams().height * factor) ? (height - (recentDaysView.getLayoutParams().height + toolbar.getLayoutParams().height + ((MarginLayoutParams) calendarsView.getLayoutParams()).topMargin * factor)) : calendarsView.getLayoutParams().height) * factor));
		calendarsViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		calendarsViewLayoutParams.setMargins(0, (int)(((MarginLayoutParams) calendarsView.getLayoutParams()).topMargin * factor), 0, 0);
		calendarsView.setLayoutParams(calendarsViewLayoutParams);
		weekScrollView.setLayoutParams(new FrameLayout.LayoutParams(width, (int)(weekScrollView.getLayoutParams().height * factor)));
		clippedCoverImageView.setLayoutParams(new FrameLayout.LayoutParams(width, (int)(clippedCoverImageView.getLayoutParams().height * factor)));
		coverImageView.setLayoutParams(new FrameLayout.LayoutParams(width, (int)(coverImageView.getLayoutParams().height * factor)));
		FrameLayout.LayoutParams weekBgImageViewLayoutParams = new FrameLayout.LayoutParams(width, (int)(weekBgImageView.getLayoutParams().height * factor));
		weekBgImageViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		weekBgImageViewLayoutParams.setMargins(0, (int)(((MarginLayoutParams) weekBgImageView.getLayoutParams()).topMargin * factor), 0, 0);
		weekBgImageView.setLayoutParams(weekBgImageViewLayoutParams);
		FrameLayout.LayoutParams arrowImageViewLayoutParams = new FrameLayout.LayoutParams((int)(arrowImageView.getLayoutParams().width * factor), (int)(arrowImageView.getLayoutParams().height * factor));
		arrowImageViewLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		arrowImageViewLayoutParams.setMargins(0, (int)(((MarginLayoutParams) arrowImageView.getLayoutParams()).topMargin * factor), 0, 0);
		arrowImageView.setLayoutParams(arrowImageViewLayoutParams);
		int[] weekDayLabelIds = {
			R.id.week_day_label1,
			R.id.week_day_label2,
			R.id.week_day_label3,
			R.id.week_day_label4,
			R.id.week_day_label5,
			R.id.week_day_label6,
			R.id.week_day_label7};
		for(int i = 0; i < weekDayLabelIds.length; i++) {
			TextView label = (TextView)rootView.findViewById(weekDayLabelIds[i]);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int)(label.getLayoutParams().width * factor), (int)(label.getLayoutParams().height * factor));
			lp.gravity = Gravity.TOP | Gravity.LEFT;
			lp.setMargins((int)(((MarginLayoutParams) label.getLayoutParams()).leftMargin * factor), (int)(((MarginLayoutParams) label.getLayoutParams()).topMargin * factor), 0, 0);
			label.setLayoutParams(lp);
			// getTextSize returns pixels and the size is set back in COMPLEX_UNIT_PX, so this
			// multiplies the current pixel size by factor.
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * factor);
		}
		weekLabel = (TextView)rootView.findViewById(R.id.week_label);
		FrameLayout.LayoutParams weekLabelLayoutParams = new FrameLayout.LayoutParams((int)(weekLabel.getLayoutParams().width * factor), (int)(weekLabel.getLayoutParams().height * factor));
		weekLabelLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		weekLabelLayoutParams.setMargins((int)(((MarginLayoutParams) weekLabel.getLayoutParams()).leftMargin * factor), (int)(((MarginLayoutParams) weekLabel.getLayoutParams()).topMargin * factor), 0, 0);
		weekLabel.setLayoutParams(weekLabelLayoutParams);
		weekLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, weekLabel.getTextSize() * factor);
		arrowsView = (LinearLayout)rootView.findViewById(R.id.arrows_view);
		FrameLayout.LayoutParams arrowsViewLayoutParams = new FrameLayout.LayoutParams(width, (int)(arrowsView.getLayoutParams().height * factor));
		arrowsViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		// These margins were already scaled above, so they are added without factor. The result is
		// the starting top of the arrows, which onScrollChanged moves later.
		arrowsViewLayoutParams.setMargins(0, ((MarginLayoutParams) touchWeekScrollView.getLayoutParams()).topMargin + ((MarginLayoutParams) coverView.getLayoutParams()).topMargin, 0, 0);
		arrowsView.setLayoutParams(arrowsViewLayoutParams);
		
		LinearLayout toTopNewsView = (LinearLayout)rootView.findViewById(R.id.to_top_news_view);
		FrameLayout.LayoutParams toTopNewsViewLayoutParams = new FrameLayout.LayoutParams(width, (int)(toTopNewsView.getLayoutParams().height * factor));
		toTopNewsViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		toTopNewsViewLayoutParams.setMargins(0, (int)(((MarginLayoutParams) toTopNewsView.getLayoutParams()).topMargin * factor), 0, 0);
		toTopNewsView.setLayoutParams(toTopNewsViewLayoutParams);
		// toTopNews checks and sets locked itself, so this listener needs no guard.
		toTopNewsView.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				toTopNews();
			}
		});
		FrameLayout.LayoutParams newImageViewLayoutParams = new FrameLayout.LayoutParams((int)(newImageView.getLayoutParams().width * factor), (int)(newImageView.getLayoutParams().height * factor));
		newImageViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		newImageViewLayoutParams.setMargins((int)(((MarginLayoutParams) newImageView.getLayoutParams()).leftMargin * factor), (int)(((MarginLayoutParams) newImageView.getLayoutParams()).topMargin * factor), 0, 0);
		newImageView.setLayoutParams(newImageViewLayoutParams);
		topNewsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, topNewsLabel.getTextSize() * factor);
		
		FrameLayout.LayoutParams todayViewLayoutParams = new FrameLayout.LayoutParams(width, (int)(todayView.getLayoutParams().height * factor));
		todayViewLayoutParams.gravity = Gravity.BOTTOM;
		todayView.setLayoutParams(todayViewLayoutParams);
		
		FrameLayout.LayoutParams tomorrowViewLayoutParams = new FrameLayout.LayoutParams(width, (int)(tomorrowView.getLayoutParams().height * factor));
		tomorrowViewLayoutParams.gravity = Gravity.BOTTOM;
		tomorrowView.setLayoutParams(tomorrowViewLayoutParams);

		// The existing params object is reused, so the label keeps its XML width and height. Only
		// gravity, margins and text size change.
		FrameLayout.LayoutParams todayLabelLayoutParams = (FrameLayout.LayoutParams)todayLabel.getLayoutParams();
		todayLabelLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		todayLabelLayoutParams.setMargins((int)(todayLabelLayoutParams.leftMargin * factor), (int)(todayLabelLayoutParams.topMargin * factor), 0, 0);
		todayLabel.setLayoutParams(todayLabelLayoutParams);
		todayLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, todayLabel.getTextSize() * factor);
		
		FrameLayout.LayoutParams todayLabel0LayoutParams = (FrameLayout.LayoutParams)todayLabel0.getLayoutParams();
		todayLabel0LayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		todayLabel0LayoutParams.setMargins((int)(todayLabel0LayoutParams.leftMargin * factor), (int)(todayLabel0LayoutParams.topMargin * factor), 0, 0);
		todayLabel0.setLayoutParams(todayLabel0LayoutParams);
		todayLabel0.setTextSize(TypedValue.COMPLEX_UNIT_PX, todayLabel0.getTextSize() * factor);
		
		FrameLayout.LayoutParams tomorrowLabelLayoutParams = (FrameLayout.LayoutParams)tomorrowLabel.getLayoutParams();
		tomorrowLabelLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		tomorrowLabelLayoutParams.setMargins((int)(tomorrowLabelLayoutParams.leftMargin * factor), (int)(tomorrowLabelLayoutParams.topMargin * factor), 0, 0);
		tomorrowLabel.setLayoutParams(tomorrowLabelLayoutParams);
		tomorrowLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, tomorrowLabel.getTextSize() * factor);
		
		FrameLayout.LayoutParams tomorrowLabel0LayoutParams = (FrameLayout.LayoutParams)tomorrowLabel0.getLayoutParams();
		tomorrowLabel0LayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		tomorrowLabel0LayoutParams.setMargins((int)(tomorrowLabel0LayoutParams.leftMargin * factor), (int)(tomorrowLabel0LayoutParams.topMargin * factor), 0, 0);
		tomorrowLabel0.setLayoutParams(tomorrowLabel0LayoutParams);
		tomorrowLabel0.setTextSize(TypedValue.COMPLEX_UNIT_PX, tomorrowLabel0.getTextSize() * factor);
		
		ImageButton menuButton = (ImageButton)rootView.findViewById(R.id.menu_button);
		// onTouch swaps this tint for a dark overlay while the button is pressed and restores it
		// on release, so the colour here must match the one in onTouch.
		menuButton.setColorFilter(0xff00a0e9, PorterDuff.Mode.SRC_IN);
		menuButton.setLayoutParams(new FrameLayout.LayoutParams((int)(menuButton.getLayoutParams().width * factor), ViewGroup.LayoutParams.MATCH_PARENT));
		menuButton.setPadding((int)(menuButton.getPaddingLeft() * factor), 0, (int)(menuButton.getPaddingRight() * factor), 0);
		menuButton.setOnTouchListener(this);
		menuButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				mainActivity.showMenu();
			}
		});

		ImageButton newsButton = (ImageButton)rootView.findViewById(R.id.news_button);
		newsButton.setColorFilter(0xff00a0e9, PorterDuff.Mode.SRC_IN);
		FrameLayout.LayoutParams newsButtonLayoutParams = new FrameLayout.LayoutParams((int)(newsButton.getLayoutParams().width * factor), ViewGroup.LayoutParams.MATCH_PARENT);
		newsButtonLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		newsButtonLayoutParams.setMargins((int)(((MarginLayoutParams) newsButton.getLayoutParams()).leftMargin * factor), (int)(((MarginLayoutParams) newsButton.getLayoutParams()).topMargin * factor), 0, 0);
		newsButton.setLayoutParams(newsButtonLayoutParams);
		newsButton.setPadding((int)(newsButton.getPaddingLeft() * factor), 0, (int)(newsButton.getPaddingRight() * factor), 0);
		newsButton.setOnTouchListener(this);
		newsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// The lock stops a second tap from starting another fragment change while this one
				// is under way.
				if(locked) return;
				locked = true;
				mainActivity.changeMainFragment(8);
			}
		});
		
		ImageButton legendButton = (ImageButton)rootView.findViewById(R.id.legend_button);
		legendButton.setColorFilter(0xff00a0e9, PorterDuff.Mode.SRC_IN);
		FrameLayout.LayoutParams legendButtonLayoutParams = new FrameLayout.LayoutParams((int)(legendButton.getLayoutParams().width * factor), ViewGroup.LayoutParams.MATCH_PARENT);
		legendButtonLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
		legendButtonLayoutParams.setMargins(0, (int)(((MarginLayoutParams) legendButton.getLayoutParams()).topMargin * factor), (int)(((MarginLayoutParams) legendButton.getLayoutParams()).rightMargin * factor), 0);
		legendButton.setLayoutParams(legendButtonLayoutParams);
		legendButton.setPadding((int)(legendButton.getPaddingLeft() * factor), 0, (int)(legendButton.getPaddingRight() * factor), 0);
		legendButton.setOnTouchListener(this);
		legendButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Only checks the lock, since toggling the legend starts no transition.
				if(locked) return;
				toggleLegend();
			}
		});

		Button legendCloseButton = (Button) rootView.findViewById(R.id.legend_close_button);
		FrameLayout.LayoutParams legendCloseButtonLayoutParams = new FrameLayout.LayoutParams((int)(legendCloseButton.getLayoutParams().width * factor), (int)(legendCloseButton.getLayoutParams().height * factor));
		legendCloseButtonLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		legendCloseButtonLayoutParams.setMargins(0, 0, 0, (int)(((MarginLayoutParams) legendCloseButton.getLayoutParams()).bottomMargin * factor));
		legendCloseButton.setLayoutParams(legendCloseButtonLayoutParams);
		legendCloseButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, legendCloseButton.getTextSize() * factor);
		legendCloseButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if(locked) return;
				toggleLegend();
			}
		});

		ImageButton dictionaryButton = (ImageButton)rootView.findViewById(R.id.dictionary_button);
		dictionaryButton.setColorFilter(0xff00a0e9, PorterDuff.Mode.SRC_IN);
		FrameLayout.LayoutParams dictionaryButtonLayoutParams = new FrameLayout.LayoutParams((int)(dictionaryButton.getLayoutParams().width * factor), ViewGroup.LayoutParams.MATCH_PARENT);
		dictionaryButtonLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
		dictionaryButtonLayoutParams.setMargins(0, (int)(((MarginLayoutParams) dictionaryButton.getLayoutParams()).topMargin * factor), (int)(((MarginLayoutParams) dictionaryButton.getLayoutParams()).rightMargin * factor), 0);
		dictionaryButton.setLayoutParams(dictionaryButtonLayoutParams);
		dictionaryButton.setPadding((int)(dictionaryButton.getPaddingLeft() * factor), 0, (int)(dictionaryButton.getPaddingRight() * factor), 0);
		dictionaryButton.setOnTouchListener(this);
		dictionaryButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if(locked) return;
				locked = true;
				mainActivity.changeMainFragment(2);
			}
		});

		// Uses the heights as scaled above to test whether the calendar block fits above the
		// bottom panel.
		if((toolbar.getLayoutParams().height + (((MarginLayoutParams) calendarsView.getLayoutParams()).topMargin + calendarsView.getLayoutParams().height)) > (height - recentDaysView.getLayoutParams().height))
			isSmallDisplay = true;
		else
			isSmallDisplay = false;

		// Created before the try block so it is non-null even when the type file is missing.
		legendArray = new ArrayList<Object>();

		fileNames = mainActivity.fileNames;

		// A FileNotFoundException or NullPointerException anywhere in this block silently skips
		// the remaining steps, including loadCalendars and the images. locked is still cleared and
		// the view is returned.
		try {
			// Each entry is a dictionary of strings; typeImages is only assigned after this parse
			// succeeds.
			ArrayList<Object> typeArray = (ArrayList<Object>)new PlistParser().parse(mainActivity.openFileInput(fileNames.get("data_type")));
			typeImages = new HashMap<String, Object>();
			// Fallback image for typeIDs that have no loaded image.
			typeImages.put("0", mainActivity.decodeFile("image_type0"));
			for(int i = 0; i <typeArray.size(); i++) {
				if(((HashMap<String, String>)typeArray.get(i)).get("legend") == null ) continue; // legendがない種類は凡例に含めない
				if(!((HashMap<String, String>)typeArray.get(i)).get("legend").equals("1")) continue; // legendが"1"の種類だけを凡例に含める
				legendArray.add(typeArray.get(i));
				String typeID = ((HashMap<String, String>)typeArray.get(i)).get("typeID");
				// Images are loaded only for legend types, named "image_type" followed by the
				// typeID; for example typeID "3" reads "image_type3".
				typeImages.put(typeID, mainActivity.decodeFile("image_type" + typeID));
			}
			
			// 凡例
			FrameLayout legendBackgroundView = (FrameLayout) rootView.findViewById(R.id.legend_background_view);
			FrameLayout.LayoutParams legendBackgroundViewLayoutParams = (FrameLayout.LayoutParams) legendBackgroundView.getLayoutParams();
			legendBackgroundViewLayoutParams.setMargins((int) (legendBackgroundViewLayoutParams.leftMargin * factor), (int) (legendBackgroundViewLayoutParams.topMargin * factor),
				(int) (legendBackgroundViewLayoutParams.rightMargin * factor), (int) (legendBackgroundViewLayoutParams.bottomMargin * factor));
			legendBackgroundView.setLayoutParams(legendBackgroundViewLayoutParams);
			ListView legendListView = (ListView) rootView.findViewById(R.id.legend_list_view);
			FrameLayout.LayoutParams legendListViewLayoutParams = (FrameLayout.LayoutParams) legendListView.getLayoutParams();
			legendListViewLayoutParams.setMargins((int) (legendListViewLayoutParams.leftMargin * factor), (int) (legendListViewLayoutParams.topMargin * factor),
				(int) (legendListViewLayoutParams.rightMargin * factor), (int) (legendListViewLayoutParams.bottomMargin * factor));
			legendListView.setLayoutParams(legendListViewLayoutParams);
			// Resource 0 is passed because getView inflates type_cell itself and never uses the
			// adapter's resource.
			legendListView.setAdapter(new ArrayAdapter<Object>(mainActivity, 0, legendArray) {
				// Rows are display-only, so none can be selected or clicked.
				public boolean isEnabled(int i) {
					return false;
				}

				public View getView(int position, View convertView, ViewGroup parent) {
					View view = null;
					// Size and text scaling are applied only to freshly inflated rows, so a
					// recycled row is never scaled twice.
					if(convertView != null)
						view = convertView;
					else {
						view = mainActivity.getLayoutInflater().inflate(R.layout.type_cell, null);
						view.setLayoutParams(new AbsListView.LayoutParams((int)(240 * factor), (int)(36 * factor)));
						TextView label = (TextView)view.findViewById(R.id.type_label);
						label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * factor);
					}

					HashMap<String, Object> typeData = (HashMap<String, Object>)getItem(position);
					ImageView iconView = (ImageView)view.findViewById(R.id.icon_view);
					// Falls back to the "0" image when the typeID has no bitmap.
					iconView.setImageBitmap(typeImages.containsKey(typeData.get("typeID")) ? (Bitmap)typeImages.get(typeData.get("typeID")) : (Bitmap)typeImages.get("0"));
					TextView typeLabel = (TextView)view.findViewById(R.id.type_label);
					typeLabel.setText((CharSequence)typeData.get("name"));

					return view;
				}
			});
			
			// Must run before initialize(), since initializeCalendars and setWeeks read today and
			// calendars.
			loadCalendars();
			mainActivity.onFragmentChanged();

			coverImageView.setImageBitmap(mainActivity.decodeFile("image_cover"));
			arrowImageView.setImageBitmap(mainActivity.decodeFile("image_arrow"));
			menuButton.setImageBitmap(mainActivity.decodeFile("icon_menu@2x"));
			legendButton.setImageBitmap(mainActivity.decodeFile("icon_legend@2x"));
			dictionaryButton.setImageBitmap(mainActivity.decodeFile("icon_dictionary@2x"));
			newsButton.setImageBitmap(mainActivity.decodeFile("icon_news@2x"));
			newImageView.setImageBitmap(mainActivity.decodeFile("image_new"));
			weekBgImageView.setImageBitmap(mainActivity.decodeFile("image_week_bg"));
			recentBgImageView.setImageBitmap(mainActivity.decodeFile("image_recent_bg"));
			topNewsImageView.setImageBitmap(mainActivity.decodeFile("image_top_news"));
			
			ArrayList<Object> newsArray = (ArrayList<Object>)(new PlistParser().parse(mainActivity.openFileInput(fileNames.get("data_news"))));
			// The label shows the last element of the news list. An empty list makes get(-1) throw
			// IndexOutOfBoundsException, which neither catch handles.
			topNewsLabel.setText((CharSequence)((HashMap<String, Object>)newsArray.get(newsArray.size() - 1)).get("subject"));
			topNewsLabel.setEllipsize(TextUtils.TruncateAt.END);

			// Runs after newImageView has been found and scaled, since setNew changes its
			// visibility.
			setNew();
		} catch(FileNotFoundException e) {}
		  catch(NullPointerException e) {}

		// Clears any lock left by a button that changed fragment before this view was recreated.
		locked = false;

		return rootView;
	}

	/**
	 * An open transition slides the entering fragment in from the right and the leaving one out to
	 * the left; a close transition does the reverse. Any other transit uses the default.
	 */
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		if(transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
			if(enter)
				return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
			else
				return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
		} else if(transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
			if(enter)
				return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
			else
				return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
		}

		return super.onCreateAnimation(transit, enter, nextAnim);
	}
	/**
	 * Sets today and fills calendars for the area saved in preferences. If that areaID is not in
	 * the area list, areaID stays null, no month matches and calendars ends empty, so every month
	 * shows as having no data.
	 */
	private void loadCalendars() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.setTimeZone(TimeZone.getDefault());
		today = cal.getTime();

		try {
			ArrayList<Object> calendarArray = (ArrayList<Object>)(new PlistParser().parse(mainActivity.openFileInput(fileNames.get("data_calendar"))));

			calendars = new HashMap<String, Object>();

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
			// まず指定したエリアが含まれているか確認
			String areaID = null;
			// The saved ID is kept only when it appears in the area file, so a stale preference
			// selects no area.
			ArrayList<Object> areaArray = (ArrayList<Object>)(new PlistParser().parse(mainActivity.openFileInput(fileNames.get("data_area"))));
			for(int i = 0; i < areaArray.size(); i++) {
				if(((String)((HashMap<String, Object>)areaArray.get(i)).get("areaID")).equals(sharedPreferences.getString("areaID", ""))) {
					areaID = sharedPreferences.getString("areaID", "");
					break;
				}
			}

			// For each month only the first area entry whose areaID matches is stored. A month
			// with no such entry gets no key at all, not even a null one.
			for(int i = 0; i < calendarArray.size(); i++) {
				HashMap<String, Object> calendarData = (HashMap<String, Object>)calendarArray.get(i);
				String yearMonth = (String)calendarData.get("yearMonth");
				ArrayList<Object> areaDataArray = (ArrayList<Object>)calendarData.get("areaArray");
				for(int j = 0; j < areaDataArray.size(); j++) {
					if(((HashMap<String, Object>)areaDataArray.get(j)).get("areaID").equals(areaID)) {
						// Each stored dateDictionary maps a day-of-month string to comma-separated
						// typeIDs, as read in initializeCalendars.
						calendars.put(yearMonth, ((HashMap<String, Object>)areaDataArray.get(j)).get("dateDictionary"));
						break;
					}
				}
			}
		} catch(FileNotFoundException e) {}
	}

	/**
	 * Order matters: initializeWeeks calls setCalendarScopeOffset(0), and initializeCalendars then
	 * uses that offset for the calendar margin. setPager wires the listeners, and setTouch sets
	 * visibility from the current cover position.
	 */
	public void initialize() {
		initializeWeeks();
		initializeCalendars();
		setPager();
		setTouch();
	}
	/**
	 * Places the week strip at viewport height minus 62*factor minus the calendars' top margin;
	 * with factor 1, a 400 px viewport and a 40 px margin that is 298. It then resets the label
	 * and scope to this week, rebuilds the three week pages from offset 0 and centres both week
	 * scrollers.
	 */
	private void initializeWeeks() {
		// 週スクロールオフセット位置
		weekScrollViewOffsetY = (int)(coverScrollView.getLayoutParams().height - 62 * factor - ((MarginLayoutParams) calendarsView.getLayoutParams()).topMargin);
		FrameLayout.LayoutParams weekScrollViewLayoutParams = (FrameLayout.LayoutParams) weekScrollView.getLayoutParams();
		weekScrollViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		weekScrollViewLayoutParams.setMargins(0, weekScrollViewOffsetY, 0, 0);
		weekScrollView.setLayoutParams(weekScrollViewLayoutParams);
		// Week 0 is the current week, so the label and the calendar scope both start there.
		setWeekLabelText(0);
		setCalendarScopeOffset(0);
		// The scroll is repeated in the posted runnable because the new pages must be laid out
		// before x = width is inside the scroll range.
		weekScrollView.scrollTo(width, 0);
		touchWeekScrollView.scrollTo(width, 0);

		// Nulling the pages makes setWeeks construct fresh views instead of redrawing the old
		// ones.
		weekView0 = null;
		weekView1 = null;
		weekView2 = null;
		setWeeks(0);

		weekScrollViewContent.removeAllViews();
		weekScrollViewContent.addView(weekView0);
		weekScrollViewContent.addView(weekView1);
		weekScrollViewContent.addView(weekView2);

		weekScrollView.post(new Runnable() {
			public void run() {
				weekScrollView.scrollTo(width, 0);
				touchWeekScrollView.scrollTo(width, 0);
			}
		});
	}
	/**
	 * Picks one day of the week weekOffset weeks away: the Sunday for later weeks and the Saturday
	 * for earlier ones, since DAY_OF_WEEK runs from 1 (Sunday) to 7. With today a Wednesday (4)
	 * and offset 1, that is -3+7 = +4 days; with offset -1 it is 3-7 = -4 days. The margin is
	 * updated only for offset 0 or when that day falls in yearNow/monthNow; otherwise the previous
	 * value is kept.
	 */
	private void setCalendarScopeOffset(int weekOffset) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(today);
		int offset = 0;
		int currentWeek = calendar.get(Calendar.DAY_OF_WEEK);
		if(weekOffset > 0)
			offset = (1 - currentWeek) + 7 * weekOffset;
		else if(weekOffset < 0)
			offset = (7 - currentWeek) + 7 * weekOffset;
		else
			offset = 0;

		calendar.add(Calendar.DATE, offset);

		// 現在表示中の年月じゃなければそのままでいい
		if((weekOffset == 0) || (yearNow == calendar.get(Calendar.YEAR) && monthNow == calendar.get(Calendar.MONTH) + 1)) {
			int weekNum = calendar.get(Calendar.WEEK_OF_MONTH); // 月内の週数
			// Moves the calendar up by one 62*factor row per week of the month. For example,
			// factor 1, a 400 px viewport and week 3 give 400 - 43 - 186 = 171.
			calendarScopeOffsetY = (int)(coverScrollView.getLayoutParams().height - 43 * factor - 62 * factor * weekNum);
		}
	}
	/**
	 * Rebuilds the today and tomorrow panels and the month pages. It returns at once unless the
	 * cover is fully open (scrollY 0).
	 */
	@SuppressLint({"SimpleDateFormat", "DefaultLocale"})
	private void initializeCalendars() {
		if(coverScrollView.getScrollY() != 0) return; // 基本的に初回更新だけで大丈夫

		// 今日と明日のラベル
		SimpleDateFormat sdf = new SimpleDateFormat("(M/d)");
		// The "(M/d)" pattern gives text such as "(3/7)" with no zero padding.
		todayLabel.setText(sdf.format(today));

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTime(today);

		yearNow = calendar.get(Calendar.YEAR);
		monthNow = calendar.get(Calendar.MONTH) + 1;

		calendar.add(Calendar.DATE, 1);
		Date tomorrow = calendar.getTime();
		tomorrowLabel.setText(sdf.format(calendar.getTime()));

		// 週スクロール用
		// 現在の年月を調べて（上記で取得済み）、前月、当月、翌月を設定
		int year = yearNow - (monthNow == 1 ? 1 : 0);
		// Previous month with wrap-around: month 1 gives (1+10)%12+1 = 12 together with year-1,
		// and month 5 gives 4.
		int month = (monthNow + 11 - 1) % 12 + 1;
		// Inserting null placeholders for the previous, current and next months keeps all three in
		// months, so the pager always has these pages. A null value still means no data.
		if(!calendars.containsKey(String.format("%04d%02d", year, month))) calendars.put(String.format("%04d%02d", year, month), null);
		if(!calendars.containsKey(String.format("%04d%02d", yearNow, monthNow))) calendars.put(String.format("%04d%02d", yearNow, monthNow), null);
		// Next month with wrap-around: month 12 gives month 1 of the following year.
		year = yearNow + (monthNow == 12 ? 1 : 0);
		month = monthNow % 12 + 1;
		if(!calendars.containsKey(String.format("%04d%02d", year, month))) calendars.put(String.format("%04d%02d", year, month), null);

		// null要素も当然あるけど大丈夫
		for(int i = 0; i < 2; i++) {
			// The first pass fills the today panel; the second switches every target to tomorrow.
			FrameLayout typesView = todayTypesView;
			WebView webView = todayTypesWebView;
			Date targetDate = today;
			if(i == 1) { // 明日の表示
				typesView = tomorrowTypesView;
				webView = tomorrowTypesWebView;
				targetDate = tomorrow;
			}
			// The icons are cleared first, so a day without month data leaves an empty panel.
			typesView.removeAllViews();
			calendar.setTime(targetDate);
			if(calendars.get(String.format("%04d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1)) == null) continue;
			HashMap<String, String> monthCalendarData = (HashMap<String, String>)calendars.get(String.format("%04d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1));
			// Days are looked up by their unpadded number, such as "7", not "07".
			String types = monthCalendarData.get("" + calendar.get(Calendar.DATE));

			if(types == null) types = "";
			String[] typeIDs = types.split(",");
			// The icons form a square-ish grid, cols = ceil(sqrt(n)) and rows = ceil(n / cols);
			// for example 5 types give 3 columns and 2 rows.
			int cols = (int)Math.ceil(Math.sqrt(typeIDs.length)); // 列数

			if(cols > 0 && !types.equals("0")) { // 0だとエラー
				ArrayList<String> names = new ArrayList<String>();
				// Sizes are in 320-wide design units and are multiplied by factor when the buttons
				// are laid out.
				float innerWidth = 60 * 1, innerHeight = 40 * 1; // 60*40が描画可能スペース
				float padding = 1;
				int iconSize = (int)Math.floor((innerWidth - (cols - 1) * padding)/cols), rowHeight = 0;
				int rows = (int)Math.ceil(typeIDs.length * 1.0 / cols);
				rowHeight = (int)Math.floor((innerHeight - (rows - 1) * padding)/rows);
				if(rowHeight < iconSize) iconSize = rowHeight; // アイコンは正方形なので小さい方に合わせる
				if(iconSize == 0) iconSize = 1;

				if(typeIDs.length == 1) iconSize = 36; // 1種類のみなら大きく表示

				// Centres the grid in the 60x40 box. For a single type (cols 1, rows 1, iconSize
				// 36), offsetX = (int)((60-37+1)/2) = 12 and offsetY = (int)((40-37+1)/2) = 2.
				float offsetX = (int)((innerWidth - (iconSize + padding) * cols + padding) / 2), offsetY = (int)((innerHeight - (iconSize + padding) * rows + padding) / 2);
				for(int j = 0; j < typeIDs.length; j++) { // 表示用アイコンをけいさん
					// Column is j % cols and row is j / cols. The slot comes from j, so a typeID
					// missing from legendArray leaves its cell empty rather than shifting the
					// icons after it.
					float left = offsetX + (iconSize + padding) * (j % cols);
					float top = offsetY + (iconSize + padding) * (j / cols);
					// Only typeIDs present in legendArray get an icon and a link; the inner break
					// keeps the first matching entry.
					for(int k = 0; k < legendArray.size(); k++)
						if(((HashMap<String, String>)legendArray.get(k)).get("typeID").equals(typeIDs[j])) {
							// The href is the bare typeID. Resolved against the base URL it
							// becomes dataPath followed by the ID, which the WebViewClient strips
							// off again.
							names.add(String.format("<a href=\"%s\">%s</a>", ((HashMap<String, String>)legendArray.get(k)).get("typeID"), ((HashMap<String, String>)legendArray.get(k)).get("name")));

							ImageButton button = new ImageButton(mainActivity);
							button.setScaleType(ImageView.ScaleType.FIT_XY);
							button.setImageBitmap((Bitmap)typeImages.get(typeIDs[j]));
							FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int)(iconSize * factor), (int)(iconSize * factor));
							lp.gravity = Gravity.TOP | Gravity.LEFT;
							lp.setMargins((int)(left * factor), (int)(top * factor), 0, 0);
							button.setLayoutParams(lp);
							button.setBackgroundColor(Color.TRANSPARENT);
							button.setPadding(0, 0, 0, 0);
							typesView.addView(button);
							// Final copy of the ID so the click listener can capture it.
							final String typeID = typeIDs[j];
							button.setOnClickListener(new OnClickListener() {
								public void onClick(View view) {
									toHowToDetail(typeID);
								}
							});
							// Returns false so the darkening does not consume the event and the
							// click listener still fires.
							button.setOnTouchListener(new OnTouchListener() {
								public boolean onTouch(View view, MotionEvent event) {
									if(event.getAction() == MotionEvent.ACTION_DOWN) {
										((ImageView)view).setColorFilter(Color.argb(100, 0, 0, 0));
									} else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
										((ImageView)view).setColorFilter(null);
									}
									return false;
								}
							});
							break;
						}
				}
				StringBuffer nameBuffer = new StringBuffer();
				for(int l = 0; l < names.size(); l++) { // 種類名のリンクを読点区切りで連結
					if(l != 0) nameBuffer.append("、");
					nameBuffer.append(names.get(l));
				}

				// 対象日の画像の横に種類の文字列を表示
				webView.setInitialScale((int)(100 * factor));
				webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
				String nameString = nameBuffer.toString();
				// The body width is fixed at 230 px and the table height at 40, the same design
				// units the initial scale above enlarges.
				String html = String.format("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n<html xmlns=\"http://www.w3.org/1999/xhtml\">\n<style type=\"text/css\">\nbody{width:%dpx;margin:0;padding:0;-webkit-tap-highlight-color: rgba(0, 0, 0, 0);}\ntd{font-size:12px;line-height:18px;}\na:link,a:visited,a:hover,a:active{color:#000;text-decoration:none}\n</style>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n</head>\n<body>\n<table border=\"0\" cellpadding=\"0\" cellpadding=\"0\" height=\"40\"><tr><td>%s</td></tr></table></body></html>", 230, nameString);
				final String dataPath = mainActivity.parameters.get("dataPath");
				// dataPath as the base URL is what makes each relative typeID link resolve to
				// dataPath plus the ID.
				webView.loadDataWithBaseURL(dataPath, html, "text/html", "UTF-8", null);
				webView.setWebViewClient(new WebViewClient() {
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Strips the base only when the URL begins with it and passes the rest to
						// toHowToDetail, which opens a type only on an exact typeID match.
						// Returning true keeps the WebView from navigating.
						if(url.indexOf(dataPath) == 0) url = url.replace(dataPath, "");
						toHowToDetail(url);
						return true;
					}
				});
			}
		}

		// 月カレンダー用
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMM");
		// Both sides use zero-padded "yyyyMM", so sorting the strings also sorts the months by
		// time.
		String todayYearMonth = sdf2.format(today);
		months = calendars.keySet().toArray();
		Arrays.sort(months);

		// The fallback 1 is used only if today's key is not found; the placeholders above normally
		// put it in months.
		calendarIndex = 1;
		for(int i = 0; i < months.length; i++) {
			if(todayYearMonth.equals(months[i])) {
				calendarIndex = i;
				break;
			}
		}

		// Starts the calendar at the scope offset set by setCalendarScopeOffset, matching a fully
		// open cover.
		FrameLayout.LayoutParams calendarScrollViewLayoutParams = new FrameLayout.LayoutParams(width, calendarsView.getLayoutParams().height);
		calendarScrollViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		calendarScrollViewLayoutParams.setMargins(0, calendarScopeOffsetY, 0, 0);
		calendarScrollView.setLayoutParams(calendarScrollViewLayoutParams);

		calendarView0 = null;
		calendarView1 = null;
		calendarView2 = null;
		setCalendars(yearNow, monthNow);

		calendarScrollViewContent.removeAllViews();
		calendarScrollViewContent.addView(calendarView0);
		calendarScrollViewContent.addView(calendarView1);
		calendarScrollViewContent.addView(calendarView2);

		// A one-pixel-high strip as wide as a page, appended after the three pages;
		// setCalendarScrollOffset appends it again whenever it re-adds them.
		View view = new View(mainActivity);
		view.setLayoutParams(new LinearLayout.LayoutParams(width, 1));
		calendarScrollViewContent.addView(view);

		// Runs after layout. The first run fades topView in over 500 ms (the INVISIBLE check
		// limits this to the first build), and every run centres the calendar on the middle page.
		calendarScrollView.post(new Runnable() {
			public void run() {
				if(topView.getVisibility() == View.INVISIBLE) {
					topView.setVisibility(View.VISIBLE);
					// フェードアニメーション
					AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
					alphaAnimation.setDuration(500);
					// Without fill-after the view would return to its pre-animation state when the
					// fade ends.
					alphaAnimation.setFillAfter(true);
					topView.startAnimation(alphaAnimation);
				}
				calendarScrollView.scrollTo(width, 0);
			}
		});
		touchCalendarScrollView.post(new Runnable() {
			public void run() {
				touchCalendarScrollView.scrollTo(width, 0);
			}
		});
	}

	/**
	 * Called on ACTION_UP from every touch layer. A vertical fling drives the cover and snaps the
	 * other two scrollers; a horizontal fling steps its own layer and snaps the other two. For
	 * example, with width 320 and scrollX 400, floor gives page x 320 and ceil gives 640, so the
	 * flick direction wins over rounding.
	 */
	private void flingScroll() {
		if(fling == 0) {
			coverPaging();
			calendarPaging();
			weekPaging();
		} else if(fling == 1) {
			// This target is the cover's scroll range, the fully closed position.
			coverScrollView.smoothScrollTo(0, coverScrollViewSpace.getLayoutParams().height - coverScrollView.getLayoutParams().height);
			calendarPaging();
			weekPaging();
		} else if(fling == 2) {
			coverScrollView.smoothScrollTo(0, 0);
			calendarPaging();
			weekPaging();
		} else if(fling == 3) {
			// velocityX > 0 (finger moving right) maps to floor, the page on the left, which is
			// the previous month.
			touchCalendarScrollView.scrollTo((int)Math.floor(touchCalendarScrollView.getScrollX() * 1.0 / width) * width, 0);
			coverPaging();
			weekPaging();
		} else if(fling == 4) {
			touchCalendarScrollView.scrollTo((int)Math.ceil(touchCalendarScrollView.getScrollX() * 1.0 / width) * width, 0);
			coverPaging();
			weekPaging();
		} else if(fling == 5) {
			touchWeekScrollView.scrollTo((int)Math.floor(touchWeekScrollView.getScrollX() * 1.0 / width) * width, 0);
			coverPaging();
			weekPaging();
		} else if(fling == 6) {
			touchWeekScrollView.scrollTo((int)Math.ceil(touchWeekScrollView.getScrollX() * 1.0 / width) * width, 0);
			coverPaging();
			weekPaging();
		}
	}
	private void setPager() {
		gestureDetector = new GestureDetector(mainActivity, this);
		// Consuming every touch keeps the visible calendar from being dragged directly; it moves
		// only when touchCalendarScrollView's position is copied to it.
		calendarScrollView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				return true;
			}
		});
		touchCalendarScrollView.setOnScrollViewListener(this);
		touchCalendarScrollView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				// Every event goes through the detector first, so onFling can record a code before
				// ACTION_UP reaches flingScroll.
				boolean result = gestureDetector.onTouchEvent(event); // フリック受け取ったフリックごとにイベント発生
				if(event.getAction() == MotionEvent.ACTION_UP) {
					// UPイベント時のスクロール位置でページングする
					flingScroll();
					// onHorizontalScrollChanged stops the cover from intercepting once a drag
					// leaves its resting page; this hands touches back to it when the finger
					// lifts.
					coverScrollView.requestDisallowInterceptTouchEvent(false); // スクロール完了したらすぐに親にイベントを返す
					return true;
				} else {
					return result;
				}
			}
		});
		touchWeekScrollView.setOnScrollViewListener(this);
		touchWeekScrollView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				boolean result = gestureDetector.onTouchEvent(event); // フリック受け取ったフリックごとにイベント発生
				if(event.getAction() == MotionEvent.ACTION_UP) {
					// UPイベント時のスクロール位置でページングする
					flingScroll();
					coverScrollView.requestDisallowInterceptTouchEvent(false); // スクロール完了したらすぐに親にイベントを返す
					return true;
				} else {
					return result;
				}
			}
		});
		coverScrollView.setOnScrollViewListener(this);
		coverScrollView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				boolean result = gestureDetector.onTouchEvent(event); // フリック受け取ったフリックごとにイベント発生
				if(event.getAction() == MotionEvent.ACTION_UP) {
					// UPイベント時のスクロール位置でページングする
					flingScroll();
					return true;
				} else {
					return result;
				}
			}
		});
	}
	/**
	 * Snaps without animation to whichever end is nearer: past half the range it closes, otherwise
	 * it opens. With a range of 228, scrollY 120 goes to 228 and 100 goes to 0.
	 */
	private void coverPagingAtOnce() {
		int limit = coverScrollViewSpace.getLayoutParams().height - coverScrollView.getLayoutParams().height;
		if(coverScrollView.getScrollY() > limit / 2) { // 折り返し地点
			coverScrollView.scrollTo(0, limit);
		} else {
			coverScrollView.scrollTo(0, 0);
		}
	}
	/**
	 * Same threshold as coverPagingAtOnce, but animated, for use when the finger lifts without a
	 * fling.
	 */
	private void coverPaging() {
		int limit = coverScrollViewSpace.getLayoutParams().height - coverScrollView.getLayoutParams().height;
		if(coverScrollView.getScrollY() > limit / 2) { // 折り返し地点
			coverScrollView.smoothScrollTo(0, limit);
		} else {
			coverScrollView.smoothScrollTo(0, 0);
		}
	}
	private void calendarPaging() { // ページング
		// Adding 0.5 before floor rounds to the nearest page. For example, width 320 and scrollX
		// 500 give floor(1.5625 + 0.5) = 2, so the layer scrolls to 640.
		int page = (int)Math.floor(touchCalendarScrollView.getScrollX() * 1.0 / width + 0.5); // 余計なスクロールは繰り上げ繰り下げ
		touchCalendarScrollView.scrollTo(page * width, 0);
	}
	private void weekPaging() {
		int page = (int)Math.floor(touchWeekScrollView.getScrollX() * 1.0 / width + 0.5); // 余計なスクロールは繰り上げ繰り下げ
		touchWeekScrollView.scrollTo(page * width, 0);
	}
	/**
	 * Returning false here and in onScroll makes the touch listeners return false for down and
	 * move events, so the scroll views still handle the drag themselves.
	 */
	public boolean onDown(MotionEvent event) {
		return false;
	}
	public void onLongPress(MotionEvent event) {}
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}
	public void onShowPress(MotionEvent event) {}
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

	/**
	 * A fling counts only above 100*factor px/s on its dominant axis, so 200 px/s when factor is
	 * 2. Vertical flings are taken while the cover or nothing is scrolling, horizontal ones only
	 * while the cover is not. A horizontal fling goes to the calendar when scrollingFlg is 2 and
	 * to the week otherwise.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
		float velocityY) {
		// A negative velocityY means the finger moved up, which maps to code 1, closing the cover.
		if((scrollingFlg == 1 || scrollingFlg == 0) && Math.abs(velocityY) > 100 * factor && Math.abs(velocityY) > Math.abs(velocityX)) { // 上下のフリック
			if(velocityY < 0)
				fling = 1;
			else
				fling = 2;
		} else if(scrollingFlg != 1 && Math.abs(velocityX) > 100 * factor && Math.abs(velocityY) < Math.abs(velocityX)) { // 左右のフリック
			// A positive velocityX means the content moves toward the earlier page, so it maps to
			// the floor codes 3 and 5.
			if(velocityX > 0) { // 逆向きであることに注意
				if(scrollingFlg == 2) {
					fling = 3;
				} else {
					fling = 5;
				}
			} else {
				if(scrollingFlg == 2) {
					fling = 4;
				} else {
					fling = 6;
				}
			}
		}
		return true;
	}

	/**
	 * Runs before onCreateView, which depends on mainActivity being set here.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mainActivity = (MainActivity)activity;
	}

	/**
	 * Runs on every cover scroll, with t going from 0 (open) to the scroll range (closed). It
	 * moves the week strip, the calendar, the arrows and the bottom panel in proportion, and
	 * handles the two end positions.
	 */
	public void onScrollChanged(ScrollView2 scrollView, int l, int t, int oldl, int oldt) {
		scrollingFlg = 1;
		float coverLength = coverScrollViewSpace.getLayoutParams().height - coverScrollView.getLayoutParams().height;
		// The rate is 1 when open, 0 when closed and above 1 while bouncing past the top. For
		// example, a range of 228 and t = 114 give 0.5.
		float weekRate = (coverLength - t) / coverLength; // 週の補正割合、フリックとかでページングするときにも影響するので効かせる
		// 週のday_labelの位置を調整
		float minWeekScrollY = coverScrollView.getLayoutParams().height - 83 * factor - calendarScopeOffsetY; // 83 * factorは微調整
		FrameLayout.LayoutParams weekScrollViewLayoutParams = (FrameLayout.LayoutParams) weekScrollView.getLayoutParams();
		weekScrollViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		// The margin is interpolated from the open offset toward minWeekScrollY as the rate falls
		// to 0.
		weekScrollViewLayoutParams.setMargins(0, (int)(minWeekScrollY + (weekScrollViewOffsetY - minWeekScrollY) * weekRate), 0, 0);
		weekScrollView.setLayoutParams(weekScrollViewLayoutParams);
		// 週の透明度を調整
		AlphaAnimation alphaAnimation = new AlphaAnimation(weekRate, weekRate);
		// A zero-length animation with fill-after is used to set the strip's opacity to the rate.
		alphaAnimation.setDuration(0);
		alphaAnimation.setFillAfter(true);
		weekScrollView.startAnimation(alphaAnimation);
		// カレンダーの位置を調整
		FrameLayout.LayoutParams calendarScrollViewLayoutParams = (FrameLayout.LayoutParams) calendarScrollView.getLayoutParams();
		calendarScrollViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		// The calendar rises from its scope offset to a margin of 0 as the cover closes.
		calendarScrollViewLayoutParams.setMargins(0, (int)(calendarScopeOffsetY * weekRate), 0, 0);
		calendarScrollView.setLayoutParams(calendarScrollViewLayoutParams);
		// 矢印の位置を調整
		FrameLayout.LayoutParams arrowsViewLayoutParams = new FrameLayout.LayoutParams(width, arrowsView.getLayoutParams().height);
		arrowsViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		// The arrows drop by (1 - rate) times the viewport height plus 79*factor minus the week
		// layer's margin, so they are at their start when the cover is open.
		arrowsViewLayoutParams.setMargins(0, (int)(((MarginLayoutParams) touchWeekScrollView.getLayoutParams()).topMargin + ((MarginLayoutParams) coverView.getLayoutParams()).topMargin + (1 - weekRate) * (coverScrollView.getLayoutParams().height + 79 * factor - ((MarginLayoutParams) touchWeekScrollView.getLayoutParams()).topMargin)), 0, 0);
		arrowsView.setLayoutParams(arrowsViewLayoutParams);
		// 今日・明日の表示の位置を調整
		if(weekRate > 1) weekRate = 1; // バウンス時は1に抑える
		// From here the clamped rate applies, so the bottom panel never rises above its resting
		// place during a bounce.
		FrameLayout.LayoutParams recentDaysViewLayoutParams = new FrameLayout.LayoutParams(width, recentDaysView.getLayoutParams().height);
		recentDaysViewLayoutParams.gravity = Gravity.BOTTOM;
		// A negative bottom margin of (1 - rate) times the panel height pushes the panel off
		// screen, fully hidden when the cover is closed.
		recentDaysViewLayoutParams.setMargins(0, 0, 0, (int)(-(1 - weekRate) * recentDaysView.getLayoutParams().height));
		recentDaysView.setLayoutParams(recentDaysViewLayoutParams);

		if(t == 0) { // カバーオープンした状態
			// When the middle page already shows today's month, only the week opacity is restored.
			// Otherwise initializeCalendars rebuilds the pages, and its scrollY check passes
			// because t is 0.
			if(yearNow == calendarView1.year && monthNow == calendarView1.month) {
				AlphaAnimation alphaAnimation2 = new AlphaAnimation(1, 1);
				alphaAnimation2.setDuration(0);
				alphaAnimation2.setFillAfter(true);
				weekScrollView.startAnimation(alphaAnimation2);
			} else {
				initializeCalendars();
				loading.setVisibility(View.INVISIBLE);
			}
			// Centres the calendar touch layer and clears both flags so the next gesture starts
			// from idle.
			touchCalendarScrollView.scrollTo(width, 0);
			scrollingFlg = 0;
			fling = 0;
		} else {
			// Within 5 px of either end the cover is snapped there at once instead of waiting for
			// the smooth scroll to finish.
			if(t <= 5) {
				coverPagingAtOnce();
			} else if(t - coverScrollViewSpace.getLayoutParams().height + coverScrollView.getLayoutParams().height == 0) { // カバークローズ状態
				scrollingFlg = 0;
				fling = 0;

				// The exact closed position is the other settled state; flags are cleared here as
				// at t == 0.
				clipCoverView(); // クローズ状態のときに先頭を表示
			} else if(t - coverScrollViewSpace.getLayoutParams().height + coverScrollView.getLayoutParams().height >= -5) {
				coverPagingAtOnce();
			}
		}

		// Visibility of the touch layers follows every change in cover position.
		setTouch();
	}
	/**
	 * Open (scrollY 0): week pages and week touch layer shown, calendar and calendar touch layer
	 * hidden. Closed (scrollY equals the range): week pages and week touch layer hidden, calendar
	 * and its touch layer shown. In between both touch layers are hidden, so neither can be
	 * swiped.
	 */
	private void setTouch() {
		weekScrollViewContent.setVisibility(coverScrollView.getScrollY() - coverScrollViewSpace.getLayoutParams().height + coverScrollView.getLayoutParams().height == 0 ? View.INVISIBLE : View.VISIBLE); // カバークローズ時のみ無効
		touchWeekScrollView.setVisibility(coverScrollView.getScrollY() == 0 ? View.VISIBLE : View.INVISIBLE); // カバーオープン状態のときだけスクロール可能
		calendarScrollView.setVisibility(coverScrollView.getScrollY() == 0 ? View.INVISIBLE : View.VISIBLE);
		touchCalendarScrollView.setVisibility(coverScrollView.getScrollY() - coverScrollViewSpace.getLayoutParams().height + coverScrollView.getLayoutParams().height == 0 ? View.VISIBLE : View.INVISIBLE); // カバークローズ時のみスクロール可能
	}
	/**
	 * On closing, a strip that was moved away from this week is rebuilt from week 0; one already
	 * on week 0 is just re-centred.
	 */
	private void clipCoverView() {
		if(coverScrollView.getScrollY() == 0) return;
		if(weekView1.week != 0) { // 今週以外を表示中なら初期化する
			initializeWeeks();
		} else {
			weekScrollView.scrollTo(width, 0);
			touchWeekScrollView.scrollTo(width, 0);
		}
	}
	
	@SuppressLint("DefaultLocale")
	private boolean weekHasNoData(int offset) {
		// Moves offset weeks from today, then back to that week's Sunday, and checks both the
		// Sunday's and the Saturday's months. For example, a week from Sunday the 29th to Saturday
		// the 4th needs data for both months. It returns true if either month is absent or null in
		// calendars.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTime(today);
		calendar.add(Calendar.DATE, offset * 7);
		calendar.add(Calendar.DATE, 1 - calendar.get(Calendar.DAY_OF_WEEK));
		Calendar start = (Calendar)calendar.clone();
		calendar.add(Calendar.DATE, 6);
		String startYearMonth = String.format("%04d%02d", start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1);
		String endYearMonth = String.format("%04d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
		return calendars.get(startYearMonth) == null || calendars.get(endYearMonth) == null;
	}

	/**
	 * Makes the three pages show weeks weekOffset-1, weekOffset and weekOffset+1. A null page is
	 * constructed; an existing one is redrawn only when its week differs, so after a rotation just
	 * the recycled page redraws.
	 */
	private void setWeeks(int weekOffset) {
		if(weekView0 == null) {
			weekView0 = new WeekView(mainActivity, weekOffset - 1, weekHasNoData(weekOffset - 1), today, calendars, typeImages);
		} else {
			if(weekOffset - 1 != weekView0.week)
				weekView0.redraw(weekOffset - 1, weekHasNoData(weekOffset - 1), today);
		}
		if(weekView1 == null) {
			weekView1 = new WeekView(mainActivity, weekOffset, weekHasNoData(weekOffset), today, calendars, typeImages);
		} else {
			if(weekOffset != weekView1.week)
				weekView1.redraw(weekOffset, weekHasNoData(weekOffset), today);
		}
		if(weekView2 == null) {
			weekView2 = new WeekView(mainActivity, weekOffset + 1, weekHasNoData(weekOffset + 1), today, calendars, typeImages);
		} else {
			if(weekOffset + 1 != weekView2.week)
				weekView2.redraw(weekOffset + 1, weekHasNoData(weekOffset + 1), today);
		}
	}

	/**
	 * page is -1, 0 or 1, taken from where the week touch layer settled. The label and calendar
	 * scope move to the new offset first. The pages rotate only when the target page has data, and
	 * then the touch layer is reset to the middle.
	 */
	private void setWeekScrollOffset(int page) { // フリックした先+反対側+中央
		int weekOffset = weekView1.week + page;

		setWeekLabelText(weekOffset);
		setCalendarScopeOffset(weekOffset);

		// Only an open cover shows the calendar at its scope offset, so only then is the margin
		// applied now.
		if(coverScrollView.getScrollY() == 0) {
			FrameLayout.LayoutParams calendarScrollViewLayoutParams = new FrameLayout.LayoutParams(width, calendarScrollView.getLayoutParams().height);
			calendarScrollViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			calendarScrollViewLayoutParams.setMargins(0, calendarScopeOffsetY, 0, 0);
			calendarScrollView.setLayoutParams(calendarScrollViewLayoutParams);
		}

		// A move onto a no-data page returns here before the pages rotate.
		if(page == 0 || (page == -1 && weekView0.noData) || (page == 1 && weekView2.noData)) return;

		// A forward move shifts the pages left and moves the old previous page to the end, where
		// setWeeks redraws it as the new next week.
		if(page == 1) {
			WeekView tempWeekView = weekView0;
			weekView0 = weekView1;
			weekView1 = weekView2;
			weekView2 = tempWeekView;

			weekScrollViewContent.removeAllViews();
			weekScrollViewContent.addView(weekView0);
			weekScrollViewContent.addView(weekView1);
			weekScrollViewContent.addView(weekView2);
		} else if(page == -1) {
			WeekView tempWeekView = weekView2;
			weekView2 = weekView1;
			weekView1 = weekView0;
			weekView0 = tempWeekView;

			weekScrollViewContent.removeAllViews();
			weekScrollViewContent.addView(weekView0);
			weekScrollViewContent.addView(weekView1);
			weekScrollViewContent.addView(weekView2);
		}
		setWeeks(weekOffset);
		// The visible weekScrollView follows this scroll through onHorizontalScrollChanged.
		touchWeekScrollView.scrollTo(width, 0);
	}
	/**
	 * Offsets 1, 0 and -1 get fixed labels for next, this and last week; any other offset shows
	 * its distance in weeks, so -3 becomes "3週前のごみ出し".
	 */
	private void setWeekLabelText(int weekOffset) {
		if(weekOffset == 1)
			weekLabel.setText("来週のごみ出し");
		else if(weekOffset == 0)
			weekLabel.setText("今週のごみ出し");
		else if(weekOffset == -1)
			weekLabel.setText("先週のごみ出し");
		else if(weekOffset > 0)
			weekLabel.setText(String.format("%d週後のごみ出し", weekOffset));
		else
			weekLabel.setText(String.format("%d週前のごみ出し", -weekOffset));
	}
	private void setCalendarScrollOffset(int page) { // カレンダーはスワイプに合わせてオフセットも変わる
		int tempIndex = calendarIndex; // 移動前のindex
		// At an end of months the user is on an edge page rather than the middle, so page is off
		// by one there and the correction adds it back. Adding months.length keeps the sum
		// non-negative before the modulo.
		calendarIndex += page + months.length + (calendarIndex == 0 ? 1 : (calendarIndex == months.length - 1 ? -1 : 0));
		calendarIndex %= months.length;

		// Landing on index 0 or the last index returns without rotating, leaving the edge page in
		// view. For example, with 3 months at index 1, a swipe back gives (1-1+3)%3 = 0 and stops;
		// the next swipe forward reads page 0 and gives (0+0+3+1)%3 = 1, re-centring.
		if(calendarIndex == tempIndex || calendarIndex == 0 || calendarIndex == months.length - 1) return;
		// months holds "yyyyMM" strings, so the integer divided by 100 is the year and the
		// remainder is the month.
		int yearMonth = Integer.parseInt((String)months[calendarIndex], 10);

		// The same rotation as the week pages, after which setCalendars redraws only the page that
		// wrapped around.
		if(page == 1) {
			CalendarView tempCalendarView = calendarView0;
			calendarView0 = calendarView1;
			calendarView1 = calendarView2;
			calendarView2 = tempCalendarView;

			calendarScrollViewContent.removeAllViews();
			calendarScrollViewContent.addView(calendarView0);
			calendarScrollViewContent.addView(calendarView1);
			calendarScrollViewContent.addView(calendarView2);

			View view = new View(mainActivity);
			view.setLayoutParams(new LinearLayout.LayoutParams(width, 1));
			calendarScrollViewContent.addView(view);
		} else if(page == -1) {
			CalendarView tempCalendarView = calendarView2;
			calendarView2 = calendarView1;
			calendarView1 = calendarView0;
			calendarView0 = tempCalendarView;

			calendarScrollViewContent.removeAllViews();
			calendarScrollViewContent.addView(calendarView0);
			calendarScrollViewContent.addView(calendarView1);
			calendarScrollViewContent.addView(calendarView2);

			View view = new View(mainActivity);
			view.setLayoutParams(new LinearLayout.LayoutParams(width, 1));
			calendarScrollViewContent.addView(view);
		}
		setCalendars(yearMonth / 100, yearMonth % 100);
		calendarScrollView.scrollTo(width, 0);
		touchCalendarScrollView.scrollTo(width, 0);
		// Hides the indicator that setCalendars showed when it started.
		loading.setVisibility(View.INVISIBLE);
	}
	/**
	 * Shows the loading indicator and leaves hiding it to the caller. The previous and next months
	 * wrap the same way as in initializeCalendars, and a page is redrawn only when its year or
	 * month differs. Each page is flagged as no-data when its month is absent or null in
	 * calendars.
	 */
	private void setCalendars(int year, int month) {
		loading.setVisibility(View.VISIBLE);

		int prevYear = 0, prevMonth = 0;
		int nextYear = 0, nextMonth = 0;
		// 前月
		prevYear = year - (month == 1 ? 1 : 0);
		prevMonth = (month + 11 - 1) % 12 + 1;
		if(calendarView0 == null) {
			calendarView0 = new CalendarView(mainActivity, prevYear, prevMonth, calendars.get(String.format("%04d%02d", prevYear, prevMonth)) == null, today, calendars, typeImages);
		} else {
			if(prevYear != calendarView0.year || prevMonth != calendarView0.month)
				calendarView0.redraw(prevYear, prevMonth, calendars.get(String.format("%04d%02d", prevYear, prevMonth)) == null, today);
		}

		// 当月
		if(calendarView1 == null)
			calendarView1 = new CalendarView(mainActivity, year, month, calendars.get(String.format("%04d%02d", year, month)) == null, today, calendars, typeImages);
		else {
			if(year != calendarView1.year || month != calendarView1.month)
				calendarView1.redraw(year, month, calendars.get(String.format("%04d%02d", year, month)) == null, today);
		}

		// 翌月
		nextYear = year + (month == 12 ? 1 : 0);
		nextMonth = month % 12 + 1;
		if(calendarView2 == null) {
			calendarView2 = new CalendarView(mainActivity, nextYear, nextMonth, calendars.get(String.format("%04d%02d", nextYear, nextMonth)) == null, today, calendars, typeImages);
		} else {
			if(nextYear != calendarView2.year || nextMonth != calendarView2.month)
				calendarView2.redraw(nextYear, nextMonth, calendars.get(String.format("%04d%02d", nextYear, nextMonth)) == null, today);
		}
	}
	/**
	 * The close button and the legend button both call this, so either one toggles the same state.
	 */
	private void toggleLegend() {
		legendView.setVisibility(legendView.getVisibility() ==View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
	}

	public void onHorizontalScrollChanged(HorizontalScrollView2 scrollView, int l, int t, int oldl, int oldt) {
		// limit is the x position the drag is measured from: the middle page, or the edge page
		// where the user rests. It is 0 when the previous week has no data or the calendar sits at
		// index 0, and 2*width at the other end.
		int limit = width;
		if(scrollView == touchWeekScrollView) { // 週の場合には折り返し
			if(weekView0.noData)
				limit = 0;
			else if(weekView2.noData)
				limit = width * 2;
		}
		if(scrollView == touchCalendarScrollView) { // カレンダーの場合にも折り返し
			if(calendarIndex == 0)
				limit = 0;
			else if(calendarIndex == months.length - 1)
				limit = width * 2;
		}
		// Once the drag leaves limit by more than 20*factor px (40 px at factor 2), the cover may
		// no longer intercept, so a horizontal swipe is not taken over by vertical scrolling.
		if(Math.abs(l - limit) > 20 * factor)
			coverScrollView.requestDisallowInterceptTouchEvent(true); // 親スクロールにタッチを渡さない

		// Saved so that touches go back to the parent only when this callback ends a horizontal
		// scroll.
		int oldScrollingFlg = scrollingFlg;
		if(scrollView == touchCalendarScrollView) {
			scrollingFlg = 2;
			calendarScrollView.smoothScrollTo(l, 0);
		}
		if(scrollView == touchWeekScrollView) {
			scrollingFlg = 3;
			weekScrollView.smoothScrollTo(l, 0);
		}
		// Acts only when the layer rests exactly on a page boundary. With width 320, x = 0 gives
		// page -1, 320 gives 0 and 640 gives 1.
		if(l % width == 0) {
			final int page = l / width - 1;
			// The swap runs after this callback returns, and it also scrolls the same touch layer
			// back to the middle.
			if(scrollView == touchWeekScrollView) // ページの入れ替えはpostで後から行う
				scrollView.post(new Runnable() {
					public void run() {
						setWeekScrollOffset(page);
					}
				});
			if(scrollView == touchCalendarScrollView) {
				scrollView.post(new Runnable() {
					public void run() {
						setCalendarScrollOffset(page);
					}
				});
			}
			fling = 0;
			scrollingFlg = 0;
			// Touches go back to the cover only if this call changed the flag, which is the moment
			// a horizontal scroll ends.
			if(oldScrollingFlg != scrollingFlg) coverScrollView.requestDisallowInterceptTouchEvent(false); // スクロール完了したらすぐに親にイベントを返す
		}
	}

	/**
	 * The release is posted on a Handler of the calling thread's looper, so taps are blocked for
	 * 500 ms.
	 */
	private void setLock() {
		locked = true;
		new Handler().postDelayed(new Runnable() {
			public void run() {
				locked = false;
			}
		}, 500);
	}
	/**
	 * The first type with a matching typeID opens, others are ignored.
	 */
	private void toHowToDetail(String typeID) { // typeIDに一致する種類の詳細をモーダルで表示する
		if(locked) return;
		setLock();

		try {
			ArrayList<Object> typeArray = (ArrayList<Object>)new PlistParser().parse(mainActivity.openFileInput(fileNames.get("data_type")));

			for(int i = 0; i < typeArray.size(); i++) {
				if(((HashMap<String, String>)typeArray.get(i)).get("typeID").equals(typeID)) {
					Fragment fragment = new HowToDetailFragment();
					Bundle args = new Bundle();
					args.putSerializable("typeItem", (HashMap<String, String>)typeArray.get(i)); // モーダル
					fragment.setArguments(args);
					mainActivity.addModal(fragment);
					break;
				}
			}
		} catch(FileNotFoundException e) {}
	}
	
	/**
	 * Opens the last item in the news file, the same one the top label shows, under the same 500
	 * ms lock.
	 */
	private void toTopNews() {
		if(locked) return;
		setLock();

		try {
			ArrayList<Object> newsArray = (ArrayList<Object>)(new PlistParser().parse(mainActivity.openFileInput(fileNames.get("data_news"))));
			HashMap<String, Object> newsItem = (HashMap<String, Object>)newsArray.get(newsArray.size() - 1);

			Fragment fragment = new NewsDetailFragment();
			Bundle args = new Bundle();
			args.putSerializable("news", newsItem);
			fragment.setArguments(args);
			mainActivity.addModal(fragment);
		} catch(FileNotFoundException e) {}
	}
	
	/**
	 * Shows the badge as soon as one newsID in the news file is missing from read.plist, and hides
	 * it when all IDs are present. If either file is missing, the FileNotFoundException leaves the
	 * badge as it was.
	 */
	public void setNew() {
		try {
			ArrayList<Object> newsArray = (ArrayList<Object>)(new PlistParser().parse(mainActivity.openFileInput(fileNames.get("data_news"))));
			ArrayList<Object> readArray = (ArrayList<Object>)(new PlistParser().parse(mainActivity.openFileInput("read.plist")));
			for(int i = 0; i < newsArray.size(); i++) {
				// The ID is added only to the list in memory before the method returns.
				if(!readArray.contains(((HashMap<String, Object>)newsArray.get(i)).get("newsID"))) {
					readArray.add(((HashMap<String, Object>)newsArray.get(i)).get("newsID"));
					newImageView.setVisibility(View.VISIBLE);
					return;
				}
			}
			
			newImageView.setVisibility(View.INVISIBLE);
		} catch(FileNotFoundException e) {}
	}

	/**
	 * Shared by the toolbar image buttons: a press sets a translucent black filter and a release
	 * or cancel restores the tint. Returning false lets their click listeners still run.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN)
			((ImageView)view).setColorFilter(Color.argb(100, 0, 0, 0));
		else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			((ImageView)view).setColorFilter(0xff00a0e9, PorterDuff.Mode.SRC_IN);
		return false;
	}
	
	/**
	 * Drops the references to views, bitmaps and data so the fragment no longer holds the
	 * destroyed view tree. mainActivity is kept, and any later call must first pass through
	 * onCreateView to rebuild these fields.
	 */
	public void onDestroyView() {
		super.onDestroyView();
		
		fileNames = null;
		
		// Detaches the children from topView before the field is dropped.
		topView.removeAllViews();
		topView = null;
		coverScrollView = null;
		recentDaysView = null;
		coverView = null;
		calendarsView = null;
		calendarScrollView = null;
		touchCalendarScrollView = null;
		weekScrollView = null;
		touchWeekScrollView = null;
		calendarScrollViewContent = null;
		weekScrollViewContent = null;
		coverScrollViewSpace = null;
		arrowsView = null;
		
		legendView = null;
		todayLabel = null;
		tomorrowLabel = null;
		todayTypesView = null;
		tomorrowTypesView = null;
		todayTypesWebView = null;
		tomorrowTypesWebView = null;
		weekLabel = null;
		newImageView = null;
		loading = null;
		
		calendars = null;
		typeImages = null;
		legendArray = null;
		today = null;
		months = null;
		
		gestureDetector = null;
		calendarView0 = null;
		calendarView1 = null;
		calendarView2 = null;
		weekView0 = null;
		weekView1 = null;
		weekView2 = null;
	}
}
