/*
 * Shows a title and description taken from the launching intent's "title" and "desc" extras, under
 * the notifications heading, with an Up button that closes the screen.
 */
package kg.app21;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

public class BannerDetailsActivity extends AppCompatActivity {

    private Bundle extras;

    private TextView titleView;
    private TextView descriptionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banner_details);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setTitle(R.string.notifications);

        // extras
        extras = getIntent().getExtras();

        // initViews() must run before the setText calls below, or they hit null fields; the intent
        // must also carry an extras bundle, because both getString calls read it directly.
        initViews();
        titleView.setText(extras.getString("title"));
        descriptionView.setText(extras.getString("desc"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.text_1);
        descriptionView = (TextView) findViewById(R.id.text_2);
    }

}
