/*
 * Exercises CatalogRepository's Room catalog through its public calls: it stores one domain's
 * categories and items for an account, pages and searches them, counts them, clears one account
 * and reads per-domain sync state. It also checks how AccountScope derives account keys from saved
 * preferences. Every repository call goes through io(), which runs it on a worker thread and waits
 * for it. The sign-in test instead drives MainActivity through TestSession and polls until Room
 * holds the expected counts. All tests share the singleton from getInstance, so the storage tests
 * keep their data apart with their own account keys (acc1, acc2, accS).
 */
package com.dalnero.fusion.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.dalnero.fusion.R;
import com.dalnero.fusion.TestSession;
import com.dalnero.fusion.data.local.AccountScope;
import com.dalnero.fusion.data.local.CategoryEntity;
import com.dalnero.fusion.data.local.ItemEntity;
import com.dalnero.fusion.data.local.SyncStateEntity;
import com.dalnero.fusion.data.repo.CatalogRepository;
import com.dalnero.fusion.models.ContentItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/** The Room catalog as CatalogRepository keeps it: per account and domain. */
@RunWith(RobolectricTestRunner.class)
public class CatalogRepositoryTest {

    /** Room refuses the main thread, on which Robolectric runs the test. */
    private static <T> T io(Callable<T> work) throws Exception {
        // get() blocks the test thread until the work ends, so the next assertion sees its result.
        // An exception thrown inside the work comes back wrapped in an ExecutionException and
        // fails the test.
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    /**
     * Replaces the account's whole MOVIES domain with one category, "7" named "Ação", and one item
     * per title.
     */
    private static void store(CatalogRepository repo, String account, String... titles) {
        List<ItemEntity> items = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            // Ids are the 1-based position of each title: "Matrix Reloaded" is "3" and the
            // eleventh title, "Matrix 4", is "11".
            ItemEntity e = new ItemEntity(account, "MOVIES", String.valueOf(i + 1));
            e.categoryId = "7";
            e.title = titles[i];
            items.add(e);
        }
        repo.replaceDomainData(account, "MOVIES",
                Collections.singletonList(new CategoryEntity(account, "MOVIES", "7", "Ação", 0)), items, 100);
    }

    private static String ids(List<ContentItem> items) {
        StringBuilder sb = new StringBuilder();
        // The comma goes only before the second and later ids, so an empty list gives "" and one
        // item gives just its id.
        for (ContentItem it : items) sb.append(sb.length() > 0 ? "," : "").append(it.getId());
        return sb.toString();
    }

    @Test
    public void storesPagesAndSearchesEachAccountsItemsApart() throws Exception {
        CatalogRepository repo = CatalogRepository.getInstance(TestSession.context());
        io(() -> {
            // Eleven titles for acc1 and one for acc2, so the counts after clearing tell the two
            // accounts apart.
            store(repo, "acc1", "Matrix", "Alien", "Matrix Reloaded", "Up", "Heat", "Jaws", "Rocky", "Big", "Cars", "Ran", "Matrix 4");
            store(repo, "acc2", "Brazil");
            return null;
        });

        // Pages run in numeric id order ("10" after "9"), searches in title order.
        assertEquals("9,10", io(() -> ids(repo.itemsPageByDomain("acc1", "MOVIES", 2, 8))));
        // The group of an item joins its category id and name with "|".
        assertEquals("7|Ação", io(() -> repo.itemsPageByCategory("acc1", "MOVIES", "7", 1, 0)).get(0).getGroup());
        // Lowercase "matrix" matches "Matrix"(1), "Matrix Reloaded"(3) and "Matrix 4"(11). In
        // title order these are Matrix, Matrix 4, Matrix Reloaded, and skipping 1 leaves "11,3".
        assertEquals("11,3", io(() -> ids(repo.searchPageByDomain("acc1", "MOVIES", "matrix", 5, 1))));
        // replaceDomainData also records the domain as having a baseline.
        assertTrue(io(() -> repo.hasBaseline("acc1", "MOVIES")));

        assertEquals("Brazil", io(() -> repo.itemsPageByDomain("acc2", "MOVIES", 10, 0)).get(0).getTitle());
        // Clearing acc1 must leave acc2's single item in place.
        io(() -> { repo.clearAccountData("acc1"); return null; });
        assertEquals(0, (int) io(() -> repo.domainItemsCount("acc1", "MOVIES")));
        assertEquals(1, (int) io(() -> repo.domainItemsCount("acc2", "MOVIES")));
    }

