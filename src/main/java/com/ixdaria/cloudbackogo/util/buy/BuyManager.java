/*
 * Talks to a shop server over HTTP for the user in the project's profile: it fetches plan info,
 * sends a payment, fetches receipt dates and downloads invoice HTML. Host, port, protocol, UUID
 * and two encoded credential headers are fixed in the constructor and reused by every request.
 * Most calls capture the time, generate a key, serialize a request to XML under a content
 * parameter, post it, then parse the reply with that key and check its time and status. Streams
 * are closed in finally blocks, and failures are logged and then rethrown or turned into null.
 */
package com.ixdaria.cloudbackogo.util.buy;

import com.ixdaria.afc.cloud.obs.HeaderEncoder;
import com.ixdaria.afc.shop.AbstractShopReqApi;
import com.ixdaria.afc.shop.ShopReqParser;
import com.ixdaria.afc.shop.ShopRespParser;
import com.ixdaria.afc.shop.bean.RequestBillingAddress;
import com.ixdaria.afc.shop.bean.RequestCbkGoPayment;
import com.ixdaria.afc.shop.bean.RequestCbkGoPlanInfo;
import com.ixdaria.afc.shop.bean.RequestCbkGoReceiptDates;
import com.ixdaria.afc.shop.bean.ResponseCbkGoPaymentToClient;
import com.ixdaria.afc.shop.bean.ResponseCbkGoPlanInfo;
import com.ixdaria.afc.shop.bean.ResponseCbkGoReceiptDates;
import com.ixdaria.afc.util.StringCipher;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.alrero.PathUtil;
import com.ixdaria.alrero.HttpUtil;
import com.ixdaria.alrero.ShopException;
import com.ixdaria.alrero.AbstractShopManager;
import com.ixdaria.alrero.ShopRequestUtil;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.cxp.cloud.ProxySettings;
import com.ixdaria.obx.cxp.cloud.ServerSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class BuyManager extends AbstractShopManager
{
	/**
	 * The LinkedHashMap keeps the username header ahead of the password header, and the same map
	 * goes out with every request.
	 */
	private HashMap<String, String> headers = new LinkedHashMap<String, String>();
	private String uuid;
	private String host;
	private String port;
	private String protocol;
	
	/**
	 * The super call reads info.getUserProfile() before any check, so a null info fails with a
	 * NullPointerException there. A null profile passes null proxy settings to the parent before
	 * the check below throws.
	 */
	public BuyManager(String ID, ProjectInfo info)
	{
		super(ID, "", "", info.getUserProfile() != null ? info.getUserProfile().getProxySettings() : null, info.getSystemLogger());
		
		UserProfile profile = info.getUserProfile();
		if (profile == null)
			throw new RuntimeException("[BuyManager] User profile is null.");
		
		final ServerSettings server = profile.getServerSettings();
		if (server == null)
			throw new RuntimeException("[BuyManager] Server settings is null.");
		
		this.uuid = profile.getUUID();
		if (uuid == null)
			throw new RuntimeException("[BuyManager] UUID is null.");
		
		this.host = server.getHost();
		// The port becomes text, for example 443 becomes "443". The protocol depends only on the
		// SSL flag, not on the port.
		this.port = String.valueOf(server.getPort());
		this.protocol = server.isSSLEnabled() ? "https" : "http";
		// Each header value is encoded with its own header name passed alongside the plain profile
		// value.
		headers.put("X-RSW-custom-encode-username", HeaderEncoder.encode("X-RSW-custom-encode-username", profile.getName()));
		headers.put("X-RSW-custom-encode-password", HeaderEncoder.encode("X-RSW-custom-encode-password", profile.getPassword()));
	}
	
	/**
	 * Stamps the UUID read from the profile onto a request.
	 */
	@Override
	protected void applyUuid(AbstractShopReqApi req)
	{
		req.setUUID(uuid);
	}
	
	/**
	 * Any exception from the HTTP call is logged with the host and swallowed, so callers get null
	 * and must check for it. The sendRequest override below lets IOException escape instead.
	 */
	@Override
	protected InputStream sendSecureRequest(ProxySettings proxy, String url, HashMap params)
	{
		InputStream is;
		
		try
		{
			is = HttpUtil.sendRequest(proxy, host, port, PathUtil.resolve(url), params, headers, protocol, true);
		}
		catch (Exception e)
		{
			logger.error("BuyManager.sendRequestSmsSecureHost", "Buy", ObcRes.messages.getMessage("BUY_CONNECTION_FAILED", host, e.getMessage()));
			is = null;
		}
		
		return is;
	}
	
	/**
	 * This is the same call as sendSecureRequest but without the catch, so failures reach the
	 * caller.
	 */
	@Override
	protected InputStream sendRequest(ProxySettings proxy, String url, HashMap params) throws IOException
	{
		return HttpUtil.sendRequest(proxy, host, port, PathUtil.resolve(url), params, headers, protocol, true);
	}
	
	/**
	 * Returns null when no stream comes back or the reply fails to parse or validate, because both
	 * helpers log and return null. Exceptions raised while building or serializing the request are
	 * logged here and rethrown.
	 */
	public ResponseCbkGoPlanInfo getPlanInfo() throws IOException
	{
		// The time is captured before the request and handed to the parser so the time in the
		// reply can be checked against it.
		final long currentTime = ShopRequestUtil.currentTime();
		
		InputStream is = null;
		byte[] key = null;
		ResponseCbkGoPlanInfo resp = null;
		
		try
		{
			// A fresh key is made on each call; the same bytes go into the request and are needed
			// again to parse the reply.
			key = ShopRequestUtil.generateKey();
			is = requestPlanInfo(key, currentTime);
			
			if (is != null)
			{
				resp = parsePlanInfo(is, key, currentTime);
			}
		}
		catch (Exception e)
		{
			logger.error("BuyManager.getPlanInfo", "Buy", "Failed to get plan info. Reason=" + e.getMessage());
			throw e;
		}
		finally
		{
			if (is != null)
			{
				is.close();
			}
		}
		
		return resp;
	}
	
	private InputStream requestPlanInfo(byte[] key, long currentTime) throws IOException
	{
		// id, userName, password and proxySettings are inherited, and both the captured time and
		// the current clock time are sent.
		RequestCbkGoPlanInfo req = new RequestCbkGoPlanInfo(id, userName, uuid, password, ObcRes.getLanguage(), key, currentTime, System.currentTimeMillis(), "");
		
		// Serialize the request for submission
		ShopReqParser parser = new ShopReqParser(null);
		ByteArrayOutputStream xmlRequest = new ByteArrayOutputStream();
		parser.write(xmlRequest, req);
		String strReq = xmlRequest.toString();
		
		HashMap params = new HashMap();
		params.put("content", strReq);
		
		return sendSecureRequest(proxySettings, "/sms/api/GetPlanInfo.do", params);
	}
	
	private ResponseCbkGoPlanInfo parsePlanInfo(InputStream is, byte[] key, long currentTime)
	{
		ResponseCbkGoPlanInfo resp;
		
		try
		{
			// Deserialize the response
			ShopRespParser respParser = new ShopRespParser();
			// Parsing, the time check and the status check share one try, so a failure in any of
			// them gives null rather than an exception.
			resp = respParser.parse(ResponseCbkGoPlanInfo.class, is, key);
			ShopRequestUtil.checkTime(resp, currentTime);
			checkResponse(resp, "BuyManager.parseResponsePlanInfo");
		}
		catch (Exception e)
		{
			logger.error("BuyManager.parseResponsePlanInfo", "Buy", ObcRes.messages.getMessage("BUY_PARSE_ERROR", e.getMessage()));
			resp = null;
		}
		
		return resp;
	}
	
	/**
	 * Fetches the invoice body, decodes it as UTF-8 and decrypts it with the user's UUID. Returns
	 * null if no stream came back. If decryption fails, only a warning is logged and the
	 * undecrypted text is returned.
	 */
	public String printInvoice(String invoiceID) throws IOException
	{
		InputStream is = null;
		String html = null;
		
		try
		{
			is = requestInvoice(invoiceID);
			
			if (is == null)
			{
				return html;
			}
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len = 0;
			// The loop stops once read returns -1 at end of stream, or 0, and appends each chunk
			// of up to 4096 bytes.
			while (0 < (len = is.read(buf)))
			{
				out.write(buf, 0, len);
			}
			out.close();
			html = new String(out.toByteArray(), "UTF-8");
			StringCipher crypt = new StringCipher();
			
			try
			{
				// Because Throwable is caught, even an Error during decryption leaves html as the
				// raw decoded text.
				html = crypt.decrypt(uuid, html);
			}
			catch (Throwable e)
			{
				logger.warn("BuyManager.printInvoice", "Buy", "Failed to decrypt invoice html. Reason=" + e.getMessage());
			}
		}
		catch (Exception e)
		{
			logger.error("BuyManager.printInvoice", "Buy", "Failed to print invoice. Reason=" + e.getMessage());
			
			throw e;
		}
		finally
		{
			if (is != null)
			{
				is.close();
			}
		}
		
		return html;
	}
	
	private InputStream requestInvoice(String invoiceID) throws IOException
	{
		HashMap params = new HashMap();
		params.put("invoice-id", invoiceID);
		params.put("uuid", uuid);
		// Unlike the other calls, this opens a stream with the invoice id and UUID as plain
		// parameters, with no XML body and no key.
		return HttpUtil.openStream(proxySettings, host, port, PathUtil.resolve("/sms/api/PrintInvoiceNoSSOWeb.do"), headers, params);
	}
	
	/**
	 * Returns a BuyManager$ResponseCbkGoPayment that wraps the parsed reply with the UUID,
	 * response key and random number from the request. A missing stream or an unparsable reply
	 * becomes a RuntimeException, and that or a status-check exception is logged and rethrown.
	 */
	public BuyManager$ResponseCbkGoPayment sendPayment(String planID, String plnName, boolean autoRenewal, String contactPerson, String email, String companyName, RequestBillingAddress billingAddr) throws ShopException, IOException
	{
		final long currentTime = ShopRequestUtil.currentTime();
		
		InputStream is = null;
		byte[] key = null;
		ResponseCbkGoPaymentToClient resp = null;
		
		try
		{
			key = ShopRequestUtil.generateKey();
			// The request object is kept so its UUID, key and random number can be copied into the
			// result.
			RequestCbkGoPayment req = buildPaymentRequest(key, currentTime, planID, plnName, autoRenewal, contactPerson, email, companyName, billingAddr);
			is = sendPaymentRequest(req);
			
			if (is != null)
			{
				resp = parsePaymentResponse(is, key, currentTime);
			}
			
			if (resp == null)
			{
				throw new RuntimeException("[BuyManager.sendPayment] Response is null. ");
			}
			
			return new BuyManager$ResponseCbkGoPayment(this, req.getUUID(), req.getRespEncryptKey(), req.getFraudproofRandomNumber(), resp);
		}
		catch (Exception e)
		{
			logger.error("BuyManager.sendPayment", "Buy", ObcRes.messages.getMessage("BUY_FAILED_PAYMENT", e.getMessage()));
			throw e;
		}
		finally
		{
			if (is != null)
			{
				is.close();
			}
		}
	}
	
	/**
	 * Optional fields are set only when non-null, so a null contact, email, company or address is
	 * simply left off the request.
	 */
	private RequestCbkGoPayment buildPaymentRequest(byte[] key, long currentTime, String planID, String planName, boolean autoRenewal, String contactPerson, String email, String companyName, RequestBillingAddress billingAddr)
	{
		RequestCbkGoPayment req = new RequestCbkGoPayment(id, userName, uuid, password, ObcRes.getLanguage(), key, currentTime, System.currentTimeMillis(), planID, planName, autoRenewal);
		
		if (contactPerson != null)
		{
			req.setContactPerson(contactPerson);
		}
		
		if (email != null)
		{
			req.setEmail(email);
		}
		
		if (companyName != null)
		{
			req.setCompanyName(companyName);
		}
		
		if (billingAddr != null)
		{
			req.addBillingAddress(billingAddr);
		}
		
		return req;
	}
	
	private InputStream sendPaymentRequest(RequestCbkGoPayment req) throws IOException
	{
		ShopReqParser parser = new ShopReqParser(null);
		ByteArrayOutputStream xmlRequest = new ByteArrayOutputStream();
		parser.write(xmlRequest, req);
		String strReq = xmlRequest.toString();
		
		HashMap params = new HashMap();
		params.put("content", strReq);
		
		return sendSecureRequest(proxySettings, "/sms/api/SendPayment.do", params);
	}
	
	/**
	 * Parse and time-check errors are logged and give null. checkResponse runs outside the try,
	 * though, so a bad status throws to sendPayment instead of becoming null.
	 */
	private ResponseCbkGoPaymentToClient parsePaymentResponse(InputStream is, byte[] key, long currentTime) throws ShopException
	{
		ResponseCbkGoPaymentToClient resp = null;
		
		try
		{
			// Deserialize the response
			ShopRespParser respParser = new ShopRespParser();
			resp = respParser.parse(ResponseCbkGoPaymentToClient.class, is, key);
			ShopRequestUtil.checkTime(resp, currentTime);
		}
		catch (Exception e)
		{
			logger.error("BuyManager.parseResponsePayment", "Buy", ObcRes.messages.getMessage("BUY_PARSE_ERROR", e.getMessage()));
		}
		
		if (resp != null)
		{
			checkResponse(resp, "BuyManager.parseResponsePayment");
		}
		
		return resp;
	}
	
	/**
	 * Follows the same flow as getPlanInfo but has no catch here, so exceptions pass up unlogged.
	 * Network and parse failures still come back as null.
	 */
	public ResponseCbkGoReceiptDates getReceiptDates() throws IOException
	{
		final long currentTime = ShopRequestUtil.currentTime();
		
		InputStream is = null;
		byte[] key = null;
		ResponseCbkGoReceiptDates resp = null;
		
		try
		{
			key = ShopRequestUtil.generateKey();
			is = requestReceiptDates(key, currentTime);
			
			if (is != null)
			{
				resp = parseReceiptDates(is, key, currentTime);
			}
		}
		finally
		{
			if (is != null)
			{
				is.close();
			}
		}
		
		return resp;
	}
	
	private InputStream requestReceiptDates(byte[] key, long currentTime) throws IOException
	{
		RequestCbkGoReceiptDates req = new RequestCbkGoReceiptDates(id, userName, uuid, password, ObcRes.getLanguage(), key, currentTime, System.currentTimeMillis());
		// The constructor already received the UUID; applyUuid sets it once more on the request.
		applyUuid(req);
		
		// Serialize the request for submission
		ShopReqParser parser = new ShopReqParser(null);
		ByteArrayOutputStream xmlRequest = new ByteArrayOutputStream();
		parser.write(xmlRequest, req);
		String strReq = xmlRequest.toString();
		
		HashMap params = new HashMap();
		params.put("content", strReq);
		
		return sendSecureRequest(proxySettings, "/sms/api/GetReceiptDates.do", params);
	}
	
	private ResponseCbkGoReceiptDates parseReceiptDates(InputStream is, byte[] key, long currentTime)
	{
		ResponseCbkGoReceiptDates resp;
		
		try
		{
			// Deserialize the response
			ShopRespParser respParser = new ShopRespParser();
			// As with plan info, any parse, time or status failure here becomes null.
			resp = respParser.parse(ResponseCbkGoReceiptDates.class, is, key);
			ShopRequestUtil.checkTime(resp, currentTime);
			checkResponse(resp, "BuyManager.parseResponseReceipts");
		}
		catch (Exception e)
		{
			logger.error("BuyManager.parseResponseReceiptDates", "Buy", ObcRes.messages.getMessage("BUY_PARSE_ERROR", e.getMessage()));
			resp = null;
		}
		
		return resp;
	}
}
