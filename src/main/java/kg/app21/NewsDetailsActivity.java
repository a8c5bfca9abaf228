/*
 * Shows one news item from intent extras. The title and date go into text views, and the "desc"
 * HTML goes into a WebView, wrapped in fixed padding and font styles. An image from the "img" URL
 * is loaded with Picasso into a box sized from the screen width. Views are bound once in onCreate,
 * while the WebView content and the image are applied in onStart, each time the screen becomes
 * visible.
 */
package kg.app21;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class NewsDetailsActivity extends AppCompatActivity {
    private Context context = this;
    private Intent intent;
    private WebView webView;
    private TextView titleView, dateView;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_details);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        intent = getIntent();

        setTitle(R.string.news_and_events);

        webView = (WebView)findViewById(R.id.webview);
        titleView = (TextView)findViewById(R.id.txt_title);
        dateView = (TextView)findViewById(R.id.txt_date);
        imageView = (ImageView)findViewById(R.id.imageView);

        titleView.setText(intent.getStringExtra("title"));
        dateView.setText(intent.getStringExtra("date"));
    }

    @Override
    protected void onStart() {
        super.onStart();

        WebSettings settings = webView.getSettings();
        // SINGLE_COLUMN reflows the content to the view width; together with the hidden horizontal
        // scrollbar, this keeps the text from scrolling sideways.
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);

        String text = "<style type=\"text/css\">p{margin-bottom: 8px; padding-top: 0; padding-bottom: 0; padding-left: 0px; padding-right: 0px;}</style>" +
                "<body style=\"margin: 0; padding-top: 0; padding-left: 16px; padding-right: 16px; color: #727272; font-size: 18px; line-height: 140%; font-family: sans-serif; font-style: normal; \">" + "" +
                intent.getStringExtra("desc").replace("<a ", "<") + "</body>";
        // With no base URL, the HTML string itself is the page, decoded as UTF-8.
        webView.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
        // Color 0 is fully transparent, letting the layout behind show through; it is set again in
        // onPageFinished once the page has loaded.
        webView.setBackgroundColor(0);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webView.setBackgroundColor(0);
            }
        });

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        // The height is 60% of the width: a 1080-pixel-wide screen gives an image box of 1080 by
        // 648.
        double h = 0.6 * screenWidth;

        android.view.ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.height = (int) h;
        params.width = (int) screenWidth;
        imageView.setLayoutParams(params);

        String img = intent.getStringExtra("img");
        // An empty image URL, or the server's null passed on as "null", hides the view rather than
        // leaving a blank 60% block.
        if(!img.isEmpty() && !img.equals("null")) {
            Picasso.with(context).load(img).into(imageView);
        }
        else {
            imageView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this activity, returning to the screen that opened it.
        if(item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }
}
