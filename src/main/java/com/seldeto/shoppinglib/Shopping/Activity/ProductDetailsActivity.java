/*
 * Shows one product's details. It starts from the product and detail ids in the launching intent,
 * fetches the description through ShopApi, and fills in the price, stock, shipping charge, filter
 * options, image pager and HTML panels. Picking a filter option sends a new request with the
 * chosen option set. Each successful response overwrites the stored ids, so retry, later filter
 * changes and add-to-cart all use the variant now on screen. Adding to cart saves the server's
 * cart total in preferences, updates the toolbar badge and opens the cart screen.
 */
package com.seldeto.shoppinglib.Shopping.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.seldeto.shoppinglib.Api.Object.FilterDetail;
import com.seldeto.shoppinglib.Api.Object.FilterOption;
import com.seldeto.shoppinglib.Api.Response.BasicResponse;
import com.seldeto.shoppinglib.Api.Response.ProductDescriptionResponse;
import com.seldeto.shoppinglib.ApiHits.ShopConstants;
import com.seldeto.shoppinglib.ApiHits.ShopApi;
import com.seldeto.shoppinglib.R;
import com.seldeto.shoppinglib.Shopping.Adapter.DescriptionFilterAdapter;
import com.seldeto.shoppinglib.Shopping.Adapter.ImagePagerAdapter;
import com.seldeto.shoppinglib.Util.AppPreferences;
import com.seldeto.shoppinglib.Util.CustomLoader;
import com.seldeto.shoppinglib.Util.Utility;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ProductDetailsActivity extends AppCompatActivity {

    /**
     * Result-state views. After every response, exactly one of scrollView, noDataView and
     * noNetworkView is visible, and placeBtn is shown only together with scrollView.
     */
    View retryBtn;
    TextView errorMsg;
    View noDataView, noNetworkView;

    private TextView textCartItemCount;
    private AppPreferences mAppPreferences;
    private CustomLoader loader;

    /**
     * The ids start from the intent extras and are replaced by each successful response.
     * mCartItemCount mirrors the cart count stored in preferences.
     */
    private int mCartItemCount, productId, productDetailId;

    private NestedScrollView scrollView;
    private LinearLayout pagerContainer;
    private ViewPager pager;
    private LinearLayout imageCount;
    private TextView amount, name, discount, unit, placeBtn, mrp,shippingCharge;
    private RecyclerView filterRecyclerView;
    private TextView commonDescriptionLabel, descriptionLabel, specificationLabel;
    private WebView specification, description, commonDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_product_details);
        mAppPreferences = new AppPreferences(this);

        // The loader is shown before each request and handed to ShopApi along with the callback.
        loader = new CustomLoader(this, android.R.style.Theme_Translucent_NoTitleBar);
        // A missing extra defaults to 0, and that value is sent to the API as-is.
        productId = getIntent().getIntExtra("ProductId", 0);
        productDetailId = getIntent().getIntExtra("ProductDetailId", 0);
        // findViews also starts the first request, so the load begins during onCreate.
        findViews();
    }


    private void findViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setTitle("Details");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> {
            onBackPressed();
        });
        noDataView = findViewById(R.id.noDataView);
        noNetworkView = findViewById(R.id.noNetworkView);
        retryBtn = findViewById(R.id.retryBtn);
        errorMsg = findViewById(R.id.errorMsg);
        // This text is set once and no later path changes it.
        errorMsg.setText("Detail is not available.");

        scrollView = findViewById(R.id.scrollView);
        pagerContainer = findViewById(R.id.pagerContainer);
        pager = findViewById(R.id.pager);
        imageCount = findViewById(R.id.image_count);

        name = findViewById(R.id.name);
        amount = findViewById(R.id.amount);
        mrp = findViewById(R.id.mrp);
        placeBtn = findViewById(R.id.placeBtn);
        discount = findViewById(R.id.discount);
        unit = findViewById(R.id.unit);
        shippingCharge = findViewById(R.id.shippingCharge);
        filterRecyclerView = findViewById(R.id.filterRecyclerView);
        commonDescriptionLabel = findViewById(R.id.commonDescriptionLabel);
        descriptionLabel = findViewById(R.id.descriptionLabel);
        specificationLabel = findViewById(R.id.specificationLabel);
        commonDescription = findViewById(R.id.commonDescription);
        description = findViewById(R.id.description);
        specification = findViewById(R.id.specification);


        // All three WebViews get the same setup: JavaScript on and a default font size of 14.
        // Returning true from the long-click listener consumes the long press, so no
        // text-selection menu appears, and turning off haptic feedback keeps that consumed press
        // from vibrating.
        WebSettings ws = commonDescription.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDefaultFontSize(14);
        commonDescription.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        commonDescription.setOnLongClickListener(v -> true);
        commonDescription.setLongClickable(false);
        commonDescription.setHapticFeedbackEnabled(false);

        ws = description.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDefaultFontSize(14);
        description.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        description.setOnLongClickListener(v -> true);
        description.setLongClickable(false);
        description.setHapticFeedbackEnabled(false);

        ws = specification.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDefaultFontSize(14);
        specification.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        specification.setOnLongClickListener(v -> true);
        specification.setLongClickable(false);
        specification.setHapticFeedbackEnabled(false);


        // Retry repeats the plain load with the current ids. After a filter change, these are the
        // ids from the last successful response, not the intent's.
        retryBtn.setOnClickListener(v ->
                getDetails(this)
        );


        placeBtn.setOnClickListener(v ->
                addToCart(this)
        );


        // This must run after every view above is bound, because both callbacks touch these
        // fields.
        getDetails(this);
    }


    /**
     * Loads the product for the current ids and switches between the content, no-data and
     * no-network views based on the outcome.
     */
    public void getDetails(Activity activity) {
        if (loader != null)
            loader.show();

        ShopApi.INSTANCE.getProductDescription(activity,
                productId,
                productDetailId,
                loader, new ShopApi.ApiResponseCallBack() {
                    @Override
                    public void onSucess(Object resObj) {
                        ProductDescriptionResponse response = (ProductDescriptionResponse) resObj;
                        // A null response counts as missing data and shows the no-data view, not
                        // the network view.
                        if (response != null) {
                            noDataView.setVisibility(View.GONE);
                            noNetworkView.setVisibility(View.GONE);
                            scrollView.setVisibility(View.VISIBLE);
                            placeBtn.setVisibility(View.VISIBLE);
                            // Keeping the returned ids lets a request with 0 or partial ids settle
                            // on the concrete variant the server chose.
                            productId = response.getProductID();
                            productDetailId = response.getProductDetailID();
                            setUiData(response);
                        } else {
                            scrollView.setVisibility(View.GONE);
                            placeBtn.setVisibility(View.GONE);
                            noDataView.setVisibility(View.VISIBLE);
                            noNetworkView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(int errorCode) {
                        // Only NO_NETWORK shows the network view. Every other error code falls
                        // back to the no-data view.
                        if (errorCode == ShopScreen.NO_NETWORK) {
                            scrollView.setVisibility(View.GONE);
                            placeBtn.setVisibility(View.GONE);
                            noDataView.setVisibility(View.GONE);
                            noNetworkView.setVisibility(View.VISIBLE);
                        } else {
                            scrollView.setVisibility(View.GONE);
                            placeBtn.setVisibility(View.GONE);
                            noDataView.setVisibility(View.VISIBLE);
                            noNetworkView.setVisibility(View.GONE);
                        }
                    }
                });

    }


    /**
     * Same view switching as getDetails, but it also sends the selected filter options as
     * "filterId_optionId" strings built in setUiData.
     */
    public void getDetailsOnFilter(Activity activity, ArrayList<String> filterOption) {
        if (loader != null)
            loader.show();

        ShopApi.INSTANCE.getProductDescriptionOnChnageFilter(activity,
                productId,
                productDetailId,
                filterOption,
                loader, new ShopApi.ApiResponseCallBack() {
                    @Override
                    public void onSucess(Object resObj) {
                        ProductDescriptionResponse response = (ProductDescriptionResponse) resObj;
                        if (response != null) {
                            noDataView.setVisibility(View.GONE);
                            noNetworkView.setVisibility(View.GONE);
                            scrollView.setVisibility(View.VISIBLE);
                            placeBtn.setVisibility(View.VISIBLE);
                            productId = response.getProductID();
                            productDetailId = response.getProductDetailID();
                            setUiData(response);
                        } else {
                            scrollView.setVisibility(View.GONE);
                            placeBtn.setVisibility(View.GONE);
                            noDataView.setVisibility(View.VISIBLE);
                            noNetworkView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(int errorCode) {
                        if (errorCode == ShopScreen.NO_NETWORK) {
                            scrollView.setVisibility(View.GONE);
                            placeBtn.setVisibility(View.GONE);
                            noDataView.setVisibility(View.GONE);
                            noNetworkView.setVisibility(View.VISIBLE);
                        } else {
                            scrollView.setVisibility(View.GONE);
                            placeBtn.setVisibility(View.GONE);
                            noDataView.setVisibility(View.VISIBLE);
                            noNetworkView.setVisibility(View.GONE);
                        }
                    }
                });

    }


    /**
     * Each tap adds a quantity of 1 for the current ids. On failure the callback does nothing, so
     * the screen stays as it was.
     */
    public void addToCart(Activity activity) {
        if (loader != null)
            loader.show();
        ShopApi.INSTANCE.addToCart(activity,
                1,
                productId,
                productDetailId,
                loader, new ShopApi.ApiResponseCallBack() {
                    @Override
                    public void onSucess(Object resObj) {
                        BasicResponse response = (BasicResponse) resObj;
                        if (response != null) {
                            // The server's total replaces the local count rather than adding to
                            // it.
                            mCartItemCount = response.getTotalItem();
                            mAppPreferences.set(ShopConstants.INSTANCE.cartCount, mCartItemCount);
                            // A global flag, so any code reading ShopConstants can tell that the
                            // cart changed.
                            ShopConstants.INSTANCE.isCartChange = true;
                            // The badge is refreshed before the cart screen opens, so it is
                            // already current when the user comes back.
                            setupBadge();
                            startActivity(new Intent(ProductDetailsActivity.this, CartDetailActivity.class));
                        }
                    }

                    @Override
                    public void onError(int errorCode) {

                    }
                });

    }


    private void setUiData(ProductDescriptionResponse response) {
        name.setText("" + response.getProductName());
        amount.setText(Utility.INSTANCE.formatedAmountWithRupees("" + response.getSellingPrice()));
        mrp.setText(Utility.INSTANCE.formatedAmountWithRupees("" + response.getMrp()));
        // MRP appears struck through only when it is above the selling price. For example, MRP 500
        // with selling price 450 shows both, while equal prices hide the MRP.
        if (response.getMrp() > response.getSellingPrice()) {
            mrp.setVisibility(View.VISIBLE);
            mrp.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            mrp.setVisibility(View.GONE);
        }
        // A true discount type means a percentage: the formatted value plus "% Off". Otherwise the
        // value is a rupee amount followed by " Off".
        if (response.isDiscountType()) {
            discount.setText(Utility.INSTANCE.formatedAmountWithOutRupees("" + response.getDiscount()) + "% Off");
        } else {
            discount.setText(Utility.INSTANCE.formatedAmountWithRupees("" + response.getDiscount()) + " Off");
        }


        // Quantity bands: above 5 hides the unit label, 1 to 5 shows something like "3 Unit Left",
        // and 0 or below disables the button. Both branches set the button state explicitly, so
        // switching from an out-of-stock variant back to an in-stock one re-enables it.
        if (response.getQuantity() > 0) {
            placeBtn.setEnabled(true);
            placeBtn.setClickable(true);
            placeBtn.setText("Place Order");
            placeBtn.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            if (response.getQuantity() > 5) {
                unit.setVisibility(View.GONE);
            } else {
                unit.setVisibility(View.VISIBLE);
            }
            unit.setText(response.getQuantity() + " Unit Left");
        } else {
            unit.setVisibility(View.VISIBLE);
            placeBtn.setEnabled(false);
            placeBtn.setClickable(false);
            placeBtn.setText("Out of stock");
            placeBtn.setBackgroundColor(getResources().getColor(R.color.hint_color));
            unit.setText("Out of stock");
        }

        // Only an exact 0 shows "Free". Any other value, including a negative one, is formatted as
        // rupees.
        if(response.getShippingCharges()==0){
            shippingCharge.setText("Free");
        }else {
            shippingCharge.setText(Utility.INSTANCE.formatedAmountWithRupees("" + response.getShippingCharges()));
        }


        // A new adapter is built for every response, so the option list and its selected flags
        // always match the latest data.
        if (response.getFilterDetail() != null && response.getFilterDetail().size() > 0) {
            // The tapped option goes first. Then every selected option from the other filter
            // groups is added, while the tapped option's own group is skipped, so the tap replaces
            // that group's choice. For example, with size group 1 and color group 2 where option 7
            // is selected, tapping size option 3 sends ["1_3", "2_7"].
            DescriptionFilterAdapter adapter = new DescriptionFilterAdapter(response.getFilterDetail(), ProductDetailsActivity.this, obj -> {
                FilterOption filterOption = (FilterOption) obj;
                ArrayList<String> selectetOption = new ArrayList<>();
                selectetOption.add(filterOption.getFilterID() + "_" + filterOption.getFilterOptionID());
                // With a single filter group, only the tapped option is sent.
                if (response.getFilterDetail().size() > 1) {
                    for (FilterDetail detail : response.getFilterDetail()) {
                        if (detail.getFilterID() != filterOption.getFilterID()) {
                            for (FilterOption option : detail.getFilterOption()) {
                                if (option.isSelected()) {
                                    selectetOption.add(option.getFilterID() + "_" + option.getFilterOptionID());
                                }
                            }
                        }
                    }
                }
                // Selections are read from the response captured when this adapter was built,
                // which is the response currently displayed.
                getDetailsOnFilter(ProductDetailsActivity.this, selectetOption);
            });
            filterRecyclerView.setVisibility(View.VISIBLE);
            filterRecyclerView.setAdapter(adapter);
        } else {
            filterRecyclerView.setVisibility(View.GONE);

        }
        // Images are rebuilt for every response, so a filter change can swap the gallery.
        setBannerData(response.getFiles());

        if (response.getDiscription() != null && response.getDiscription().length() > 0) {
            description.setVisibility(View.VISIBLE);
            descriptionLabel.setVisibility(View.VISIBLE);
            // The HTML is passed as base64 so that characters such as '#' or '%' in the markup are
            // not read as URL syntax by loadData.
            description.loadData(Base64.encodeToString(response.getDiscription().getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=UTF-8", "base64");
        } else {
            description.setVisibility(View.GONE);
            descriptionLabel.setVisibility(View.GONE);
        }
        // Same rule as the description: empty or null hides both the panel and its label.
        if (response.getSpecification() != null && response.getSpecification().length() > 0) {
            specification.setVisibility(View.VISIBLE);
            specificationLabel.setVisibility(View.VISIBLE);
            specification.loadData(Base64.encodeToString(response.getSpecification().getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=UTF-8", "base64");
        } else {
            specification.setVisibility(View.GONE);
            specificationLabel.setVisibility(View.GONE);
        }

    }

    /**
     * Fills the image pager and builds one indicator dot per image. A null or empty list hides the
     * whole pager container.
     */
    void setBannerData(List<String> slideItems) {
        if (slideItems != null && slideItems.size() > 0) {
            pagerContainer.setVisibility(View.VISIBLE);
            ImagePagerAdapter mAdapter = new ImagePagerAdapter(slideItems, this);
            pager.setAdapter(mAdapter);
            // Setting the offscreen limit to the page count keeps every page attached, so swiping
            // back does not rebuild earlier images.
            pager.setOffscreenPageLimit(mAdapter.getCount());
            //To Set Dot
            int mDotsCount = pager.getAdapter().getCount();
            ImageView[] mDots = new ImageView[mDotsCount];
            // Old dots are removed first, so they do not pile up when a filter change reloads the
            // images.
            imageCount.removeAllViews();
            for (int i = 0; i < mDotsCount; i++) {
                mDots[i] = new ImageView(this);
                mDots[i].setImageResource(R.drawable.circle_primary_border);
                // These LayoutParams values are in pixels, not dp: each dot is a 15x15 px square
                // with a 6 px margin on every side.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(15, 15);
                params.setMargins(6, 6, 6, 6);
                mDots[i].setLayoutParams(params);

                imageCount.addView(mDots[i]);
            }

            // Drop listeners bound to the dots of a previously shown product
            pager.clearOnPageChangeListeners();
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // On each scroll callback every dot is reset to grey, then the dot at the
                    // reported position is tinted. Position is the leftmost visible page, so
                    // during a drag the highlight moves only once the next page becomes leftmost.
                    for (int i = 0; i < mDotsCount; i++) {
                        ImageViewCompat.setImageTintList(mDots[i], ContextCompat.getColorStateList(ProductDetailsActivity.this, R.color.light_grey));


                    }
                    ImageViewCompat.setImageTintList(mDots[position], ContextCompat.getColorStateList(ProductDetailsActivity.this, R.color.colorPrimary));
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageSelected(int position) {
                }

            });
        } else
            pagerContainer.setVisibility(View.GONE);
    }


    /**
     * The badge count is read from preferences each time the menu is created, so it reflects items
     * added on other screens.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_shopping, menu);
        final MenuItem menuItem = menu.findItem(R.id.action_cart);

        View actionView = MenuItemCompat.getActionView(menuItem);
        // The count is read through the action view, so the menu layout must contain a view with
        // id cart_badge.
        textCartItemCount = actionView.findViewById(R.id.cart_badge);
        mCartItemCount = mAppPreferences.getInt(ShopConstants.INSTANCE.cartCount);
        setupBadge();

        // The custom action view takes the clicks, so they are forwarded here to reach the normal
        // menu handling.
        actionView.setOnClickListener(v -> onOptionsItemSelected(menuItem));
        return true;

    }


    /**
     * Shows the cart count on the toolbar badge. The null check covers an add-to-cart that
     * finishes before the menu is created. Zero hides the badge, and counts above 99 are capped,
     * so 120 shows "99". A negative count is shown as it is.
     */
    private void setupBadge() {

        if (textCartItemCount != null) {
            if (mCartItemCount == 0) {
                // Visibility is changed only when it differs from the current state, which avoids
                // redundant updates.
                if (textCartItemCount.getVisibility() != View.GONE) {
                    textCartItemCount.setVisibility(View.GONE);
                }
            } else {
                textCartItemCount.setText(String.valueOf(Math.min(mCartItemCount, 99)));
                if (textCartItemCount.getVisibility() != View.VISIBLE) {
                    textCartItemCount.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_cart) {
            Intent intent = new Intent(this, CartDetailActivity.class);
            // SINGLE_TOP reuses the cart screen if it is already at the top of the stack instead
            // of stacking a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        // This check is independent of the cart one, and both fall through to the superclass call
        // below.
        if (id == R.id.action_order) {
            Intent intent = new Intent(this, OrderListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        // Every item, handled here or not, also goes to the superclass, and its result is what
        // this method returns.
        return super.onOptionsItemSelected(item);
    }
}
