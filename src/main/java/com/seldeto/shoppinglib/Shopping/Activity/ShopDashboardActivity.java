/*
 * Builds the shopping home screen. It copies session and connection values from the launching
 * Intent into static fields of ShopApi, then starts four independent requests: menu, cart,
 * trending products and new arrivals. Each callback fills or hides its own part of one scrolling
 * layout. The menu response drives the horizontal category strip, whose first entry is
 * auto-selected through onClick to fill the subcategory grid. It also drives the per-category
 * product sections, which are appended one at a time as the user scrolls to the bottom, using
 * productListApiTriggerCount as cursor and isApiLoading as guard. Cart data is refetched on resume
 * when ShopConstants flags a change, and mCartItemCount feeds the toolbar badge.
 */
package com.seldeto.shoppinglib.Shopping.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldeto.shoppinglib.Api.Object.CategoryProductObject;
import com.seldeto.shoppinglib.Api.Object.MenuLevel1;
import com.seldeto.shoppinglib.Api.Object.Product;
import com.seldeto.shoppinglib.Api.Object.ShoppingMenu;
import com.seldeto.shoppinglib.Api.Response.CartDetailResponse;
import com.seldeto.shoppinglib.Api.Response.GetProductResponse;
import com.seldeto.shoppinglib.Api.Response.GetTrendingProductsResponse;
import com.seldeto.shoppinglib.Api.Response.ShoppingMenuResponse;
import com.seldeto.shoppinglib.ApiHits.ShopConstants;
import com.seldeto.shoppinglib.ApiHits.ShopApi;
import com.seldeto.shoppinglib.R;
import com.seldeto.shoppinglib.Shopping.Adapter.CategoryProductListAdapter;
import com.seldeto.shoppinglib.Shopping.Adapter.DynamicCartListAdapter;
import com.seldeto.shoppinglib.Shopping.Adapter.ShoppingMenuAdapter;
import com.seldeto.shoppinglib.Shopping.Adapter.SubCategoryMenuLevel1Adapter;
import com.seldeto.shoppinglib.Shopping.Adapter.TrendingProductListAdapter;
import com.seldeto.shoppinglib.Shopping.Interfaces.ClickView;
import com.seldeto.shoppinglib.Util.AppPreferences;
import com.seldeto.shoppinglib.Util.CustomLoader;
import com.seldeto.shoppinglib.Util.KeyContants;
import com.seldeto.shoppinglib.Util.LoopingPager.LoopingViewPager;
import com.seldeto.shoppinglib.Util.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ClickView so the category and subcategory adapters can report taps back through
 * onClick, with either a ShoppingMenu or a MenuLevel1 item.
 */
