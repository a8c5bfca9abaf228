package android.support.v4.app;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.e;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/** Stand-in for the support library's Fragment: a piece of screen hosted by an activity. */
public class g {

    // Host state, set by the fragment manager l.
    e activity;
    View view;
    boolean hasMenu;

    /** Creates this fragment's view; none by default. */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** Called when the fragment is created, before its view. */
    public void a(Bundle savedInstanceState) {
    }

    /** Called when the fragment starts. */
    public void e() {
    }

    /** Called when the fragment resumes. */
    public void u() {
    }

    /** Whether this fragment adds items to the options menu. */
    public void d(boolean hasMenu) {
        this.hasMenu = hasMenu;
    }

    /** The hosting activity. */
    public e l() {
        return activity;
    }

    /** The hosting activity's layout inflater. */
    public LayoutInflater s() {
        return activity.getLayoutInflater();
    }

    /** The hosting activity's resources. */
    public Resources m() {
        return activity.getResources();
    }

    /** Starts an activity from the hosting one. */
    public void a(Intent intent) {
        activity.startActivity(intent);
    }

    /** The string resource. */
    public String a(int resId) {
        return activity.getString(resId);
    }

    /** Adds this fragment's options menu items; nothing by default. */
    public void a(Menu menu, MenuInflater inflater) {
    }

    /** Handles a selected options item; true when taken. */
    public boolean a(MenuItem item) {
        return false;
    }
}
