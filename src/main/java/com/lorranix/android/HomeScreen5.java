/*
 * Builds a branded home screen activity with a navigation drawer and a six-cell grid, both filled
 * from the menu in the login response, plus a header that opens contact options, an address search
 * bar with an optional country, province and city picker, and an auto-scrolling gallery of nearby
 * places. continueBuildingUI must run first, because it sets _brandConfig and most setup methods
 * read it. The nearby search runs on a SearchRunnable once a location is known and fills the
 * shared results field. onResume, the gallery handlers and the detail, map and list launchers all
 * read that field. Country choices are written into serverInputs, and the picker's spinner keeps
 * its current list in its tag so touching it reopens the right dialog.
 */
package com.lorranix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.adapters.SAListingsAdapter;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.SearchableAdapter;
import com.lorranix.android.xml.ContactInfo;
import com.lorranix.android.xml.Country;
import com.lorranix.android.xml.CountryList;
import com.lorranix.android.xml.IconImage;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.ProvienceState;
import com.lorranix.android.xml.ProvinceStateList;
import com.lorranix.android.xml.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeScreen5 extends HomeActivity {
    /**
     * Stays null until the first search creates it. onResume and onGPSUpdate test for null to
     * decide whether to start a search, and later pages are loaded into this same object.
     */
    PlaceResults results = null;
    SearchRunnable searchThread = null;
    /**
     * Holds the gallery auto-scroll timer. It is null whenever no timer is running, and
     * setupScroll relies on that to avoid scheduling a second one.
     */
    Timer scroll = null;
    AQuery listAQ;
    Map<Integer, byte[]> images = new HashMap<Integer, byte[]>();
    int backgroundColor;
    int textColor;
    SAListingsAdapter galleryAdapter = null;
    private Thread largeImageDownloadThread = null;
    /**
     * A concurrent queue, because MenuAdapter.getView adds images on the UI thread while the
     * single download thread drains it.
     */
    private Queue<Image> imageDownloadQueue = new ConcurrentLinkedQueue<Image>();
    MenuAction actionListener = null;
    private DrawerLayout mDrawerLayout;
    /**
     * Creates the AQuery and loads the brand config before setupScreen, because setupScreen and
     * the methods it calls read _brandConfig.
     */
    protected void continueBuildingUI() {

        listAQ = new AQuery(this);
        _brandConfig = SearchProvider.getHomeBrand();
        setupScreen();
    }

    public void setupScreen() {
        // The layout must be set before any findViewById below. Every later step, including
        // addHeaderBar and the menu builders, looks up views in it.
        setContentView(R.layout.home_layout_5);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (_brandConfig != null) {

            // When the header color is not dark, the drawer-open icon is swapped for its dark
            // variant.
            if (!ProjectUtil.isDarkColor(_brandConfig.getHeaderColor())) {
                ImageView iv = (ImageView) findViewById(R.id.menu_open);
                iv.setImageResource(R.drawable.draw_indicator_v2_dark);

            }

        }
        // Both colors come from brand colors passed through ProjectUtil.adjustAlpha. The first
        // fills the screen and drawer backgrounds, and the second colors every divider line.
        int screenBgColor = ProjectUtil.adjustAlpha(_brandConfig.getBackgroundColor2(), 34);

        int lineColor = ProjectUtil.adjustAlpha(_brandConfig.getHeaderTextColor(), 221);
        findViewById(R.id.screenArea).setBackgroundColor(screenBgColor);
        findViewById(R.id.search).setBackgroundColor(_brandConfig.getButtonsColor());
        findViewById(R.id.homeHeaderLayout).setBackgroundColor(_brandConfig.getHeaderColor());
        findViewById(R.id.leftDrawerScreen).setBackgroundColor(screenBgColor);

        findViewById(R.id.line1).setBackgroundColor(lineColor);
        findViewById(R.id.line2).setBackgroundColor(lineColor);
        findViewById(R.id.line3).setBackgroundColor(lineColor);
        findViewById(R.id.line4).setBackgroundColor(lineColor);
        findViewById(R.id.line5).setBackgroundColor(lineColor);
        findViewById(R.id.line6).setBackgroundColor(lineColor);
        findViewById(R.id.line7).setBackgroundColor(lineColor);
        findViewById(R.id.line8).setBackgroundColor(lineColor);
        findViewById(R.id.bottomLine).setBackgroundColor(lineColor);

        // The three dividers get a fixed width of one fifth of the device width, for example 1080
        // / 5 = 216 pixels. The same fraction sizes the grid icons in populateMenuItem.
        findViewById(R.id.line2).getLayoutParams().width = ProjectUtil.DEVICE_WIDTH / 5;
        findViewById(R.id.line4).getLayoutParams().width = ProjectUtil.DEVICE_WIDTH / 5;
        findViewById(R.id.line6).getLayoutParams().width = ProjectUtil.DEVICE_WIDTH / 5;
        addHeaderBar();
        showMenuItems();
        setupAddressField();
        setupClosestProperties();


    }

    private void setupClosestProperties() {
        ((TextView)findViewById(R.id.closestPropertyLabel)).setTextColor(_brandConfig.getTextColor());

        // The map and list buttons stay hidden until a search returns places. onResume and
        // getNextPage's doneLoading make them visible.
        findViewById(R.id.showInMap).setVisibility(View.GONE);
        findViewById(R.id.showInList).setVisibility(View.GONE);
        findViewById(R.id.showInMap).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The gallery's selected position is used as the starting place. If no item is
                // selected, getSelectedItemPosition returns -1 (AdapterView.INVALID_POSITION) and
                // the click does nothing.
                int initialPos = -1;
                Gallery g = (Gallery) HomeScreen5.this
                        .findViewById(R.id.propGallery);
                if (g != null) {
                    initialPos = g.getSelectedItemPosition();
                }
                if (initialPos != -1) {
                    showInMap(initialPos);
                }

            }
        });

        findViewById(R.id.showInList).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int initialPos = -1;
                Gallery g = (Gallery) HomeScreen5.this
                        .findViewById(R.id.propGallery);
                if (g != null) {
                    initialPos = g.getSelectedItemPosition();
                }
                if (initialPos != -1) {
                    showInList(initialPos);
                }

            }
        });
    }

    private void setupAddressField() {
        Button search = (Button) findViewById(R.id.search);
        final EditText textInput = (EditText) findViewById(R.id.addressField);
        search.setTextColor(_brandConfig.getButtonsTextColor());
        textInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Non-empty text shows the search button in place of voice input. Clearing the
                // text swaps back only while the field is visible, so when a country picker has
                // hidden the address field, the search button stays up for the spinner.
                if (s != null && s.length() > 0) {
                    findViewById(R.id.search).setVisibility(View.VISIBLE);
                    findViewById(R.id.voiceReco).setVisibility(View.GONE);
                } else {
                    if (textInput.getVisibility() != View.GONE){
                        findViewById(R.id.search).setVisibility(View.GONE);
                        findViewById(R.id.voiceReco).setVisibility(View.VISIBLE);
                    }
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        textInput
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        // A hardware Enter key-down or the keyboard's search action both start
                        // onSearch with a null view. Returning false leaves the editor's default
                        // handling in place.
                        if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN))
                                || (actionId == EditorInfo.IME_ACTION_SEARCH)) {
                            // enter or search action pressed
                            onSearch(null);
                        }
                        return false;
                    }
                });
        // The country flag button is shown only when the INTERNATIONAL_APP config value parses as
        // true. Boolean.parseBoolean gives false for a missing or other value.
        boolean isInternational = Boolean
                .parseBoolean(ProjectUtil.APP_CONFIG
                        .getValue("INTERNATIONAL_APP"));
        View internationalFlag = findViewById(R.id.countrySelect);
        if (isInternational) {
            internationalFlag.setVisibility(View.VISIBLE);
        } else {
            internationalFlag.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the first search when none has run yet. Otherwise it rebuilds the gallery adapter
     * from the existing results, keeps the previous selection and restarts auto-scrolling, which
     * onPause stopped. With zero places it shows the placeholder background instead.
     */
    public void onResume() {
        super.onResume();
        Gallery g = (Gallery) findViewById(R.id.propGallery);
        if (results == null) {
            getNextPage();

        } else {
            if (results.getTotalPlaces() < 1) {
                findViewById(R.id.propGalleryLayout).setBackgroundResource(
                        R.drawable.home_listings_placeholder);
                findViewById(R.id.progressBar).setVisibility(View.GONE);

            } else {
                if (g != null) {
                    findViewById(R.id.showInMap).setVisibility(View.VISIBLE);
                    findViewById(R.id.showInList).setVisibility(View.VISIBLE);
                    int currentpos = g.getSelectedItemPosition();

                    // The adapter subclass reuses SAListingsAdapter's row layout but forces the
                    // thumbnail height from a dimension resource and hides the open-house and
                    // courtesy sections in every row. getNextPage builds the same adapter.
                    galleryAdapter = new SAListingsAdapter(results, _brandConfig, this,
                            R.layout.home_location_item_v2) {
                        @Override
                        protected void populateLayout(int position,
                                                      View convertView, AQuery aq) {
                            super.populateLayout(position, convertView, aq);
                            View openHouseLayout = convertView.findViewById(R.id.openHouseLayout);
                            View courtesyLayout = convertView.findViewById(R.id.courtesyLayout);
                            convertView.findViewById(R.id.ResultThumbnail).getLayoutParams().height = (int) HomeScreen5.this.getResources().getDimension(R.dimen.home_search_list_thumb_height);
                            openHouseLayout.setVisibility(View.GONE);
                            courtesyLayout.setVisibility(View.GONE);

                        }

                    };
                    g.setAdapter(galleryAdapter);
                    g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView,
                                                View v, int position, long l) {
                            handleItemSelect(position);

                        }

                    });

                    // The position captured before setAdapter is restored so returning to the
                    // screen does not jump back to the first place.
                    g.invalidate();
                    g.setSelection(currentpos);
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                    findViewById(R.id.propGalleryLayout).setBackgroundResource(
                            android.R.color.transparent);
                    g.setVisibility(View.VISIBLE);
                    // The first automatic move comes 5000 ms after showing. Any touch on the
                    // gallery cancels auto-scrolling for good until the next resume. The touch
                    // listener returns false, so the gallery still gets the touch for swiping and
                    // clicks.
                    setupScroll(5000);
                    g.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            stopScroll();
                            return false;
                        }
                    });

                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        // An open drawer consumes the back press. Only when it is closed, or the layout has none,
        // does back leave the activity.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Walks the login response to the first main-menu item's sub-menu and uses its items. Any
     * missing link in that chain (no response, no menu, an empty list) leaves menuItems null,
     * which yields an empty drawer list and six invisible grid cells.
     */
    private void showMenuItems() {
        List<MenuItem> menuItems = null;
        Response loginResponse = _server.getLoginServerResp();
        Menu mainmenu = null;
        if (loginResponse != null) {
            mainmenu = loginResponse.getMainMenu().getMenu();
        }
        List<MenuItem> mainMenuitemList = mainmenu != null ? mainmenu
                .getMenuItems() : null;

        Menu menu = null;
        if (mainMenuitemList != null && mainMenuitemList.size() > 0) {
            menu = mainMenuitemList.get(0).getMenu();
        }

        menuItems = menu != null ? menu.getMenuItems() : null;

        // actionListener must exist before buildListMenu, which attaches it to the drawer list.
        actionListener = new MenuAction();
        buildListMenu(menuItems);
        buildHomeScreenMenuItems(menuItems);

    }

    private void buildHomeScreenMenuItems(List<MenuItem> menuItems) {
        View r1c1 = findViewById(R.id.r1c1);
        View r1c2 = findViewById(R.id.r1c2);
        View r1c3 = findViewById(R.id.r1c3);

        View r2c1 = findViewById(R.id.r2c1);
        View r2c2 = findViewById(R.id.r2c2);
        View r2c3 = findViewById(R.id.r2c3);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                ProjectUtil.getPixels(1f));

        // The second table row gets a match-parent width and a height from
        // ProjectUtil.getPixels(1f).
        findViewById(R.id.tableRow2).setLayoutParams(lp);

        int i = 0;
        MenuItem mr1c1 = null;
        MenuItem mr1c2 = null;
        MenuItem mr1c3 = null;

        MenuItem mr2c1 = null;
        MenuItem mr2c2 = null;
        MenuItem mr2c3 = null;

        // Fills the 2x3 grid row by row with the first six items. With four items, r1c1 to r2c1
        // are filled, and r2c2 and r2c3 get null and become invisible. Items past the sixth are
        // not shown in the grid.
        int menuSize = menuItems != null ? menuItems.size() : 0;
        if (i < menuSize)
            mr1c1 = menuItems.get(i++);
        if (i < menuSize)
            mr1c2 = menuItems.get(i++);
        if (i < menuSize)
            mr1c3 = menuItems.get(i++);

        if (i < menuSize)
            mr2c1 = menuItems.get(i++);
        if (i < menuSize)
            mr2c2 = menuItems.get(i++);
        if (i < menuSize)
            mr2c3 = menuItems.get(i++);

        populateMenuItem(r1c1, mr1c1);
        populateMenuItem(r1c2, mr1c2);
        populateMenuItem(r1c3, mr1c3);

        populateMenuItem(r2c1, mr2c1);
        populateMenuItem(r2c2, mr2c2);
        populateMenuItem(r2c3, mr2c3);
    }

    /**
     * A cell is shown only when it has an item with an icon URL. INVISIBLE rather than GONE keeps
     * its space, so the grid columns do not shift.
     */
    private void populateMenuItem(View menuUI, final MenuItem menuData) {
        if (menuData != null) {
            menuUI.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String menuLabel = menuData.getName();
                    // Grid clicks are logged under a grid-specific event name. Drawer clicks in
                    // MenuAction log under a separate name, and both then call
                    // onClickActionWithoutLog.
                    FlurryLogger.logFlurryEvent("01-Grid Menu",
                            "Menu Items", menuLabel);
                    CrashReporter
                            .logCrashLyticsLog("Menu Icon:"
                                    + menuLabel + " pressed.");
                    onClickActionWithoutLog(menuData, menuLabel);
                }
            });

            AQuery aq = new AQuery(menuUI);
            int imageSize = ProjectUtil.DEVICE_WIDTH / 5;
            menuUI.findViewById(R.id.menuImage).getLayoutParams().width = imageSize;
            menuUI.findViewById(R.id.menuImage).getLayoutParams().height = imageSize;
            IconImage image = menuData.getIcon();
            String url = null;
            if (image != null) {
                url = image.getImageURL();

            }
            if (url != null) {
                // The request asks for twice the displayed size. With a 1080-pixel screen the icon
                // is 216 pixels and the URL asks for 432x432. The icon's last-modified value is
                // appended, so a changed icon gets a new URL rather than reusing a cached image.
                url = url + "&height=" + imageSize * 2 + "&width=" + imageSize
                        * 2 + "&t=" + image.getLastModifed();

            }
            Log.i("Image Download", "" + url);
            if (url != null) {
                // AQuery's image(url, true, true) enables both the memory and file cache. The
                // progress view is shown until the image arrives.
                aq.id(R.id.menuImage).progress(
                        R.id.progressBarLayout).image(url, true, true);
                menuUI.setVisibility(View.VISIBLE);

            } else {
                menuUI.setVisibility(View.INVISIBLE);
            }

        } else {
            menuUI.setVisibility(View.INVISIBLE);
        }

    }

    private void buildListMenu(List<MenuItem> menuItems) {
        ListView lv = (ListView) findViewById(R.id.menuList);
        lv.setAdapter(new MenuAdapter(menuItems));
        lv.setOnItemClickListener(actionListener);
        lv.setBackgroundColor(_brandConfig.getBackgroundColor2());

        // add the footer of image Banner
        ContactInfo contactInfo = _brandConfig.getContactInfo();
        int height = getResources().getDimensionPixelSize(R.dimen.home_scr_flyout_header_height);
        int width = getResources().getDimensionPixelSize(R.dimen.home_scr_flyout_header_width);
        View footer = View.inflate(this, R.layout.header_bar_no_back, null);
        footer.setBackgroundColor(_brandConfig.getHeaderColor());

        // The footer banner URL requests double the dimension-resource size, and the ImageView is
        // then set to the single size.
        String url = _brandConfig.getBrinfoXmlObject().getMasterImage()
                .getImageURL()
                + "&width="
                + (width * 2)
                + "&height="
                + (height * 2);
        Log.i("Image Download", url);
        new AQuery(footer).id(R.id.ImageView01).image(url, true, true);
        footer.findViewById(R.id.ImageView01).getLayoutParams().width = width;
        footer.findViewById(R.id.ImageView01).getLayoutParams().height = height;

        // The footer is added as non-selectable, so clicks on it never reach MenuAction, which
        // expects a MenuItem tag on the clicked row.
        lv.addFooterView(footer, null, false);
        View v = findViewById(R.id.home_left_drawer_header);
        v.setBackgroundColor(_brandConfig.getBackgroundColor2());
        TextView agentNameTV = (TextView) v.findViewById(R.id.agentName);
        ImageView agentPhoto = (ImageView) v.findViewById(R.id.agentPhoto);
        Button contactBtn = (Button) v.findViewById(R.id.contact);
        Button emailBtn = (Button) v.findViewById(R.id.email);
        Button textBtn = (Button) v.findViewById(R.id.text);

        contactBtn.setTextColor(_brandConfig.getTextColor2());
        emailBtn.setTextColor(_brandConfig.getTextColor2());
        textBtn.setTextColor(_brandConfig.getTextColor2());
        agentNameTV.setTextColor(_brandConfig.getTextColor2());

        String photoURL = null;
        findViewById(R.id.textLayout).setVisibility(View.GONE);
        // The SMS row is shown only for brand level 4 when the AGENT_CONTACT_SMS config value
        // equals true, ignoring case. In every other case it stays hidden.
        if (_brandConfig.getBrandLevel() == 4) {
            if ("true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("AGENT_CONTACT_SMS")))
                findViewById(R.id.textLayout).setVisibility(View.VISIBLE);

        }

        // The drawer header has three sources. Contact info sets the name and photo, falling back
        // to a bundled icon chosen by brand level. Brand level 1 without contact info asks the
        // server for lead info at the current location. Any other case shows the brand name and
        // the level-based icon.
        if (contactInfo != null) {
            agentNameTV.setText(contactInfo.getName());
            if (contactInfo.getAgentPhoto() != null) {
                photoURL = contactInfo.getAgentPhoto().getImageURL();
            }
            if (photoURL != null && photoURL.length() > 0) {
                // Asks for a 180-unit photo and displays it at 90 units, which is twice the
                // displayed size. Unlike the grid icons, it is cached in memory only.
                String agentPhotoURL = photoURL + "&height="
                        + ProjectUtil.getPixels(180) + "&width="
                        + ProjectUtil.getPixels(180);
                Log.i("Image Download", agentPhotoURL);
                new AQuery(v).id(R.id.agentPhoto).image(agentPhotoURL, true, false);
                v.findViewById(R.id.agentPhoto).getLayoutParams().width = ProjectUtil.getPixels(90);
                v.findViewById(R.id.agentPhoto).getLayoutParams().height = ProjectUtil.getPixels(90);


            } else {
                // Load the default icon
                int brandLevel = _brandConfig.getBrandLevel();
                if (brandLevel == 4) {
                    new AQuery(v).id(R.id.agentPhoto).image(R.drawable.no_agent_photo);
                } else
                    new AQuery(v).id(R.id.agentPhoto).image(R.drawable.icon);

            }
        } else if (_brandConfig.getBrandLevel() == 1) {
            agentPhoto.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
            agentNameTV.setText("");

            // Request the lead info for the current location
            if (curentLocation != null) {
                AQuery aq = new AQuery(this);
                StringBuilder sb = new StringBuilder(DataProvider._baseUrl);

                sb.append("GetLeadInfo.action?outputType=LESS").append("&guid=")
                        .append(ProjectUtil.getGuid(this)).append("&sigapp=")
                        .append(ProjectUtil.getSignatureAppId(this)).append("&origin=MAIN&showJSON=true")
                        .append("&latitude=").append(curentLocation.getLatitude())
                        .append("&longitude=").append(curentLocation.getLongitude());
                AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject json,
                                         AjaxStatus status) {
                        // The callback updates the header view captured from this method and also
                        // stores the returned contact fields in _brandConfig, so later calls to
                        // onContact use them.
                        processGetLeadInfoResponse(json, status, v);

                    }
                };
                _server.doAQGet(this, sb, JSONObject.class, cb);

            }
        } else {
            agentNameTV.setText(_brandConfig.getBrandName());

            int brandLevel = _brandConfig.getBrandLevel();
            if (brandLevel == 4) {
                new AQuery(v).id(R.id.agentPhoto).image(R.drawable.no_agent_photo);
            } else
                new AQuery(v).id(R.id.agentPhoto).image(R.drawable.icon);

        }

    }

    /**
     * A null JSON body, for example after a failed request, shows the default icon.
     * JSONObject.getJSONObject and getString throw JSONException for a missing key, so a response
     * lacking any of brandingInfo, phone, email, name or iconImage ends in the catch block with
     * the default icon. In that case nothing after the failed key is applied.
     */
    private void processGetLeadInfoResponse(JSONObject json,
                                            AjaxStatus status, View view) {
        if (json == null) {
            new AQuery(view).id(R.id.agentPhoto).image(
                    R.drawable.icon);
            return;
        }
        try {
            JSONObject brandingInfo = json.getJSONObject("brandingInfo");
            String phone = brandingInfo.getString("phone");
            String email = brandingInfo.getString("email");
            String name = brandingInfo.getString("name");
            JSONObject image = brandingInfo.getJSONObject("iconImage");
            // Empty values are ignored, so the brand keeps its existing phone, email and name.
            if (phone != null && phone.length() > 0) {
                _brandConfig.setBrandPhone(phone);
            }
            if (email != null && email.length() > 0) {
                _brandConfig.setEmail(email);
            }
            if (name != null && name.length() > 0) {
                _brandConfig.setBrandName(name);
                TextView agentNameTV = (TextView) view
                        .findViewById(R.id.agentName);
                agentNameTV.setText(name);
            }
            if (image != null) {
                String imageUrl = image.getString("imageUrl");
                if (imageUrl != null) {
                    String agentPhotoURL = imageUrl +
                            "&height="
                            + ProjectUtil.getPixels(180) + "&width="
                            + ProjectUtil.getPixels(180);
                    Log.i("Image Download", agentPhotoURL);

                    new AQuery(view).id(R.id.agentPhoto).image(
                            agentPhotoURL, true, true);
                } else {
                    new AQuery(view).id(R.id.agentPhoto).image(
                            R.drawable.icon);
                }

            }

        } catch (JSONException e) {
            Log.i(TAG, e.toString());
            new AQuery(view).id(R.id.agentPhoto).image(
                    R.drawable.icon);
        }
    }

    /**
     * Picks the action by the clicked view's id: call, email, or text. A null view, or any other
     * view such as the header wired in addHeaderBar, opens the general contact dialog.
     */
    public void onContact(View v) {
        int viewId = -1;
        if (v != null) {
            viewId = v.getId();
        }

        if (viewId == R.id.contact) {
            ProjectUtil.doPhoneCall(_brandConfig.getBrandNumber(), null, this,
                    _brandConfig);
        } else if (viewId == R.id.email) {
            ProjectUtil.emailRealtor(this, null, "etype=I",
                    _brandConfig.getEmail(), "0", _brandConfig);
        } else if (viewId == R.id.text) {
            ProjectUtil.textRealtor(this, "etype=I", null, _brandConfig);
        } else {
            ProjectUtil.displayContactDialog(this, _brandConfig, null,
                    "etype=I");
        }

    }

    /**
     * Lists menu items in the drawer. downloadToken holds the positions whose icon is already
     * queued for download, so repeated getView calls for a row still waiting do not queue the same
     * image again.
     */
    class MenuAdapter extends BaseAdapter {
        List<MenuItem> menuItems = null;
        private Set<Integer> downloadToken = null;
        public MenuAdapter(List<MenuItem> menuItems) {
            this.menuItems = menuItems;
            downloadToken = new HashSet<Integer>();
        }

        @Override
        public int getCount() {
            return menuItems != null ? menuItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return menuItems != null ? menuItems.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0. MenuAction reads the MenuItem from the row's tag rather than
            // relying on ids or positions.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(HomeScreen5.this,
                        R.layout.home_menu_list_item, null);
            }
            MenuItem item = (MenuItem) getItem(position);
            TextView menuLabel = (TextView) convertView
                    .findViewById(R.id.menuItem);
            ImageView iv = (ImageView) convertView.findViewById(R.id.menuIcon);
            View progressLayout = convertView
                    .findViewById(R.id.progressLayout);
            menuLabel.setText(item.getName());
           menuLabel.setTextColor(_brandConfig.getTextColor2());
            Image bimg = item != null ? item.getImage() : null;
            // The tag is what MenuAction reads on click, so it must be set on every bind,
            // including recycled views.
            convertView.setTag(item);
            // The icon starts hidden on every bind, because a recycled row may still show another
            // item's bitmap.
            iv.setVisibility(View.INVISIBLE);


            if (bimg != null) {
                // Asks the Image for its bitmap with false. If that gives one, the icon is shown
                // and the position's token is cleared. Otherwise the image goes to the download
                // queue once, and the progress view is shown until the worker's
                // notifyDataSetChanged causes this row to bind again.
                Bitmap bm = bimg != null ? bimg.getImageBitMap(false) : null;
                if (bm != null) {

                    iv.getLayoutParams().width = getResources()
                            .getDimensionPixelSize(R.dimen.flyout_home_screen_menu_item_image_width);
                    iv.getLayoutParams().height = getResources()
                            .getDimensionPixelSize(R.dimen.flyout_home_screen_menu_item_image_height);
                    iv.setImageBitmap(bm);
                    downloadToken.remove(position);
                    iv.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                } else {
                    if (!downloadToken.contains(position)
                            && bimg != null) {
                        downloadToken.add(position);
                        downloadCurrentImage(this, bimg);
                        progressLayout.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                progressLayout.setVisibility(View.GONE);
                iv.setVisibility(View.GONE);

            }
            // Pressed rows take the brand header color as their background. A new drawable is
            // built for every bind.
            StateListDrawable sdl = new StateListDrawable();
            sdl.addState(new int[]{android.R.attr.stateNotNeeded},
                    new ColorDrawable(0x00EEEEEE));
            sdl.addState(new int[]{android.R.attr.state_pressed},
                    new ColorDrawable(_brandConfig.getHeaderColor()));
            convertView.setBackgroundDrawable(sdl);

            return convertView;
        }

    }

    /**
     * Handles drawer row clicks. The MenuItem comes from the row's tag set in getView.
     */
    class MenuAction implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {
            MenuItem menuData = (MenuItem) v.getTag();
            String menuLabel = menuData.getName();
            FlurryLogger.logFlurryEvent("01-Hamburger Menu",
                    "Menu Items", menuLabel);
            CrashReporter
                    .logCrashLyticsLog("Menu Icon:"
                            + menuLabel + " pressed.");
            onClickActionWithoutLog(menuData, menuLabel);

        }

    }

    /**
     * Synchronized on the activity, together with downloadInNewThread and the worker's exit check,
     * so an image is either picked up by a live worker or starts a new one, never neither. Images
     * are always queued first.
     */
    private synchronized void downloadCurrentImage(final MenuAdapter adapter,
                                                   Image img) {
        if (largeImageDownloadThread != null
                && largeImageDownloadThread.isAlive()) {
            imageDownloadQueue.offer(img);
        } else {
            imageDownloadQueue.offer(img);
            downloadInNewThread(adapter);
        }
    }

    /**
     * Downloads the queued menu images one after another on a single
     * background thread and refreshes the adapter after each one.
     */
    private synchronized void downloadInNewThread(final MenuAdapter adapter) {

        largeImageDownloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The image is peeked, fetched with true, then removed. It stays in the queue
                // during the slow download, so the exit check cannot see an empty queue while work
                // is still in progress. The adapter is refreshed on the UI thread only when a
                // bitmap arrived.
                while (imageDownloadQueue.size() > 0) {
                    Image img = imageDownloadQueue.peek();
                    Bitmap bmp = img.getImageBitMap(true);
                    imageDownloadQueue.remove(img);
                    if (bmp != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }

                        });

                    }
                }
                // An image queued while this thread was leaving the loop gets a new thread.
                synchronized (HomeScreen5.this) {
                    // This check shares the lock with downloadCurrentImage, so an image added
                    // after the loop ended is either seen here and handled by a fresh thread, or,
                    // once the field is null, starts its own thread.
                    if (imageDownloadQueue.isEmpty())
                        largeImageDownloadThread = null;
                    else
                        downloadInNewThread(adapter);
                }
            }
        });
        largeImageDownloadThread.start();
    }

    /**
     * Runs one timer at a fixed 3000 ms rate after initialdelay. A call while a timer exists is
     * ignored, since stopScroll must null the field first. Each tick runs on the UI thread.
     */
    private void setupScroll(int initialdelay) {
        TimerTask tt = new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Gallery g = (Gallery) findViewById(R.id.propGallery);
                        int pos = g.getSelectedItemPosition();
                        // When the selection is on the last place, or there are no results and the
                        // bound is -1, the selection is first reset to 0. Every tick then sends a
                        // right-arrow key press to advance the gallery.
                        if (pos >= ((results != null) ? results
                                .getTotalPlaces() : 0) - 1) {
                            g.setSelection(0);
                        }
                        g.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
                    }
                });
            }
        };
        if (scroll == null) {
            scroll = new Timer();
            scroll.scheduleAtFixedRate(tt, initialdelay, 3000);
        }
    }

    /**
     * Timer.cancel cannot be undone, so the field is cleared to let a later setupScroll create a
     * new timer.
     */
    private void stopScroll() {
        if (scroll != null) {
            scroll.cancel();
            scroll = null;
        }
    }

    public void closeMenu(View v) {
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawers();
    }

    /**
     * Stops auto-scrolling first so the gallery does not move while details are opening.
     */
    public void showDetails(View v) {
        stopScroll();
        Gallery gal = (Gallery) findViewById(R.id.propGallery);
        handleItemSelect(gal.getSelectedItemPosition());
    }
    public void openMenu(View v) {
        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(Gravity.LEFT);

        }
    }

    /**
     * Positions at or past the total place count are ignored. A place that still needs data is
     * filled by forwardFill on a SearchRunnable, and details open from doneLoading. A complete
     * place opens at once.
     */
    protected void handleItemSelect(final int position) {
        if (position < results.getTotalPlaces()) {
            final AbstractPlace p = results.getPlace(position);
            CrashReporter
                    .logCrashLyticsLog("Details : Selected Listing:"
                            + p.getAddress());

            if (p != null && p.needsData()) {
                SearchRunnable sr = new SearchRunnable(HomeScreen5.this,
                        1, "Retrieving information...") {

                    @Override
                    protected void doneLoading() {
                        showDetails(position, p);
                    }

                    @Override
                    protected void doSearch() {
                        p.forwardFill();
                    }

                };
                sr.go();
            } else if (p != null) {
                showDetails(position, p);
            }
        }

    }

    /**
     * A Property opens the detail screen with the whole result set stored in DataDictionary under
     * searchresults. Any other place opens a property list with just that place under
     * locationlist. The chacheParam extra tells the next screen which key to read.
     */
    public void showDetails(int position, AbstractPlace p) {
        FlurryLogger.logFlurryEvent("01- Dynamic Interactive Window",
                "Selected", "Details");

        if (p instanceof Property) {
            DataDictionary.getInstance().putData("searchresults", results);
            Map<String, Object> extras = new HashMap<String, Object>();
            extras.put("searchpos", position);
            extras.put("chacheParam", "searchresults");
            ProjectUtil.sendIntentWithFilters(this, "ResultDetail",
                    extras, false);
        } else {
            DataDictionary.getInstance().putData("locationlist", p);
            Map<String, Object> extras = new HashMap<String, Object>();
            extras.put("searchpos", position);
            extras.put("chacheParam", "locationlist");
            ProjectUtil.sendIntentWithFilters(this,
                    "AdvancedUIPropertyList", extras, false);
        }

    }

    @Override
    protected void addHeaderBar() {
        // The whole header is clickable and goes to onContact, which falls through to the general
        // contact dialog because the header's id matches none of the contact buttons.
        ViewGroup hdr = ((ViewGroup) findViewById(R.id.homeHeader));
        setHeaderImage(hdr);
        hdr.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onContact(arg0);

            }
        });

    }

    /**
     * Uses the brand header bitmap, or the bundled login_header image when there is none. The
     * ImageView is sized to half the drawable's intrinsic size, so an 800x200 image shows at
     * 400x200 layout pixels.
     */
    protected void setHeaderImage(ViewGroup hdr) {
        if (hdr != null && _brandConfig != null) {
            Bitmap bmdtemp = _brandConfig.getHeaderImage();
            BitmapDrawable headerDrawable = null;
            if (bmdtemp != null) {
                headerDrawable = new BitmapDrawable(getResources(), bmdtemp);
            }
            if (headerDrawable == null) {
                headerDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(),
                        R.drawable.login_header));
            }

            if (headerDrawable != null) {
                ImageView iv = (ImageView) hdr.findViewById(R.id.headerimage);
                iv.getLayoutParams().height = headerDrawable
                        .getIntrinsicHeight() / 2;
                iv.getLayoutParams().width = (headerDrawable
                        .getIntrinsicWidth() / 2);
                iv.setImageDrawable(headerDrawable);
            }
        }
    }

    /**
     * The SearchRunnable is created once and reused for every later call. go is called only when
     * it is not running, so repeated triggers from onResume and GPS updates do not overlap.
     */
    private void getNextPage() {
        if (searchThread == null) {
            searchThread = new SearchRunnable(this, 2,
                    "", false) {

                @Override
                protected void doneLoading() {

                    // No results, an error, or zero places hides the gallery and its buttons.
                    // INVISIBLE keeps the layout space.
                    if (results == null || results.isError()
                            || results.getTotalPlaces() <= 0) {

                        findViewById(R.id.showInMap).setVisibility(View.GONE);
                        findViewById(R.id.showInList).setVisibility(View.GONE);
                        findViewById(R.id.progressBar).setVisibility(View.GONE);
                        findViewById(R.id.propGallery).setVisibility(View.INVISIBLE);
                    } else {
                        Gallery gal = (Gallery) findViewById(R.id.propGallery);
                        int currentPos = gal.getSelectedItemPosition();
                        findViewById(R.id.showInMap).setVisibility(View.VISIBLE);
                        findViewById(R.id.showInList).setVisibility(View.VISIBLE);
                        galleryAdapter = new SAListingsAdapter(results, _brandConfig, HomeScreen5.this,
                                R.layout.home_location_item_v2) {
                            @Override
                            protected void populateLayout(int position,
                                                          View convertView, AQuery aq) {
                                super.populateLayout(position, convertView, aq);
                                View openHouseLayout = convertView.findViewById(R.id.openHouseLayout);
                                View courtesyLayout = convertView.findViewById(R.id.courtesyLayout);
                                convertView.findViewById(R.id.ResultThumbnail).getLayoutParams().height = (int) HomeScreen5.this.getResources().getDimension(R.dimen.home_search_list_thumb_height);
                                openHouseLayout.setVisibility(View.GONE);
                                courtesyLayout.setVisibility(View.GONE);
                            }


                        };
                        gal.setAdapter(galleryAdapter);
                        gal.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView,
                                                    View v, int position, long l) {
                                handleItemSelect(position);

                            }

                        });

                        findViewById(R.id.progressBar).setVisibility(View.GONE);
                        gal.setVisibility(View.VISIBLE);
                        findViewById(R.id.propGalleryLayout).setBackgroundResource(
                                android.R.color.transparent);
                        // Only a positive previous position is restored. A new gallery starts at 0
                        // anyway.
                        if (currentPos > 0) {
                            gal.setSelection(currentPos);
                        }
                        setupScroll(5000); // wait 5 seconds before the first scroll.
                        gal.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                stopScroll();
                                return false;
                            }
                        });

                    }
                }

                @Override
                protected void doSearch() {
                    // Falls back to the GPS manager's best last known location. If none is found,
                    // no search runs, and doneLoading takes the no-results branch.
                    if (curentLocation == null && gpsManager != null) {
                        curentLocation = gpsManager
                                .getBestLastKnownLocation(HomeScreen5.this);
                    }
                    if (curentLocation != null) {
                        // The first search creates results and asks for page 0. Later runs ask for
                        // the page after the current one, passing the same results object to
                        // _server.search.
                        int page = 0;
                        if (results == null) {
                            results = new PlaceResults();
                        } else {
                            page = results.getCurrentPage() + 1;
                        }
                        _server.search(16, page,
                                results, resultsPerPage);
                    }

                }
            };
        }
        if (searchThread != null && !searchThread.isRunning()) {
            searchThread.go();
        }
    }

    /**
     * Opens the combined results screen in its list view (defaultView 0) at the chosen place.
     * showInMap differs only in defaultView 2. FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance
     * of that screen in the back stack instead of stacking another.
     */
    protected void showInList(int initialPos) {
        if (results != null) {
            AbstractPlace p = results.getPlace(initialPos);
            CrashReporter.logCrashLyticsLog("Map : Selected Listing:"
                    + p.getAddress());
            DataDictionary.getInstance().putData("searchresults", results);
            Map<String, Object> extras = new HashMap<String, Object>();
            extras.put("defaultView", 0);
            extras.put("searchtype", 0);
            extras.put("position", initialPos);
            extras.put("chacheParam", "searchresults");
            Intent nextAction = ProjectUtil.getIntentForFilterString(this,
                    "CombinedResultScreen", extras);

            nextAction.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(nextAction);
        }

    }

    protected void showInMap(int initialPos) {
        if (results != null) {
            AbstractPlace p = results.getPlace(initialPos);
            CrashReporter.logCrashLyticsLog("Map : Selected Listing:"
                    + p.getAddress());
            DataDictionary.getInstance().putData("searchresults", results);
            Map<String, Object> extras = new HashMap<String, Object>();
            extras.put("defaultView", 2);
            extras.put("searchtype", 0);
            extras.put("position", initialPos);
            extras.put("chacheParam", "searchresults");
            Intent nextAction = ProjectUtil.getIntentForFilterString(this,
                    "CombinedResultScreen", extras);

            nextAction.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(nextAction);
        }
    }

    public void onPause() {
        super.onPause();
        // Stops auto-scrolling while the screen is hidden. onResume restarts it when results
        // exist.
        stopScroll();
    }

    @Override
    public void onGPSUpdate(Location location) {
        super.onGPSUpdate(location);
        // A location update starts the first search only while no results exist. Once results
        // exist, later updates do not search again.
        if (results == null) {
            getNextPage();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    public void onCountryClick(View v) {
        // The country list is loaded in the background only once. After refineSettings is set,
        // later clicks just reopen the picker from doneLoading.
        SearchRunnable sr = new SearchRunnable(this, 1, "Loading Countries...") {
            protected void doneLoading() {
                setupCountrySelection();
            }

            @Override
            protected void doSearch() {
                if (refineSettings == null) {
                    refineSettings = _server.getAdvancedSettingsWithCountryList(null).getRefineSettings();
                }
            }

        };
        sr.go();

    }

    protected void setupCountrySelection() {

        // The resources field is set before displayCountrySelection, whose row views use it to
        // compute the flag padding.
        resources = getResources();

        if (refineSettings != null) {
            List<Country> countryList = null;
            CountryList cl = refineSettings.getCountryList();
            countryList = cl != null ? cl.getCountryList() : null;
            if (countryList != null) {
                // The city spinner's own dropdown is replaced by SpinnerClicked, which opens the
                // matching dialog based on the spinner's tag.
                findViewById(R.id.citySpinner).setOnTouchListener(new SpinnerClicked());

                ((Spinner) findViewById(R.id.citySpinner))
                        .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // The visible spinner text is forced to black, and picking a value
                                // shows the search button in place of voice input.
                                TextView selectedText = (TextView) parent.getChildAt(0);
                                if (selectedText != null) {
                                    selectedText.setTextColor(Color.BLACK);
                                    findViewById(R.id.search).setVisibility(
                                            View.VISIBLE);
                                    findViewById(R.id.voiceReco).setVisibility(View.GONE);

                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });

                displayCountrySelection("Select " + refineSettings.getCountryList().getLabel(), countryList);
            }

        }
    }

    /**
     * A null list clears the spinner's adapter. Otherwise it opens a non-cancelable dialog of
     * provinces. Choosing one writes its code into serverInputs under the list's name and then
     * opens that province's city list.
     */
    protected void showProvinceList(ProvinceStateList provinceStateList) {
        if (provinceStateList == null) {
            ((Spinner) findViewById(R.id.citySpinner)).setAdapter(null);

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(HomeScreen5.this).setCancelable(false);
            builder.setTitle("Select " + provinceStateList.getLabel());
            final Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner);
            builder.setInverseBackgroundForced(true);
            builder.setNegativeButton("Cancel",
                    new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Cancel puts back a one-entry placeholder adapter, so the spinner no
                            // longer shows a previous city.
                            citySpinner.setEnabled(true);
                            List<String> l = new ArrayList<String>();
                            l.add("Select Province");
                            SearchableAdapter ad = new SearchableAdapter(
                                    HomeScreen5.this, l);
                            citySpinner.setAdapter(ad);

                        }
                    });
            final List<ProvienceState> data = provinceStateList.getProvienceList();
            ArrayAdapter<ProvienceState> adapter = new ArrayAdapter<ProvienceState>(this, android.R.layout.select_dialog_item, android.R.id.text1, data) {
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    TextView tv = (TextView) v.findViewById(android.R.id.text1);
                    tv.setText(data.get(position).getName());
                    return v;
                }

            };
            builder.setAdapter(adapter, new android.content.DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    serverInputs.put(provinceStateList.getName(), data.get(which).getCode());
                    dialog.dismiss();
                    callCityList(data.get(which).getCityList());

                }

            });
            AlertDialog alert = builder.create();
            alert.show();
        }

    }

    /**
     * Shows a searchable city dialog for a non-null list. The same adapter backs both the dialog
     * list and the spinner, so a picked row's index is also the spinner position. For example,
     * with cities [A, B], the list becomes [Select City, A, B], and tapping row 2 selects B.
     */
    protected void callCityList(List<String> cityList) {

        if (cityList != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(HomeScreen5.this).setCancelable(false);
            View v = View.inflate(this, R.layout.city_list_dialague, null);
            ListView lv = (ListView) v.findViewById(R.id.list);
            v.findViewById(R.id.list).setBackgroundColor(_brandConfig.getBackgroundColor());
            ((TextView) v.findViewById(R.id.searchBox)).setHintTextColor(_brandConfig
                    .getHeaderColor());
            v.findViewById(R.id.titleLayout).setBackgroundColor(0xFF9E9E9E);
            ((TextView) v.findViewById(R.id.title)).setTextColor(_brandConfig
                    .getHeaderTextColor());
            ((TextView) v.findViewById(R.id.title)).setTypeface(null,
                    Typeface.BOLD);
            lv.setCacheColorHint(0);
            lv.setBackgroundColor(Color.WHITE);
            // The list is copied before the placeholder is inserted at index 0, so the caller's
            // list is unchanged. The original list is stored as the spinner tag for SpinnerClicked
            // to reopen.
            ArrayList<String> l = new ArrayList<String>(cityList);
            l.add(0, "Select City");
            final SearchableAdapter adapter = new SearchableAdapter(this, l);

            final EditText ac = (EditText) v.findViewById(R.id.searchBox);
            ac.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    // The filter text is upper-cased before being passed to the adapter's filter.
                    adapter.getFilter().filter(s.toString().toUpperCase());

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            ac.setSingleLine();
            ac.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

            final Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner);
            builder.setInverseBackgroundForced(true);
            builder.setNegativeButton("Cancel",
                    new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            citySpinner.setEnabled(true);

                        }
                    });
            citySpinner.setAdapter(adapter);
            citySpinner.setTag(cityList);
            lv.setAdapter(adapter);
            builder.setView(v);
            final AlertDialog alert = builder.create();
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int which, long arg3) {
                    alert.dismiss();
                    citySpinner.setSelection(which);
                    String selectedCity = citySpinner.getSelectedItem().toString();
                    // Picking the placeholder row removes any earlier city from serverInputs
                    // instead of sending the placeholder text.
                    if (!"Select City".equals(selectedCity)) {
                        serverInputs.put("city", citySpinner
                                .getSelectedItem().toString());
                    } else {
                        serverInputs.remove("city");
                    }

                }
            });

            alert.show();
            // Clearing these window flags after show lets the search box in the custom view take
            // keyboard input, and SOFT_INPUT_STATE_VISIBLE asks for the keyboard to open.
            alert.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            alert.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        }
    }

    /**
     * Shows countries with their flags. The flag comes from assets/flags/<code>.png, with the code
     * lower-cased, and a missing file just leaves the row without an icon.
     */
    public void displayCountrySelection(String title, final List<Country> data) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(HomeScreen5.this).setCancelable(false);
        builder.setTitle(title);
        builder.setInverseBackgroundForced(true);
        builder.setNegativeButton("Cancel", null);

        ArrayAdapter<Country> adapter =
                new ArrayAdapter<Country>(this,
                        android.R.layout.select_dialog_item, android.R.id.text1,
                        data) {
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);
                        TextView tv = (TextView) v.findViewById(android.R.id.text1);
                        tv.setText(data.get(position).getName());
                        String flagFile = (data.get(position).getCode()) + ".png";
                        Bitmap bmp = getBitmapFromAsset(flagFile.toLowerCase());
                        if (bmp != null) {
                            tv.setCompoundDrawablesWithIntrinsicBounds(
                                    new BitmapDrawable(HomeScreen5.this.getResources(), bmp), null, null, null);
                        }
                        // Converts 25 dp to pixels, rounding to nearest. At density 2.0 this gives
                        // (int)(50 + 0.5) = 50.
                        int flagPadding = (int) (25 * resources.getDisplayMetrics().density
                                + 0.5f);
                        tv.setCompoundDrawablePadding(flagPadding);
                        return v;
                    }

                };
        builder.setAdapter(adapter,
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen code is saved both in countryCode and in serverInputs under
                        // the country list's name. The flag button then shows the chosen flag.
                        countryCode = data.get(which).getCode();
                        serverInputs.put(refineSettings.getCountryList().getName(), countryCode);
                        ImageView iv = (ImageView) findViewById(R.id.countrySelect);
                        String flagFile = (data.get(which).getCode()) + ".png";
                        Bitmap bmp = getBitmapFromAsset(flagFile.toLowerCase());
                        if (bmp != null) {
                            iv.setImageBitmap(bmp);
                        }
                        dialog.dismiss();
                        // A null or US code switches back to free-text address entry with the
                        // spinner hidden. Any other country hides the address field and uses the
                        // spinner. It shows provinces when the country has any, otherwise cities
                        // when it has any, otherwise the spinner stays as it was.
                        if (countryCode == null || "US".equals(countryCode)) {
                            TextView tv = (TextView) findViewById(R.id.addressField);
                            tv.setText("");
                            tv.setVisibility(View.VISIBLE);
                            findViewById(R.id.citySpinner).setVisibility(View.GONE);
                            findViewById(R.id.search).setVisibility(View.GONE);
                            findViewById(R.id.voiceReco).setVisibility(View.VISIBLE);

                        } else {
                            findViewById(R.id.search).setVisibility(
                                    View.VISIBLE);
                            findViewById(R.id.voiceReco).setVisibility(View.GONE);
                            findViewById(R.id.addressField).setVisibility(View.GONE);
                            ProvinceStateList provinceList = data.get(which)
                                    .getProvinceStateList();
                            List<String> cities = data.get(which).getCityList();

                            if (provinceList != null && provinceList.getProvienceList().size() > 0) {
                                provinceParam = provinceList.getName();
                                showProvinceList(provinceList);
                                View spinner = findViewById(R.id.citySpinner);
                                spinner.setVisibility(View.VISIBLE);
                                // The spinner tag holds the province list until a province is
                                // picked. callCityList then replaces it with that province's city
                                // list, so later touches reopen the city dialog.
                                spinner.setTag(data.get(which)
                                        .getProvinceStateList());

                            } else if (cities != null && cities.size() > 0) {
                                callCityList(cities);
                                View spinner = findViewById(R.id.citySpinner);
                                spinner.setVisibility(View.VISIBLE);
                                spinner.setTag(cities);

                            }
                        }
                    }

                });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * On touch-down, chooses the dialog from the spinner's tag: a province list, a city list, or,
     * with no tag, the country picker. Returning true consumes the touch so the spinner's own
     * dropdown does not open. An unexpected tag is logged, and false leaves the default behavior.
     */
    public class SpinnerClicked implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Object tag = v.getTag();
                if (tag instanceof ProvinceStateList) {
                    showProvinceList((ProvinceStateList) tag);

                } else if (tag instanceof List) {
                    callCityList((List<String>) tag);
                }else if (tag == null){
                    onCountryClick(null);
                }else{
                    Log.i(TAG, "Un expected Data "+tag);
                    return false;
                }
                return true;
            }

            return false;
        }
    }

    /**
     * Reads an image from the assets flags folder. A missing file raises IOException, which is
     * printed and turned into a null result that callers check before use.
     */
    private Bitmap getBitmapFromAsset(String strName) {
        AssetManager assetManager = getAssets();
        Bitmap bitmap = null;
        InputStream istr;
        try {
            istr = assetManager.open("flags/" + strName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }
}
