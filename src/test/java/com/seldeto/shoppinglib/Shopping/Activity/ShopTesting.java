package com.seldeto.shoppinglib.Shopping.Activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.seldeto.shoppinglib.ApiHits.ShopApi;
import com.seldeto.shoppinglib.Util.KeyContants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/** The shopping tests' way in: the dashboard with a session on the stand-in server, and waits for its answers. */
final class ShopTesting {

    static String shopUrl() throws Exception {
        return "http://127.0.0.1:" + StubServer.shared().port() + "/shop/";
    }

    /** The session as the home screen hands it to the dashboard, for a user of its own (each test has its own cart). */
    static Intent session(String userId, String baseUrl) {
        return new Intent(RuntimeEnvironment.getApplication(), ShopDashboardActivity.class)
                .putExtra(KeyContants.APP_ID, "test").putExtra(KeyContants.USER_ID, userId)
                .putExtra(KeyContants.SESSION_ID, "1").putExtra(KeyContants.BASE_URL, baseUrl);
    }

    static ShopDashboardActivity dashboard(String userId, String baseUrl) {
        return Robolectric.buildActivity(ShopDashboardActivity.class, session(userId, baseUrl)).setup().get();
    }

    /** Puts a product's variant into the user's cart on the server, as ProductDetailsActivity does. */
    static void addToCart(String userId, int quantity, int productId, int productDetailId) throws Exception {
        ShopApi.mBaseUrl = shopUrl();
        ShopApi.mUserID = userId;
        boolean[] added = new boolean[1];
        ShopApi.INSTANCE.addToCart(null, quantity, productId, productDetailId, null, new ShopApi.ApiResponseCallBack() {
            public void onSucess(Object result) {
                added[0] = true;
            }

            public void onError(int errorCode) {
            }
        });
        await(() -> added[0]);
    }

    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("started " + type.getSimpleName(), next != null && next.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Runs the main looper until done (the server's answers come on it). */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue("the screen got its answer", done.getAsBoolean());
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static int count(Activity activity, int id) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(id)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** Clicks the row at position of a laid-out RecyclerView. */
    static View row(Activity activity, int id, int position) {
        return row((RecyclerView) activity.findViewById(id), position);
    }

    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
