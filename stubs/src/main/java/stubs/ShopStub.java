// Stands in for the shop pages of the backup server (/sms/api/*.do) that the CBK Go client's
// BuyManager calls: GetPlanInfo (the catalog in <data>/shop/plans.json, in the plan-info JSON the
// client reads), SendPayment (opens an order with an invoice id and a payment page), GetReceiptDates
// (the paid orders) and the payment page /sms/pay/<invoice>. Requests come encrypted with the shared
// server key (system property com.ixdaria.afc.util.CipherUtil.key), answers go back encrypted with
// the key each request carries, as the client's shop parsers read them. The payment web service's
// stand-in (PaymentServiceStub) reports the state of these orders. Every order stays UNPAID:
// only setPaid, which a test calls, marks one paid. The account is checked against the backup
// server's accounts (headers X-RSW-custom-encode-username/password).
package stubs;

import com.alrero.backupcmd.Settings;
import com.alrero.backupcmd.ByteCodec;
import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.shop.AbstractShopReqApi;
import com.ixdaria.afc.shop.AbstractShopRespApi;
import com.ixdaria.afc.shop.bean.RequestCbkGoPayment;
import com.ixdaria.afc.shop.bean.ResponseCbkGoPaymentToClient;
import com.ixdaria.afc.shop.bean.ResponseCbkGoPlanInfo;
import com.ixdaria.afc.shop.bean.ResponseCbkGoReceiptDates;
import com.ixdaria.afc.shop.bean.ResponseCbkGoReceiptInfo;
import com.ixdaria.afc.util.CipherUtil;
import com.sun.net.httpserver.HttpExchange;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;

public final class ShopStub
{
    /** An order: who placed it, for which package and plan, and whether it is paid. */
    public static final class Order
    {
        public final String invoiceId, login, packageCode, plan;
        volatile String paidDate;
        Order(String invoiceId, String login, String packageCode, String plan)
        {
            this.invoiceId = invoiceId;
            this.login = login;
            this.packageCode = packageCode;
            this.plan = plan;
        }
        public boolean isPaid() { return paidDate != null; }
    }

    private final File data;
    private final BackupServerStub server;
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Random random = new Random();

    ShopStub(File data, BackupServerStub server)
    {
        this.data = data;
        this.server = server;
    }

    public synchronized Order getOrder(String invoiceId) { return orders.get(invoiceId); }

    public synchronized List<Order> getOrders() { return new ArrayList<>(orders.values()); }

    /** Marks the order paid. Only a test calls this: the shop itself never takes a payment here. */
    public synchronized void setPaid(String invoiceId)
    {
        orders.get(invoiceId).paidDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** The price of the order's plan in the catalog (<data>/shop/plans.json), as the payment service reports a paid order. */
    synchronized String getPrice(Order o) throws IOException
    {
        org.json.JSONArray packages = new org.json.JSONObject(new String(Files.readAllBytes(new File(data, "shop/plans.json").toPath()), StandardCharsets.UTF_8)).getJSONArray("packages");
        for (int i = 0; i < packages.length(); i++)
            if (o.packageCode.equals(packages.getJSONObject(i).getString("code")))
                return packages.getJSONObject(i).getJSONObject("prices").optString(o.plan, "");
        return "";
    }

    /** Answers one request under /sms/; the caller holds the server's lock. */
    void handle(HttpExchange ex, byte[] body) throws IOException
    {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/sms/pay/"))
        {
            Order o = getOrder(path.substring("/sms/pay/".length()));
            StubHttp.send(ex, o == null ? 404 : 200, "text/html; charset=UTF-8", utf8(o == null ? "No such order"
                : "<html><body>Order " + BackupServerStub.esc(o.invoiceId) + ": " + (o.isPaid() ? "PAID" : "UNPAID") + "</body></html>"));
            return;
        }
        String user = header(ex, "username"), pwd = header(ex, "password");
        if (!server.login(user, pwd))
        {
            StubHttp.send(ex, 401, "text/plain", utf8("Invalid username or password: " + user));
            return;
        }
        AbstractShopReqApi req;
        try
        {
            String content = StubHttp.query(new String(body, StandardCharsets.UTF_8), true).get("content");
            Settings s = new Settings();
            s.read(new ByteArrayInputStream(ByteCodec.decode(CipherUtil.decrypt(System.getProperty(CipherUtil.KEY_PROPERTY), content))));
            req = (AbstractShopReqApi) s.getKeys().iterator().next();
        }
        catch (Exception e)
        {
            StubHttp.send(ex, 400, "text/plain", utf8("Unreadable shop request: " + e));
            return;
        }
        String action = path.substring(path.lastIndexOf('/') + 1).replace(".do", "");
        long rid = req.getFraudproofRandomNumber(), now = System.currentTimeMillis();
        AbstractShopRespApi resp;
        switch (action)
        {
            case "GetPlanInfo":
                File plans = new File(data, "shop/plans.json");
                resp = plans.exists() ? new ResponseCbkGoPlanInfo("OK", new String(Files.readAllBytes(plans.toPath()), StandardCharsets.UTF_8), rid, now, "")
                    : new ResponseCbkGoPlanInfo("ERROR", "No plans are offered.", rid, now, "");
                break;
            case "SendPayment":
                RequestCbkGoPayment pay = (RequestCbkGoPayment) req;
                String invoice;
                synchronized (this)
                {
                    invoice = "INV-" + (orders.size() + 1) + "-" + Integer.toHexString(random.nextInt(0x10000));
                    orders.put(invoice, new Order(invoice, user, pay.getPackage(), pay.getPlan()));
                }
                resp = new ResponseCbkGoPaymentToClient("OK", "", rid, now, invoice,
                    "http://" + server.getHost() + ":" + server.getPort() + "/sms/pay/" + invoice);
                break;
            case "GetReceiptDates":
                ResponseCbkGoReceiptDates dates = new ResponseCbkGoReceiptDates("OK", "", rid, now);
                for (Order o : getOrders())
                    if (o.isPaid() && o.login.equals(user)) dates.addResponseDate(receipt(o));
                resp = dates;
                break;
            default:
                StubHttp.send(ex, 404, "text/plain", utf8("No such shop call: " + action));
                return;
        }
        Settings out = new Settings();
        out.addRootKey(resp);
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        out.write(xml);
        try
        {
            byte[] enc = CipherUtil.encrypt(req.getRespEncryptKey(), ByteCodec.encode(xml.toByteArray()).getBytes(StandardCharsets.UTF_8));
            StubHttp.send(ex, 200, "text/plain", utf8(ByteCodec.encode(enc)));
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }
    }

    /** The receipt of a paid order, as the client reads it. */
    private static ResponseCbkGoReceiptInfo receipt(Order o)
    {
        org.jdom.Element e = new org.jdom.Element("Key").setAttribute("name", ResponseCbkGoReceiptInfo.class.getName());
        String[][] values = {{"paid-date", o.paidDate}, {"invoice-id", o.invoiceId}, {"delivery-status", "PAID"}};
        for (String[] v : values)
            e.addContent(new org.jdom.Element("Value").setAttribute("name", v[0]).setAttribute("type", "string").setAttribute("data", v[1]));
        try
        {
            return (ResponseCbkGoReceiptInfo) Key.fromElement(e);
        }
        catch (Exception x)
        {
            throw new IllegalStateException(x);
        }
    }

    private static String header(HttpExchange ex, String name)
    {
        String v = ex.getRequestHeaders().getFirst("X-RSW-custom-encode-" + name);
        return v == null ? null : StubHttp.decode(v, false);
    }

    private static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }
}
