/*
 * Exercises BuyManager against ShopStub, served by BackupServerStub, for a profile copied from the
 * example home. The test first finds no catalogue, then writes plans.json and parses the returned
 * message into packages. It sends a payment and checks the resulting order and its payment page,
 * then checks that receipts appear only once the test marks the order paid. A BuyManager built
 * after the password is changed is refused. The cipher key property is set for the whole test and
 * cleared in finally along with the server.
 */
package com.ixdaria.cloudbackogo.util.buy;

import static org.junit.jupiter.api.Assertions.*;

import com.ixdaria.afc.shop.bean.ResponseCbkGoPlanInfo;
import com.ixdaria.afc.shop.bean.ResponseCbkGoPlanInfo.Package;
import com.ixdaria.afc.shop.bean.ResponseCbkGoPlanInfo.PackageSortByOption;
import com.ixdaria.afc.util.CipherUtil;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cloud.ServerSettings;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.BackupServerStub;
import stubs.ShopStub;

/**
 * The yearly-subscription purchase of the CBK Go client through BuyManager against the shop
 * stand-in: plans load, a payment opens an order that stays unpaid until the test marks it paid,
 * receipts list paid orders only, and an unconfigured shop is refused.
 */
class BuyManagerTest
{
    @TempDir
    Path tmp;

    @Test
    void plansPaymentStaysUnpaidAndReceipts() throws Exception
    {
        // Files.walk yields each directory before its contents, and Files.copy of a directory
        // creates an empty one, so the copy rebuilds the example tree under home.
        Path example = Path.of("cbhome-example"), home = tmp.resolve("home");
        try (java.util.stream.Stream<Path> all = Files.walk(example))
        {
            for (Path p : (Iterable<Path>)all::iterator)
                Files.copy(p, home.resolve(example.relativize(p).toString()));
        }
        Path data = Files.createDirectories(tmp.resolve("obs"));
        BackupServerStub server = new BackupServerStub(0, data.toFile());
        server.addUser("demo", "secret");
        // The same shared key is set here as in the client start test.
        System.setProperty(CipherUtil.KEY_PROPERTY, "test-shared-key");
        try
        {
            // The project reads the copied home, with its user settings under home/user; the
            // profile is then pointed at the stub, with the password the stub's user was added
            // with.
            ProjectInfo info = new ProjectInfo(home.toString(), home.resolve("user").toString(), false, false);
            UserProfile profile = info.getProfile();
            profile.setServerSettings(new ServerSettings("127.0.0.1", server.getPort(), false));
            profile.setPassword("secret");
            BuyManager buy = new BuyManager("cbp", info);

            // Before plans.json exists, the shop answers with an error, and getPlanInfo returns
            // null.
            assertNull(buy.getPlanInfo(), "no catalog: the shop's error answer is refused");

            Files.createDirectories(data.resolve("shop"));
            Files.writeString(data.resolve("shop/plans.json"), "{\"packages\":["
                + "{\"code\":\"100GB_5ACC_DRIVE\",\"storage-gb\":100,\"m365-accounts\":5,\"drive\":true,\"recommended\":true,\"prices\":{\"ONE_YEAR\":99,\"TWO_YEAR\":179}},"
                + "{\"code\":\"50GB_1ACC_NODRIVE\",\"storage-gb\":50,\"m365-accounts\":1,\"prices\":{\"ONE_YEAR\":49}}]}");
            ResponseCbkGoPlanInfo plans = buy.getPlanInfo();
            Map<String, Package> packages;
            // The plan info's message is the catalogue JSON; Package.parse maps it by package
            // code, so the TWO_YEAR price of 100GB_5ACC_DRIVE reads back as 179.
            try (InputStream in = new ByteArrayInputStream(plans.getMessage().getBytes(StandardCharsets.UTF_8)))
            {
                packages = Package.parse(in, true, new PackageSortByOption());
            }
            assertEquals(2, packages.size());
            assertEquals(179, packages.get("100GB_5ACC_DRIVE").getPlanPrices().get("TWO_YEAR"));

            // The order is found by the payment's invoice id, carries the signed-in login and
            // package code, and starts unpaid; the payment's path is a URL whose page says UNPAID.
            BuyManager$ResponseCbkGoPayment payment = buy.sendPayment("100GB_5ACC_DRIVE", "ONE_YEAR", true, "Ann Lee", "ann@example.com", null, null);
            ShopStub.Order order = server.getShop().getOrder(payment.getInvoiceId());
            assertEquals("demo", order.login);
            assertEquals("100GB_5ACC_DRIVE", order.packageCode);
            assertFalse(order.isPaid());
            try (InputStream page = new URL(payment.getPath()).openStream())
            {
                assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("UNPAID"));
            }
            // Receipts list only paid orders: none until setPaid marks this one, then exactly one.
            assertTrue(buy.getReceiptDates().getResponseDates().isEmpty(), "nothing is paid by the shop itself");

            server.getShop().setPaid(payment.getInvoiceId());
            assertEquals(1, buy.getReceiptDates().getResponseDates().size());

            // A manager built after the password changes is refused when it sends a payment.
            profile.setPassword("wrong");
            BuyManager refused = new BuyManager("cbp", info);
            assertThrows(Exception.class, () -> refused.sendPayment("100GB_5ACC_DRIVE", "ONE_YEAR", false, null, null, null, null));
        }
        finally
        {
            System.clearProperty(CipherUtil.KEY_PROPERTY);
            server.stop();
        }
    }
}
