/*
 * Shows the detail screen for one dictionary entry, which arrives as a string map under the
 * "dictionary" argument. Every size, padding and text size from the layout is multiplied by a
 * factor taken from the main container's width, so the screen scales to the device. The entry's
 * typeID is looked up in a plist data-type file to fill the type label and icon. The back button
 * closes this modal, and the type control opens a HowToDetailFragment for the matched type. Both
 * clicks share a 500 ms lock, and onAttach must have stored the MainActivity before onCreateView
 * runs.
 */
package jp.selmetia.app.Selmetia0028;

import android.app.Activity;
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
import java.util.ArrayList;
import java.util.HashMap;

public class DictionaryDetailFragment extends Fragment implements View.OnTouchListener {

	private MainActivity mainActivity;
	private int width;
	private int height;
	/**
	 * Ratio of the container width to a 320-pixel base design; a 640 px wide container gives 2.0,
	 * so a 44 px toolbar becomes 88 px.
	 */
	private float factor;
	private HashMap<String, String> fileNames;
	@SuppressWarnings("unchecked")
	private HashMap<String, String> typeItem;
	private HashMap<String, String> dictionary;
	/**
	 * Debounce flag shared by both click handlers; while true, further taps are ignored.
	 */
	private boolean locked = false;
	/**
	 * Sets the lock and clears it 500 ms later through a Handler on the calling thread's looper,
	 * so a double tap cannot add or remove two modals.
	 */
	private void setLock() {
		locked = true;
		(new Handler()).postDelayed(new Runnable() {
			@Override
			public void run() {
				locked = false;
			}
		}, 500 );
	}

	/*
	 * onCreateView
	 * フラグメントのViewを生成する時のメソッド。
	 * 
	 * @param LayoutInflater inflater:LayoutInflater
	 * @param ViewGroup container:ViewGroup
	 * @param Bundle savedInstanceState
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.fragment_dictionary_detail, container, false);
		
		// If the container has not been laid out yet, both values are 0, factor becomes 0 and
		// every scaled size collapses to zero.
		this.width = mainActivity.mainContainer.getWidth();
		this.height = mainActivity.mainContainer.getHeight();
		
		this.factor = this.width / 320f;
		fileNames = mainActivity.fileNames;
		// The entry map is expected to hold the keys "name", "comment" and "typeID".
		dictionary = (HashMap<String, String>) getArguments().getSerializable("dictionary");
		
		// toolbar
		FrameLayout toolbar = (FrameLayout) view.findViewById(R.id.toolbar);
		// Keeps the layout's width and scales only the toolbar height.
		toolbar.setLayoutParams(
				new LinearLayout.LayoutParams(
					toolbar.getLayoutParams().width,
					(int) ( toolbar.getLayoutParams().height * factor )
				)
		);
		

		/*
		 * HEADER
		 */
		TextView titleLabel = (TextView) view.findViewById(R.id.title_label);
		// getTextSize already returns pixels, so the size is set back in pixel units to apply the
		// factor once without density scaling twice.
		titleLabel.setTextSize( TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor );
		
		/*
		 * DICTIONARY
		 */
		LinearLayout abstractsView = (LinearLayout) view.findViewById(R.id.abstracts_view);
		abstractsView.setLayoutParams(
			new LinearLayout.LayoutParams( this.width, (int)(abstractsView.getLayoutParams().height * factor) )
		);
		
		TextView nameLabel0 = (TextView) view.findViewById(R.id.name_label0);
		nameLabel0.setTextSize( TypedValue.COMPLEX_UNIT_PX, nameLabel0.getTextSize() * factor );
		
		TextView nameLabel = (TextView) view.findViewById(R.id.name_label);
		nameLabel.setTextSize( TypedValue.COMPLEX_UNIT_PX, nameLabel.getTextSize() * factor );
		nameLabel.setText( dictionary.get("name") );
		
		TextView typeLabel0 = (TextView) view.findViewById(R.id.type_label0);
		typeLabel0.setTextSize( TypedValue.COMPLEX_UNIT_PX, typeLabel0.getTextSize() * factor );
		
		TextView typeLabel = (TextView) view.findViewById(R.id.type_label);
		typeLabel.setTextSize( TypedValue.COMPLEX_UNIT_PX, typeLabel.getTextSize() * factor );

		
		TextView commentLabel0 = (TextView) view.findViewById(R.id.comment_label0);
		commentLabel0.setTextSize( TypedValue.COMPLEX_UNIT_PX, commentLabel0.getTextSize() * factor );
		
		TextView commentTextView = ( TextView ) view.findViewById(R.id.comment_text_view);
		commentTextView.setTextSize( TypedValue.COMPLEX_UNIT_PX, commentTextView.getTextSize() * factor );
		commentTextView.setText( dictionary.get("comment") );
		// commentTextViewをクリッカブルにするためのメソッド。
		Linkify.addLinks( commentTextView, Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.WEB_URLS ); 

