package android.support.v4.app;

import android.os.Bundle;
import android.support.v7.app.e;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the support library's FragmentManager: the fragments of one activity, each in
 * its container view, moved through the activity's start and resume. Transactions run at once.
 */
public class l {

    private final e activity;
    // Each added fragment and the view that holds its view, in order of adding.
    private final Map<g, ViewGroup> added = new LinkedHashMap<>();
    private boolean started;
    private boolean resumed;

    /** Public for android.support.v7.app.e, which makes one for itself. */
    public l(e activity) {
        this.activity = activity;
    }

    /** Begins a transaction. */
    public Transaction a() {
        return new Transaction();
    }

    /** A set of fragment changes applied together when committed. */
    public class Transaction {

        private final List<Runnable> ops = new ArrayList<>();

        private Transaction() {
        }

        /** Puts the fragment in the container in place of the one there. */
        public Transaction b(int containerId, g fragment) {
            ops.add(() -> replace(containerId, fragment));
            return this;
        }

        /** Applies the changes now. */
        public void c() {
            for (Runnable op : ops) {
                op.run();
            }
        }
    }

    private void replace(int containerId, g fragment) {
        ViewGroup container = activity.findViewById(containerId);
        for (g old : new ArrayList<>(added.keySet())) {
            if (added.get(old) == container) {
                remove(old);
            }
        }
        add(container, fragment);
    }

    /** Creates the fragment, puts its view in the container and brings it to the activity's state. */
    void add(ViewGroup container, g fragment) {
        fragment.activity = activity;
        fragment.a((Bundle) null);
        fragment.view = fragment.a(activity.getLayoutInflater(), container, null);
        if (fragment.view != null) {
            container.addView(fragment.view);
        }
        added.put(fragment, container);
        if (started) {
            fragment.e();
        }
        if (resumed) {
            fragment.u();
        }
        if (fragment.hasMenu) {
            activity.invalidateOptionsMenu();
        }
    }

    /** Takes the fragment and its view out of its container. */
    void remove(g fragment) {
        ViewGroup container = added.remove(fragment);
        if (fragment.view != null) {
            container.removeView(fragment.view);
        }
        if (fragment.hasMenu) {
            activity.invalidateOptionsMenu();
        }
    }

    // The dispatch methods below are public for android.support.v7.app.e.

    /** Starts the fragments as the activity starts. */
    public void dispatchStart() {
        started = true;
        for (g fragment : new ArrayList<>(added.keySet())) {
            // A fragment's e() may have replaced one later in the list.
            if (added.containsKey(fragment)) {
                fragment.e();
            }
        }
    }

    /** Resumes the fragments as the activity resumes. */
    public void dispatchResume() {
        resumed = true;
        for (g fragment : new ArrayList<>(added.keySet())) {
            if (added.containsKey(fragment)) {
                fragment.u();
            }
        }
    }

    /** The activity paused: fragments added from now on are not resumed. */
    public void dispatchPause() {
        resumed = false;
    }

    /** The activity stopped: fragments added from now on are not started. */
    public void dispatchStop() {
        started = false;
    }

    /** Lets each fragment with a menu add its items; true if any did. */
    public boolean dispatchCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        boolean any = false;
        for (g fragment : new ArrayList<>(added.keySet())) {
            if (fragment.hasMenu) {
                fragment.a(menu, inflater);
                any = true;
            }
        }
        return any;
    }

    /** Offers the item to each fragment with a menu; true once one takes it. */
    public boolean dispatchOptionsItemSelected(MenuItem item) {
        for (g fragment : new ArrayList<>(added.keySet())) {
            if (fragment.hasMenu && fragment.a(item)) {
                return true;
            }
        }
        return false;
    }
}
