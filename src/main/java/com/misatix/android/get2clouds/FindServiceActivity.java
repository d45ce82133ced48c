/*
 * Shows a searchable, sortable list of services, drawn from a local SQLite cache that is kept in
 * step with a remote server. onCreate wires the category, subcategory and order spinners, the
 * search box, the list and a pull-down gesture, and each of them ends in onSearch or renderResult.
 * onSearch first shows local rows, then on a worker thread fetches server JSON, merges it through
 * updateServicesInDB, queries the cache again with getServices and renders that result on the UI
 * thread. The fields services, total, skip, selectedCat, rank and searchRunning are shared by the
 * UI thread and the worker threads. ServiceAdapter draws one row per service plus a trailing
 * footer row.
 */
package com.misatix.android.get2clouds;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that owns the filter state and the result list; the static database helpers below are
 * used here and can also be called from elsewhere without an instance.
 */
public class FindServiceActivity extends AppCompatActivity {

  /**
   * Rows currently displayed, read by ServiceAdapter and onListItemClick; renderResult replaces
   * the array when skip is 0 and appends to it otherwise; while it is null the adapter reports
   * zero rows.
   */
  public JSONArray services;
  /**
   * total is how many results are believed to exist, and it drives the footer's load-more text.
   * skip is the offset of the page being fetched; it is nonzero only while a next page is loading,
   * and renderResult sets it back to 0.
   */
  public int total = 0, skip = 0;
  /**
   * Taken from the launching intent: 0 offers every category except the last one, 1 limits the
   * screen to that last category.
   */
  public int type = 0;
  public boolean live = false;
  /**
   * Category key used both as a LIKE prefix in getServices and as the cat URL parameter; null
   * means no category filter.
   */
  public String selectedCat;
  /**
   * Index chosen in the order spinner; it is passed to getServices as mode and sent to the server
   * as rank when above 0.
   */
  public int rank = 0;
  public ListView mListView;
  /**
   * Set while ServiceDetailsActivity is open so that repeated taps cannot start it twice; cleared
   * in onActivityResult.
   */
  public boolean activityRunning;

  @Override
  public void onStart() {
    super.onStart();
    App.setCurrentActivity(this);
    fixEdge2Edge();
  }