    /**
     * An account with fewer movies and series than the start-up seed's minimum (the stand-in's data
     * in src/test/resources/small-catalog; no other test of this class starts the stand-in).
     */
    @Test
    public void aSmallCatalogFillsRoomAndHomesHero() {
        // Set before sign-in so that the app reads its server data from the small-catalog
        // directory.
        System.setProperty("fusion.stubs", "src/test/resources/small-catalog");
        TestSession.signIn("demo", "demo123");
        TextView hero = TestSession.startMain().findViewById(R.id.title);
        CatalogRepository repo = CatalogRepository.getInstance(TestSession.context());
        String account = AccountScope.getLastAccountKey(TestSession.context());
        // Polls for up to 30 s while the app's start-up sync fills Room.
        TestSession.waitFor(() -> {
            try {
                return io(() -> repo.domainItemsCount(account, "MOVIES") == 2 && repo.domainItemsCount(account, "SERIES") == 1);
            } catch (Exception e) {
                // The lambda can't throw io()'s checked exception, so it is rethrown as an
                // AssertionError.
                throw new AssertionError(e);
            }
        }, 30000);
        // The hero must show one of the three titles of that small catalog.
        TestSession.waitFor(() -> Arrays.asList("A Grande Fuga", "Rota de Fogo", "Cidade Sombria").contains(hero.getText().toString()), 10000);
    }

    @Test
    public void syncStateOfADomainIsSavedAndReadBack() throws Exception {
        CatalogRepository repo = CatalogRepository.getInstance(TestSession.context());
        // A success time of 1234 is recorded, and the domain then reads as fully synced.
        io(() -> { repo.setSyncState("accS", "SERIES", CatalogRepository.SYNC_OK, 100, 1234L, null); return null; });
        assertTrue(io(() -> repo.isDomainFullySynced("accS", "SERIES")));

        // A new state without a success time keeps the last one.
        io(() -> { repo.setSyncState("accS", "SERIES", CatalogRepository.SYNC_ERROR, 40, 0L, "http 500"); return null; });
        SyncStateEntity st = io(() -> repo.getSyncState("accS", "SERIES"));
        // The status is "ERROR" and the progress 40, yet lastSuccessAt is still 1234, because the
        // 0L passed in the second call did not overwrite it.
        assertEquals("ERROR 40 1234 http 500", st.status + " " + st.progress + " " + st.lastSuccessAt + " " + st.lastError);
        // Sync state is kept per domain: SERIES of accS was never written for MOVIES.
        assertNull(io(() -> repo.getSyncState("accS", "MOVIES")));
    }

    /** The keys that part the catalog per account: one per saved account, whatever form its URL takes. */
    @Test
    public void accountKeysPartAccountsNotTheirUrls() {
        SharedPreferences p = TestSession.context().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        p.edit().putString("login_method", "xtream").putString("xtream_username", "demo")
                .putString("xtream_server", "HTTP://Srv.test:8080/player_api.php?username=demo").commit();
        String key = AccountScope.computeAccountKeyFromPrefs(p);
        assertEquals(AccountScope.computeAccountKey("http://srv.test:8080", "demo", "xtream"), key);
        String stable = AccountScope.computeStableCredentialKey(p, TestSession.context());

        p.edit().putString("last_account_id", "7").commit();
        // Once an account id is saved, it takes part in the key.
        assertNotEquals(key, AccountScope.computeAccountKeyFromPrefs(p));
        p.edit().putString("login_method", "mac").putString("mac_address", "00:1A").commit();
        String mac7 = AccountScope.computeAccountKeyFromPrefs(p);
        p.edit().putString("last_account_id", "8").commit();
        // For a MAC login, account ids 7 and 8 give different keys.
        assertNotEquals(mac7, AccountScope.computeAccountKeyFromPrefs(p));

        // The credential key outlives a change of DNS, not of password.
        p.edit().putString("login_method", "xtream").remove("last_account_id").putString("xtream_server", "http://other.test").commit();
        // The stable key ignores the login method, the removed account id and the new server.
        assertEquals(stable, AccountScope.computeStableCredentialKey(p, TestSession.context()));
        com.dalnero.fusion.utils.SecurePrefs.savePassword(TestSession.context(), "xtream_password", "x");
        // Saving a password changes the stable key.
        assertNotEquals(stable, AccountScope.computeStableCredentialKey(p, TestSession.context()));
    }
}
