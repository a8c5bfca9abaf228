/*
 * Shows a full-screen promotional banner described by a JSON string, with an image, title, text
 * and one action button. onCreate parses the JSON once. The action button opens an item screen or
 * a details screen depending on "type". Both that button and the close icon remove the
 * "has_banner" flag from the "prefs" preferences before dismissing, so the flag is cleared
 * whichever way the user leaves.
 */
package utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import kg.app21.BannerDetailsActivity;
import kg.app21.ItemDetailsActivity;
import kg.app21.R;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerDialog extends Dialog {

    private AppCompatActivity activity;
    private String json;

    private ImageView closeButton;
    private ImageView bannerImage;
    private TextView titleView;
    private TextView descView;
    private Button linkButton;

    public BannerDialog(AppCompatActivity activity, String json) {
        // The translucent full-screen theme lets the banner layout cover the whole window above
        // the activity.
        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.activity = activity;
        this.json = json;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before any content is set, hence before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_banner);

        initViews();

        try {
            // A missing key among image, title, desc and link_text stops the rest of this setup
            // and dismisses the dialog; views filled before that point keep their values.
            final JSONObject banner = new JSONObject(json);

            Picasso.with(activity).load(banner.getString("image")).into(bannerImage);
            titleView.setText(banner.getString("title"));
            descView.setText(banner.getString("desc"));

            linkButton.setText(banner.getString("link_text"));
            linkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Types other than "item" and "desc" open nothing, but the tap still
                        // clears the flag and closes the dialog below.
                        if (banner.getString("type").equals("item")) {
                            Intent intent = new Intent(activity, ItemDetailsActivity.class);
                            intent.putExtra("item_id", banner.getInt("item_id"));
                            activity.startActivity(intent);
                        } else if (banner.getString("type").equals("desc")) {
                            Intent intent = new Intent(activity, BannerDetailsActivity.class);
                            intent.putExtra("title", banner.getString("title"));
                            intent.putExtra("desc", banner.getString("full_desc"));
                            activity.startActivity(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached even when a key was missing in the branch above, so every tap on the
                    // button clears the flag.
                    activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().remove("has_banner").apply();
                    dismiss();
                }
            });

        } catch (JSONException ignored) {
            dismiss();
        }

        // Wired after the try block, so the close icon works whether parsing succeeded or not.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().remove("has_banner").apply();
                dismiss();
            }
        });
    }

    private void initViews() {
        closeButton = (ImageView) findViewById(R.id.btn_close);
        bannerImage = (ImageView) findViewById(R.id.imageview);
        titleView = (TextView) findViewById(R.id.text_1);
        descView = (TextView) findViewById(R.id.text_2);
        linkButton = (Button) findViewById(R.id.btn_1);
    }
}
