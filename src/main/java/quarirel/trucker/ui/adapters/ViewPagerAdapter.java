/*
 * Pages through tutorial images in a ViewPager, one page per entry in imageArray. The screen
 * density bucket is computed once in the constructor, and each page's image is requested from Api
 * using that bucket, the image name and the shared busy view. Pages are added to the pager when
 * instantiated and removed when destroyed, and the page view itself is the key object.
 */
package quarirel.trucker.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import quarirel.commons.utils.Api;
import quarirel.trucker.R;
import quarirel.trucker.ui.TutorialViewerActivity;

public class ViewPagerAdapter extends PagerAdapter {
	 
    private final String[] imageArray;
    private final TutorialViewerActivity activity;
    private final LinearLayout busyView;
    /**
     * Bucket name computed once and reused for every page request.
     */
    private final String density;

    public ViewPagerAdapter(TutorialViewerActivity activity, String[] imageArray, LinearLayout busyView) {
        this.imageArray = imageArray;
        this.activity = activity;
        this.busyView = busyView;

        this.density = getDensityBucket(activity.getResources());
    }

    /**
     * Maps the screen's densityDpi to a bucket name: high and default (medium) density both give
     * "hdpi", low gives "ldpi".
     */
    private static String getDensityBucket(Resources r) {
        switch (r.getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_HIGH:
            case DisplayMetrics.DENSITY_DEFAULT:
                return "hdpi";
            case DisplayMetrics.DENSITY_LOW:
                return "ldpi";
            default:
            // Any other density, including values above extra-high, falls to "xhdpi".
            case DisplayMetrics.DENSITY_XHIGH:
                return "xhdpi";
        }
    }
 
    @Override
    public int getCount() {
        return imageArray.length;
    }

    @Override
    public Object instantiateItem(View collection, int position) {
 
    	LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.item_tutorial, null);

        ViewPager vp = (ViewPager) collection;
        // Each new page is inserted at child index 0 of the pager.
        vp.addView(view, 0);

        ImageView ivImagem = (ImageView) view.findViewById(R.id.ivImagem);
        // Api loads the image for this bucket and name into ivImagem, with busyView passed along
        // for the loading state.
        Api.getInstance(activity.getApplicationContext()).getResourceByDensity(this.density, imageArray[position], ivImagem, busyView);

        return view;
    }

    /**
     * Removes the page view returned by instantiateItem, since that view is the key object.
     */
    @Override
    public void destroyItem(View container, int position, Object object) {

        ((ViewPager) container).removeView((View) object);
    }
 
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches its key only by identity, as instantiateItem returns the view itself.
        return view == object;
    }
 
 
    @Override
    public Parcelable saveState() {
        // Returning null keeps no adapter state across pager save and restore.
        return null;
    }
}
