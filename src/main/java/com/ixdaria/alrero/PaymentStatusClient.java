/*
 * Asks a payment-status web service for one invoice's state through a request run on its own
 * thread, then hands the parsed reply to the subclass through onPaymentStatus.
 * requestPaymentStatus stores the request, onConnect sends it, and onResponseText parses the
 * answer. A timeout marks the client for closing so that a later error calls onClosed, and
 * disconnect interrupts the thread, which also runs onInterrupt to set the stopped flag.
 */
package com.ixdaria.alrero;

import com.ixdaria.obx.core.ws.AbstractMessage;
import com.ixdaria.obx.core.ws.AbstractRequest;
import com.ixdaria.obx.core.ws.RequestCbkGoPaymentStatus;
import com.ixdaria.obx.core.ws.ResponseCbkGoPaymentStatus;

public abstract class PaymentStatusClient extends WsEndpoint
{
	private AbstractRequest request;

	private Thread thread;

	private boolean closeRequested = false;

	public PaymentStatusClient(String url)
	{
		super(url);
	}

	public void requestPaymentStatus(WsSession session, String uuid, String invoiceId, String respEncryptKey, long securityNum)
	{
		// Check session
		if (session == null)
		{
			throw new RuntimeException("[WsUtil.PaymentStatus.get] Invalid session");
		}

		// Create request message
		request = new RequestCbkGoPaymentStatus(uuid, invoiceId, respEncryptKey, securityNum);

		// Create request
		if (isDebug())
		{
			log("[WsUtil.PaymentStatus.get] Send request");
		}
		String fullUrl = session.getUrl() + "/" + session.getSessionId();
		// Timeout in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, one day; the URL is the
		// session URL plus a slash and the session id.
		TimedRequest r = new TimedRequest(this, fullUrl, 24 * 60 * 60 * 1000);

		// Perform request
		thread = new Thread(r, "[PaymentStatus-" + session.getSessionId() + "]")
		{
			@Override
			public void interrupt()
			{
				onInterrupt();
				super.interrupt();
			}
		};
		thread.start();

		// Any exceptions?
		if (r.getError() != null)
		{
			throw new RuntimeException(r.getError());
		}
	}

	@Override
	public void onConnect()
	{
		try
		{
			send(request);
		}
		catch (Exception e)
		{
			setError(e);
		}
	}

	@Override
	public void onResponseText(String responseText)
	{
		try
		{
			// Parse the response message
			AbstractMessage msg = AbstractMessage.parseJson(responseText);
			// Any other message type, or a parse failure, is recorded through setError and
			// onPaymentStatus is not called.
			if (!(msg instanceof ResponseCbkGoPaymentStatus))
			{
				throw new Exception("invalid response: " + responseText);
			}
			ResponseCbkGoPaymentStatus r = (ResponseCbkGoPaymentStatus) msg;
			if (isDebug())
			{
				log("[WsUtil.PaymentStatus.onResponseText] RtnCode = " + r.getReturnCode() + ", message = " + r.getMessage());
			}

			// Notify caller
			onPaymentStatus(r);
		}
		catch (Exception e)
		{
			setError(e);

			// Report
			if (isDebug())
			{
				log("[WsUtil.PaymentStatus.onResponseText] Fail to send data to testing server. " + e.getMessage());
			}
		}
	}

	public abstract void onPaymentStatus(ResponseCbkGoPaymentStatus response);

	public abstract void onClosed();

	@Override
	public void onError(int code, String message)
	{
		super.onError(code, message);

		// Notify caller
		if (closeRequested)
		{
			onClosed();
		}
	}

	@Override
	public void onTimeout()
	{
		closeRequested = true;
	}

	@Override
	public void onInterrupt()
	{
		stopped = true;
	}

	public void disconnect()
	{
		// Interrupt the request thread
		if (thread != null)
		{
			thread.interrupt();
			thread = null;
		}

		// Report
		if (isDebug())
		{
			log("[WsUtil.PaymentStatus.disconnect] Disconnect");
		}
	}

	@Override
	public boolean isDebug()
	{
		return WsSettings.debug;
	}

}
