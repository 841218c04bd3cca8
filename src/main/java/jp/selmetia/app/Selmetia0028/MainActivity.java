/*
 * Hosts every screen and the shared state they read. onCreate copies the bundled data files into
 * app storage and records their names in fileNames. It then waits for the main container to be
 * laid out before showFirstFragment picks the home screen or the area picker. changeMainFragment
 * swaps screens, addModal and pushMainFragment stack screens over them, and removeModal closes
 * them; showMenu slides the main container aside to uncover the side menu. Fragments read public
 * fields such as fileNames, iconsColor and locked directly, and locked stays set from a screen
 * change until that screen calls onFragmentChanged.
 */
package jp.selmetia.app.Selmetia0028;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hosts every screen: the side menu under the main screen, the main screen, and the modals over it.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Maps each copied file's name without its extension to the stored name, for example
     * "data_area" to "data_area.plist".
     */
    public HashMap<String, String> fileNames;
    /**
     * Holds "dataPath", the files directory as a file URL ending in "/".
     */
    public HashMap<String, String> parameters;
    public FrameLayout mainContainer;
    public FrameLayout menuContainer;
    public ProgressBar loading;
    public int iconsColor;
    /**
     * Set by changeMainFragment and cleared by onFragmentChanged; DictionaryFragment ignores list
     * taps while it is set.
     */
    public boolean locked = false;

    private FrameLayout modalContainer;
    private Fragment mainFragment;
    /**
     * Modal fragments in the order they were opened, the last being on top.
     */
    private ArrayList<Fragment> modals = new ArrayList<Fragment>();
    private boolean menuOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        menuContainer = (FrameLayout) findViewById(R.id.menu_container);
        mainContainer = (FrameLayout) findViewById(R.id.main_container);
        modalContainer = (FrameLayout) findViewById(R.id.modal_container);
        loading = (ProgressBar) findViewById(R.id.loading);
        // The menu under the main screen takes no clicks until it is fully open.
        menuContainer.setClickable(false);

        iconsColor = getResources().getColor(R.color.tint);

        // 同梱データをアプリのファイル領域へコピー
        copyDataFiles();
        parameters = new HashMap<String, String>();
        parameters.put("dataPath", "file://" + getFilesDir() + "/");

        // 画面はコンテナのサイズを使うので、レイアウト後に最初の画面を表示
        mainContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Fragments size themselves from the container in onCreateView, so the first
                // screen waits for a non-zero width. The listener then removes itself so it runs
                // only once.
                if (mainContainer.getWidth() == 0) return;
                mainContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                showFirstFragment();
            }
        });
    }

    private void copyDataFiles() {
        fileNames = new HashMap<String, String>();
        // Every launch copies the files again, overwriting earlier copies. An IOException stops
        // the copy, leaving fileNames with only the files copied before it.
        try {
            String[] names = getAssets().list("data");
            for (int i = 0; i < names.length; i++) {
                String name = names[i];
                InputStream in = getAssets().open("data/" + name);
                FileOutputStream out = openFileOutput(name, MODE_PRIVATE);
                byte[] buffer = new byte[8192];
                int length;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
                out.close();
                in.close();
                // A name with no dot, or only a leading one, is stored under the whole name.
                int dot = name.lastIndexOf('.');
                fileNames.put(dot > 0 ? name.substring(0, dot) : name, name);
            }
        } catch (IOException e) {
        }
    }

    private void showFirstFragment() {
        // The menu is added first so it lies beneath the main screen.
        getSupportFragmentManager().beginTransaction().add(menuContainer.getId(), new MenuFragment()).commit();

        // 保存済みのエリアがデータにあればホーム、なければエリア選択
        boolean hasArea = false;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String areaID = preferences.getString("areaID", "");
        try {
            // A missing area file leaves hasArea false and sends the user to the area picker.
            ArrayList<Object> areaArray = (ArrayList<Object>) new PlistParser().parse(openFileInput(fileNames.get("data_area")));
            for (int i = 0; i < areaArray.size(); i++) {
                if (areaID.equals(((HashMap<String, Object>) areaArray.get(i)).get("areaID"))) {
                    hasArea = true;
                    break;
                }
            }
        } catch (FileNotFoundException e) {
        } catch (NullPointerException e) {
        }

        if (hasArea) {
            changeMainFragment(1);
        } else {
            mainFragment = new AreaConfigFragment();
            getSupportFragmentManager().beginTransaction().replace(mainContainer.getId(), mainFragment).commit();
            // Loading is hidden here directly rather than through onFragmentChanged.
            loading.setVisibility(View.INVISIBLE);
        }
    }

    public Bitmap decodeFile(String key) {
        String name = fileNames.get(key);
        // Unknown keys, read failures and undecodable data all give null, which callers pass
        // straight to an ImageView.
        if (name == null) return null;
        try {
            FileInputStream in = openFileInput(name);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    public Point getDisplaySize() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * Maps menu positions 1 to 9 to screens; any other number yields null, and both callers then
     * do nothing.
     */
    private Fragment createFragment(int position) {
        switch (position) {
            case 1: return new TopFragment();
            case 2: return new DictionaryFragment();
            case 3: return new HowToFragment();
            case 4: return new FAQFragment();
            case 5: return new MapListFragment();
            case 6: return new TraderFragment();
            case 7: return new ContactFragment();
            case 8: return new NewsFragment();
            case 9: return new ConfigFragment();
        }
        return null;
    }

    public void changeMainFragment(int position) {
        Fragment fragment = createFragment(position);
        if (fragment == null) return;
        // The lock stays set until the new screen calls onFragmentChanged.
        locked = true;
        mainFragment = fragment;
        getSupportFragmentManager().beginTransaction().replace(mainContainer.getId(), fragment).commit();
    }

    public void addModal(Fragment fragment) {
        // Kept in step with the modal container so checkGooglePlayAvailability can find the map
        // screen.
        modals.add(fragment);
        getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .add(modalContainer.getId(), fragment)
                .commit();
    }

    public void removeModal(Fragment fragment) {
        modals.remove(fragment);
        getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                .remove(fragment)
                .commit();
    }

    public void pushMainFragment(int index, int anchor, int subAnchor) {
        Fragment fragment = createFragment(index);
        if (fragment == null) return;
        Bundle args = new Bundle();
        args.putInt("anchor", anchor);
        args.putInt("subAnchor", subAnchor);
        // The flag tells the screen it is a modal; DictionaryFragment, for one, then shows its
        // back button.
        args.putBoolean("pushed", true);
        fragment.setArguments(args);
        addModal(fragment);
    }

    public void showMenu() {
        // The menu takes 256 of every 320 pixels of width, so a 480-pixel container gives 384.
        final int menuWidth = (int) (256 * mainContainer.getWidth() / 320f);
        TranslateAnimationEx animation;
        if (!menuOpened) {
            menuOpened = true;
            animation = new TranslateAnimationEx(mainContainer, 250, 0, menuWidth, 0, 0);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {}
                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationEnd(Animation animation) {
                    // 再レイアウトされても開いた位置に留まるようにマージンで固定
                    setMainContainerOffset(menuWidth);
                    // The menu becomes clickable only if it was not closed again while the opening
                    // animation ran.
                    if (menuOpened) menuContainer.setClickable(true);
                }
            });
        } else {
            menuOpened = false;
            // Clicks to the menu stop at once, before the closing slide begins.
            menuContainer.setClickable(false);
            animation = new TranslateAnimationEx(mainContainer, 250, menuWidth, 0, 0, 0);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {}
                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationEnd(Animation animation) {
                    setMainContainerOffset(0);
                }
            });
        }
        animation.animate();
    }

    private void setMainContainerOffset(int offset) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mainContainer.getLayoutParams();
        // Moving both margins by the same amount shifts the container sideways without changing
        // its width.
        params.leftMargin = offset;
        params.rightMargin = -offset;
        mainContainer.setLayoutParams(params);
    }

    public void onFragmentChanged() {
        // Closes an open menu before the new screen is used.
        if (menuOpened) showMenu();
        locked = false;

        if (mainFragment instanceof TopFragment) {
            // ホームはレイアウト後に初期化し、終わったらローディングを消す
            final TopFragment topFragment = (TopFragment) mainFragment;
            mainContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // If another screen replaced this one before layout, the listener removes
                    // itself without initialising.
                    if (mainFragment != topFragment) {
                        mainContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        return;
                    }
                    // Waits until the fragment's view is attached and the container has a width.
                    if (mainContainer.getChildCount() == 0 || mainContainer.getWidth() == 0) return;
                    mainContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    topFragment.initialize();
                    loading.setVisibility(View.INVISIBLE);
                }
            });
        } else {
            loading.setVisibility(View.INVISIBLE);
        }
    }

    public void setLocalNotifications() {
        // Builds LocalNotificationManager, the same call AlarmReceiver uses to set the next alarm.
        new LocalNotificationManager(this);
    }

    public void checkGooglePlayAvailability() {
        boolean available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
        // Searches from the top modal down, so only the newest map screen receives the result.
        for (int i = modals.size() - 1; i >= 0; i--) {
            if (modals.get(i) instanceof MapDetailFragment) {
                ((MapDetailFragment) modals.get(i)).initialize(available);
                return;
            }
        }
    }
}