public class ShopDashboardActivity extends AppCompatActivity implements ClickView {
    View cartView;
    RecyclerView catRecyclerView,subCatRecyclerView,trandingRecyclerView,newArrivalRecyclerView,menuProductRecyclerView,cartRecyclerView;
    private AppPreferences mAppPreferences;
    private CustomLoader loader;
    View retryBtn,noDataView,noNetworkView,loaderView;
    /**
     * Starts empty and is replaced by the list from a successful menu response. Scroll paging
     * indexes into it, and with the empty starting list the scroll check allows no loads, since a
     * cursor of 0 is not below size 0.
     */
    List<ShoppingMenu> mShoppingMenuList=new ArrayList<>();
    /**
     * Last menu response, passed whole to AllCategoryActivity. It stays null until getMenu gets a
     * result.
     */
    private ShoppingMenuResponse mResponse;
    /**
     * Backing list held by mSubCategoryAdapter. It is cleared and refilled in place rather than
     * reassigned, so the adapter keeps reading the same list object.
     */
    ArrayList<MenuLevel1> mMenuLevel1=new ArrayList<>();
    private SubCategoryMenuLevel1Adapter mSubCategoryAdapter;
    View trandingView,newArrivalView,menuView,trendingViewAll,
            newArrivalViewAll;
    TextView errorMsg;
    LoopingViewPager viewpager;
    View bannerView;
    /**
     * Holds the full trending list even though only the first six are shown, so the view-all
     * screen gets every item.
     */
    ArrayList<Product> mTrendingProductList=new ArrayList<>();
    ArrayList<Product> mNewArrivalProductList=new ArrayList<>();
    /**
     * One entry is appended for each category whose request returned products, in request order.
     * The shown code only ever adds to this list.
     */
    ArrayList<CategoryProductObject> mCategoryProductObjectsList=new ArrayList<>();
    private CategoryProductListAdapter mCategoryProductListAdapter;
    /**
     * Index into mShoppingMenuList of the next category to load on scroll. It advances after a
     * success or after an error with code 0, up to the smaller of 5 and the menu size.
     */
    private int productListApiTriggerCount;
    /**
     * True while a category product request is in flight, so repeated bottom-of-scroll events do
     * not start a second request.
     */
    private boolean isApiLoading;
    TextView cartLabel,totalSaving,totalCartAmt,totalShippingAmt,buyNow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_dashboard);
        // These values are stored before the first ShopApi call below. A missing login type extra
        // defaults to 0, and missing string extras leave the field null.
        ShopApi.APP_ID = getIntent().getStringExtra(KeyContants.APP_ID);
        ShopApi.mVersionName = getIntent().getStringExtra(KeyContants.VERSION_NAME);
        ShopApi.mDeviceId = getIntent().getStringExtra(KeyContants.IMEI);
        ShopApi.mLoginTypeID = getIntent().getIntExtra(KeyContants.LOGIN_TYPE_ID,0);
        ShopApi.mSessionID = getIntent().getStringExtra(KeyContants.SESSION_ID);
        ShopApi.mSession = getIntent().getStringExtra(KeyContants.SESSION);
        ShopApi.mUserID = getIntent().getStringExtra(KeyContants.USER_ID);
        ShopApi.mDeviceSerialNum = getIntent().getStringExtra(KeyContants.SERIAL_NO);
        ShopApi.mRegKey = getIntent().getStringExtra(KeyContants.REG_KEY);
        ShopApi.mBaseUrl = getIntent().getStringExtra(KeyContants.BASE_URL);
        mAppPreferences = new AppPreferences(this);
        loader = new CustomLoader(this, android.R.style.Theme_Translucent_NoTitleBar);
        // Views must be bound before the retry listener and the requests below, because their
        // callbacks write to these views.
        findViews();
        // Retry repeats the four initial requests. It does not reset the paging cursor or the
        // category product sections already shown.
        retryBtn.setOnClickListener(v -> {
            getMenu(this);
            getCartDetails(this);
            getTrendingProducts(this);
            getNewArrivalProducts(this);
        });
        // The four requests are started without waiting on each other, so their callbacks can
        // arrive in any order. Each one changes mostly its own section, plus loaderView.
        getMenu(this);
        getCartDetails(this);
        getTrendingProducts(this);
        getNewArrivalProducts(this);
    }
    /**
     * Binds views, sets layout managers, attaches adapters that wrap the field lists, and wires
     * every navigation button and the paging scroll listener.
     */
    void findViews(){
        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setTitle("Shopping");

        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        menuView=findViewById(R.id.menuView);
        loaderView=findViewById(R.id.loaderView);
        cartLabel=findViewById(R.id.cartLabel);
        totalSaving=findViewById(R.id.totalSaving);
        totalCartAmt=findViewById(R.id.totalCartAmt);
        totalShippingAmt=findViewById(R.id.totalShippingAmt);
        buyNow=findViewById(R.id.buyNow);
        cartView=findViewById(R.id.cartView);
        trandingView=findViewById(R.id.trandingView);
        newArrivalView=findViewById(R.id.newArrivalView);
        bannerView=findViewById(R.id.bannerView);
        viewpager=findViewById(R.id.viewpager);
        cartRecyclerView=findViewById(R.id.cartRecyclerView);
        menuProductRecyclerView=findViewById(R.id.menuProductRecyclerView);
        menuProductRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is created once over the field list; getProduct appends to that list and
        // then notifies the adapter.
        mCategoryProductListAdapter=new CategoryProductListAdapter(mCategoryProductObjectsList,this);
        menuProductRecyclerView.setAdapter(mCategoryProductListAdapter);
        noDataView=findViewById(R.id.noDataView);
        noNetworkView=findViewById(R.id.noNetworkView);
        retryBtn=findViewById(R.id.retryBtn);
        errorMsg=findViewById(R.id.errorMsg);
        // This text is set once; onClick shows noDataView when a selected category has no
        // subcategory entries.
        errorMsg.setText("Category not found.");
        catRecyclerView=findViewById(R.id.catRecyclerView);
        catRecyclerView.setLayoutManager(new LinearLayoutManager(this,RecyclerView.HORIZONTAL,false));
        newArrivalViewAll=findViewById(R.id.newArrivalViewAll);
        newArrivalRecyclerView=findViewById(R.id.newArrivalRecyclerView);
        newArrivalRecyclerView.setLayoutManager(new GridLayoutManager(this,2));
        trendingViewAll=findViewById(R.id.trendingViewAll);
        trandingRecyclerView=findViewById(R.id.trandingRecyclerView);
        trandingRecyclerView.setLayoutManager(new GridLayoutManager(this,2));
        subCatRecyclerView=findViewById(R.id.subCatRecyclerView);
        subCatRecyclerView.setLayoutManager(new GridLayoutManager(this,3));
        // Passing this as the click target sends subcategory taps back to onClick as MenuLevel1
        // objects.
        mSubCategoryAdapter=new SubCategoryMenuLevel1Adapter(mMenuLevel1,this,this);
        subCatRecyclerView.setAdapter(mSubCategoryAdapter);
        buyNow.setOnClickListener(v -> {
            Intent mIntent = new Intent(ShopDashboardActivity.this, CartDetailActivity.class);
            // With FLAG_ACTIVITY_SINGLE_TOP, a target already at the top of the stack is reused
            // instead of stacked again; every navigation in this screen sets it.
            mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(mIntent);
        });

        trendingViewAll.setOnClickListener(v -> {
            // Passes the full trending list, not the six-item sublist, as a Serializable ArrayList
            // extra. Before the trending request succeeds, this is the initial empty list.
            startActivity(new Intent(ShopDashboardActivity.this, TrendingProductListActivity.class).putExtra("Trending",mTrendingProductList).putExtra("Title","Trending Products").setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        });

        newArrivalViewAll.setOnClickListener(v -> {
            startActivity(new Intent(ShopDashboardActivity.this, TrendingProductListActivity.class).putExtra("Trending",mNewArrivalProductList).putExtra("Title","New Arrival Products").setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        });
        findViewById(R.id.allCatBtn).setOnClickListener(v -> {
            // mResponse is null here if the menu request has not succeeded yet.
            startActivity(new Intent(ShopDashboardActivity.this, AllCategoryActivity.class).putExtra("Data",mResponse).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        });

        findViewById(R.id.addAddressBtn).setOnClickListener(v -> {
            Intent mIntent = new Intent(ShopDashboardActivity.this, AddressListActivity.class);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(mIntent);
        });

        findViewById(R.id.orderViewBtn).setOnClickListener(v -> {
            Intent mIntent = new Intent(ShopDashboardActivity.this, OrderListActivity.class);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(mIntent);
        });

        // Loads the next category's products when the scroll reaches the bottom
        ((NestedScrollView) findViewById(R.id.scrollView)).setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Fires only when the scroll offset equals the content height minus the viewport
                // height, meaning the view sits exactly at the bottom. For example, with content
                // 3000 and viewport 1200 this is scrollY 1800. With 8 menu entries at most indices
                // 0 to 4 are loaded; with 3 entries, indices 0 to 2.
                if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) && !isApiLoading) {
                    if (mShoppingMenuList != null){
                        if (mShoppingMenuList.size() > 5) {
                            if (productListApiTriggerCount < 5) {
                                callApiOnScroll();
                            }
                        } else {
                            if (productListApiTriggerCount < mShoppingMenuList.size()) {
                                callApiOnScroll();
                            }
                        }
                    }
                }
            }
        });
    }
    /**
     * Fetches products for the menu entry at the cursor; the scroll check ensures the cursor is
     * below the list size. A null entry sends no request and only advances the cursor, so the next
     * bottom scroll moves on to the following entry.
     */
    void callApiOnScroll(){
        ShoppingMenu mMenu = mShoppingMenuList.get(productListApiTriggerCount);
        if (mMenu != null) {
            getProduct(this,mMenu);
        } else {
            productListApiTriggerCount++;
        }
    }
    /**
     * Sets the loading guard and shows loaderView before requesting the category's products. The
     * shoppingMenu argument is captured so the callback can label the new section with its
     * category name.
     */
    public void getProduct(Activity mContext, ShoppingMenu shoppingMenu) {
        isApiLoading = true;
        loaderView.setVisibility(View.VISIBLE);
        ShopApi.INSTANCE.getProductList(mContext, shoppingMenu.getCategoryID(),0,0,"",new ArrayList<>(), loader, new ShopApi.ApiResponseCallBack() {
            @Override
            public void onSucess(Object result) {
                isApiLoading = false;
                loaderView.setVisibility(View.GONE);
                GetProductResponse mResponse=(GetProductResponse)result;
                // A section is added only for a non-empty product list; an empty or null result
                // adds nothing but still advances the cursor below, so that category is skipped.
                if(mResponse!=null && mResponse.getProducts()!=null && mResponse.getProducts().size()>0) {
                    menuProductRecyclerView.setVisibility(View.VISIBLE);
                    List<Product> mProductList=mResponse.getProducts();
                    mCategoryProductObjectsList.add(new CategoryProductObject(shoppingMenu.getCategoryName(),mProductList));
                    mCategoryProductListAdapter.notifyDataSetChanged();
                }
                productListApiTriggerCount++;
            }

            @Override
            public void onError(int errorCode) {
                isApiLoading = false;
                loaderView.setVisibility(View.GONE);
                // Only error code 0 advances the cursor. Any other code leaves it unchanged, so
                // the next bottom scroll retries the same category.
                if(errorCode==0)
                    productListApiTriggerCount++;
            }
        });
    }
    /**
     * On status code 1, replaces the menu list, attaches a new category adapter and selects the
     * first category. The error callback does nothing, so previous menu state stays as it was.
     */
    public void getMenu(Activity mContext) {
        ShopApi.INSTANCE.getMenu(mContext, loader, new ShopApi.ApiResponseCallBack() {
            @Override
            public void onSucess(Object result) {
                mResponse=(ShoppingMenuResponse)result;
                loaderView.setVisibility(View.GONE);
                if(mResponse!=null && mResponse.getStatuscode()==1){
                    mShoppingMenuList=mResponse.getGetShoppingMenu();
                    // A new adapter is needed because mShoppingMenuList now points to a different
                    // list object from the response.
                    catRecyclerView.setAdapter(new ShoppingMenuAdapter(mShoppingMenuList,ShopDashboardActivity.this,ShopDashboardActivity.this));
                    // Calling onClick directly fills the subcategory grid as if the first category
                    // had been tapped.
                    if(!mShoppingMenuList.isEmpty()) onClick(mShoppingMenuList.get(0));
                }
            }
            @Override
            public void onError(int errorCode) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ShopConstants.INSTANCE.isCartChange){
            getCartDetails(this);
            ShopConstants.INSTANCE.isCartChange = false;
        }
    }

    /**
     * A non-empty cart updates the count, the stored preference, the labels, the badge and the
     * cart list. A null or empty cart hides the section and resets the count to 0. On error the
     * section is hidden but the count and badge keep their last values.
     */
    void getCartDetails(Activity mContext){
        ShopApi.INSTANCE.getCartDetails(mContext, loader, new ShopApi.ApiResponseCallBack() {
            @Override
            public void onSucess(Object result) {
                loaderView.setVisibility(View.GONE);
                CartDetailResponse mResponse=(CartDetailResponse)result;
                if(mResponse!=null && mResponse.getCartDetail()!=null && mResponse.getCartDetail().size()>0) {
                    mCartItemCount=0;
                    // The label and badge use getQuantity from the response, not the number of
                    // rows returned by getCartDetail.
                    mCartItemCount=mResponse.getQuantity();
                    // Saved under the shared cartCount key, so the stored value follows each
                    // successful cart fetch.
                    mAppPreferences.set(ShopConstants.INSTANCE.cartCount, mCartItemCount);
                    cartLabel.setText(mCartItemCount+" Item in your cart");
                    totalCartAmt.setText(Utility.INSTANCE.formatedAmountWithRupees(mResponse.getTotalCost()+""));
                    // A shipping charge of exactly 0 shows "Free Shipping" instead of a formatted
                    // amount.
                    totalShippingAmt.setText(mResponse.getShippingCharge()==0?"Free Shipping":Utility.INSTANCE.formatedAmountWithRupees(mResponse.getShippingCharge()+""));
                    totalSaving.setText("You will save "+Utility.INSTANCE.formatedAmountWithRupees(mResponse.getTotalDiscount()+"")+" on this order");
                    setupBadge();
                    cartView.setVisibility(View.VISIBLE);
                    // The layout depends on the row count: 3 or more rows use a horizontal strip
                    // of full vertical cards, 2 rows use a horizontal strip of half-width cards,
                    // and 1 row uses a vertical list with a horizontal card.
                    if(mResponse.getCartDetail().size()>2) {
                        cartRecyclerView.setLayoutManager(new LinearLayoutManager(ShopDashboardActivity.this,RecyclerView.HORIZONTAL,false));
                        DynamicCartListAdapter mAdapter = new DynamicCartListAdapter(mResponse.getCartDetail(),R.layout.adapter_cart_vertical_list, ShopDashboardActivity.this);
                        cartRecyclerView.setAdapter(mAdapter);
                    }else if(mResponse.getCartDetail().size()>1) {
                        cartRecyclerView.setLayoutManager(new LinearLayoutManager(ShopDashboardActivity.this,RecyclerView.HORIZONTAL,false));
                        DynamicCartListAdapter mAdapter = new DynamicCartListAdapter(mResponse.getCartDetail(),R.layout.adapter_cart_vertical_list_half, ShopDashboardActivity.this);
                        cartRecyclerView.setAdapter(mAdapter);
                    }else{
                        cartRecyclerView.setLayoutManager(new LinearLayoutManager(ShopDashboardActivity.this));
                        DynamicCartListAdapter mAdapter = new DynamicCartListAdapter(mResponse.getCartDetail(),R.layout.adapter_cart_horizontal_list, ShopDashboardActivity.this);
                        cartRecyclerView.setAdapter(mAdapter);
                    }
                }else{
                    cartView.setVisibility(View.GONE);
                    // Resetting to 0 and saving it makes setupBadge hide the badge.
                    mCartItemCount=0;
                    mAppPreferences.set(ShopConstants.INSTANCE.cartCount, mCartItemCount);
                    setupBadge();
                }
            }

            @Override
            public void onError(int errorCode) {
                // loaderView is hidden on every outcome so a failed cart request does not leave
                // the indicator showing.
                loaderView.setVisibility(View.GONE);
                cartView.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Shows at most six trending products in the two-column grid. View-all appears only when more
     * than six exist: 10 products show indices 0 to 5 with view-all visible, while 4 products show
     * all four with view-all hidden.
     */
    void getTrendingProducts(Activity mContext){
        ShopApi.INSTANCE.getTrendingProductList(mContext, loader, new ShopApi.ApiResponseCallBack() {
            @Override
            public void onSucess(Object result) {
                loaderView.setVisibility(View.GONE);
                GetTrendingProductsResponse mResponse=(GetTrendingProductsResponse)result;
                if(mResponse!=null && mResponse.getProducts()!=null && mResponse.getProducts().size()>0) {
                    trandingView.setVisibility(View.VISIBLE);
                    mTrendingProductList=mResponse.getProducts();
                    int showLimit;
                    if(mTrendingProductList.size()>6) {
                        showLimit = 6;
                        trendingViewAll.setVisibility(View.VISIBLE);
                    }else{
                        showLimit=mTrendingProductList.size();
                        trendingViewAll.setVisibility(View.GONE);
                    }
                    // Product taps use their own ClickView rather than the activity's onClick, and
                    // open the details screen with the product and detail IDs.
                    TrendingProductListAdapter mAdapter = new TrendingProductListAdapter(mTrendingProductList.subList(0, showLimit), mContext,R.layout.adapter_new_arrival_product_grid, new ClickView() {
                        @Override
                        public void onClick(Object object) {
                            Product mProduct=(Product)object;
                            startActivity(new Intent(ShopDashboardActivity.this, ProductDetailsActivity.class)
                                    .putExtra("ProductId", mProduct.getProductID()).putExtra("ProductDetailId", mProduct.getProductDetailID()).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        }
                    });
                    trandingRecyclerView.setAdapter(mAdapter);
                }else{
                    trandingView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(int errorCode) {
                loaderView.setVisibility(View.GONE);
                trandingView.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Same flow as getTrendingProducts, but for new arrivals. It parses the result as a
     * GetTrendingProductsResponse and uses the same grid item layout.
     */
    void getNewArrivalProducts(Activity mContext){
        ShopApi.INSTANCE.getNewArrivalProductList(mContext, loader, new ShopApi.ApiResponseCallBack() {
            @Override
            public void onSucess(Object result) {
                loaderView.setVisibility(View.GONE);
                GetTrendingProductsResponse mResponse=(GetTrendingProductsResponse)result;
                if(mResponse!=null && mResponse.getProducts()!=null && mResponse.getProducts().size()>0){
                    newArrivalView.setVisibility(View.VISIBLE);
                    mNewArrivalProductList=mResponse.getProducts();
                    int showLimit;
                    if(mNewArrivalProductList.size()>6) {
                        showLimit = 6;
                        newArrivalViewAll.setVisibility(View.VISIBLE);
                    }else{
                        showLimit=mNewArrivalProductList.size();
                        newArrivalViewAll.setVisibility(View.GONE);
                    }
                    // The sublist is taken from the field list after it is replaced, with the same
                    // six-item limit used for trending products.
                    TrendingProductListAdapter mAdapter=new TrendingProductListAdapter(mNewArrivalProductList.subList(0, showLimit), mContext, R.layout.adapter_new_arrival_product_grid,new ClickView() {
                        @Override
                        public void onClick(Object object) {
                            Product mProduct=(Product)object;
                            startActivity(new Intent(ShopDashboardActivity.this, ProductDetailsActivity.class)
                                    .putExtra("ProductId", mProduct.getProductID()).putExtra("ProductDetailId", mProduct.getProductDetailID()).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        }
                    });
                    newArrivalRecyclerView.setAdapter(mAdapter);
                }else{
                    newArrivalView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(int errorCode) {
                loaderView.setVisibility(View.GONE);
                newArrivalView.setVisibility(View.GONE);
            }
        });
    }
    /**
     * A MenuLevel1 opens its product list. A ShoppingMenu refills the subcategory grid, or empties
     * it and shows noDataView. Any other object, including null, opens the all-category screen
     * with mResponse.
     */
    @Override
    public void onClick(Object object) {
        if(object!=null && object instanceof  MenuLevel1){
           startActivity(new Intent(this, ProductListActivity.class).putExtra("DataMenuLevel1", (MenuLevel1)object).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }else if(object!=null && object instanceof  ShoppingMenu){
            ShoppingMenu shoppingMenu=(ShoppingMenu)object;
            // Both branches hide noNetworkView; only the empty branch shows noDataView.
            if(shoppingMenu.getMenuLevel1() !=null && shoppingMenu.getMenuLevel1().size()>0){
                noDataView.setVisibility(View.GONE);
                noNetworkView.setVisibility(View.GONE);
                mMenuLevel1.clear();
                mMenuLevel1.addAll(shoppingMenu.getMenuLevel1());
                mSubCategoryAdapter.notifyDataSetChanged();
            }else{
                // The list is cleared in place and the adapter notified, so a category with no
                // subcategories leaves an empty grid instead of the previous one.
                mMenuLevel1.clear();
                mSubCategoryAdapter.notifyDataSetChanged();
                noDataView.setVisibility(View.VISIBLE);
                noNetworkView.setVisibility(View.GONE);

            }

        }else{
            startActivity(new Intent(this, AllCategoryActivity.class).putExtra("Data",mResponse).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
    }
    /**
     * Stays null until the options menu is created. Cart callbacks that arrive earlier only update
     * mCartItemCount, and onCreateOptionsMenu shows it once the badge exists.
     */
    private TextView textCartItemCount;
    /**
     * Last known cart quantity; a value of 0 hides the badge.
     */
    private int mCartItemCount;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_shopping, menu);
        final MenuItem menuItem = menu.findItem(R.id.action_cart);
        // The cart item uses a custom action view, whose clicks do not reach onOptionsItemSelected
        // by themselves, so the listener below forwards them.
        View actionView = MenuItemCompat.getActionView(menuItem);
        textCartItemCount = actionView.findViewById(R.id.cart_badge);
        setupBadge();
        actionView.setOnClickListener(v -> onOptionsItemSelected(menuItem));
        return true;
    }
    /**
     * Shows the count capped at 99, so 150 displays as "99", and hides the badge at 0. Visibility
     * is changed only when it differs from the wanted state.
     */
    private void setupBadge() {
        if (textCartItemCount != null) {
            if (mCartItemCount == 0) {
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
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_cart) {
            Intent mIntent = new Intent(ShopDashboardActivity.this, CartDetailActivity.class);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(mIntent);
        }

        if (id == R.id.action_order) {
            Intent mIntent = new Intent(ShopDashboardActivity.this, OrderListActivity.class);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(mIntent);
        }
        return super.onOptionsItemSelected(item);
    }
}
