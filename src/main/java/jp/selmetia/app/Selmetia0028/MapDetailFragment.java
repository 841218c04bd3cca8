/*
 * Shows a map page with markers read from two plist files, a legend overlay, and the straight-line
 * distance from the device's position in each marker's callout. The outer fragment's onCreateView
 * scales every view by screen width / 320, loads legend names and icons, stores itself in the
 * static instance and calls checkGooglePlayAvailability. initialize then either shows the no-map
 * label or adds the nested InnerMapFragment. That inner fragment builds the location request and
 * client on the outer fragment, places markers when the map is ready, and connects or disconnects
 * the client in its own onStart and onStop. Location callbacks keep the newest fix, and
 * updateInfoWindow writes a formatted distance into the snippet that getInfoWindow renders.
 */
package jp.selmetia.app.Selmetia0028;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.Space;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the location-client callback, location listener, marker click listener and info window
 * adapter for the map that InnerMapFragment creates. All of these registrations are made on the
 * static instance, so they reach the fragment whose onCreateView ran last.
 */
public class MapDetailFragment extends Fragment implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.InfoWindowAdapter {

  /**
   * Child map fragment that works entirely through the outer fragment's static instance and
   * mainActivity fields, so it has no state of its own.
   */
  public static class InnerMapFragment extends SupportMapFragment implements OnMapReadyCallback {

    // マップ表示用の子フラグメント

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

      // Every field written below belongs to the outer fragment through instance, so that
      // fragment's onCreateView must already have set instance. Clearing location makes the first
      // fix after this recenter the camera.
      View view = super.onCreateView(inflater, container, savedInstanceState);

      // MapDetailFragmentのonCreateViewよりもあとにこちらが呼ばれる。
      instance.location = null;

      // マップが表示されたときの処理を設定
      this.getMapAsync(this);

      // 位置情報リクエストを設定
      instance.mLocationRequest = LocationRequest.create();
      // LocationRequest uses milliseconds and metres: updates about every 5 s, never faster than
      // every 1 s, and only after a move of at least 10 m.
      instance.mLocationRequest.setInterval(5000);
      instance.mLocationRequest.setFastestInterval(1000);
      instance.mLocationRequest.setSmallestDisplacement(10);

      // Location Serviceを開始
      instance.mLocationClient = new GoogleApiClient.Builder(mainActivity)
              .addConnectionCallbacks(instance)
              .addOnConnectionFailedListener(instance)
              .addApi(LocationServices.API)
              .build();

      // The client is only built here; onStart connects it, or the permission result does.
      return view;
    }