  /**
   * From API 30 on, pads the top layout by the system-bar insets so content is not drawn beneath
   * them; the insets are returned unconsumed so child views still receive them.
   */
  public void fixEdge2Edge() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      final LinearLayout top = findViewById(R.id.top);
      if (top != null) {
        top.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
          @Override
          public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
            Insets insets2 = insets.getInsets(WindowInsets.Type.systemBars());
            top.setPadding(insets2.left, insets2.top, insets2.right, insets2.bottom);
            return insets;
          }
        });
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.find_service);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);

    // live restricts both the local query and the server request to callable services.
    type = getIntent().getIntExtra("type", 0);
    live = getIntent().getBooleanExtra("live", false);

    selectedCat = null;

    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

    // Records that this screen was entered and drops any stored preferred category, in one apply.
    prefs.edit().putBoolean("servicesEntered", true).remove("preferredCategory").apply();

    EditText searchTerms = findViewById(R.id.searchTerms);

    final MySpinner categorySpinner = findViewById(R.id.category);
    // The spinner list below is built from FunctionChoiceActivity.categories; if that is still
    // null, type 0 shows only the all entry and type 1 shows an empty spinner.
    FunctionChoiceActivity.loadCategories(false);

    final List<String> list = new ArrayList<>();
    if(type == 0) {
      list.add(getString(R.string.all));
      if(FunctionChoiceActivity.categories != null) {
        // The loop stops one before the last child, so the last category is left out in type 0.
        // With 5 children the spinner holds all plus children 0 to 3, and spinner position p maps
        // to child p-1.
        for(int i = 0; i < FunctionChoiceActivity.categories.children.size()-1/*minijob*/; i++)
          list.add(FunctionChoiceActivity.categories.children.get(i).val);
      }
    }
    else if(type == 1) {
      if(FunctionChoiceActivity.categories != null) {
        // Type 1 shows only the last category and preselects its key, so the very first search is
        // already filtered.
        int i = FunctionChoiceActivity.categories.children.size()-1/*minijob*/;
        if(i >= 0) {
          selectedCat = FunctionChoiceActivity.categories.children.get(i).key;
          list.add(FunctionChoiceActivity.categories.children.get(i).val);
        }
      }
    }
    final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
        android.R.layout.simple_spinner_item, list);
    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    categorySpinner.setAdapter(dataAdapter);
    // This listener also fires when the same item is chosen again, so reselecting a category
    // reruns the search.
    categorySpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parentView, View selectedItemView, final int position, long id) {
        final Spinner subSpinner = (Spinner) FindServiceActivity.this.findViewById(R.id.subcategory);
        // The subcategory spinner is hidden only when all is picked in type 0; type 1 always shows
        // it.
        subSpinner.setVisibility(position <= 0 && type != 1 ? View.GONE : View.VISIBLE);
        if(type == 0 && position == 0)
          selectedCat = null;
        if(position > 0 || type == 1) {
          // Child index: type 1 always uses size-1, the last category; type 0 uses position-1
          // because position 0 is all. For example, position 3 selects child 2.
          final int finalPosition = (type != 0 ? FunctionChoiceActivity.categories.children.size() : position)-1;
          selectedCat = FunctionChoiceActivity.categories.children.get(finalPosition).key;

          final List<String> list = new ArrayList<>();
          // Subcategory position 0 means the parent category itself, and position p picks
          // sub-child p-1.
          list.add(getString(R.string.all));
          for(Category sub : FunctionChoiceActivity.categories.children.get(finalPosition).children)
            list.add(sub.val);

          ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(FindServiceActivity.this,
              android.R.layout.simple_spinner_item, list);
          subSpinner.setAdapter(dataAdapter);
          subSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
              if(pos > 0)
                selectedCat = FunctionChoiceActivity.categories.children.get(finalPosition).children.get(pos - 1).key;
              else
                selectedCat = FunctionChoiceActivity.categories.children.get(finalPosition).key;
              // userAction stays false until the first search ends, so selection events raised
              // while the screen is being set up start no extra searches. While the search box has
              // focus, renderResult(null) with skip 0 only empties the list until the user
              // submits.
              if(userAction) {
                if (!searchTerms.hasFocus())
                  onSearch(null);
                else
                  renderResult(null);
              }

            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
          });
        }
        else if(userAction) {
          if (!searchTerms.hasFocus())
            onSearch(null);
          else
            renderResult(null);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parentView) { }
    });

    Spinner orderSpinner = findViewById(R.id.order);

    final List<String> orderList = new ArrayList<>();
    orderList.add(getString(R.string.newest));
    orderList.add(getString(R.string.mostViewed));
    orderList.add(getString(R.string.cheapest));
    orderList.add(getString(R.string.oldest));
    orderList.add(getString(R.string.mostExpensive));
    ArrayAdapter<String> orderDataAdapter = new ArrayAdapter<String>(this,
        android.R.layout.simple_spinner_item, orderList);
    orderDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    orderSpinner.setAdapter(orderDataAdapter);
    // Every order change, including the spinner's initial selection, starts a fresh search with
    // the new rank.
    orderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
        rank = pos;
        onSearch(null);
      }
      @Override
      public void onNothingSelected(AdapterView<?> arg0) { }
    });

    getListView().setAdapter(new ServiceAdapter(this, R.layout.servicerow));

    getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScroll(AbsListView view, int firstVisibleItem,
                           int visibleItemCount, int totalItemCount) {
        // Once the list is scrolled past its first row, the current server-adjusted time and app
        // version are stored as last viewed, and the counter of newer services is reset.
        if (firstVisibleItem > 0) {
          long now = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
          prefs.edit().putLong("latestShowService", now).putLong("newerModServices", 0).putLong("versionLatestShow", App.mVersionCode).apply();
        }
        // The adapter's last index is the footer row. When that row is fully on screen and more
        // results exist, skip becomes the loaded count and the next page is requested.
        if(view.getChildCount() > 0 && view.getLastVisiblePosition() == view.getAdapter().getCount() - 1 &&
            view.getChildAt(view.getChildCount() - 1).getBottom() <= view.getHeight()) {
          if(total > services.length()) {
            skip = services.length();
            onSearch(null);
          }
        }
      }

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
      }});

    // Pull to refresh: while the list sits exactly at its top, a drag more than 100 pixels below
    // the touch-down point starts a search. Returning false lets the list still scroll and take
    // clicks.
    getListView().setOnTouchListener(new View.OnTouchListener() {
      float downY;
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        boolean isTop = (getListView().getFirstVisiblePosition() == 0) && (getListView().getChildAt(0) != null) &&
            ((getListView().getChildAt(0) != null && getListView().getChildAt(0).getTop() == 0));
        if(isTop) {
          switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
              downY = event.getY();
              break;
            case MotionEvent.ACTION_UP:
              break;
            case MotionEvent.ACTION_MOVE:
              if (event.getY() - downY > (isTop ? 100 : 200)) {
                onSearch(null);
              }
              break;
          }
        }
        return false;
      }
    });

    searchTerms.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable arg) {
        String newText = arg.toString();
        // Input is capped at 210 characters; setText fires this watcher again with the shortened
        // text.
        if(newText.length() > 210) {
          searchTerms.setText(newText.substring(0, 210));
        }
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Any edit resets total and empties the list, so stale results do not sit beside new
            // terms until a search runs.
            total = 0;
            renderResult(null);
          }
        });
      }
      @Override
      public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
      @Override
      public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
    });
    // Initial load: shows the cached rows at once and starts the server fetch.
    onSearch(null);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, final Intent data) {
    switch(requestCode) {
      // 5721 is the request code that onListItemClick uses for the details screen; clearing the
      // flag allows it to be opened again.
      case 5721:
        activityRunning = false;
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * With skip 0 the given array replaces the list, and null empties it. When paging, the given
   * array is the whole re-queried local result, so only entries from the current length onward are
   * appended: 50 shown and 80 given appends items 50 to 79. Exceptions are only logged.
   */
  public void renderResult(JSONArray services) {
    try {
      if (this.skip == 0)
        this.services = services;
      else {
        for (int i = this.services.length(); i < services.length(); i++) {
          JSONObject el = services.getJSONObject(i);
          this.services.put(el);
        }
      }
      EditText searchTerms = findViewById(R.id.searchTerms);
      ServiceAdapter sa = (ServiceAdapter) mListView.getAdapter();
      // After a page load the adapter is just notified, which keeps the scroll position; a fresh
      // result sets the adapter again, which rebuilds the list from its top.
      if(skip > 0) {
        skip = 0;
        sa.notifyDataSetChanged();
      } else {
        mListView.setAdapter(sa);
      }
    } catch (Exception e) {
      Log.e(TAG, e.getLocalizedMessage());
    }
  }

  /**
   * searchRunning keeps at most one fetch from onSearch in flight; userAction is false until the
   * first fetch finishes or fails.
   */
  public boolean searchRunning = false, userAction;

  public void onSearch(final View v) {
    final String phonenumber = App.XMPPGlobals.getMyXmppPhoneNr();
    // Does nothing without a registered phone number or while a previous fetch is still running.
    if(phonenumber.isEmpty() || searchRunning)
      return;
    final EditText searchTerms = findViewById(R.id.searchTerms);
    // Local terms: spaces become commas, then everything except ASCII letters, digits and commas
    // is removed, so "Dog walking!" becomes "Dog,walking"; getServices then requires each
    // comma-separated term.
    final String search = searchTerms.getText().toString().replace(" ", ",").replaceAll("[^A-Za-z0-9,]", "");
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    final String seller = getIntent().getStringExtra("seller");

    String phonenr = XMPPPhonenumber.ReadPhonenumber();
    // A few fixed numbers or the loyal-tester flag set all to 1, which lets getServices include
    // rows with blocked=1 and adds all=1 to filtered server requests.
    final boolean loyalTesterOrAdmin = phonenr.equals("00490000000001") || phonenr.equals("555000000002") || phonenr.equals("55500000000000003") || phonenr.equals("55500000004") || App.isLoyalTester();
    final int all = loyalTesterOrAdmin ? 1 : 0;

    // Only a fresh search, not a page load, shows cached rows before the network answers. When
    // called from a view, the keyboard is also hidden and the search box loses focus.
    if(this.skip == 0) {
      final JSONArray localServices = getServices(null, selectedCat, seller, search, live, rank, all);
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          renderResult(localServices);
          if(v != null) {
            searchTerms.clearFocus();
            InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(searchTerms.getWindowToken(), 0);
          }
        }
      });
    }
    // Set before the worker starts; the worker clears it on its success, non-200 and exception
    // paths.
    searchRunning = true;
    new Thread(new Runnable() {
      String url = null;
      @Override
      public void run() {
        try {
          // The base request carries only the phone number, and each active filter is appended as
          // a query parameter.
          url = "https://www.service-host.example/function45806/get_service.php?phonenumber=" + phonenumber;
          if(seller != null) {
            url += ("&seller=" + seller);
          }
          if(selectedCat != null) {
            url += ("&cat=" + selectedCat);
          }
          EditText searchTerms = findViewById(R.id.searchTerms);
          if(searchTerms.getText().length() > 0) {
            // The server receives the raw text with spaces turned into commas and URL-encoded,
            // unlike the filtered terms used locally.
            url += ("&search=" + URLEncoder.encode(searchTerms.getText().toString().replace(" ", ","), "UTF-8"));
          }
          if(rank > 0) {
            url += ("&rank=" + rank);
          }
          if(live) {
            url += "&live=1";
          }
          if(skip > 0) {
            url += ("&skip=" + skip);
          }
          String post = null;
          byte[] serviceImpressions = null;
          // Any appended parameter means a filtered query: stored impressions go along as the
          // request body and all=1 may be added. Without filters, a precomputed static list is
          // requested instead.
          if((url.contains("&"))) {
            String impressions = prefs.getString("serviceImpressions", null);
            if(impressions != null)
              post = impressions;
            if(all == 1) {
              url += "&all=1";
            }
          } else {
            if(all == 1) {
              url = "https://www.service-host.example/function45806/service50all.json";
            } else {
              url = "https://www.service-host.example/function45806/service50.json";
            }
            long now = System.currentTimeMillis() / 1000;
            // A cached response younger than 15 seconds is reused: stored at 1000 and now 1010
            // gives 1000 > 995, so it is reused; at now 1016 it is fetched again.
            if(App.mLastService50ResponseTime > 0 && App.mLastService50ResponseTime > now - 15)
              serviceImpressions = App.mLastService50Response;
          }
          // On reuse the cached bytes are wrapped in a response object with status 200; otherwise
          // the request is sent with the impressions body, if there is one.
          App.HttpsResponse resp = serviceImpressions != null ? new App.HttpsResponse() {{ statusCode = 200; retData = App.mLastService50Response; }} : SellerActivity.SendHttpsRequest(url, post != null ? post.getBytes(StandardCharsets.UTF_8) : null, null);
          if (resp.statusCode != 200) {
            searchRunning = false;
            userAction = true;
          } else {

            // Every freshly fetched 200 response becomes the cached last response, stamped with
            // local seconds.
            if(serviceImpressions == null) {
              App.mLastService50Response = resp.retData;
              App.mLastService50ResponseTime = System.currentTimeMillis() / 1000;
            }
            if(post != null) {
              // Impressions are removed only after a 200 answer, so they are sent again if the
              // request fails.
              prefs.edit().remove("serviceImpressions").apply();
            }
            String str = new String(resp.retData, StandardCharsets.UTF_8).trim();
            int total = 0;
            try {
              JSONArray localServices = new JSONArray(str);
              total = localServices.length();
              if (localServices.length() > 0) {
                try {
                  // The server may append a trailing object whose count field gives the total
                  // number of matches; it is removed before storing. Without it, total is just the
                  // array length.
                  JSONObject last = (JSONObject) localServices.get(localServices.length() - 1);
                  if (last.has("count")) {
                    total = last.getInt("count");
                    localServices.remove(localServices.length() - 1);
                  }
                } catch (Exception e) {
                }
              }
              // Server rows are merged into the cache, then the cache is queried again with the
              // same filters, so the list shows cached and fresh rows together.
              updateServicesInDB(localServices);
              final JSONArray localServices2 = getServices(null, selectedCat, seller, search, live, rank, all);
              FindServiceActivity.this.total = localServices2.length();
              // total is the larger of the local count and the server count plus skip: skip 50,
              // server count 120 and 70 local rows give 170.
              if (FindServiceActivity.this.total < total + FindServiceActivity.this.skip)
                FindServiceActivity.this.total = total + FindServiceActivity.this.skip;
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  renderResult(localServices2);
                  searchRunning = false;
                  userAction = true;
                }
              });
            } catch (Exception e) {
              searchRunning = false;
              userAction = true;
            }
          }
          try {
            long now = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
            // Pruning runs at most once every 360 seconds: rows whose ids are missing from the
            // server's full id list are deleted. Testers keep their own rows that are blocked and
            // were modified within 90 days; everyone else keeps all of their own rows.
            if (now - lastCleanup > 360) {
              App.HttpsResponse all = SellerActivity.SendHttpsRequest("https://www.service-host.example/function45806/serviceall.txt", null, null);
              if(all.statusCode == 200) {
                String serviceAll = new String(all.retData, StandardCharsets.UTF_8);

                synchronized (App.XMPPGlobals.mServicesDBlock) {
                  ServicesDatabaseHelper mDbHelper = new ServicesDatabaseHelper(App.getContext());
                  try {
                    SQLiteDatabase db = mDbHelper.getWritableDatabase();
                    boolean loyalTesterOrAdmin = App.isLoyalTester() && !phonenr.equals("55500000000000003") && !phonenr.equals("55500000004") && !phonenr.equals("00490000000005");
                    String myXmppUserid = App.XMPPGlobals.getMyXmppUserid();
                    if (loyalTesterOrAdmin)
                      db.delete("services", "id NOT IN (" + serviceAll + ") AND (blocked!=1 OR lastmodified<" + now + "-90*" + 86400 + " OR seller!= ?)", new String[]{myXmppUserid});
                    else
                      db.delete("services", "id NOT IN (" + serviceAll + ") AND seller!=?", new String[]{myXmppUserid});
                    db.close();
                  } catch (Exception e) {
                  }
                  mDbHelper.close();
                }
              }
              lastCleanup = now;
            }
            // remove cached media files older than 90 days
            File[] logoImgFiles = App.getContext().getFilesDir().listFiles(new FileFilter() {
              @Override
              public boolean accept(File f) {
                // Age in seconds since last modification. Only visible, readable files whose names
                // are 32 or 43 characters plus a 4-character .jpg or .mp4 extension are removed.
                // This scan runs on every search that gets this far, not just inside the
                // 360-second window.
                long now = System.currentTimeMillis() / 1000 - f.lastModified() / 1000;
                return !f.isHidden() && f.canRead() && (f.getName().length() == 32 + 4 || f.getName().length() == 43 + 4) && (f.getName().endsWith(".jpg") || f.getName().endsWith(".mp4")) && now > 90 * 86400;
              }
            });
            for(File f : logoImgFiles)
              f.delete();
          } catch (Exception e1) {
            // A failure during pruning also clears the flags, even when the UI runnable will clear
            // them again.
            searchRunning = false;
            userAction = true;
          }
        } catch (Exception e) {
          searchRunning = false;
          userAction = true;
        }
      }
    }).start();
  }

  /**
   * Server-adjusted second of the last pruning. It is per instance and starts at 0, so the first
   * search of each screen prunes.
   */
  public long lastCleanup = 0;

  public void onListItemClick(ListView l, View v, int position, long id) {
    // A tap on the footer row loads the next page when more results exist. Otherwise getJSONObject
    // throws for that index and the method returns.
    if(position >= services.length() && total > services.length()) {
      skip = services.length();
      onSearch(null);
      return;
    }

    try {
      JSONObject service = services.getJSONObject(position);

      String sellerUserid = service.getString("seller");
      String sellerFullname = null;
      if(service.has("sellerfullname"))
        sellerFullname = service.getString("sellerfullname");

      // If the contacts store has no name for this seller yet, the name from the service entry is
      // saved.
      String contactsFullname = XMPPTransfer.getStringFromContactDBbyUserid(sellerUserid, 2);
      if(contactsFullname == null || contactsFullname.length() == 0)
        XMPPTransfer.updateXMPPContactInDBbyUserid(sellerUserid, sellerFullname, 2);

      // The full service JSON goes to the details screen, and the flag blocks further launches
      // until result 5721 arrives.
      if(!activityRunning) {
        Intent intent = new Intent(this, ServiceDetailsActivity.class);
        intent.putExtra("service", service.toString());
        activityRunning = true;
        startActivityForResult(intent, 5721);
      }
    } catch (JSONException e) {
      return;
    }
  }

  /**
   * Looks up the list and attaches the click listener only once. onCreate calls this before
   * renderResult can run, which renderResult needs because it reads mListView directly.
   */
  public ListView getListView() {
    if(mListView == null) {
      mListView = (ListView)findViewById(R.id.list);
      mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> te, View v, int pos, long id) {
          onListItemClick((ListView) te, v, pos, id);
        }
      });
    }
    return mListView;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The action-bar up button just closes this screen.
      case android.R.id.home:
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Backed by the outer services array rather than the ArrayAdapter's own list; getCount adds one
   * footer row after the services.
   */
  public class ServiceAdapter extends ArrayAdapter<String> {
    public ServiceAdapter(Context context, int textViewResourceId) {
      super(context, textViewResourceId);
    }

    @Override
    public int getCount() {
      if(services == null)
        return 0;
      // For example, 20 services give 21 rows, and index 20 is the footer.
      return services.length() + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Recycled rows are bound again; bindView first clears images and tags so a download started
      // for an earlier row cannot land on this one.
      View v = convertView;
      if (v == null) {
        LayoutInflater inflater = FindServiceActivity.this.getLayoutInflater();
        v = inflater.inflate(R.layout.servicerow, parent, false);
      }
      bindView(position, v);
      return v;
    }

    public final void bindView(final int position, final View view) {
      final ImageView servicePicture = view.findViewById(R.id.servicePicture);
      final TextView category = view.findViewById(R.id.category);
      final ImageView sellerPicture = view.findViewById(R.id.profilePicture);
      final TextView sellerName = view.findViewById(R.id.sellerName);
      final TextView sellerNumber = view.findViewById(R.id.sellerNumber);
      final TextView sellerRating = view.findViewById(R.id.sellerRating);
      final ImageView ratingStar = view.findViewById(R.id.ratingStar);
      final TextView title = view.findViewById(R.id.title);
      final TextView price = view.findViewById(R.id.price);
      servicePicture.setImageBitmap(null);
      servicePicture.setTag(null);
      sellerPicture.setTag(null);
      // Footer row: %COUNT% becomes shown/total, such as 20/45, and the load-more text appears
      // only while total exceeds the shown count.
      if(services != null && position == services.length()) {
        sellerName.setText(getString(R.string.nServices).replace("%COUNT%", services.length() + "/" + total));
        sellerNumber.setText("");
        title.setText((total > services.length() ? getString(R.string.loadMore) : ""));
        category.setText("");
        sellerRating.setText("");
        ratingStar.setImageBitmap(null);
        price.setText("");
        sellerPicture.setImageBitmap(null);
        return;
      }
      try {
        final JSONObject service = services.getJSONObject(position);
        servicePicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        servicePicture.setClipToOutline(true);
        servicePicture.setImageURI(null);

        // The first image is preferred; a video thumbnail is used only when the entry has no
        // images.
        if(service.has("images") && service.getJSONArray("images").length() > 0) {
          JSONArray images = service.getJSONArray("images");
          if(images.length() > 0) {
            final String image = images.getString(0);
            // The media name becomes a path under the files directory; isInsideFilesDir refuses
            // names whose resolved path lies outside it, and the row then stays blank.
            final File file = new File(App.getContext().getFilesDir() + "/" + image);
            if(!isInsideFilesDir(file))
              servicePicture.setImageBitmap(null);
            else if(file.exists())
              servicePicture.setImageBitmap(App.decodeFile(file.getAbsolutePath(), 720));
            else {
              // The tag marks which file this row is waiting for; the UI callback compares it
              // before setting the bitmap.
              servicePicture.setTag(image);
              new Thread(new Runnable() {
                @Override
                public void run() {
                  boolean down;
                  int swapped = 0;
                  try {
                    do {
                      URL url = new URL("https://www.service-host.example/function45806/media/" + image);
                      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                      conn.setRequestMethod("GET");
                      conn.setDoOutput(true);
                      conn.setConnectTimeout(8000);
                      conn.setReadTimeout(8000);
                      String userpass = App.FUNCTION45806_USERNAME + ":" + App.FUNCTION45806_PASSWORD;
                      String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.DEFAULT).trim();
                      conn.setRequestProperty("Authorization", basicAuth);
                      conn.connect();
                      // a 401 swaps the server account and repeats the download once
                      down = conn.getResponseCode() != 401 || swapped++ > 0;
                      if (!down) {
                        App.swapFunction45806ServerAccounts(userpass);
                        continue;
                      }
                      // The body is streamed in 8 KiB chunks straight into the cache file. If a
                      // second 401 or any other error status arrives, getInputStream throws, and
                      // the catch deletes the file so a later bind retries.
                      try (InputStream is = conn.getInputStream();
                           OutputStream os = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        //read from is to buffer
                        while ((bytesRead = is.read(buffer)) != -1) {
                          os.write(buffer, 0, bytesRead);
                        }
                      } finally {
                        conn.disconnect();
                      }
                    } while(!down);
                    runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        if (image.equals(servicePicture.getTag()))
                          servicePicture.setImageBitmap(App.decodeFile(file.getAbsolutePath(), 720));
                      }
                    });
                  } catch (Exception e2) {
                    // A partial file is removed; otherwise file.exists() would later make the row
                    // show a broken image.
                    file.delete();
                  }
                }
              }).start();
            }
          }
        }
        else if(service.has("videos")) {
          JSONArray videos = service.getJSONArray("videos");
          if(videos.length() > 0) {
            final String video = videos.getString(0);
            final File file = new File(App.getContext().getFilesDir() + "/" + video);
            if(!isInsideFilesDir(file)) {
              servicePicture.setImageBitmap(null);
            } else if(file.exists()) {
              // Cached videos show a MINI_KIND thumbnail that is built synchronously during
              // binding.
              servicePicture.setImageBitmap(ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Images.Thumbnails.MINI_KIND));
            } else {
              servicePicture.setTag(video);
              new Thread(new Runnable() {
                @Override
                public void run() {
                  boolean down;
                  int swapped = 0;
                  try {
                    do {
                      URL url = new URL("https://www.service-host.example/function45806/media/" + video);
                      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                      conn.setRequestMethod("GET");
                      conn.setDoOutput(true);
                      conn.setConnectTimeout(8000);
                      conn.setReadTimeout(8000);
                      String userpass = App.FUNCTION45806_USERNAME + ":" + App.FUNCTION45806_PASSWORD;
                      String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.DEFAULT).trim();
                      conn.setRequestProperty("Authorization", basicAuth);
                      conn.connect();
                      // a 401 swaps the server account and repeats the download once
                      down = conn.getResponseCode() != 401 || swapped++ > 0;
                      if (!down) {
                        App.swapFunction45806ServerAccounts(userpass);
                        continue;
                      }
                      try (InputStream is = conn.getInputStream();
                           OutputStream os = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        //read from is to buffer
                        while ((bytesRead = is.read(buffer)) != -1) {
                          os.write(buffer, 0, bytesRead);
                        }
                      } finally {
                        conn.disconnect();
                      }
                    } while(!down);
                    runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        // The thumbnail is built before the tag check, so it is created even if
                        // the row was recycled meanwhile.
                        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
                        if (video.equals(servicePicture.getTag()))
                          servicePicture.setImageBitmap(thumb);
                      }
                    });
                  } catch (Exception e2) {
                    file.delete();
                  }
                }
              }).start();
            }
          }
        }
        String sellerimage = null;
        if(service.has("sellerimage"))
          sellerimage = service.getString("sellerimage");
        if(sellerimage != null && sellerimage.length() > 0) {
          final String finalSellerimage = sellerimage;
          // The local copy is always stored under a .jpg name, even when the server file name ends
          // in .enc.
          File profileImg = new File(App.getContext().getFilesDir().getPath() + File.separator + sellerimage.replace(".enc", ".jpg"));
          final File finalProfileImg = profileImg;
          if (!isInsideFilesDir(profileImg)) {
            sellerPicture.setImageResource(R.drawable.user_profile);
          } else if (!profileImg.exists()) {
            sellerPicture.setImageResource(R.drawable.user_profile);
            sellerPicture.setTag(finalSellerimage);
            new Thread(new Runnable() {
              @Override
              public void run() {
                try {
                  // The request carries the device id, then either the user's phone number and
                  // access key or the default access key, then the version code.
                  String url = "https://www.profile-host.example/xmpp/profile_images.php?type=get&fn=" + finalSellerimage + "&deviceid=" + XMPPPhonenumber.getAppDeviceId();
                  String mypn = App.XMPPGlobals.getMyXmppPhoneNr();
                  if (mypn != null && !mypn.equals(""))
                    url += "&pn=" + mypn + "&accesskey=" + App.XMPPGlobals.getMyAccesskey();
                  else
                    url += "&accesskey=" + App.mDefaultAccesskey2;
                  url += "&vc=" + App.mVersionCode;
                  URL obj = new URL(url);
                  HttpsURLConnection conn = (HttpsURLConnection) obj.openConnection();
                  conn.setAllowUserInteraction(false);
                  conn.setInstanceFollowRedirects(true);
                  conn.setConnectTimeout(7000);
                  conn.setReadTimeout(7000);

                  conn.setRequestMethod("GET");

                  String basicAuth = "Basic " + Base64.encodeToString((App.XMPP_URLS_USERNAME + ":" + App.XMPP_URLS_PASSWORD).getBytes(), Base64.DEFAULT).trim();
                  conn.setRequestProperty("Authorization", basicAuth);

                  conn.connect();
                  int responseCode = conn.getResponseCode();
                  if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    final int bufferSize = 1024 * 8;
                    final byte[] buffer = new byte[bufferSize];

                    BufferedInputStream bis = new BufferedInputStream(is, bufferSize);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(bufferSize);
                    int current = 0;
                    try {
                      while ((current = bis.read(buffer)) != -1) {
                        baos.write(buffer, 0, current);
                      }
                    } finally {
                      bis.close();
                      conn.disconnect();
                    }
                    byte[] data2 = baos.toByteArray();
                    if (data2 != null && data2.length > 0) {
                      byte[] data = null;
                      // For .enc files the first 16 bytes are passed as the vector to generateKey
                      // with the app password; the payload is then decoded and decompressed. If
                      // that fails, the raw bytes are written instead.
                      if (finalSellerimage.endsWith(".enc")) {
                        try {
                          byte[] vector = Arrays.copyOfRange(data2, 0, 16);
                          data = XMPPTransfer.decompress(XMPPTransfer.decodeBuffer(XMPPTransfer.generateKey(App.ENCRYPT_NOTE_PW, vector), data2));
                        } catch (Exception e) {
                          e.printStackTrace();
                        }
                      }
                      FileOutputStream fos = new FileOutputStream(new File(finalProfileImg.getPath()));
                      try {
                        fos.write(data != null ? data : data2);
                      } catch (Exception e2) {
                        e2.printStackTrace();
                      }
                      fos.close();
                      runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                          // The downloaded profile image is shown only if the row still waits for
                          // this same file name.
                          if (finalSellerimage.equals(sellerPicture.getTag()))
                            sellerPicture.setImageURI(Uri.fromFile(finalProfileImg));
                        }
                      });
                    }
                  }
                } catch (IOException e) {
                }
              }
            }, "profileDown").start();
          } else {
            // A profile image already cached is shown from its file URI, and the placeholder is
            // used if loading throws.
            Uri myUri = Uri.fromFile(profileImg);
            if (myUri == null || myUri.equals(Uri.EMPTY)) {
              sellerPicture.setImageResource(R.drawable.user_profile);
            } else {
              try {
                sellerPicture.setImageURI(myUri);
              } catch (Exception e) {
                sellerPicture.setImageResource(R.drawable.user_profile);
              }
            }
          }
        }
        else {
          sellerPicture.setImageResource(R.drawable.user_profile);
        }
        sellerPicture.setClipToOutline(true);

        sellerName.setText(service.has("sellerfullname") ? service.getString("sellerfullname") : "???");

        String sn = "";
        if(service.has("sellerphonenumber")) {
          sn = service.getString("sellerphonenumber");
          // A leading 00 becomes +, so "0012345" is shown as "+12345".
          if (sn.startsWith("00"))
            sn = "+" + sn.substring(2);
        }
        long now = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
        // A seller counts as online when lastping lies within 900 seconds of server-adjusted now:
        // now 10000 and lastping 9200 means online.
        boolean online = service.has("lastping") && service.getLong("lastping") > now - 900;
        int sellerverified = service.has("sellerverified") ? service.getInt("sellerverified") : 0;
        if(sellerverified > 0) {
          // U+FFFC is an object-replacement character, placed right after the number so the 36x36
          // verified badge ImageSpan can cover it.
          SpannableStringBuilder snSpan = new SpannableStringBuilder(sn + "\uFFFC");
          Drawable d = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.number_verified));
          d.setBounds(0, 0, 36, 36);
          ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
          snSpan.setSpan(span, sn.length(), sn.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          if(online) {
            snSpan.append(" \uD83D\uDFE2" + getString(R.string.online));
          }
          sellerNumber.setText(snSpan);
        } else {
          sellerNumber.setText(!online ? sn : sn + " \uD83D\uDFE2" + getString(R.string.online));
        }

        // Rating text is votes:sum, so "4:18" shows "4.5 (4)"; a missing rating or a zero average
        // hides both the text and the star.
        String rating = service.has("sellerrating") ? service.getString("sellerrating") : "0:0";
        String[] srs = rating.split(":");
        long votes = Integer.valueOf(srs[0]);
        long rate = Integer.valueOf(srs[1]);
        float sellerRatingFloat = (votes == 0) ? 0 : (float)rate / votes;
        sellerRating.setText(sellerRatingFloat == 0 ? "" : String.format("%.1f (%d)", sellerRatingFloat, votes));
        ratingStar.setVisibility(sellerRatingFloat == 0 ? View.GONE : View.VISIBLE);

        int blocked = service.has("blocked") ? service.getInt("blocked") : 0;
        // Negative blocked values, positive ones and zero each get their own row background, and
        // zero is fully transparent.
        view.setBackgroundColor(blocked < 0 ? 0xFFFFFFDD : blocked > 0 ? 0xFFFFDDDD : 0x00FFFFFF);

        String cat = service.getString("category");
        // The category path is resolved prefix by prefix: "a/b/c" looks up "a", "a/b" and "a/b/c"
        // in catNames and joins the names with " / ".
        String[] split = cat.split("/");
        String cattext = "";
        String carry = "";
        for(String s : split) {
          if(carry.length() == 0)
            carry = s;
          else
            carry += "/" + s;
          if(FunctionChoiceActivity.catNames != null) {
            String cat_term = FunctionChoiceActivity.catNames.get(carry);
            if(cattext.length() > 0)
              cattext += " / ";
            cattext += cat_term;
          }
        }

        category.setText(cattext);
        // The title is numbered from 1 by list position.
        title.setText((position + 1) + ". " + service.getString("title"));
        // A positive hourly price is shown with its label; otherwise the fixed price is shown. The
        // coin amount is the dollar value divided by App.btcRate.
        if(service.getDouble("hourprice") > 0) {
          price.setText(getString(R.string.hourPrice) + " " + String.format("$ %.2f (~\u20BF %.8f)", service.getDouble("hourprice"), (service.getDouble("hourprice") / App.btcRate)));
        }
        else
          price.setText(String.format("$ %.2f (~\u20BF %.8f)", service.getDouble("price"), (service.getDouble("price") / App.btcRate)));

      } catch (JSONException e) {
        Log.e(TAG, "!!");
      }
    }
  }

  public static final String TAG = FindServiceActivity.class.getCanonicalName();

  /**
   * Compares canonical paths, so ".." segments and symlinks are resolved first. The trailing
   * separator means the files directory itself does not match, and an IOException counts as
   * outside.
   */
  private static boolean isInsideFilesDir(File file) {
    try {
      String base = App.getContext().getFilesDir().getCanonicalPath();
      return file.getCanonicalPath().startsWith(base + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Upserts each service under the shared database lock, opening and closing the helper once per
   * element. Entries missing a required field are skipped. The result reflects only the last
   * element processed, or false at once if the database cannot be opened.
   */
  public static boolean updateServicesInDB(JSONArray localServices) {
    boolean ok = true;
    for(int i = 0; i < localServices.length(); i++) {
      try {
        JSONObject o = localServices.getJSONObject(i);
        synchronized (App.XMPPGlobals.mServicesDBlock) {
          ServicesDatabaseHelper mDbHelper = new ServicesDatabaseHelper(App.getContext());
          boolean changed = false;
          SQLiteDatabase db;
          try {
            db = mDbHelper.getWritableDatabase();
          } catch (Exception ex) {
            mDbHelper.close();
            return false;
          }
          try {
            ContentValues newValues = new ContentValues();
            String id = o.getString("id");
            int blocked = o.getInt("blocked");
            String seller = o.getString("seller");
            String category = o.getString("category");
            long rank = o.getLong("rank");
            long lastmodified = o.getLong("lastmodified");
            long lastping = o.getLong("lastping");
            boolean callable = (o.has("videocallprice") && o.getDouble("videocallprice") > 0) || (o.has("voicecallprice") && o.getDouble("voicecallprice") > 0);
            double priceD = o.getDouble("price");
            double hourPriceD = o.getDouble("hourprice");

            int execChanged = 1;
            newValues.put("id", id);
            newValues.put("seller", seller);
            newValues.put("category", category);
            newValues.put("blocked", blocked);
            newValues.put("rank", rank);
            // Prices are stored as whole cents: 12.345 gives Math.round(1234.5), which is 1235.
            newValues.put("price", Math.round(priceD * 100));
            newValues.put("hourprice", Math.round(hourPriceD * 100));
            newValues.put("lastmodified", lastmodified);
            newValues.put("lastping", lastping);
            newValues.put("callable", callable);
            newValues.put("fulljson", o.toString());
            try {
              // An existing row is overwritten only if its stored lastmodified is not newer than
              // the incoming one or it is not the user's own, so newer local edits to the user's
              // own services survive older server data.
              execChanged = db.update("services", newValues, "id = ? AND (lastmodified<=" + lastmodified + " OR seller!= ?)", new String[]{id, App.XMPPGlobals.getMyXmppUserid()});
              changed = execChanged > 0;
              if (!changed) {
                // nothing updated, so insert if the row does not exist yet
                Cursor c = db.query("services", new String[]{"id"}, "id = ?", new String[]{id}, null, null, null, null);
                if (c.getCount() <= 0)
                  changed = (db.insertOrThrow("services", null, newValues)) >= 0;
                c.close();
              }
            } catch (SQLiteException sqle) {
              changed = false;
            }
          } catch (Exception ex2) {
            changed = false;
          }
          db.close();
          mDbHelper.close();
          ok = changed;
        }
      } catch (JSONException e) {
        ok = false;
      }
    }
    return ok;
  }

  /**
   * Returns the number of rows removed, or 0 when the database cannot be opened.
   */
  public static long deleteServiceFromDB(String id) {
    synchronized (App.XMPPGlobals.mServicesDBlock) {
      ServicesDatabaseHelper mDbHelper = new ServicesDatabaseHelper(App.getContext());
      SQLiteDatabase db;
      try {
        db = mDbHelper.getWritableDatabase();
      } catch (Exception ex) {
        mDbHelper.close();
        return 0;
      }
      int execDeleted = db.delete("services", "id = ?", new String[]{id});
      db.close();
      mDbHelper.close();
      return execDeleted;
    }
  }

  /**
   * Builds one SELECT from the filters, runs it under the shared lock, then keeps only rows whose
   * JSON contains every search term. It returns an empty array if the database cannot be opened,
   * and a partial one on SQLite errors.
   */
  public static JSONArray getServices(String id, String category, String seller, String search, boolean live, int mode/* 0=newest, 1=most viewed, 2=cheapest, 3=oldest, 4=most expensive */, int all) {
    JSONArray result = new JSONArray();
    synchronized (App.XMPPGlobals.mServicesDBlock) {
      ServicesDatabaseHelper mDbHelper = new ServicesDatabaseHelper(App.getContext());
      SQLiteDatabase db;
      try {
        db = mDbHelper.getReadableDatabase();
      } catch (Exception ex) {
        mDbHelper.close();
        return result;
      }

      String sqlSelect;
      // An id lookup ignores category; otherwise the seller is matched if given. The category is
      // matched as a key prefix, and with no category, rows whose category starts with minijob are
      // excluded.
      if(id != null) {
        sqlSelect = "SELECT * FROM services WHERE id=" + DatabaseUtils.sqlEscapeString(id);
      } else if(seller != null) {
        sqlSelect = "SELECT * FROM services WHERE seller=" + DatabaseUtils.sqlEscapeString(seller);
        if(category != null)
          sqlSelect += " AND category LIKE " + DatabaseUtils.sqlEscapeString(category + "%");
        else
          sqlSelect += " AND category NOT LIKE 'minijob%'";
      } else {
        if(category != null)
          sqlSelect = "SELECT * FROM services WHERE category LIKE " + DatabaseUtils.sqlEscapeString(category + "%");
        else
          sqlSelect = "SELECT * FROM services WHERE category NOT LIKE 'minijob%'";
      }
      if(live) {
        if(sqlSelect.contains(" WHERE "))
          sqlSelect += " AND callable=1";
        else
          sqlSelect += " WHERE callable=1";
      }
      // all = 0 keeps rows with blocked 0 or below, while all = 1 also admits blocked=1; negative
      // values always pass.
      if(sqlSelect.contains(" WHERE ")) {
        sqlSelect += " AND blocked<=" + all;
      } else {
        sqlSelect += " WHERE blocked<=" + all;
      }

      if(mode == 1) { // most viewed
        sqlSelect += " ORDER BY rank DESC, lastmodified DESC";
      } else if(mode == 2) { // cheapest
        // Cheapest also drops services without an hourly price.
        sqlSelect += " AND hourprice>0 ORDER BY hourprice, lastmodified DESC";
      } else if(mode == 3) { // oldest
        // Newest and oldest weight the ping twice: lastmodified 100 and lastping 400 score 900.
        sqlSelect += " ORDER BY (lastmodified+2*lastping)";
      } else if(mode == 4) { // most expensive
        sqlSelect += " ORDER BY hourprice DESC, price DESC, lastmodified DESC";
      } else { // newest
        sqlSelect += " ORDER BY (lastmodified+2*lastping) DESC";
      }
      try {
        Cursor cursor;

        search = search.toLowerCase();
        String[] split = search.split(",");
        cursor = db.rawQuery(sqlSelect, null);
        if (cursor.moveToFirst()) {
          int index = 0;
          // Finds the fulljson column by name; index 0 is used if it is not found.
          for (int i = 0; i < cursor.getColumnCount(); i++) {
            if (cursor.getColumnName(i).equals("fulljson")) {
              index = i;
              break;
            }
          }
          String json;
            do {
              json = cursor.getString(index);
              boolean mistake = false;
              // Each term is matched as a substring of the whole lowercased JSON text, keys
              // included, not only of the visible fields.
              for (String termToCheck : split) {
                if(!json.toLowerCase().contains(termToCheck))
                  mistake = true;
              }
              if(!mistake) {
                try {
                  // Rows whose stored JSON does not parse are left out silently.
                  JSONObject service = new JSONObject(json);
                  result.put(service);
                } catch (JSONException e) {
                }
              }
            } while (cursor.moveToNext());
        }
        cursor.close();
      } catch(SQLiteException sqle) {
        sqle.printStackTrace();
      }
      db.close();
      mDbHelper.close();
    }
    return result;
  }

  /**
   * Schema version 1 with an empty onUpgrade; prices are stored as integer cents, and callable
   * holds 0 or 1.
   */
  public static class ServicesDatabaseHelper extends SQLiteOpenHelper {
    public ServicesDatabaseHelper(Context context) {
      super(context, "services.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      String DATABASE_CREATE = "create table services (id text not null, seller text not null, " +
          "category text not null, blocked integer not null, rank integer not null, price integer not null, hourprice integer not null, " +
          "lastmodified integer not null, lastping integer not null, callable integer not null, fulljson text not null)";
      db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
      super.onConfigure(db);
      Cursor cursor = db.rawQuery("PRAGMA busy_timeout = 5000", null);
      if (cursor != null) {
        cursor.moveToFirst();
        cursor.close();
      }
      // Write-ahead logging lets readers in getServices proceed while another connection writes.
      db.enableWriteAheadLogging();
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
  }
}
