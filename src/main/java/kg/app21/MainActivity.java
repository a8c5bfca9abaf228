/*
 * Hosts the navigation drawer and swaps the content fragment for each drawer entry, with cart and
 * favorites counts shown as badges on their entries. On creation it opens the entry named by a
 * redirect extra or the first entry, asks for any missing permissions from a fixed list, and posts
 * the push token to the server. A second post with the customer token follows when a login token
 * is stored. onStart refreshes the badges from the local cart and favorites tables, and onResume
 * shows a banner dialog while banner data is stored. homeSelected, set by
 * onNavigationItemSelected, decides whether Back leaves the activity or returns to the first
 * entry.
 */
package kg.app21;

import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import app.db.CartDao;
import app.db.FavoriteDao;

import io.fabric.sdk.android.Fabric;
import io.github.kobakei.materialfabspeeddial.FabSpeedDial;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClientWithParams;
import utils.BannerDialog;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    Context context = this;
    NavigationView navigationView;
    TextView favoritesBadge;
    TextView cartBadge;
    CartDao cartDb;
    FavoriteDao favoritesDb;
    SharedPreferences prefs;
    // speed fab
    FabSpeedDial fab;
    // permissions
    String[] permissions = new String[]{
            Manifest.permission.INTERNET,
            Manifest.permission.VIBRATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    // home
    boolean homeSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        prefs = context.getSharedPreferences("prefs", MODE_PRIVATE);

        // drawer
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // Makes the toolbar's drawer icon match the drawer's current open or closed state.
        toggle.syncState();
        // nav view
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // speed fab
        fab = (FabSpeedDial) findViewById(R.id.fab);

        // counters
        cartDb = new CartDao(context);
        favoritesDb = new FavoriteDao(context);
        // badges
        MenuItem favoritesItem = navigationView.getMenu().findItem(R.id.nav_favorites);
        MenuItem cartItem = navigationView.getMenu().findItem(R.id.nav_cart);
        // The badges are the action views of the two drawer items, so the menu must give both
        // entries a TextView action view. Empty text shows no count until updateBadges runs.
        favoritesBadge = (TextView) MenuItemCompat.getActionView(favoritesItem);
        cartBadge = (TextView) MenuItemCompat.getActionView(cartItem);

        cartBadge.setGravity(Gravity.CENTER_VERTICAL);
        cartBadge.setTypeface(null, Typeface.BOLD);
        cartBadge.setTextColor(getResources().getColor(R.color.colorAccent));
        cartBadge.setText("");

        favoritesBadge.setGravity(Gravity.CENTER_VERTICAL);
        favoritesBadge.setTypeface(null, Typeface.BOLD);
        favoritesBadge.setTextColor(getResources().getColor(R.color.colorAccent));
        favoritesBadge.setText("");

        // redirect holds a drawer menu item id. Without it the item at index 0 is opened.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("redirect")) {
            onNavigationItemSelected(navigationView.getMenu().findItem(getIntent().getExtras().getInt("redirect")));
        } else {
            onNavigationItemSelected(navigationView.getMenu().getItem(0));
        }

        /** speed fab controls */
        fab.addOnMenuItemClickListener(new FabSpeedDial.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(FloatingActionButton fab, TextView textView, int itemId) {
                if (itemId == R.id.action_call) {
                    // ACTION_DIAL opens the dialer with the number filled in, without placing the
                    // call.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+10000000000", null));
                    startActivity(callIntent);
                } else if (itemId == R.id.action_write_whatsapp) {
                    String mobileNumber = "10000000000";
                    String urlWhatsApp = "https://api.whatsapp.com/send?phone=" + mobileNumber;
                    // The chat link goes out as ACTION_VIEW, so any app that handles the URL, a
                    // browser included, can open it.
                    Intent whatsAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlWhatsApp));
                    startActivity(whatsAppIntent);
                }
            }
        });

        // All listed permissions are requested together under request code 100 if any one is
        // missing, and the answer arrives in onRequestPermissionsResult.
        if (!hasPermissions(context, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, 100);
            Log.e("clickSignIn", "true return");
        }

        // Runs on every creation of this activity, so the server receives the token again each
        // time.
        registerPushTokens();

    }

    /**
     * Always posts the push token; the customer call runs only when a login token is stored.
     */
    private void registerPushTokens() {
        registerCommonToken();
        if (prefs.contains("token")) {
            registerCustomerToken();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // show banner dialog if presence
        if (!prefs.getString("has_banner", "").equals("")) {
            BannerDialog dialog = new BannerDialog(MainActivity.this, prefs.getString("has_banner", "{}"));
            dialog.show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Counts are reread each time the activity becomes visible, so changes made on other
        // screens show up on return.
        updateBadges();
    }

    private void updateBadges() {
        int totalCartItems = cartDb.getTotalQuantity();
        // A count of 0 clears the badge instead of showing 0; favorites below follow the same
        // rule.
        if (totalCartItems == 0) {
            cartBadge.setText("");
        } else {
            cartBadge.setText(String.valueOf(totalCartItems));
        }

        int totalFavoriteItems = favoritesDb.getFavoriteCount();
        if (totalFavoriteItems == 0) {
            favoritesBadge.setText("");
        } else {
            favoritesBadge.setText(String.valueOf(totalFavoriteItems));
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer, then returns to the first entry if another one is
        // showing, and only then leaves the activity.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else if (!homeSelected) {
            onNavigationItemSelected(navigationView.getMenu().getItem(0));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar shows no options items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Checking the item here also highlights it when this method is called from code rather
        // than by a tap.
        item.setChecked(true);

        // Cleared first and set again only by the home branch, so onBackPressed knows whether home
        // is showing.
        homeSelected = false;
        // fragment to show
        FragmentManager fragmentManager = getSupportFragmentManager();

        if (id == R.id.nav_home) {
            fragmentManager.beginTransaction().replace(R.id.container, HomeFragment.newInstance()).commit();
            getSupportActionBar().setTitle(R.string.main);
            homeSelected = true;
        } else if (id == R.id.nav_news) {
            fragmentManager.beginTransaction().replace(R.id.container, NewsFragment.newInstance()).commit();
            getSupportActionBar().setTitle(R.string.news_and_events);
        } else if (id == R.id.nav_favorites) {
            fragmentManager.beginTransaction().replace(R.id.container, FavoritesFragment.newInstance()).commit();
            getSupportActionBar().setTitle(R.string.favorites);
        } else if (id == R.id.nav_cart) {
            fragmentManager.beginTransaction().replace(R.id.container, CartFragment.newInstance()).commit();
            getSupportActionBar().setTitle(R.string.shopping_cart);
        } else if (id == R.id.nav_orders) {
            fragmentManager.beginTransaction().replace(R.id.container, OrdersFragment.newInstance()).commit();
            getSupportActionBar().setTitle(R.string.my_orders);
        } else if (id == R.id.nav_profile) {
            // The profile entry shows the profile when a login token is stored and the login
            // screen otherwise, under the same title.
            if (prefs.contains("token")) {
                fragmentManager.beginTransaction().replace(R.id.container, ProfileFragment.newInstance()).commit();
            } else {
                fragmentManager.beginTransaction().replace(R.id.container, LoginFragment.newInstance()).commit();
            }
            getSupportActionBar().setTitle(R.string.profile);
        } else if (id == R.id.nav_contacts) {
            fragmentManager.beginTransaction().replace(R.id.container, ContactsFragment.newInstance()).commit();
            getSupportActionBar().setTitle(R.string.contacts);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Closes the drawer even when the selection came from code; closing an already closed
        // drawer changes nothing.
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    public void selectFifthMenuItem() {
        // Opens whichever drawer entry sits at menu index 4.
        onNavigationItemSelected(navigationView.getMenu().getItem(4));
    }

    /**
     * Posts the stored push token, or an empty value if none is stored, with all parameters in the
     * query string. Example: push token abc gives auth/set-common-token?token=abc&os=android. The
     * reply is only logged.
     */
    private void registerCommonToken() {
        String url = "auth/set-common-token";
        String params = "";
        params += "token=" + prefs.getString("push_token", "");
        url += "?" + params;
        url += "&os=android";

        ApiClientWithParams.post(url, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject r) {
                Log.e("onSuccess Service", "r: " + r.toString());
                try {
                    r.getInt("error_code");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e("onFailure", String.valueOf(errorResponse));
                Log.e("onFailure", throwable.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                Log.e("onFailure", String.valueOf(errorResponse));
                Log.e("onFailure", throwable.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                Log.e("onFailure", res);
            }
        });
    }

    /**
     * Sends the login token, platform and push token in one query, for example
     * customer/push-token?token=T&platform=android&push_token=P. A failure is ignored.
     */
    private void registerCustomerToken() {
        String url = "customer/push-token";
        String params = "";

        params += "token=" + prefs.getString("token", "");
        params += "&platform=android";
        params += "&push_token=" + prefs.getString("push_token", "");

        url += "?" + params;

        ApiClientWithParams.post(url, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject r) {
                Log.e("onSuccess Service", "r: " + r.toString());
                try {
                    r.getInt("error_code");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
            }
        });
    }

    /**
     * Returns false at the first permission not granted. A null context, a null array or an empty
     * array all count as granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    Log.e("hasPermissions", "false");
                    return false;
                }
            }
        }
        Log.e("hasPermissions", "true");
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 100, the one used in onCreate, is handled.
        switch (requestCode) {
            case 100: {
                Log.e("onRequestPermissions", "PERMISSION_ALL");
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    for (int grantResult : grantResults) {

                    }
                }
                break;
            }
        }
    }

}