    @Override
    public void onMapReady(GoogleMap map) {

      // With a null map the else branch shows the no-map label, and no markers or listeners are
      // set.
      instance.map = map;
      if (instance.map != null) {

        // ズームボタンを非表示にする
        instance.map.getUiSettings().setZoomControlsEnabled(false);

        // ズームレベルを設定
        instance.map.moveCamera(CameraUpdateFactory.zoomTo(18));

        // Reset so that a marker from an earlier map cannot stay focused; it is set again only
        // when an address matches the requested indexes.
        instance.focusedMarker = null;

        // A missing file or a missing field (parseFloat and size throw NullPointerException on
        // null) ends loading at that point. Markers already added stay, and the listener and
        // camera setup after the catch still runs.
        try {

          ArrayList<Object> parsed;
          HashMap<String, Object> dic;
          LatLng position;
          Marker marker;

          // マップ情報
          parsed = (ArrayList<Object>) new PlistParser().parse(mainActivity.openFileInput(instance.fileNames.get("data_map")));
          // data_map is a list of categories, each holding an "addresses" list of dictionaries
          // with lat, lng, mapLegendID, name, address and comment.
          for (int i = 0; i < parsed.size(); i++) {

            ArrayList<Object> addresses = (ArrayList<Object>) ((HashMap) parsed.get(i)).get("addresses");
            for (int j = 0; j < addresses.size(); j++) {

              dic = (HashMap<String, Object>) addresses.get(j);

              // Coordinates are parsed as float and widened to double for LatLng.
              position = new LatLng(Float.parseFloat((String) dic.get("lat")), Float.parseFloat((String) dic.get("lng")));
              // The snippet has five tab-separated fields: the distance caption, a "?" placeholder
              // for the distance, address, comment, and a final " ". That last non-empty field
              // stops String.split from dropping an empty comment, so info[3] always exists. The
              // icon is looked up by the raw legend ID: IDs up to 100 get the image scaled in
              // onCreateView, and higher IDs get the unscaled image stored under the plain ID.
              marker = instance.map.addMarker(new MarkerOptions()
                      .position(position)
                      .anchor(.5f, .5f)
                      .infoWindowAnchor(.5f, .5f)
                      .title(instance.mapLegendTypes.get(dic.get("mapLegendID")) + "：" + (String) dic.get("name"))
                      .snippet("直線距離\t?\t" + (String) dic.get("address") + "\t" + ((String) dic.get("comment")) + "\t ")
                      .icon(BitmapDescriptorFactory.fromBitmap((Bitmap) (instance.mapLegendImages.get(dic.get("mapLegendID"))))));

              // i is the category index and j the address index within it. For example, arguments
              // categoryID 2 and addressID 0 focus the first address of the third category.
              if (i == instance.categoryID && j == instance.addressID) {
                instance.focusedMarker = marker;
              }
            }
          }

          // 避難所情報
          parsed = (ArrayList<Object>) new PlistParser().parse(mainActivity.openFileInput(instance.fileNames.get("data_refuge")));
          // data_refuge is a flat list of dictionaries with the same fields as an address entry.
          for (int i = 0; i < parsed.size(); i++) {

            dic = (HashMap<String, Object>) parsed.get(i);

            position = new LatLng(Float.parseFloat((String) dic.get("lat")), Float.parseFloat((String) dic.get("lng")));
            String mapLegendID = (String) dic.get("mapLegendID");
            // Only named entries get a title, snippet and callout anchor. Unnamed ones stay plain
            // icons, because onMarkerClick and getInfoWindow both skip untitled markers.
            if (dic.get("name") != null && !((String) dic.get("name")).equals("")) {
              marker = instance.map.addMarker(new MarkerOptions()
                      .position(position)
                      .anchor(.5f, .5f)
                      .infoWindowAnchor(.5f, .5f)
                      .title(instance.mapLegendTypes.get(dic.get("mapLegendID")) + "：" + (String) dic.get("name"))
                      .snippet("直線距離\t?\t" + (String) dic.get("address") + "\t" + ((String) dic.get("comment")) + "\t ")
                      .icon(BitmapDescriptorFactory.fromBitmap((Bitmap) (instance.mapLegendImages.get(mapLegendID)))));
            }
            else {
              marker = instance.map.addMarker(new MarkerOptions()
                      .position(position)
                      .anchor(.5f, .5f)
                      .icon(BitmapDescriptorFactory.fromBitmap((Bitmap) (instance.mapLegendImages.get(mapLegendID)))));
            }
          }
        }
        catch (FileNotFoundException | NullPointerException e) {}

        // infowindowをタップした時の処理を設定
        instance.map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

          @Override
          public void onInfoWindowClick(Marker marker) {
            // Tapping an open callout only closes it.
            marker.hideInfoWindow();
          }
        });

        // infowindowの表示方法を設定
        instance.map.setInfoWindowAdapter(instance);

