/*
 * Lets the user pick an area from a list read from two plist files, filter it by keyword and save
 * the choice to the default SharedPreferences under "areaID". onAttach stores the host
 * MainActivity, and onCreateView depends on it. onCreateView scales the views to the container
 * width, loads the data, normalizes every area name into "name_reduced" and finds the saved area.
 * Typing goes through search, which calls loadArea to rebuild the filtered adapter only when the
 * normalized keyword changes. Tapping a row sets areaID and enables Save. A shared locked flag
 * blocks repeat button taps for 500 ms.
 */
package jp.selmetia.app.Selmetia0028;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

public class AreaConfigFragment extends Fragment implements ImageView.OnTouchListener {
	
	private MainActivity mainActivity;
	
	private Button cancelButton;
	private Button saveButton;
	private Button cancelButton2;
	
	private EditText keywordSearchBar;
	private ListView areaListView;
	private ArrayAdapter<Object> adapter = null;
	private HashMap<String, Object> paramDict;
	/**
	 * Rows are HashMaps holding "name" and "areaID"; onCreateView adds a normalized "name_reduced"
	 * to each one.
	 */
	private ArrayList<Object> areaArray;
	/**
	 * This is the selected area. It stays null when nothing is saved or the saved ID matches no
	 * row, and then Save stays disabled until a row is tapped.
	 */
	private String areaID;
	private HashMap<String, String> fileNames;
	
	private int width;
	private int height;
	/**
	 * This is the container width divided by 320, used to scale the sizes from the layout XML; a
	 * 720 px container gives 2.25.
	 */
	private float factor;
	
	private boolean locked = false;
	/**
	 * keyword is the normalized query, or null for "show all"; lastKeyword is the query the list
	 * was last built with.
	 */
	private String keyword;
	private String lastKeyword;
	
	@SuppressLint("DefaultLocale")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// レイアウトを作成
		View view = inflater.inflate(R.layout.fragment_area_config, container, false);
		
		width = mainActivity.mainContainer.getWidth();
		height = mainActivity.mainContainer.getHeight();
		factor = (float)width / 320.0f;
		
		fileNames = mainActivity.fileNames;
		
