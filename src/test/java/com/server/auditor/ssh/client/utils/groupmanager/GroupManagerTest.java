/*
 * Tests the top-level functions of GroupManagerAsyncWrapper, which Kotlin exposes to Java through
 * GroupManagerAsyncWrapperKt, against the group table from SAFactory. Async calls report through
 * callbacks that append to the shared events list, and await idles the main looper until the
 * expected count is reached, so each test reads events in the order the callbacks ran.
 */
package com.server.auditor.ssh.client.utils.groupmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import kotlin.Unit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupManagerTest {
    private GroupDBAdapter db;
    /**
     * Holds callback results in arrival order; JUnit builds a new test instance per test, so each
     * test starts with an empty list.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() {
        db = SAFactory.getInstance().getGroupDBAdapter();
    }

    private GroupDBModel add(String title, Long parent) {
        GroupDBModel g = new GroupDBModel(title, parent);
        // Tests read getIdInDatabase from the model after add, relying on add to fill it in.
        db.add(g);
        return g;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of idling and a 10 ms sleep; the closing assert fails if the
        // condition still does not hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private GroupSaver saver(boolean fail) {
        return new GroupSaver() {
            public void save(GroupDBModel g) {
                // Throws before anything is stored, so a failing save leaves no row.
                if (fail) throw new IllegalStateException("boom");
                db.add(g);
            }

            public void onSaved(Long parentGroupId) {
                events.add("saved " + parentGroupId);
            }
        };
    }

    private void save(boolean fail, GroupDBModel g) throws InterruptedException {
        GroupManagerAsyncWrapperKt.saveGroupAsync(saver(fail), g,
                () -> { events.add("ok"); return Unit.INSTANCE; },
                t -> { events.add(t); return Unit.INSTANCE; });
        // Success yields two events, the success callback and onSaved; failure yields only the
        // throwable passed to onFail.
        await(() -> events.size() == (fail ? 1 : 2));
    }

    @Test
    public void containsGroupIdFindsGrandchildButNotStart() {
        // Chain a > b > c: a contains its grandchild c, but not itself, and c does not contain its
        // ancestor a.
        GroupDBModel a = add("a", null), b = add("b", a.getIdInDatabase()), c = add("c", b.getIdInDatabase());
        assertTrue(GroupManagerAsyncWrapperKt.containsGroupId(db, a, c.getIdInDatabase()));
        assertFalse(GroupManagerAsyncWrapperKt.containsGroupId(db, a, a.getIdInDatabase()));
        assertFalse(GroupManagerAsyncWrapperKt.containsGroupId(db, c, a.getIdInDatabase()));
    }

    @Test
    public void saveGroupAsyncReportsSuccessThenParent() throws Exception {
        long p = add("p", null).getIdInDatabase();
        GroupDBModel g = new GroupDBModel("g", p);
        save(false, g);
        // The success callback runs before onSaved, which receives the parent id p.
        assertEquals(List.of("ok", "saved " + p), events);
        assertEquals("g", db.getItemByLocalId(g.getIdInDatabase()).getTitle());
    }

    @Test
    public void saveGroupAsyncFailureReachesOnFail() throws Exception {
        save(true, new GroupDBModel("g", null));
        assertEquals("boom", ((Throwable) events.get(0)).getMessage());
    }

    @Test
    public void checkRepeatingOnlyAmongNotDeleted() throws Exception {
        // Two live groups titled dup make g a repeat; once the twin is marked deleted and updated,
        // g is no longer one.
        GroupDBModel twin = add("dup", null), g = add("dup", null);
        GroupManagerAsyncWrapperKt.checkRepeating(g, r -> { events.add(r); return Unit.INSTANCE; });
        await(() -> events.size() == 1);
        twin.setDeleted(true);
        db.update(twin);
        GroupManagerAsyncWrapperKt.checkRepeating(g, r -> { events.add(r); return Unit.INSTANCE; });
        await(() -> events.size() == 2);
        assertEquals(List.of(true, false), events);
    }

    @Test
    public void findAndFixCyclesReattachesChildrenToOldParent() throws Exception {
        GroupDBModel root = add("root", null), a = add("a", root.getIdInDatabase());
        GroupDBModel b = add("b", a.getIdInDatabase()), c = add("c", b.getIdInDatabase());
        // Only the in-memory a is pointed at c, closing the loop a > b > c > a; the fix keeps a
        // under c, moves a's child b up to root, a's old parent, and leaves c under b.
        a.setParentGroupDBModel(c);
        GroupManagerAsyncWrapperKt.findAndFixCycles(db, a, () -> { events.add("done"); return Unit.INSTANCE; });
        await(() -> events.size() == 1);
        assertEquals((Long) c.getIdInDatabase(), a.getParentGroupId());
        assertEquals((Long) root.getIdInDatabase(), db.getItemByLocalId(b.getIdInDatabase()).getParentGroupId());
        assertEquals((Long) b.getIdInDatabase(), db.getItemByLocalId(c.getIdInDatabase()).getParentGroupId());
    }

    @Test
    public void requestUnknownIdGivesNullOnMainThread() throws Exception {
        // 999 is an id the test never adds; the callback must get null and run on the main looper.
        GroupManagerAsyncWrapperKt.requestGroupByLocalId(db, 999L, g -> {
            events.add(g == null && Looper.myLooper() == Looper.getMainLooper());
        });
        await(() -> events.size() == 1);
        assertEquals(true, events.get(0));
    }
}
