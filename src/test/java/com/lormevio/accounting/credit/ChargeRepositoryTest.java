/*
 * Exercises the charge service, scheduled transfer cycles, auto charge configs and the charge
 * image queue on the shared test base, which supplies the provider, context, user and account
 * helpers. The two helpers build an unsaved charge dated now and a member split whose member id is
 * the user id plus a suffix. A charge's splits must be set before it is saved. Deleted charges and
 * splits keep their rows with operation type 2, and the tests read such columns back directly.
 */
package com.lormevio.accounting.credit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.ChargeImage;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.repo.AutoConfigDao;
import com.lormevio.accounting.repo.ChargeImageDao;
import com.lormevio.accounting.repo.TransferCycleService;
import com.lormevio.accounting.repo.UserChargeService;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;

/** Charges with their member split, transfers, scheduled transfers, auto charges and the image queue. */
public class ChargeRepositoryTest extends RepoTestBase {

    /**
     * Dated now and not saved; the caller adds splits before saving.
     */
    private UserCharge charge(String id, String bill, FundAccount fund, double money) {
        UserCharge c = new UserCharge(id);
        c.setUser(user);
        c.setBillType(new BillType(bill));
        c.setFundAccount(fund);
        c.setMoney(money);
        c.setDate(new Date());
        return c;
    }

    /**
     * Each split is dated now and records member uid plus suffix's share of the charge.
     */
    private MemberCharge split(UserCharge c, String member, double money) {
        return new MemberCharge(c, new Member(uid + member), money, new Date(), 0, 0);
    }

    @Test
    public void chargeWithMemberSplitMovesTheFundBalance() throws Exception {
        UserChargeService charges = rp.getUserChargeService();
        FundAccount cash = fund("-1");
        UserCharge c = charge("c1", "1001", cash, 30);
        c.setMemberCharges(Arrays.asList(split(c, "-0", 20), split(c, "-1", 10)));
        // Three rows are written: the charge and its two splits, whose 20 + 10 matches the 30
        // spent.
        assertEquals(3, (int) get(charges.addOrModifyChargeRecord(ctx, c, false)));
        // The expense takes 30 from the cash account.
        assertEquals(-30, balance("-1"), 0.001);

        c = get(charges.getChargeRecord(ctx, "c1"));
        assertEquals(2, c.getMemberCharges().size());
        c.setMoney(50);
        c.setMemberCharges(Arrays.asList(split(c, "-2", 50)));
        // The expected count adds the charge, the two earlier splits and the one new split.
        assertEquals(1 + 2 + 1, (int) get(charges.modifyChargeRecord(ctx, c)));
        // The balance follows the edit to 50 rather than adding 50 to the old 30.
        assertEquals(-50, balance("-1"), 0.001);
        // The single remaining split stores 50; the cast to int lets it compare as text without a
        // decimal part.
        assertEquals("50", col(MemberCharge.class, "cast(imoney as int)", "ichargeid", "c1"));

        get(charges.deleteChargeRecord(ctx, c));
        // Deleting reverses the expense, and both the split and the charge keep their rows with
        // operation type 2.
        assertEquals(0, balance("-1"), 0.001);
        assertEquals("2", col(MemberCharge.class, "operatortype", "ichargeid", "c1"));
        assertEquals(2, get(charges.getChargeRecord(ctx, "c1")).getOperationType());
    }

    @Test
    public void transferAndScheduledTransferMoveBothAccounts() throws Exception {
        UserChargeService charges = rp.getUserChargeService();
        // One charge is written on each side of the transfer.
        assertEquals(2, (int) get(charges.addTransferCharges(ctx, user, fund("-1"), fund("-2"), "to bank", 100)));
        assertEquals(-100, balance("-1"), 0.001);
        assertEquals(100, balance("-2"), 0.001);

        TransferCycleService cycles = rp.getTransferCycleService();
        TransferCycle cycle = json(TransferCycle.class, "{'icycleid':'cy','cuserid':'{u}','icycletype':-1,"
                + "'ctransferoutid':'{u}-2','ctransferinid':'{u}-1','imoney':40,'cbegindate':'2025-01-01 00:00:00.000'}");
        cycle.restoreForeignId();
        // The begin date has passed, so saving runs the first transfer at once and account -2
        // drops from 100 to 60.
        assertEquals(3, (int) get(cycles.saveTransferCycle(ctx, cycle)));
        assertEquals(60, balance("-2"), 0.001);
        // Editing a cycle finds its latest pair by the cid prefix "cy-" (it found none before: LIKE without %).
        assertEquals(3, (int) get(cycles.updateTransferCycle(ctx, cycle, false)));
        // After the save and the update, four charges carry cid cy-1.
        assertEquals(4, get(cycles.getUserChargesByCycleId(ctx, "cy-1")).size());
        get(cycles.deleteTransferCycle(ctx, cycle));
        // Deleting leaves the user with no cycles.
        assertTrue(get(cycles.getAllTransferCycles(ctx, user)).isEmpty());
    }

