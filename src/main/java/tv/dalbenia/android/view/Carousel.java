package tv.dalbenia.android.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListAdapter;

import eu.inmite.android.fw.SL;

import java.util.ArrayList;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.services.ConfigService;
import tv.dalbenia.android.services.ImageLoaderService;

/**
 * This component is carousel control we are using (Gallery) with additional indicator control based on number of items in Gallery adapter
 */
public class Carousel extends FrameLayout {

    /**
     * The Gallery holds the covers. mCarouselIndicator holds one CheckBox per item, in the same
     * order.
     */
    private Gallery mCarousel;
    private ViewGroup mCarouselIndicator;

    private CarouselAdapter mGalleryAdapter;
    private ArrayList<MovieEntity> mEntities;
    private AdapterView.OnItemSelectedListener itemSelectedListener;


    public Carousel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Carousel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Carousel(Context context) {
        super(context);
    }
    
    @Override
    protected void onFinishInflate() {
        setupView();
    }

    /**
     * movieEntities must be non-null. The list is handed to the adapter by reference, not copied.
     */
    public void addItems(ArrayList<MovieEntity> movieEntities) {
    	// we are saving the movies
        mEntities = movieEntities;

        // we will create new adapter and setting it to carousel
        mGalleryAdapter = new CarouselAdapter(getContext());
        mGalleryAdapter.setEntities(mEntities);
        mCarousel.setAdapter(mGalleryAdapter);
        
        // one indicator item is inflated for each movie
        LayoutInflater inf = LayoutInflater.from(getContext()); 
        // One indicator is inflated per entity, so child index i matches Gallery position i in the
        // selection listener.
        for (int i = 0; i < mEntities.size(); i++) {
            inf.inflate(R.layout.layout_carousel_indicator_item, mCarouselIndicator);
        }

    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
    	// we will only set the listener to the carousel
        mCarousel.setOnItemClickListener(onItemClickListener);
    }

    /**
     * The listener is stored rather than set on the Gallery, because setupView already installed
     * the Gallery's own listener and setting another would replace it.
     */
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener onItemSelectedListener) {
    	// we will set the listener locally in order to allow also our local listener for updating indicator
        itemSelectedListener = onItemSelectedListener;
    }

    public void setSelection(int pos) {
    	// select some item in gallery
        mCarousel.setSelection(pos);
    }

    public ListAdapter getAdapter() {
    	// allow to check what adapter is assigned to gallery
        return mGalleryAdapter; 
    }

    /**
     * This must run after inflation, since it looks up children, which is why it is called from
     * onFinishInflate.
     */
    private void setupView() {
    	// we will inicialize the main componnets from layout
        mCarousel = (Gallery) findViewById(R.id.carousel);
        mCarouselIndicator = (ViewGroup) findViewById(R.id.carouselIndicator);

        // internal listener keeps the indicator in sync and forwards events to the listener set by setOnItemSelectedListener
        mCarousel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Every child of the indicator container must be a CheckBox, or this cast throws.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	// indicator is updated using the current selection
                for (int i = 0; i < mCarouselIndicator.getChildCount(); i++) {
                    ((CheckBox)mCarouselIndicator.getChildAt(i)).setChecked((position == i));
                }
                // and the outer listener is called
                if (itemSelectedListener != null) {
                    itemSelectedListener.onItemSelected(parent, view, position, id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (itemSelectedListener != null) {
                    itemSelectedListener.onNothingSelected(parent);
                }
            }
        });
    }

    /**
     * The superclass state is wrapped in a Bundle together with the selected position.
     * onRestoreInstanceState reads back the same two keys.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        // When nothing is selected this stores AdapterView.INVALID_POSITION (-1).
        bundle.putInt("selectedItemPosition", mCarousel.getSelectedItemPosition());
        return bundle;
    }
    
    
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Any state that is not the Bundle built above goes to the superclass unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            
            mCarousel.setSelection(bundle.getInt("selectedItemPosition"));
            Parcelable superState = bundle.getParcelable("instanceState");
            
            super.onRestoreInstanceState(superState);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    
    
    /**
     * This is a non-static inner class, so the constructor's getContext() is the Carousel's
     * context.
     */
    private class CarouselAdapter extends BaseAdapter {

        private final Context mContext;
        private ArrayList<MovieEntity> mEntities;
        private final String mImagesUrl;

        /**
         * The images base URL is read once per adapter, which means once per addItems call.
         */
        public CarouselAdapter(Context context) {
            // context for carousel creation, but also common services
            mContext = context;
            
            //lets load constant which is URL to images and we will use it for loading image to cell
            mImagesUrl = SL.get(getContext(), ConfigService.class).getImagesUrl();
        }

        public void setEntities(ArrayList<MovieEntity> entities) {
            mEntities = entities;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// the cell shows the cover image; the image view is kept in the tag of the cell
            ImageView imageView = null;
            
            // The tag stores the cell's ImageView, so a recycled cell reuses it without a lookup.
            if (convertView == null) {
                View v = LayoutInflater.from(mContext).inflate(R.layout.layout_carousel_item, parent, false);
                // The item layout may be a bare ImageView, in which case the root itself is the
                // image.
                if (v instanceof ImageView) {
                    imageView = (ImageView) v;
                    
                    // the layout itself is the image view
                    convertView = imageView;
                    convertView.setTag(imageView);
                } else {
                    // the image view is looked up by its id
                    imageView = (ImageView) v.findViewById(R.id.image);
                    convertView = v;
                    convertView.setTag(imageView);
                }
            } else {
            	// reusing the image view from tag
                imageView = (ImageView) convertView.getTag();
            }

            // we will load the image. can be url or short name representing movie cover
            String path = mEntities.get(position).coverImage;
            
            if (!TextUtils.isEmpty(path)) {
                if (!path.toLowerCase().startsWith("http")) {
                	// short name and not full URL, in that case our constant is placed in the beginning 
                    path = mImagesUrl + path;
                } 
            } 
            SL.get(mContext, ImageLoaderService.class).displayImage(path, imageView);
            
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id; no id is taken from the entity.
            return position;
        }

        @Override
        public Object getItem(int position) {
            return mEntities.get(position);
        }

        @Override
        public int getCount() {
            // setEntities must be called before the adapter is used; addItems always does this.
            return mEntities.size();
        }

    }

}
