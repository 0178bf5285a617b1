package ro.daldalio.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ro.daldalio.virtualcard.database.BannersTable;
import stubserver.ShoppingHandlers;
import stubserver.Store;

public class I7BannersTest extends AppTestBase {

    private static int users;

    static Store.User signIn(String tag) {
        Store.User u = server.store.addUser("Banner User", tag + (++users) + "@i7.test", "secret1", false, 0);
        String token = server.store.issueToken(u);
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("prefsFile", 0).edit().putString("token", token).putString("name", u.name)
                .putInt("userId", u.id).putString("lang", "en").putString("countryId", "1")
                .putBoolean("f_time_1", false).putBoolean("f_time_2", false).putBoolean("tutorialShown", true).commit();
        SerifulStelar.tutorialShown = true;
        SerifulStelar.token = token;
        SerifulStelar.name = u.name;
        SerifulStelar.userId = u.id;
        SerifulStelar.lang = "en";
        SerifulStelar.countryId = "1";
        ro.daldalio.virtualcard.utils.Constants.setWSConstants();
        return u;
    }

    static int banners(String type) {
        BannersTable t = new BannersTable(RuntimeEnvironment.getApplication());
        t.open();
        return t.getBannersByType(type, 0).size();
    }

    @Test
    public void savedLoginSchedulesTheWorkerThatStoresTheServersBanners() {
        Store.User u = signIn("sync");
        SerifulStelar.workManagerSet = false;
        ((SerifulStelar) RuntimeEnvironment.getApplication()).saveState();
        waitUntil(() -> banners("offers_list_popup") == 1, 20000);
        assertEquals(1, banners("coupons_list"));
        assertEquals(1, ShoppingHandlers.state(server.store, u).bannerSyncs);
    }
}
