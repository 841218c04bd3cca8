/*
 * Builds the settings screen: it scales its layout to the screen width, shows the chosen area, two
 * alarm times and the selected notification types, and opens modal sub-screens for each of them.
 * onAttach must run first, because onCreateView reads the host activity's container size,
 * file-name map and bitmap decoder. Values come from the default SharedPreferences and from plist
 * data files parsed by PlistParser. Clicks are guarded by a shared locked flag that setLock clears
 * 500 ms later. setConfig is public, so it can be called again to refresh the labels after the
 * view exists.
 */
package jp.selmetia.app.Selmetia0028;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Also acts as the menu button's touch listener, so the button's tint changes while it is pressed.
 */
public class ConfigFragment extends Fragment implements View.OnTouchListener {

	/**
	 * Set in onAttach; every other method dereferences it, so it must not be used before attach.
	 */
	private MainActivity mainActivity;
	
	/**
	 * Kept as fields because setConfig rewrites these labels after onCreateView has returned.
	 */
	private TextView areaLabel;
	private TextView nameLabel;
	private TextView selectLabel;
	private TextView alarmLabel1;
	private TextView alarmLabel2;
	
	private int width;
	private int height;
	/**
	 * Scale of the current width against a 320 px base design, applied to text sizes, heights,
	 * margins and padding.
	 */
	private float factor;

	// ファイル名
	private HashMap<String, String> fileNames;
	
