/*
 * Shows a contacts screen whose three rows each hand off to another app: a dialer with a number
 * filled in, a mail app the user picks with a fixed subject, and a web link that opens a chat. The
 * click listeners are attached once in onCreateView, which also reports one screen view to the
 * tracker held by the application.
 */
package kg.app21;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ContactsFragment extends Fragment {

    View rootView;


    public static ContactsFragment newInstance() {
        return new ContactsFragment();
    }

    public ContactsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView =  inflater.inflate(R.layout.fragment_contacts, container, false);

        rootView.findViewById(R.id.layout_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL only opens the dialer with the number filled in, and the user still
                // places the call, so no call permission is needed.
                final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+996000000000", null));
                startActivity(intent);
            }
        });

        rootView.findViewById(R.id.layout_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contact@shop.example"));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Письмо с приложения");
                // The chooser lists the apps that handle mailto links and carries the subject
                // extra into the one the user picks.
                startActivity(Intent.createChooser(emailIntent, getString(R.string.choose)));
            }
        });

        rootView.findViewById(R.id.layout_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=996000000000"));
                startActivity(intent);
            }
        });

        trackScreen(R.string.contacts);

        return rootView;
    }

    // Reports a screen view named after the given string resource.
    private void trackScreen(int title) {
        // The cast reaches the tracker shared by the whole app; getActivity() is non-null here
        // because the method is called from onCreateView while the fragment is attached.
        MyApp application = (MyApp) getActivity().getApplication();
        Tracker mTracker = application.getTracker();
        mTracker.setScreenName(getString(title));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

}