		// ツールバーの高さ、文字サイズを設定
		FrameLayout toolbar = (FrameLayout) view.findViewById(R.id.toolbar);
		// Only the height is scaled here; the width from the XML is kept as is.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				toolbar.getLayoutParams().width,
				(int) (toolbar.getLayoutParams().height * factor)
		);
		toolbar.setLayoutParams(params);
		
		TextView titleLabel = (TextView) view.findViewById(R.id.title_label);
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);
		
		TextView leadTextView = (TextView) view.findViewById(R.id.lead_text_view);
		leadTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, leadTextView.getTextSize() * factor);
		params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (leadTextView.getLayoutParams().height * factor)
		);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		// Only the left margin is kept, scaled; the other margins are set to zero.
		params.setMargins((int) (((ViewGroup.MarginLayoutParams) leadTextView.getLayoutParams()).leftMargin * factor), 0, 0, 0);
		leadTextView.setLayoutParams(params);
		
		TextView listTitleTextView = (TextView) view.findViewById(R.id.list_title_text_view);
		listTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, listTitleTextView.getTextSize() * factor);
		listTitleTextView.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (listTitleTextView.getLayoutParams().height * factor)
		));
		listTitleTextView.setPadding((int) (listTitleTextView.getPaddingLeft() * factor), 0, 0, 0);
		
		ImageView dictionaryIcon = (ImageView) view.findViewById(R.id.dictionary_icon);
		dictionaryIcon.setColorFilter(0xFF00A0E9, PorterDuff.Mode.SRC_IN);
		
		cancelButton = (Button) view.findViewById(R.id.cancel_button);
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, cancelButton.getTextSize() * factor);
		// The left padding is used for both sides, so the right padding always mirrors the scaled
		// left one.
		cancelButton.setPadding(
				(int) (cancelButton.getPaddingLeft() * factor),
				0,
				(int) (cancelButton.getPaddingLeft() * factor),
				0
		);
		
		saveButton = (Button) view.findViewById(R.id.save_button);
		saveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, saveButton.getTextSize() * factor);
		saveButton.setPadding(
				(int) (saveButton.getPaddingLeft() * factor),
				0,
				(int) (saveButton.getPaddingLeft() * factor),
				0
		);
		
		keywordSearchBar = (EditText) view.findViewById(R.id.keyword_search_bar);
		
		cancelButton2 = (Button) view.findViewById(R.id.cancel_button2);
		cancelButton2.setTextSize(TypedValue.COMPLEX_UNIT_PX, cancelButton2.getTextSize() * factor);
		cancelButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager inputMethodManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		
		final AreaConfigFragment self = this;
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps within 500 ms of an earlier one are ignored, so a double tap cannot call
				// removeModal twice.
				if(locked) { return; }
				setLock();
				mainActivity.removeModal(self);
			}
		});
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(locked) { return; }
				setLock();
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
				// 初回設定時またはエリア変更時は保存して通知を設定
				if(preferences.getString("areaID", "").equals("") || !areaID.equals(preferences.getString("areaID", ""))) {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("areaID", areaID);
					// commit writes synchronously, so the new ID is stored before
					// setLocalNotifications runs.
					editor.commit();
					mainActivity.setLocalNotifications();
				}
				// A hidden Cancel button means no valid area was saved yet (first-time setup), so
				// the main screen is shown instead of closing the modal.
				if(cancelButton.getVisibility() == View.INVISIBLE) {
					mainActivity.changeMainFragment(1);
				} else {
					// The ConfigFragment under the modal is refreshed so that it shows the new
					// area.
					Fragment fragment = mainActivity.getSupportFragmentManager().findFragmentById(mainActivity.mainContainer.getId());
					if (fragment instanceof ConfigFragment) {
						// 設定画面をリロード
						((ConfigFragment)fragment).setConfig();
					}
					mainActivity.removeModal(self);
				}
			}
		});
		
		try {
			// データをロード
			areaArray = (ArrayList)new PlistParser().parse(mainActivity.openFileInput(fileNames.get("data_area")));
			paramDict = (HashMap)new PlistParser().parse(mainActivity.openFileInput(fileNames.get("data_parameter")));
			
			keyword = null;
			lastKeyword = null;
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
			areaID = null;
			for(int i = 0; i < areaArray.size(); i++) {
				HashMap item = (HashMap) areaArray.get(i);
				// Names get the same normalization as queries (upper case, hiragana to katakana,
				// ASCII letters to full width), so "ab" and "ＡＢ" both become "ＡＢ" and match each
				// other.
				item.put("name_reduced", halfWidthToFullWidth(hiraganaToKatakana(((String) item.get("name")).toUpperCase())));
				if(((String) item.get("areaID")).equals(preferences.getString("areaID", ""))) {
					areaID = preferences.getString("areaID", "");
				}
			}
			
			// areaIDがnullの場合は「キャンセル」ボタンを非表示
			if(areaID == null) {
				cancelButton.setVisibility(View.INVISIBLE);
				saveButton.setEnabled(false);
				saveButton.setTextColor(getResources().getColor(R.color.gray));
			}
			
			// テーブルビューを初期化
			areaListView = (ListView) view.findViewById(R.id.area_list_view);
			loadArea();
			
			// Only an Enter key event searches and hides the keyboard. An exception, such as one
			// from a null event, is swallowed, and the action is consumed in every case.
			keywordSearchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					try {
						if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
							search(v.getText().toString());
							InputMethodManager inputMethodManager = (InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
							inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
					} catch(Exception e) {}
					return true;
				}
			});
			// Every edit calls search, and search skips the reload when the normalized keyword has
			// not changed.
			keywordSearchBar.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				@Override
				public void afterTextChanged(Editable s) {
					search(s.toString());
				}
			});
			
			leadTextView.setText((String) paramDict.get("areaLead"));
			// This makes web addresses, email addresses and phone numbers in the lead text
			// clickable.
			Linkify.addLinks(leadTextView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
			
		} catch(FileNotFoundException e) {
		} catch(NullPointerException e) {
		}
		
		// If a file is missing or a value is null, the steps after the failure are skipped and the
		// partly built view is still returned.
		return view;
	}
	
	@SuppressLint("DefaultLocale")
	private void search(String text) {
		keyword = halfWidthToFullWidth(hiraganaToKatakana(text.toUpperCase()));
		if(keyword.equals("")) {
			keyword = null;
		}
		// The list reloads only when the keyword changes, including a change to or from null. For
		// example, with lastKeyword "ア", clearing the field gives null, the second clause holds,
		// and the full list is shown.
		if(
			(lastKeyword == null && keyword != null) ||
			(lastKeyword != null && keyword == null) ||
			(keyword != null && !keyword.equals(lastKeyword))
		) {
			lastKeyword = keyword;
			loadArea();
		}
	}
	
	/**
	 * Sets locked and clears it 500 ms later through a Handler on the calling thread's looper; the
	 * button handlers call this, and it does nothing more.
	 */
	private void setLock() {
		locked = true;
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				locked = false;
			}
		} , 500L);
	}
	
	// Fragment遷移アニメーション
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// Opening slides in from the right and out to the left, and closing does the reverse; any
		// other transition uses the default.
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
		}
		return super.onCreateAnimation(transit, enter, nextAnim);
	}
	
	// ひらがなをカタカナに変換
	public static String hiraganaToKatakana(String str) {
		StringBuffer strBuf = new StringBuffer(str);
		for (int i = 0; i < strBuf.length();) {
			int c = strBuf.charAt(i);
			// Hiragana U+3041–U+3093 shifted by 0x60 lands on the matching katakana; for example,
			// 0x3042 becomes 0x30A2. Other characters are left unchanged.
			if (c >= 0x3041 && c <= 0x3093) {
				strBuf.setCharAt(i, (char) (c + 0x60));
			}
			i++;
		}
		return strBuf.toString();
	}
	
	// 半角英字を全角英字に変換
	public static String halfWidthToFullWidth(String str) {
		StringBuffer strBuf = new StringBuffer(str);
		for(int i = 0; i < str.length();) {
			int c = str.charAt(i);
			// ASCII letters map to the full-width forms at U+FF41 (lowercase) and U+FF21
			// (uppercase); for example, 'A' (0x41) becomes 0xFF21. Digits and symbols are not
			// changed.
			if(c >= 0x61 && c <= 0x7a) {
				strBuf.setCharAt(i, (char)(c + 0xFF41 - 0x61));
			} else if(c >= 0x41 && c <= 0x5a) {
				strBuf.setCharAt(i, (char)(c + 0xFF21 - 0x41));
			}
			i++;
		}
		return strBuf.toString();
	}
	
	/**
	 * Rebuilds the list: it empties the old adapter, keeps the rows whose name_reduced contains
	 * keyword (all rows when keyword is null), then attaches a new adapter and click listener.
	 */
	private void loadArea() {
		if(adapter != null) {
			adapter.clear();
		}
		
		ArrayList<Object> data = new ArrayList<>();
		for(int i = 0; i < areaArray.size(); i++) {
			HashMap item = (HashMap)areaArray.get(i);
			String reducedName = (String)item.get("name_reduced");
			if(keyword == null || reducedName.indexOf(keyword) != -1) {
				data.add(item);
			}
		}
		
		// The resource ID 0 is never inflated, because getView builds every cell from area_cell
		// itself.
		adapter = new ArrayAdapter<Object>(mainActivity, 0, data) {
			@Override
			public boolean isEnabled(int position) {
				return true;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Scaling runs only on a freshly inflated cell; a recycled cell is already scaled
				// and would otherwise grow each time.
				if (convertView == null) {
					convertView = mainActivity.getLayoutInflater().inflate(R.layout.area_cell, null);
					convertView.setLayoutParams(new AbsListView.LayoutParams(width, AbsListView.LayoutParams.WRAP_CONTENT));
					
					TextView areaLabel = (TextView) convertView.findViewById(R.id.area_label);
					areaLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, areaLabel.getTextSize() * factor);
					
					CheckedTextView nameLabel = (CheckedTextView) convertView.findViewById(R.id.name_label);
					nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameLabel.getTextSize() * factor);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)nameLabel.getLayoutParams();
					params.setMargins(0, (int)(params.topMargin * factor), 0, (int)(params.bottomMargin * factor));
					nameLabel.setLayoutParams(params);
				}
				TextView areaLabel = (TextView)convertView.findViewById(R.id.area_label);
				CheckedTextView nameLabel = (CheckedTextView)convertView.findViewById(R.id.name_label);
				
				HashMap item =  (HashMap)getItem(position);
				String name = (String)item.get("name");
				// The split takes the delimiter as a regex. Exactly two parts fill the area and
				// name labels; any other count shows "パターン" plus the areaID and the full name.
				String[] components = name.split((String)paramDict.get("delimiter"));
				if(components.length == 2) {
					areaLabel.setText(components[0]);
					nameLabel.setText(components[1]);
				} else {
					areaLabel.setText("パターン" + ((String)item.get("areaID")));
					nameLabel.setText((String)item.get("name"));
				}
				
				// The check mark follows areaID, so notifyDataSetChanged after a tap moves it to
				// the new row.
				nameLabel.setChecked(areaID != null && areaID.equals(item.get("areaID")));
				
				return convertView;
			}
		};
		
		areaListView.setAdapter(adapter);
		areaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView listView = (ListView) parent;
                // getItemAtPosition reads from the filtered adapter, so the position maps to the
                // row the user sees.
                areaID = (String) ((HashMap) listView.getItemAtPosition(position)).get("areaID");
                adapter.notifyDataSetChanged();
                saveButton.setEnabled(true);
                saveButton.setTextColor(getResources().getColor(R.color.tint));
            }
        });
	}
	
	/**
	 * Drops the adapter, list and data so that they do not outlive the destroyed view;
	 * onDestroyView calls it.
	 */
	private void clearData() {
		//アダプタの設定をクリア
		if(areaListView != null) {
			areaListView.setAdapter(null);
		}
		adapter = null;
		areaListView = null;
		areaArray = null;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		//破棄時に、アダプタの設定をクリア
		clearData();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a MainActivity, or this cast throws.
		mainActivity = (MainActivity)activity;
	}
	
	// タッチイベント
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// A press darkens the image, and a release or cancel restores the blue tint; returning
		// false lets click handling continue.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			((ImageView)view).setColorFilter(Color.argb(100, 0, 0, 0));
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			((ImageView)view).setColorFilter(0xFF00A0E9, PorterDuff.Mode.SRC_IN);
		}
		return false;
	}
}