    @Test
    public void autoChargeConfigsAreKeptAndEndWithTheirBook() throws Exception {
        AutoConfigDao configs = rp.getAutoConfigDao();
        // The config id and bill date are filled in by String.format.
        String row = "{'iconfigid':'%s','cuserid':'{u}','ifunsid':'{u}-1','ibillid':'1001','cbooksid':'bk',"
                + "'imoney':9,'itype':0,'istate':1,'cbilldate':'%s'}";
        // a1 is already due; a2 is dated far ahead.
        AutoConfig due = json(AutoConfig.class, String.format(row, "a1", "2025-01-01 00:00:00.000"));
        due.restoreForeignId();
        AutoConfig later = json(AutoConfig.class, String.format(row, "a2", "2999-01-01 00:00:00.000"));
        later.restoreForeignId();
        assertEquals(1, (int) get(configs.saveAutoConfig(ctx, due)));
        assertEquals(1, (int) get(configs.saveAutoConfigs(ctx, Arrays.asList(later))));
        // Only a1 has a bill date up to now.
        assertEquals(1, get(configs.loadAutoConfigsByUserDate(ctx, user, new Date())).size());
        // Both configs belong to account -1.
        assertEquals(2, get(configs.loadAutoConfigsByFundAccount(ctx, fund("-1"))).size());
        assertEquals(1, (int) get(configs.updateAutoConfig(ctx, later)));
        // Updating marks the row with operation type 1.
        assertEquals("1", col(AutoConfig.class, "operatortype", "iconfigid", "a2"));
        assertEquals(1, (int) get(configs.deleteAutoConfig(ctx, later)));
        // After its delete, a2 is no longer among the user's config ids.
        assertEquals(Arrays.asList("a1"), get(configs.loadAutoConfigIdsByUser(ctx, user)));

        // Deleting the book ends its configs with a new version, so sync sends the delete.
        long before = get(rp.getBaseRepository().getCurrentVersion(ctx, uid));
        BooksType book = new BooksType("bk");
        book.setUser(user);
        get(rp.getBooksTypeDao().deleteBooksType(ctx, book));
        // Both configs, a2 included, carry a version after that point, so loading since then
        // returns them.
        assertEquals(2, get(configs.loadAutoConfigsByUserSince(ctx, user, before)).size());
        // The loaded lists exclude the ended configs and deleteAutoConfigsByUser finds none, yet
        // deleteAutoConfigs still removes both rows.
        assertTrue(get(configs.loadAutoConfigsByUser(ctx, user)).isEmpty());
        assertEquals(0, (int) get(configs.deleteAutoConfigsByUser(ctx, user)));
        assertEquals(2, configs.deleteAutoConfigs(ctx, user));
    }

    @Test
    public void chargeImageQueueWritesTheFileNameIntoTheCharge() throws Exception {
        // The image is tied to a saved charge with the same id.
        UserCharge c = charge("c2", "1001", fund("-1"), 5);
        c.setMemberCharges(Arrays.asList(split(c, "-0", 5)));
        get(rp.getUserChargeService().addOrModifyChargeRecord(ctx, c, false));
        ChargeImageDao images = rp.getChargeImageDao();
        ChargeImage image = new ChargeImage();
        image.setImageId("c2");
        image.setImageName("/sdcard/jz/c2.jpg");
        image.setThumbImageName("/sdcard/jz/c2_thumb.jpg");
        // Two rows are written, and the charge's image fields take the bare file names without the
        // directory.
        assertEquals(2, (int) get(images.saveChargeImage(ctx, image)));
        assertEquals("c2.jpg", col(UserCharge.class, "cimgurl", "ichargeid", "c2"));
        assertEquals("c2_thumb.jpg", col(UserCharge.class, "thumburl", "ichargeid", "c2"));

        // The queue holds the image until its upload is marked done.
        assertEquals(1, get(images.loadChargeImages(ctx)).size());
        assertTrue(get(images.deleteUploadedChargeImage(ctx, "c2")));
        assertTrue(get(images.loadChargeImages(ctx)).isEmpty());
        // With its row gone both lookups answer plainly (they threw).
        assertFalse(get(images.deleteUploadedChargeImage(ctx, "c2")));
        assertNull(get(images.loadChargeImageForUpload(ctx, "c2")));
    }
}
