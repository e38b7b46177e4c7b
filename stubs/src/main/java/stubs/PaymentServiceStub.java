// Stands in for the payment web service (billing) that the CBK Go client asks, over a web socket, for the
// state of a payment it sent to the shop (com.ixdaria.alrero.WsSession, PaymentStatusClient): <url>/id
// answers RequestSessionId with a new session ID (ResponseSessionId); <url>/<session ID> answers
// RequestCbkGoPaymentStatus with the state of the invoice's order in ShopStub (ResponseCbkGoPaymentStatus,
// return code 0 paid with the order's price, 2 pending while unpaid, 1 no such order). The orders are
// ShopStub's: nothing here makes one paid (only ShopStub.setPaid, which a test calls). It listens on
// 127.0.0.1; the client finds it through the setting CbkGo.WebServiceUrl.debug (WebServiceUrls), e.g.
// -DCbkGo.WebServiceUrl.debug=http://127.0.0.1:<port>.
package stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpointConfig;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.websocket.server.WsSci;
import org.json.JSONObject;

public final class PaymentServiceStub
{
    private final ShopStub shop;
    private final Tomcat tomcat = new Tomcat();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final java.nio.file.Path base = Files.createTempDirectory("payment-ws");

    public PaymentServiceStub(ShopStub shop) throws Exception
    {
        this.shop = shop;
        tomcat.setBaseDir(base.toString());
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context ctx = tomcat.addContext("", null);
        ctx.addServletContainerInitializer(new WsSci(), null);
        Tomcat.addServlet(ctx, "none", new javax.servlet.http.HttpServlet() {});   // a mapped request reaches the web-socket filter
        ctx.addServletMappingDecoded("/", "none");
        tomcat.start();
        ServerContainer container = (ServerContainer) ctx.getServletContext().getAttribute(ServerContainer.class.getName());
        container.addEndpoint(ServerEndpointConfig.Builder.create(Service.class, "/{path}").configurator(new ServerEndpointConfig.Configurator()
        {
            @Override
            public <T> T getEndpointInstance(Class<T> type)
            {
                return type.cast(new Service());
            }
        }).build());
    }

    /** The URL the client's setting names. */
    public String getUrl() { return "http://127.0.0.1:" + tomcat.getConnector().getLocalPort(); }

    public void stop() throws Exception
    {
        tomcat.stop();
        tomcat.destroy();
        try (java.util.stream.Stream<java.nio.file.Path> all = Files.walk(base))
        {
            all.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    /** One socket: a session-ID request on /id, a payment-status request on /<session ID>. */
    private final class Service extends Endpoint
    {
        @Override
        public void onOpen(Session socket, EndpointConfig config)
        {
            String path = socket.getPathParameters().get("path");
            socket.addMessageHandler(String.class, (MessageHandler.Whole<String>) text -> answer(socket, path, new JSONObject(text)));
        }

        private void answer(Session socket, String path, JSONObject request)
        {
            try
            {
                JSONObject answer = new JSONObject();
                if ("id".equals(path) && "RequestSessionId".equals(request.optString("type")))
                {
                    String id = UUID.randomUUID().toString();
                    sessions.add(id);
                    answer.put("type", "ResponseSessionId").put("sessionId", id);
                }
                else if (sessions.contains(path) && "RequestCbkGoPaymentStatus".equals(request.optString("type")))
                {
                    ShopStub.Order o = shop.getOrder(request.optString("invoiceId"));
                    answer.put("type", "ResponseCbkGoPaymentStatus")
                        .put("returnCode", o == null ? 1 : o.isPaid() ? 0 : 2)
                        .put("message", o == null ? "Invoice id not found" : o.isPaid() ? shop.getPrice(o) : "UNPAID");
                }
                else
                {
                    socket.close(new CloseReason(CloseReason.CloseCodes.VIOLATED_POLICY, "Unknown session or request"));
                    return;
                }
                socket.getBasicRemote().sendText(answer.toString());
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }
}
