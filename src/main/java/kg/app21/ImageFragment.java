/*
 * Shows one entry of an image array as a full-size, center-cropped ImageView loaded through
 * Picasso, and opens GalleryActivity at that entry when tapped. The three-argument constructor has
 * to be used, because it sets imageUrl, position and images before onCreateView reads them.
 */
package kg.app21;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import utils.BitmapScaler;

public class ImageFragment extends Fragment {
    Context context;
    String imageUrl;
    int position;
    String[] images;
    int imageSize;

    public ImageFragment() {
    }

    public ImageFragment(Context context, String[] images, int position) {
        this.imageUrl = images[position];
        this.position = position;
        this.context = context;
        this.images = images;
        // 720 px
        imageSize = (int) Math.ceil(Math.sqrt(960 * 540));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getActivity());
        imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Picasso rejects an empty path, so a non-empty value is put in its place. If that load
        // fails, the error drawable is shown.
        if (imageUrl.isEmpty()) imageUrl = "test";

        Picasso.with(context).load(imageUrl).transform(new BitmapScaler(720, 720)).resize(imageSize, imageSize).centerCrop().error(R.drawable.placeholder).into(imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), GalleryActivity.class);
                intent.putExtra("position", position);
                // The gallery gets the whole array along with the index, so it can open at the
                // tapped image.
                intent.putExtra("images", images);
                startActivity(intent);
            }
        });

        return imageView;
    }
}