	// 二重起動防止用フラグ
	private boolean locked = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_config, container, false);
		
		// mainContainer must already be laid out; a width of 0 makes factor 0 and shrinks every
		// scaled size to 0.
		width = mainActivity.mainContainer.getWidth();
		height = mainActivity.mainContainer.getHeight();
		
		// Example: a 720 px container gives factor 2.25, so 16 px text becomes 36 px.
		factor = (float)width / (float)320;
		
		TextView titleLabel = (TextView)view.findViewById(R.id.title_label);
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);
		
		FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
		// Only the height is scaled; the width from the layout is kept as it is.
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height * factor)));
		
		ImageButton menuButton = (ImageButton)view.findViewById(R.id.menu_button);
		// Same tint that onTouch restores on release, so the idle and released looks match.
		menuButton.setColorFilter(0xFF00A0E9, PorterDuff.Mode.SRC_IN);
		menuButton.setLayoutParams(new FrameLayout.LayoutParams((int)(menuButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
		menuButton.setPadding((int)(menuButton.getPaddingLeft() * factor), 0, (int)(menuButton.getPaddingRight() * factor), 0);
		menuButton.setOnTouchListener(this);
		menuButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View received){
				// A second tap inside the 500 ms lock window is ignored, so the menu can't be
				// opened twice.
				if (locked) return;
				setLock();
				
				mainActivity.showMenu();
			}
		});

		// ファイル名の取得
		fileNames = mainActivity.fileNames;

		LinearLayout areaView = (LinearLayout)view.findViewById(R.id.area_view);
		areaView.setLayoutParams(new LinearLayout.LayoutParams(width, (int)(areaView.getLayoutParams().height * factor)));
		
		LinearLayout alertView = (LinearLayout)view.findViewById(R.id.alert_view);
		alertView.setLayoutParams(new LinearLayout.LayoutParams(width, (int)(alertView.getLayoutParams().height * factor)));
		
		ImageView areaImageView = (ImageView)view.findViewById(R.id.area_image_view);
		ImageView alertImageView = (ImageView)view.findViewById(R.id.alert_image_view);
		
		TextView areaConfigLabel = (TextView)view.findViewById(R.id.area_config_label);
		areaConfigLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, areaConfigLabel.getTextSize() * factor);
		
		TextView alertConfigLabel = (TextView)view.findViewById(R.id.alert_config_label);
		alertConfigLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, alertConfigLabel.getTextSize() * factor);
		
		TextView alertSelectConfigLabel = (TextView)view.findViewById(R.id.alert_select_config_label);
		alertSelectConfigLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, alertSelectConfigLabel.getTextSize() * factor);
		
		areaLabel = (TextView)view.findViewById(R.id.area_label);
		areaLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, areaLabel.getTextSize() * factor);
		// Left and right margins are forced to 0; top and bottom margins from the layout are
		// scaled.
		LinearLayout.LayoutParams areaLabelParam = (LinearLayout.LayoutParams)areaLabel.getLayoutParams();
		areaLabelParam.setMargins(0, (int)(areaLabelParam.topMargin * factor), 0, (int)(areaLabelParam.bottomMargin * factor));
		areaLabel.setLayoutParams(areaLabelParam);
		
		nameLabel = (TextView)view.findViewById(R.id.name_label);
		nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameLabel.getTextSize() * factor);
		LinearLayout.LayoutParams nameLabelParam = (LinearLayout.LayoutParams)nameLabel.getLayoutParams();
		nameLabelParam.setMargins(0, (int)(nameLabelParam.topMargin * factor), 0, (int)(nameLabelParam.bottomMargin * factor));
		nameLabel.setLayoutParams(nameLabelParam);
		
		selectLabel = (TextView)view.findViewById(R.id.select_label);
		selectLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, selectLabel.getTextSize() * factor);
		LinearLayout.LayoutParams selectLabelParam = (LinearLayout.LayoutParams)selectLabel.getLayoutParams();
		selectLabelParam.setMargins(0, (int)(selectLabelParam.topMargin * factor), 0, (int)(selectLabelParam.bottomMargin * factor));
		selectLabel.setLayoutParams(selectLabelParam);
		
		TextView dayLabel1 = (TextView)view.findViewById(R.id.day_label1);
		dayLabel1.setTextSize(TypedValue.COMPLEX_UNIT_PX, dayLabel1.getTextSize() * factor);
		
		alarmLabel1 = (TextView)view.findViewById(R.id.alarm_label1);
		alarmLabel1.setTextSize(TypedValue.COMPLEX_UNIT_PX, alarmLabel1.getTextSize() * factor);
		
		TextView dayLabel2 = (TextView)view.findViewById(R.id.day_label2);
		dayLabel2.setTextSize(TypedValue.COMPLEX_UNIT_PX, dayLabel2.getTextSize() * factor);
		
		alarmLabel2 = (TextView)view.findViewById(R.id.alarm_label2);
		alarmLabel2.setTextSize(TypedValue.COMPLEX_UNIT_PX, alarmLabel2.getTextSize() * factor);

		menuButton.setImageBitmap(mainActivity.decodeFile("icon_menu@2x"));
		areaImageView.setImageBitmap(mainActivity.decodeFile("image_area"));
		alertImageView.setImageBitmap(mainActivity.decodeFile("image_alert"));

		((LinearLayout)view.findViewById(R.id.to_area_config_control)).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if (locked) return;
				setLock();
				
				// Each tap adds a new modal fragment; the lock stops a double tap from stacking
				// two of them.
				Fragment fragment = new AreaConfigFragment();
				mainActivity.addModal(fragment);
			}
		});

		((LinearLayout)view.findViewById(R.id.to_alert_config_control)).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if (locked) return;
				setLock();

				Fragment fragment = new AlertConfigFragment();
				mainActivity.addModal(fragment);
			}
		});

		((LinearLayout)view.findViewById(R.id.to_alert_select_config_control)).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if (locked) return;
				setLock();

				Fragment fragment = new AlertSelectConfigFragment();
				mainActivity.addModal(fragment);
			}
		});
		
		// Fills the labels before the host is told that the fragment changed.
		setConfig();
		
		mainActivity.onFragmentChanged();
		
		return view;
	}
	
	public void setConfig(){
		SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(mainActivity);
		// A missing file or a NullPointerException (missing key or null parse result) is
		// swallowed, and the area labels keep their layout text.
		try{
			HashMap<String, String> prop;
			
			// Only the "delimiter" entry of this parameter map is used, to split the area name.
			prop = (HashMap<String, String>)new PlistParser().parse(mainActivity.openFileInput(fileNames.get("data_parameter")));

			// 地域設定
			ArrayList<HashMap<String, String>> dataArea = (ArrayList<HashMap<String, String>>)new PlistParser().parse(mainActivity.openFileInput(fileNames.get("data_area")));
			String currentArea = null;
			String currentAreaName = "";
			// Linear search for the entry whose areaID equals the stored one; the first match
			// wins. With no stored ID, the default "" matches only an entry whose areaID is empty.
			for (int i = 0; i < dataArea.size(); i++){
				if (!dataArea.get(i).get("areaID").equals(data.getString("areaID", ""))) continue;
				
				currentArea = data.getString("areaID", "");
				currentAreaName = dataArea.get(i).get("name");
				break;
			}
			if (currentArea != null){
				// String.split treats the delimiter as a regular expression. Exactly two parts
				// fill area and name; any other count shows "パターン" plus the ID, e.g. ID "3" gives
				// "パターン3", with the whole name below it.
				String[] areaName = currentAreaName.split(prop.get("delimiter"));
				if (areaName.length == 2){
					areaLabel.setText(areaName[0]);
					nameLabel.setText(areaName[1]);
				}
				else{
					areaLabel.setText("パターン" + currentArea);
					nameLabel.setText(currentAreaName);
				}
			}
		} catch (FileNotFoundException e) {
		} catch (NullPointerException e){
		}
		
		// アラート日1
		if (data.getString("alarmSwitch1", "").equals("1") && !data.getString("alarmTime1", "").equals("")){
			// The time is shown only when the switch is "1" and the time is non-empty; otherwise
			// "設定なし" is shown.
			alarmLabel1.setText(data.getString("alarmTime1", ""));
		}
		else{
			alarmLabel1.setText("設定なし");
		}
		
		// アラート日2
		if (data.getString("alarmSwitch2", "").equals("1") && !data.getString("alarmTime2", "").equals("")){
			alarmLabel2.setText(data.getString("alarmTime2", ""));
		}
		else{
			alarmLabel2.setText("設定なし");
		}

		// 通知項目
		try{
			ArrayList<HashMap<String, String>> dataType = (ArrayList<HashMap<String, String>>)new PlistParser().parse(mainActivity.openFileInput(fileNames.get("data_type")));

			ArrayList<String> alarmSelect;
			// The stored value is a comma-separated list of typeIDs; an empty value gives an empty
			// list.
			if (!data.getString("alarmSelect", "").equals("")){
				alarmSelect = new ArrayList<String>(Arrays.asList(data.getString("alarmSelect", "").split(",")));
			}
			else{
				alarmSelect = new ArrayList<String>();
			}

			StringBuffer selectList = new StringBuffer("");
			for (int i = 0; i < dataType.size(); i++){
				if (!dataType.get(i).containsKey("legend")) continue;
				if (!dataType.get(i).get("legend").equals("1")) continue;
				// When alarmSelect is absent (default "-1") or equals "-1", no filter applies and
				// every legend type is listed. A stored "" is not "-1", so the empty list filters
				// out everything and the label shows "設定なし".
				if (!data.getString("alarmSelect", "-1").equals("-1") && !alarmSelect.contains(dataType.get(i).get("typeID"))) continue;
				
				// "、" goes before every name except the first, e.g. "A、B、C".
				if (!selectList.toString().equals("")) selectList.append("、");
				
				selectList.append(dataType.get(i).get("name"));
			}
			
			if (!selectList.toString().equals("")){
				selectLabel.setText(selectList.toString());
			}
			else{
				selectLabel.setText("設定なし");
			}
		} catch (FileNotFoundException e) {
		} catch (NullPointerException e){
		}
	}
	
	// 二重起動防止
	private void setLock(){
		// The Handler is bound to the calling thread's Looper, and the click listeners run on the
		// UI thread, so the reset runs there too.
		locked = true;

		android.os.Handler handler = new android.os.Handler();
		handler.postDelayed(new Runnable(){
			public void run() {
				locked = false;
			}
	    }, 500);
	}

	/**
	 * An open transition slides this view in from the right or out to the left; a close transition
	 * reverses the direction. Other transitions use the default.
	 */
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim){
		if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN){
			return (enter ?
				AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right) :
				AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left)
					);
		}
		else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE){
			return (enter ?
				AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left) :
				AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right)
					);
		}
		else{
			return super.onCreateAnimation(transit, enter, nextAnim);
		}
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// The host must be a MainActivity; any other activity throws ClassCastException here.
		mainActivity = (MainActivity)activity;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// The cast holds because this listener is set only on menuButton, an ImageButton. A press
		// darkens it with a translucent black filter; a release or cancel restores the blue tint.
		if (event.getAction() == MotionEvent.ACTION_DOWN){
			((ImageView)view).setColorFilter(Color.argb(100, 0, 0, 0));
		}
		else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
			((ImageView)view).setColorFilter(0xFF00A0E9, PorterDuff.Mode.SRC_IN);
		}
		// Returning false leaves the event unconsumed, so the button's click listener still fires.
		return false;
	}
	
}