        // The requested marker is centred and opened at once; otherwise the camera goes to a fixed
        // default coordinate. A later first location fix moves it again only while no marker is
        // focused.
        if (instance.focusedMarker != null) {
          instance.map.moveCamera(CameraUpdateFactory.newLatLng(instance.focusedMarker.getPosition()));
          instance.focusedMarker.showInfoWindow();
        }
        else {
          // 既定の位置に移動
          instance.map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(35.6990452, 139.6395295)));
        }

        // マーカーがタップされたときの処理を設定
        instance.map.setOnMarkerClickListener(instance);
      }
      else {

        instance.noMapLabel.setVisibility(View.VISIBLE);
      }
    }

    /**
     * On API 23 and later the client connects only when both fine and coarse location are granted.
     * Otherwise the request is made on the outer fragment with code 1, and its
     * onRequestPermissionsResult connects instead.
     */
    @Override
    public void onStart() {

      super.onStart();
      // The client is null only if the inner onCreateView has not built it yet.
      if (instance.mLocationClient != null) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

          if (ContextCompat.checkSelfPermission(mainActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                  ContextCompat.checkSelfPermission(mainActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            instance.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
          }
          else {
            instance.mLocationClient.connect();
          }
        }
        else {
          instance.mLocationClient.connect();
        }
      }
    }

    /**
     * Location updates are removed before disconnecting, and only while connected, because the
     * fused API call needs a connected client. The listener is the outer instance, which is the
     * same object passed to requestLocationUpdates.
     */
    @Override
    public void onStop() {

      if (instance.mLocationClient != null) {

        // 位置情報の更新を終了
        if (instance.mLocationClient.isConnected()) {
          LocationServices.FusedLocationApi.removeLocationUpdates(instance.mLocationClient, instance);
        }
        instance.mLocationClient.disconnect();
      }

      super.onStop();
    }
  }

  /**
   * Stays null when the legend file fails to load, which toggleLegend checks before refreshing the
   * list.
   */
  private ArrayAdapter<Object> adapter;
  /**
   * Static so that InnerMapFragment and the anonymous listeners can reach the host activity;
   * onAttach sets it.
   */
  private static MainActivity mainActivity;
  /**
   * The most recently created outer fragment, set near the end of onCreateView and used by the
   * inner map fragment and the back button.
   */
  private static MapDetailFragment instance;
  private int categoryID;
  private int addressID;
  /**
   * Scale from the layout sizes, which assume a 320-unit-wide screen, to the container's real
   * pixel width.
   */
  private float factor;
  private Marker focusedMarker;
  private GoogleMap map;
  private TextView noMapLabel;
  private LocationRequest mLocationRequest;
  private GoogleApiClient mLocationClient;
  private Location location;
  private FrameLayout legendView;
  private int width;
  private int height;
  /**
   * Legend images keyed by legend ID string: "0" is the unscaled fallback, "<id>-2" is the
   * 10·factor square icon for IDs above 100, and any other key is that ID's image.
   */
  private HashMap<String, Object> mapLegendImages;
  /**
   * Legend ID to display name, used as the prefix of marker titles.
   */
  private HashMap<String, String> mapLegendTypes;
  private HashMap<String, String> fileNames;

  /**
   * The main container must already be laid out, since its measured width drives every size below.
   * The arguments bundle must be set.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_map_detail, container, false);

    // UIをデバイスのサイズに合わせて調整
    width = mainActivity.mainContainer.getWidth();
    height = mainActivity.mainContainer.getHeight();
    // Example: a 720 px wide container gives factor 2.25, so a 44 px toolbar becomes 99 px high.
    factor = (float) width / 320;

    fileNames = mainActivity.fileNames;

    // Bundle.getInt returns 0 for an absent key, so missing arguments focus the first address of
    // the first category.
    this.categoryID = this.getArguments().getInt("categoryID");
    this.addressID = this.getArguments().getInt("addressID");

    // トップ
    FrameLayout toolbar = (FrameLayout) view.findViewById(R.id.toolbar);
    // Only the height is scaled; the toolbar keeps the width its layout gave it.
    toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int) (toolbar.getLayoutParams().height * factor)));

    TextView titleLabel = (TextView) view.findViewById(R.id.title_label);
    // getTextSize returns pixels, so each text size is multiplied once per freshly inflated view
    // and does not grow across recreations.
    titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

    this.noMapLabel = (TextView) view.findViewById(R.id.no_map_label);
    this.noMapLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.noMapLabel.getTextSize() * factor);

    // 凡例
    this.legendView = (FrameLayout) view.findViewById(R.id.legend_view);
    final ImageButton legendButton = (ImageButton) view.findViewById(R.id.legend_button);

    // The legend button's size and right and bottom margins are scaled, and it is pinned to the
    // bottom-right corner. Left and top margins are forced to 0.
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (legendButton.getLayoutParams().width * factor), (int) (legendButton.getLayoutParams().height * factor));
    params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
    int leftMargin = 0;
    int topMargin = 0;
    int rightMargin = (int) (((ViewGroup.MarginLayoutParams) legendButton.getLayoutParams()).rightMargin * factor);
    int bottomMargin = (int) (((ViewGroup.MarginLayoutParams) legendButton.getLayoutParams()).bottomMargin * factor);
    params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
    legendButton.setLayoutParams(params);

    // 凡例ボタンをタップした時の処理を設定
    legendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleLegend();
      }
    });

    Button closeButton = (Button) view.findViewById(R.id.legend_close_button);
    // The close button is centred along the bottom of the legend panel; only its size, bottom
    // margin and text are scaled.
    params = new FrameLayout.LayoutParams((int) (closeButton.getLayoutParams().width * factor), (int) (closeButton.getLayoutParams().height * factor));
    params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
    leftMargin = 0;
    topMargin = 0;
    rightMargin = 0;
    bottomMargin = (int) (((ViewGroup.MarginLayoutParams) closeButton.getLayoutParams()).bottomMargin * factor);
    params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
    closeButton.setLayoutParams(params);
    closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, closeButton.getTextSize() * factor);

    // 凡例ボタンをタップした時の処理を設定
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleLegend();
      }
    });

    this.fileNames = mainActivity.fileNames;

    ArrayList<Object> parsed;
    HashMap<String, String> dic;
    // Cleared before loading so a failed legend load leaves no adapter behind.
    this.adapter = null;

    try {

      // The legend file is a list of dictionaries with mapLegendID and name. Loading it also fills
      // the image and type maps that the markers in onMapReady read.
      parsed = (ArrayList<Object>) new PlistParser().parse(mainActivity.openFileInput(this.fileNames.get("data_map_legend")));
      this.mapLegendImages = new HashMap<>();
      this.mapLegendTypes = new HashMap<>();
      // Fallback icon for legend rows whose own image is missing; it is kept at its decoded size.
      this.mapLegendImages.put("0", mainActivity.decodeFile("image_point0"));
      for (int i = 0; i < parsed.size(); i++) {

        dic = (HashMap<String, String>) parsed.get(i);
        final String mapLegendID = dic.get("mapLegendID");
        // IDs above 100 use a "-2" key for their small icon; for example "105" uses "105-2" and
        // "3" uses "3".
        final String key = (Integer.parseInt(mapLegendID) > 100) ? mapLegendID + "-2" : mapLegendID;
        if (this.fileNames.containsKey("image_point" + key)) {
          // The icon is scaled to a 10·factor pixel square, e.g. 22×22 px at factor 2.25, and only
          // when that image file is listed in fileNames.
          this.mapLegendImages.put(key, Bitmap.createScaledBitmap(mainActivity.decodeFile("image_point" + key), (int) (10 * factor), (int) (10 * factor), false));
        }
        // IDs above 100 also keep their full-size image under the plain ID, which the map markers
        // use.
        if (Integer.parseInt(mapLegendID) > 100 && this.fileNames.containsKey("image_point" + mapLegendID)) {
          this.mapLegendImages.put(mapLegendID, mainActivity.decodeFile("image_point" + mapLegendID));
        }

        this.mapLegendTypes.put(mapLegendID, dic.get("name"));
      }

      FrameLayout legendBackgroundView = (FrameLayout) view.findViewById(R.id.legend_background_view);
      FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) legendBackgroundView.getLayoutParams();
      // Margins are scaled in place on the existing params object and then reapplied.
      layoutParams.setMargins((int) (layoutParams.leftMargin * factor), (int) (layoutParams.topMargin * factor), (int) (layoutParams.rightMargin * factor), (int) (layoutParams.bottomMargin * factor));
      legendBackgroundView.setLayoutParams(layoutParams);

      ListView legendListView = (ListView) view.findViewById(R.id.legend_list_view);
      layoutParams = (FrameLayout.LayoutParams) legendListView.getLayoutParams();
      layoutParams.setMargins((int) (layoutParams.leftMargin * factor), (int) (layoutParams.topMargin * factor), (int) (layoutParams.rightMargin * factor), (int) (layoutParams.bottomMargin * factor));
      legendListView.setLayoutParams(layoutParams);
      // The layout resource 0 is never inflated, because getView below builds every row itself.
      // The legend dictionaries are the adapter items.
      this.adapter = new ArrayAdapter<Object>(mainActivity, 0, parsed) {

        @Override
        public boolean isEnabled(int position) {
          // アイテムをタップさせないようにする
          return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

          // Only new rows are sized and have their text scaled, so recycled rows are not scaled a
          // second time.
          if (null == convertView) {

            convertView = mainActivity.getLayoutInflater().inflate(R.layout.map_legend_cell, null);
            // Each row is 240×36 layout units, e.g. 480×72 px at factor 2.
            convertView.setLayoutParams(new AbsListView.LayoutParams((int) (240 * factor), (int) (36 * factor)));

            TextView typeLabel = (TextView) convertView.findViewById(R.id.type_label);
            typeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, typeLabel.getTextSize() * factor);
          }

          HashMap<String, String> dic = (HashMap<String, String>) getItem(position);

          ImageView iconView = (ImageView) convertView.findViewById(R.id.icon_view);
          String key = dic.get("mapLegendID");
          // The same "-2" rule as the loading loop, falling back to the "0" image when no icon was
          // stored.
          if (Integer.parseInt(key) > 100) {
            key += "-2";
          }
          iconView.setImageBitmap(mapLegendImages.containsKey(key) ? (Bitmap) mapLegendImages.get(key) : (Bitmap) mapLegendImages.get("0"));

          TextView label = (TextView) convertView.findViewById(R.id.type_label);
          label.setText(dic.get("name"));

          return convertView;
        }
      };

      legendListView.setAdapter(this.adapter);

      legendButton.setImageBitmap(mainActivity.decodeFile("image_legend"));
    }
    catch (FileNotFoundException | NullPointerException e) {}

    // 戻るボタンを設定
    final Button backButton = (Button) view.findViewById(R.id.back_button);
    // The bundled right arrow is rotated 180° so it points left. SRC_IN then recolours only its
    // opaque pixels with a fixed colour, keeping the arrow's shape.
    Bitmap orgImage = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
    Matrix m = new Matrix();
    m.postRotate(180);
    Bitmap bitmap = Bitmap.createBitmap(orgImage, 0, 0, orgImage.getWidth(), orgImage.getHeight(), m, true);
    Canvas c = new Canvas(bitmap);
    c.drawColor(0xFF00A0E9, PorterDuff.Mode.SRC_IN);
    Drawable d = new BitmapDrawable(mainActivity.getResources(), bitmap);
    // The drawn size is a third of the bitmap scaled by factor; e.g. a 60 px arrow at factor 2 is
    // drawn 40 px wide.
    d.setBounds(0, 0, (int) (bitmap.getWidth() * factor / 3), (int) (bitmap.getHeight() * factor / 3));
    backButton.setCompoundDrawables(d, null, null, null);
    backButton.setLayoutParams(new FrameLayout.LayoutParams((int) (backButton.getLayoutParams().width * factor), ViewGroup.LayoutParams.MATCH_PARENT));
    backButton.setPadding((int) (backButton.getPaddingLeft() * factor), 0, (int) (backButton.getPaddingRight() * factor), 0);
    backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);

    // 戻るボタンをタップした時の処理を設定
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Removes the fragment held in the static instance, which is the latest one created.
        mainActivity.removeModal(instance);
      }
    });

    // instance is set only after every view is ready, and before the availability check, so the
    // inner fragment and initialize find a complete fragment.
    instance = this;
    this.map = null;
    // Hidden until initialize or onMapReady finds that no map can be shown.
    this.noMapLabel.setVisibility(View.INVISIBLE);
    mainActivity.checkGooglePlayAvailability();

    return view;
  }

  /**
   * With no map available only the label is shown. Otherwise InnerMapFragment is added as a child,
   * so its lifecycle follows this fragment and its onCreateView runs after this one.
   */
  public void initialize(boolean isAvailable) {

    if (!isAvailable) {

      // マップが使えないときはラベルを表示
      this.noMapLabel.setVisibility(View.VISIBLE);
    }
    else {

      // マップ用のフラグメントを追加
      InnerMapFragment mapFragment = new InnerMapFragment();
      this.getChildFragmentManager().beginTransaction().add(R.id.map_container, mapFragment).commit();
    }
  }

  /**
   * Flips between VISIBLE and INVISIBLE; a GONE panel would be set to INVISIBLE.
   */
  private void toggleLegend() {

    // 凡例の表示・非表示を切り替える
    this.legendView.setVisibility((this.legendView.getVisibility() == View.INVISIBLE) ? View.VISIBLE : View.INVISIBLE);

    // 一覧を再描画
    if (this.adapter != null) this.adapter.notifyDataSetChanged();
  }

  /**
   * Opening slides the incoming page in from the right and the outgoing one out to the left, and
   * closing reverses both. Other transitions use the default animation.
   */
  @Override
  public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

    if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
      return (enter) ? AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_in_right) : AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_out_left);
    }
    else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
      return (enter) ? AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_in_left) : AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_out_right);
    }

    return super.onCreateAnimation(transit, enter, nextAnim);
  }

  /**
   * Fails with ClassCastException if the host activity is not MainActivity.
   */
  @Override
  public void onAttach(Activity activity) {

    super.onAttach(activity);
    mainActivity = (MainActivity) activity;
  }

  /**
   * A resolvable failure starts the resolution with request code 9000. Otherwise an alert is shown
   * whose long advice text is the only button, and pressing it just dismisses the dialog.
   */
  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {

    if (connectionResult.hasResolution()) {
      try {
        // Google Play service経由で解決を試みる
        connectionResult.startResolutionForResult(mainActivity, 9000);
      }
      catch (IntentSender.SendIntentException e) {
      }
    }
    else {

      (new AlertDialog.Builder(mainActivity)).setTitle("位置情報取得に失敗しました").setPositiveButton("位置情報サービスをオフにしている場合は、端末の「設定」にてオンにしてください。", new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          // アラートダイアログのボタンが押された時に呼び出されるリスナ
        }
      }).show();
    }
  }

  /**
   * getLastLocation may return null when no fix is cached yet; then the stored location becomes
   * null again and distances stay "?".
   */
  @Override
  public void onConnected(Bundle connectionHint) {

    // The map may not be ready yet, or never come; the location is still kept for the distances.
    if (this.map != null) this.map.setMyLocationEnabled(true);

    // 現在位置を取得
    Location newLocation = LocationServices.FusedLocationApi.getLastLocation(this.mLocationClient);

    // The camera follows the device only for the first fix after map creation and only while no
    // marker is focused, so later fixes never pull the view away.
    if (this.map != null && this.focusedMarker == null && this.location == null && newLocation != null) {
      this.map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(newLocation.getLatitude(), newLocation.getLongitude())));
    }
    this.location = newLocation;

    // Info windows are drawn as a snapshot, so after the snippet changes, showInfoWindow must be
    // called again for the new distance to appear.
    if (this.focusedMarker != null && this.focusedMarker.isInfoWindowShown()) {
      this.updateInfoWindow(focusedMarker);
      this.focusedMarker.showInfoWindow();
    }

    // 位置情報を更新
    LocationServices.FusedLocationApi.requestLocationUpdates(this.mLocationClient, this.mLocationRequest, this);
  }

  /**
   * Code 1 matches the request made in onStart. Only the first result, fine location, is checked;
   * a denial leaves the client unconnected and distances stay "?".
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    if (requestCode == 1) {

      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        // パーミッションを取得。接続する
        this.mLocationClient.connect();
      }
    }
  }

  @Override
  public void onConnectionSuspended(int cause) {}

  /**
   * Same camera and callout rules as onConnected, but the new fix is never null here.
   */
  @Override
  public void onLocationChanged(Location newLocation) {

    if (this.map != null && this.focusedMarker == null && this.location == null) {
      this.map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(newLocation.getLatitude(), newLocation.getLongitude())));
    }
    this.location = newLocation;

    if (this.focusedMarker != null && this.focusedMarker.isInfoWindowShown()) {
      this.updateInfoWindow(this.focusedMarker);
      this.focusedMarker.showInfoWindow();
    }
  }

  /**
   * Rewrites only field 1 of the tab-separated snippet and rejoins the fields. For example
   * "caption\t?\taddr\tcomment\t " becomes "caption\t約350m\taddr\tcomment\t ", and the trailing "
   * " keeps the field count stable.
   */
  private void updateInfoWindow(Marker marker) {

    String[] info = marker.getSnippet().split("\t");
    info[1] = this.getDistance(marker.getPosition());
    StringBuffer buffer = new StringBuffer();
    for (String text : info) {

      if (buffer.length() > 0) buffer.append("\t");
      buffer.append(text);
    }
    marker.setSnippet(buffer.toString());
  }

  /**
   * Returns "?" until a fix exists. The "A" passed to Location is only a provider label the
   * constructor requires.
   */
  @SuppressLint("DefaultLocale")
  private String getDistance(LatLng position) {

    if (this.location == null) return "?";

    Location locationB = new Location("A");
    locationB.setLatitude(position.latitude);
    locationB.setLongitude(position.longitude);
    double dist = this.location.distanceTo(locationB);

    // Above 1000 m the distance is rounded to 100 m and shown in km with one decimal: 2345 m gives
    // round(23.45)=23, which shows as 約2.3km. Otherwise it is rounded to 10 m: 346 m gives
    // round(34.6)=35, which shows as 約350m. Exactly 1000 m shows as 約1000m.
    if (dist > 1000) {

      return String.format("約%.1fkm", (float) Math.round(dist / 100) / 10);
    }
    else {

      return String.format("約%dm", Math.round(dist / 10) * 10);
    }
  }

  /**
   * Only titled markers become focused, with their distance refreshed before the callout opens.
   * Returning false keeps the map's default behaviour of centring on the marker and showing its
   * info window.
   */
  @Override
  public boolean onMarkerClick(Marker marker) {

    if (marker.getTitle() != null && !marker.getTitle().equals("")) {

      this.focusedMarker = marker;
      this.updateInfoWindow(this.focusedMarker);
    }

    return false;
  }

  /**
   * Builds the whole callout for titled markers. A null return for untitled ones hands off to
   * getInfoContents, which also returns null, so the map's default window is used.
   */
  @Override
  public View getInfoWindow(Marker marker) {

    View view = null;

    if (marker.getTitle() != null && !marker.getTitle().equals("")) {

      String snippet = marker.getSnippet();
      // Fields follow the snippet layout from onMapReady: 0 caption, 1 distance, 2 address, 3
      // comment.
      String[] info = snippet.split("\t");

      // Getting view from the layout file info_window
      view = LayoutInflater.from(mainActivity).inflate(R.layout.info_window, null);

      FrameLayout calloutContainer = (FrameLayout) view.findViewById(R.id.callout_container);
      ViewGroup.LayoutParams params = calloutContainer.getLayoutParams();
      // Only the width is scaled; the height wraps the content.
      calloutContainer.setLayoutParams(new FrameLayout.LayoutParams((int) (params.width * factor), FrameLayout.LayoutParams.WRAP_CONTENT));

      LinearLayout calloutView = (LinearLayout) view.findViewById(R.id.callout_view);
      LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) calloutView.getLayoutParams();
      calloutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (layoutParams.height * factor)));

      TextView nameLabel = (TextView) view.findViewById(R.id.name_label);
      nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameLabel.getTextSize() * factor);
      TextView addressLabel = (TextView) view.findViewById(R.id.address_label);
      addressLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, addressLabel.getTextSize() * factor);
      TextView typesLabel = (TextView) view.findViewById(R.id.types_label);
      typesLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, typesLabel.getTextSize() * factor);
      TextView distanceLabel = (TextView) view.findViewById(R.id.distance_label);
      distanceLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, distanceLabel.getTextSize() * factor);

      TextView closeLabel = (TextView) view.findViewById(R.id.close_label);
      closeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, closeLabel.getTextSize() * factor);
      layoutParams = (LinearLayout.LayoutParams) closeLabel.getLayoutParams();
      closeLabel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (layoutParams.height * factor)));
      closeLabel.setPadding((int) (closeLabel.getPaddingLeft() * factor), (int) (closeLabel.getPaddingTop() * factor), (int) (closeLabel.getPaddingRight() * factor), (int) (closeLabel.getPaddingBottom() * factor));

      TextView triangleLabel = (TextView) view.findViewById(R.id.triangle_label);

      // These params are changed in place and not set again, which takes effect because the view
      // has not been laid out yet.
      FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) triangleLabel.getLayoutParams();
      frameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
      frameLayoutParams.setMargins(0, 0, 0, (int) (frameLayoutParams.bottomMargin * factor));
      triangleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, triangleLabel.getTextSize() * factor);

      Space calloutSpacer = (Space) view.findViewById(R.id.callout_spacer);
      layoutParams = (LinearLayout.LayoutParams) calloutSpacer.getLayoutParams();
      calloutSpacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (layoutParams.height * factor)));

      // Caption and distance share one label on two lines.
      distanceLabel.setText(info[0] + "\n" + info[1]);
      nameLabel.setText(marker.getTitle());
      addressLabel.setText(info[2]);
      typesLabel.setText(info[3]);
    }

    return view;
  }

  /**
   * Used only when getInfoWindow returns null; returning null selects the default contents.
   */
  @Override
  public View getInfoContents(Marker marker) {
    return null;
  }
}