		// Cleared first so that it stays null when no type matches, which makes the type control
		// do nothing.
		this.typeItem = null;
		PlistParser plistParser = null;
		try {
			// データタイプを取得。
			plistParser = new PlistParser();
			// Reads the file registered under "data_type" from app-private storage and treats it
			// as a list of string maps.
			ArrayList<HashMap<String, String>> dataTypes = (ArrayList<HashMap<String, String>>) plistParser.parse(mainActivity.openFileInput(fileNames.get("data_type")));
			for (int i = 0; i < dataTypes.size(); i++) {
				// The first type whose typeID string equals the entry's typeID wins, and the loop
				// stops there.
				if ( dataTypes.get(i).get("typeID").equals( dictionary.get("typeID") ) ) {
					typeItem = dataTypes.get(i);
					// データタイプタイトルをセット
					typeLabel.setText( typeItem.get("name") );
					
					// typeIconをセット。
					String matchName = "image_type" + typeItem.get("typeID");
					// Falls back to the default icon key when no image file is registered for this
					// type.
					if ( fileNames.get(matchName) == null ) matchName = "image_type_default";
					ImageView typeImage = (ImageView) view.findViewById(R.id.icon_view);
					typeImage.setImageBitmap( mainActivity.decodeFile( matchName ) );
					break;
				}
			}	
		} catch (FileNotFoundException  e) {
		} catch (NullPointerException  e) {
		}
		

		Button backButton = (Button) view.findViewById(R.id.back_button);
		Bitmap rightArrow = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
		Matrix matrix = new Matrix();
		// Rotating 180 degrees turns the right arrow into a back arrow.
		matrix.postRotate(180);
		Bitmap rightArrowRotate = Bitmap.createBitmap(
				rightArrow, 
				0, 0,
				rightArrow.getWidth(),
				rightArrow.getHeight(),
				matrix, 
				true
		);
		Canvas canvas = new Canvas(rightArrowRotate);
		// SRC_IN paints the colour only where the arrow's pixels are opaque, tinting it while
		// keeping its shape.
		canvas.drawColor( 0xFF00A0E9, PorterDuff.Mode.SRC_IN );
		Drawable backImage = new BitmapDrawable( mainActivity.getResources(), rightArrowRotate );
		// The bounds are scaled by factor/3; a 60 px arrow at factor 1.5 becomes 30 px, and
		// setCompoundDrawables draws it at exactly these bounds.
		backImage.setBounds( 
			0,
			0, 
			(int)( rightArrowRotate.getWidth()  * factor / 3 ),
			(int)( rightArrowRotate.getHeight() * factor / 3 )
		);
		backButton.setCompoundDrawables(backImage, null, null, null);
		// The width is scaled, and the height fills the toolbar.
		backButton.setLayoutParams(
				new FrameLayout.LayoutParams(
						(int) (backButton.getLayoutParams().width * factor),
						FrameLayout.LayoutParams.MATCH_PARENT
				)
		);
		backButton.setPadding(
				(int) (backButton.getPaddingLeft() * factor),
				0,
				(int) (backButton.getPaddingRight() * factor),
				0
		);
		backButton.setTextSize( TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor );
		// Inside the anonymous listener, this refers to the listener, so the fragment is captured
		// here for removeModal.
		final DictionaryDetailFragment that = this;
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( locked ) return;
				setLock();
				mainActivity.removeModal(that);
			}
		});

		// 対応する各種制御をセット。
		LinearLayout toTypeDetailControl = (LinearLayout) view.findViewById(R.id.to_type_detail_control);
		toTypeDetailControl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( locked ) return;
				setLock();
				// typeItem is null when the lookup found nothing or failed, and then the tap only
				// sets the lock.
				if ( typeItem != null ) {
					Fragment typeDetail = new HowToDetailFragment();
					Bundle arguments = new Bundle();
					arguments.putSerializable("typeItem", typeItem);
					typeDetail.setArguments(arguments);
					mainActivity.addModal(typeDetail);
				}
			}
		});
		
		return view;
	}
	
	
	
	//////////////////////////////////////////////
	// LIBRARY METHOD
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// アニメーションの指定。つまり画面遷移の指定。
		if (transit==FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
			// An open transition slides this screen in from the right, and a close transition
			// reverses the direction.
			if (enter) return AnimationUtils.loadAnimation( getActivity(), R.anim.slide_in_right );
			else return AnimationUtils.loadAnimation( getActivity(), R.anim.slide_out_left );
		} else if (transit==FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
			if ( enter) return AnimationUtils.loadAnimation( getActivity(), R.anim.slide_in_left );
			else return AnimationUtils.loadAnimation( getActivity(), R.anim.slide_out_right );
		}
		return super.onCreateAnimation(transit, enter, nextAnim);
    }
	
	@Override
    public void onAttach(Activity activity){
        super.onAttach( activity );
        // onAttach runs before onCreateView, which relies on this field; a host that is not
        // MainActivity throws ClassCastException here.
        mainActivity = (MainActivity) activity;
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Darkens the image while pressed and restores the accent tint on release or when the
		// touch is cancelled.
		if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
			((ImageView) v).setColorFilter( Color.argb(100, 0, 0, 0) );
		} else if ( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ) {
			((ImageView) v).setColorFilter( 0xFF00A0E9, PorterDuff.Mode.SRC_IN );
		}
		// Returning false lets the event go on to the view's other handling, such as click
		// listeners.
		return false;
	}
}
