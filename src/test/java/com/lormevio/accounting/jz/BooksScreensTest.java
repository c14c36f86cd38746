/*
 * Drives the book, member and chooser activities under Robolectric the way a user would: fields
 * are filled and views clicked, and the outcome is read from toasts, activity results and the
 * repository DAOs. A child screen opened for a result is built by hand from the intent the parent
 * recorded, and runChild hands its result back. A screen opened with a plain start is built from
 * getNextStartedActivity instead. Saving finishes off the main thread, so each check that follows
 * a save goes through await, which idles the main looper until a condition holds.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.repo.RepositoryProvider;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Account books, categories and members, driven through their screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class BooksScreensTest {

    /**
     * Application context from JZApp, used to build intents, read string resources and call the
     * DAOs.
     */
    private final Context context = JZApp.getAppContext();

    /** Each test has a fresh database; the user cached by an earlier test is not in it. */
    @Before
    public void forgetUser() {
        // Must run before any test body reads JZApp.getCurrentUser, which the account-page test
        // and the active-member lookups both do.
        JZApp.setCurrentUser(null);
    }

    /** Runs the main looper until the condition holds (work runs on worker threads). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked first, so one that already holds returns without idling.
        // Otherwise up to 500 rounds each idle the main looper, so callbacks posted by finished
        // work run, then sleep 10 ms: about five seconds in all.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Evaluates the condition once more after the last round and fails with "timed out" if it
        // is still false.
        assertTrue("timed out", condition.call());
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views can be clicked at once.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity the screen asked for, lets the user act, and hands its result back. */
    static <T extends Activity> void runChild(Activity parent, Class<T> type, Callable<Void> ui, T[] out) throws Exception {
        // Consumes the latest intent the parent started for a result, so this must follow the
        // click that opened the child with no other such start in between.
        Intent request = shadowOf(parent).getNextStartedActivityForResult().intent;
        ActivityController<T> child = Robolectric.buildActivity(type, request).setup();
        // Set before ui runs, because the lambda is written before the child exists and reaches it
        // only through this array slot.
        out[0] = child.get();
        ui.call();
        // The child must have finished itself by the end of ui, or it has no result to pass on.
        assertTrue(child.get().isFinishing());
        // Delivers the child's result code and intent to the parent's onActivityResult, as
        // returning from it would.
        shadowOf(parent).receiveResult(request, shadowOf(child.get()).getResultCode(), shadowOf(child.get()).getResultIntent());
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static View row(RecyclerView list, int position) {
        // RecyclerView binds view holders only when laid out, so it gets a fixed 1000 by 4000 px
        // layout. A row beyond that height has no holder, so the lookup gives null and itemView
        // throws.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void clickRow(RecyclerView list, int position) {
        row(list, position).performClick();
    }

    /** The member row showing that name. */
    private static View memberRow(RecyclerView list, String name) {
        // Stops one short of the item count because the member list ends with one extra item. That
        // is the 添加成员 row, which the member test clicks at the position equal to the active-member
        // count.
        for (int i = 0; i < list.getAdapter().getItemCount() - 1; i++) {
            View row = row(list, i);
            if (name.equals(((TextView) row.findViewById(R.id.item_member_name)).getText().toString())) {
                return row;
            }
        }
        // Null when no member row shows the name, which lets callers await a removal as well as an
        // addition.
        return null;
    }

    private BooksType saveBookThroughScreen(Intent intent, String name) throws Exception {
        // Saves a book under that name and returns the book from the result intent. It returns
        // null when a toast appeared before the screen finished, which is how a refused name ends.
        final AddBookTypeActivity screen = start(AddBookTypeActivity.class, intent);
        ((EditText) screen.findViewById(R.id.et_book_name)).setText(name);
        click(screen, R.id.add_modify_book);
        // Either a finish or any toast ends the wait, so a refusal is caught whatever its text.
        await(() -> screen.isFinishing() || ShadowToast.getLatestToast() != null);
        return screen.isFinishing() ? (BooksType) shadowOf(screen).getResultIntent().getParcelableExtra("PARAM_BOOK_TYPE") : null;
    }

    private BooksType storedBook(String id) {
        // Reads the book back from the database, blocking for the first value the DAO's observable
        // emits.
        return RepositoryProvider.getInstance().getBooksTypeDao().loadBooksTypeById(context, id).toBlocking().first();
    }

    @Test
    public void newBookWithColourAndSceneIsSavedAndADuplicateNameRefused() throws Exception {
        final AddBookTypeActivity screen = start(AddBookTypeActivity.class, AddBookTypeActivity.newIntent(context, null, false));
        // A new book starts on the scene shown as 日常.
        assertEquals("日常", ((TextView) screen.findViewById(R.id.tv_book_parent)).getText().toString());
        click(screen, R.id.rl_book_color);
        final ColorCardListActivity[] colors = new ColorCardListActivity[1];
        runChild(screen, ColorCardListActivity.class, () -> {
            GridView grid = (GridView) colors[0].findViewById(R.id.color_card_list);
            // Picks grid position 1; the colour stored for it, checked below, is
            // "#5aa7f7,#7cc0fa".
            grid.performItemClick(null, 1, 1);
            return null;
        }, colors);
        click(screen, R.id.rl_book_parent);
        final BooksParentListActivity[] scenes = new BooksParentListActivity[1];
        runChild(screen, BooksParentListActivity.class, () -> {
            // Picks row 2 of the scene list, which the test expects to be stored as parent type 4.
            clickRow((RecyclerView) scenes[0].findViewById(R.id.rv_book_parent), 2);
            click(scenes[0], R.id.complete);
            return null;
        }, scenes);
        ((EditText) screen.findViewById(R.id.et_book_name)).setText("旅行账本");
        click(screen, R.id.add_modify_book);
        // Saving is asynchronous, so the result is read only once the screen has finished.
        await(screen::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        BooksType result = shadowOf(screen).getResultIntent().getParcelableExtra("PARAM_BOOK_TYPE");
        BooksType stored = storedBook(result.getBooksId());
        assertEquals("旅行账本", stored.getName());
        assertEquals("#5aa7f7,#7cc0fa", stored.getColor());
        assertEquals(4, stored.getParentType());

        // A second book with the same name is refused: the toast comes before any finish, so the
        // helper returns null.
        assertEquals(null, saveBookThroughScreen(AddBookTypeActivity.newIntent(context, null, false), "旅行账本"));
        assertEquals("已存在同名的账本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void currentBookIsEditedFromTheAccountPageAndKeepsItsId() throws Exception {
        // Read before the account page opens, to show afterwards that editing keeps the book's id.
        String booksId = JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId();
        MainActivity main = start(MainActivity.class, new Intent(context, MainActivity.class));
        click(main, R.id.tab_account);
        click(main, R.id.account_book_edit);
        // The account page opens the book screen with a plain start, so its intent comes from
        // getNextStartedActivity and the edit is saved through the same helper as a new book.
        BooksType edited = saveBookThroughScreen(shadowOf(main).getNextStartedActivity(), "家用账本");
        assertEquals(booksId, edited.getBooksId());
        assertEquals("家用账本", storedBook(booksId).getName());
    }

    private List<Member> activeMembers() {
        return RepositoryProvider.getInstance().getMemberDao().loadActiveMembers(context, JZApp.getCurrentUser()).toBlocking().first();
    }

    private Member memberNamed(String name) {
        for (Member m : activeMembers()) {
            if (name.equals(m.getName())) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void memberIsAddedRenamedAndRemoved() throws Exception {
        final MemberManageActivity manage = start(MemberManageActivity.class, new Intent(context, MemberManageActivity.class));
        final RecyclerView list = (RecyclerView) manage.findViewById(R.id.member_list);
        // The list shows one row per active member plus the add row, so it is ready when it has
        // before + 1 items.
        final int before = activeMembers().size();
        await(() -> list.getAdapter().getItemCount() == before + 1);

        clickRow(list, before); // the "添加成员" row
        // The add screen is opened with a plain start, and the test builds it from the recorded
        // intent.
        final AddMemberActivity add = start(AddMemberActivity.class, shadowOf(manage).getNextStartedActivity());
        ((EditText) add.findViewById(R.id.member_name)).setText("老王");
        ((GridView) add.findViewById(R.id.member_color_list)).performItemClick(null, 3, 3);
        // Colour grid position 3 was clicked, which the test expects to be stored as "#51CF66".
        click(add, R.id.member_ok);
        await(add::isFinishing);
        assertEquals("#51CF66", memberNamed("老王").getColor());
        // The list picks up the new member by itself once the add screen has finished.
        await(() -> memberRow(list, "老王") != null);

        // A long press puts the list into edit mode, and its edit button text becomes 完成. Only
        // then does a row click open the rename screen with the current name filled in.
        memberRow(list, "老王").performLongClick();
        await(() -> "完成".equals(((TextView) manage.findViewById(R.id.member_edit)).getText().toString()));
        memberRow(list, "老王").performClick();
        final AddMemberActivity rename = start(AddMemberActivity.class, shadowOf(manage).getNextStartedActivity());
        EditText name = (EditText) rename.findViewById(R.id.member_name);
        assertEquals("老王", name.getText().toString());
        name.setText("王叔");
        click(rename, R.id.member_ok);
        await(rename::isFinishing);
        await(() -> memberRow(list, "王叔") != null);
        // The rename replaces the name, so 老王 is no longer among the active members.
        assertEquals(null, memberNamed("老王"));

        // The row's delete button removes the member from both the list and the active members.
        memberRow(list, "王叔").findViewById(R.id.item_member_delete).performClick();
        await(() -> memberRow(list, "王叔") == null);
        assertEquals(null, memberNamed("王叔"));
    }

    @Test
    public void overLongMemberNameIsCutWithAToast() {
        AddMemberActivity add = start(AddMemberActivity.class, AddMemberActivity.newIntent(context, null));
        EditText name = (EditText) add.findViewById(R.id.member_name);
        // Seven characters are cut to the first five as they are entered, with a toast, and the
        // screen stays open.
        name.setText("一二三四五六七");
        assertEquals("一二三四五", name.getText().toString());
        assertEquals("只能输入5个字哦", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
    }

    @Test
    public void emptyOrLongBookNameAndDuplicateMemberNameAreRefused() throws Exception {
        AddBookTypeActivity book = start(AddBookTypeActivity.class, AddBookTypeActivity.newIntent(context, null, false));
        // An empty name is refused at once with a toast, before anything is saved.
        click(book, R.id.add_modify_book);
        assertEquals("请输入账本名称", ShadowToast.getTextOfLatestToast());
        ((EditText) book.findViewById(R.id.et_book_name)).setText("一二三四五六");
        // Six characters exceed the book-name limit; the expected toast text comes from a string
        // resource.
        click(book, R.id.add_modify_book);
        assertEquals(context.getString(R.string.book_name_length_limit_tost), ShadowToast.getTextOfLatestToast());
        assertFalse(book.isFinishing());

        final AddMemberActivity add = start(AddMemberActivity.class, AddMemberActivity.newIntent(context, null));
        ((EditText) add.findViewById(R.id.member_name)).setText("爱人"); // a default member
        click(add, R.id.member_ok);
        // The duplicate is found only after the save is tried off the main thread, so the test
        // waits for the toast instead of reading it at once.
        await(() -> "添加成员失败：不能添加同名成员".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());
    }
}
