/*
 * Creates one ImageView per page on demand and removes it when the pager drops the page. The
 * ImageView itself is the key object returned by instantiateItem, which is why isViewFromObject
 * compares by identity.
 */
package com.seldeto.shoppinglib.Shopping.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.seldeto.shoppinglib.ApiHits.ShopConstants;
import com.seldeto.shoppinglib.ApiHits.ShopApi;
import com.seldeto.shoppinglib.R;

import java.util.List;

/** A product's images, one a page; each file is "productID/name" under the product image path. */
public class ImagePagerAdapter extends PagerAdapter {
    private final List<String> files;
    private final Context mContext;

    public ImagePagerAdapter(List<String> files, Context context) {
        this.files = files;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView image = new ImageView(mContext);
        // FIT_CENTER scales the whole image to fit inside the page without cropping.
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The file string is appended directly after the product image path; "42/a.jpg" ends the
        // URL as is. A new RequestOptions is built for every page.
        Glide.with(mContext).load(ShopApi.mBaseUrl + ShopConstants.INSTANCE.baseProductImageUrl + files.get(position))
                .apply(new RequestOptions().placeholder(R.drawable.placeholder_square).error(R.drawable.placeholder_square)).into(image);
        container.addView(image);
        return image;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object here is the ImageView that instantiateItem returned for this page.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
