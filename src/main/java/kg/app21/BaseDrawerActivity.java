/*
 * Gives each subclass screen a shared navigation drawer and a speed-dial button. setContentView
 * places the subclass layout inside a common drawer layout, then wires the drawer menu and the
 * button's two actions. The drawerLayout, navigationView and fab fields are set only there, so a
 * subclass must call setContentView before the back key or a drawer choice can be handled.
 */
package kg.app21;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.github.kobakei.materialfabspeeddial.FabSpeedDial;

public class BaseDrawerActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    DrawerLayout drawerLayout;
    NavigationView navigationView;
    FabSpeedDial fab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The base layout is inflated with no parent and becomes the real content view, and the
        // caller's layout is inflated into its activity_content frame, so the subclass screen sits
        // inside the drawer.
        drawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.activity_base, null);
        FrameLayout activityContainer = (FrameLayout) drawerLayout.findViewById(R.id.activity_content);
        getLayoutInflater().inflate(layoutResID, activityContainer, true);
        super.setContentView(drawerLayout);

        // This lookup runs only after super.setContentView, because the views belong to the base
        // layout that has just been set.
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        fab = (FabSpeedDial) findViewById(R.id.fab);
        fab.addOnMenuItemClickListener(new FabSpeedDial.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(FloatingActionButton fab, TextView label, int itemId) {
                // ACTION_DIAL only opens the dialer with the number filled in; it does not place
                // the call.
                if (itemId == R.id.action_call) {
                    Intent i = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+996000000000", null));
                    startActivity(i);
                }
                else if (itemId == R.id.action_write_whatsapp) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=996000000000"));
                    startActivity(i);
                }
            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        drawerLayout.closeDrawer(Gravity.START);

        int id = item.getItemId();

        // Drawer choices are not handled here: MainActivity gets the chosen menu item id under
        // "redirect" and decides what to show.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("redirect", id);
        startActivity(intent);

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, and only leaves the screen when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }
}
