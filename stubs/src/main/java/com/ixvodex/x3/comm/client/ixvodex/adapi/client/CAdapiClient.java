// Replacement of an outside library that cannot be had here: the X3 client library, whose server is the in-process X3 stand-in CX3StandIn.
package com.ixvodex.x3.comm.client.ixvodex.adapi.client;

import com.ixvodex.tracecli.CTraceCli;
import com.ixvodex.tracecli.ITracer;
import com.ixvodex.x3.comm.client.ixvodex.CIxvodexReply;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiClientConfig;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CX3Reply;
import com.ixvodex.x3.comm.client.ixvodex.adapi.IAdapiClientCtx;
import com.ixvodex.x3.comm.client.ixvodex.adapi.IAdapiLeftListControler;
import com.ixvodex.x3.comm.client.ixvodex.adapi.IAdapiSynchronousMessListner;
import com.ixvodex.x3.comm.protocol.CSegment;
import com.ixvodex.x3.comm.protocol.ISegmentListner;
import com.ixvodex.x3.comm.util.CCommException;
import com.ixvodex.x3.formater.CFormaterFactory;
import com.ixvodex.x3.formater.IFormater;
import com.sage.x3.comm.protocol.client.IIxvodexClient;
import com.sage.x3.comm.protocol.client.IIxvodexRequest;

import java.util.List;

/**
 * Client of an X3 server: opens a connection, runs functions, sends the actions of the user and
 * closes. Each request is made active ({@link #setActiveRequest}) while the server works on it. It
 * keeps the listener of the server's synchronous messages and the controller of the loading of
 * left lists. The server is the X3 stand-in, in process.
 */
public class CAdapiClient implements IAdapiClient, IIxvodexClient, ISegmentListner {

	/** Action of the requests with no X3 action: open, run a function. */
	public static final int ACT_NONE = 0;
	/** Action of the request that ends the connection: it shows no hold screen. */
	public static final int ACT_END = 1075;

	private final CAdapiClientConfig pConfig;
	private final IAdapiResourcesMgr pResourcesMgr;
	private final ETypeClient pTypeClient;
	private final ITracer pTracer;
	private IAdapiSynchronousMessListner pSynchronousMessListner = null;
	private IAdapiLeftListControler pLeftListControler = null;
	private IAdapiRequest pActiveRequest = null;
	private String pApplicationId = null;
	private String pApplicationLang = null;
	private IFormater pFormater = null;
	private CX3StandIn pServer = null;
	private int pOrderId = 1;

	public CAdapiClient(CTraceCli aTraceCli, CAdapiClientConfig aConfig, IAdapiResourcesMgr aResourcesMgr, ETypeClient aTypeClient) {
		pConfig = aConfig;
		pResourcesMgr = aResourcesMgr;
		pTypeClient = aTypeClient;
		pTracer = aTraceCli.newChanel(aConfig.getClientTraceChanelOn(), "ADAPI", aConfig.getClientTraceChanelLevel());
	}

	public void setSynchronousMessListner(IAdapiSynchronousMessListner aListner) {
		pSynchronousMessListner = aListner;
	}

	public void setLeftListControler(IAdapiLeftListControler aControler) {
		pLeftListControler = aControler;
	}

	IAdapiSynchronousMessListner getSynchronousMessListner() {
		return pSynchronousMessListner;
	}

	IAdapiLeftListControler getLeftListControler() {
		return pLeftListControler;
	}

	IAdapiResourcesMgr getResourcesMgr() {
		return pResourcesMgr;
	}

	ITracer getTracer() {
		return pTracer;
	}

	/**
	 * @param aId id of the X3 application the client connects to.
	 * @param aLang language of the client's session.
	 */
	public void setAdapiApplicationID(String aId, String aLang) {
		pApplicationId = aId;
		pApplicationLang = aLang;
	}

	/**
	 * The X3 stand-in sends no segment: the segments of a connection are all taken.
	 */
	@Override
	public boolean listenSegment(CSegment aSegment) throws CCommException {
		return true;
	}

	/**
	 * Makes aRequest the one the server works on (null: none).
	 * @return the request
	 */
	public IIxvodexRequest setActiveRequest(IAdapiRequest aRequest) {
		pActiveRequest = aRequest;
		return aRequest;
	}

	public boolean hasActiveRequest() {
		return pActiveRequest != null;
	}

	public boolean isServerConnected() {
		return pServer != null;
	}

	/**
	 * Opens the connection of the user of aCtx; aReply gets the server's answer: not OK with its
	 * message when the logon fails.
	 */
	public void open(IAdapiClientCtx aCtx, CX3Reply aReply) throws Exception {
		pFormater = CFormaterFactory.newFormater(pTracer, pConfig.getFormaterKind());
		pConfig.applyRegional(pFormater);
		pFormater.setVOn(true);
		pFormater.setZOn(true);
		CX3StandIn wServer = new CX3StandIn(this, aCtx);
		request(ACT_NONE, aReply, () -> wServer.open(aReply));
		if (aReply.isOk()) pServer = wServer;
	}

	/**
	 * Runs an X3 function; the server may end the connection.
	 * @param aParams parameters of the function ("" for none)
	 */
	public CX3Reply openX3Function(String aFunction, String aParams) throws Exception {
		CX3Reply wReply = newReply();
		return request(ACT_NONE, wReply, () -> {
			if (!pServer.openFunction(wReply, aFunction)) pServer = null;
		});
	}

	/**
	 * Sends an X3 action: its id (Integer), its value (CStructIstDatas) and, for some, the address
	 * of the object it is on (CStructIst).
	 */
	public CX3Reply sendX3Action(List<Object> aAction) throws Exception {
		CX3Reply wReply = newReply();
		return request((Integer) aAction.get(0), wReply, () -> pServer.action(wReply, aAction));
	}

	/**
	 * Ends the connection.
	 */
	public CIxvodexReply end() {
		CX3Reply wReply = newReply();
		setActiveRequest(() -> ACT_END);
		pServer = null;
		setActiveRequest(null);
		return wReply;
	}

	/**
	 * @return the formatter of the connection's values, after the configuration's kind and
	 *         regional settings; null before the first open.
	 */
	public IFormater getFormater() {
		return pFormater;
	}

	/** The X3 stand-in sends no client error, no menu bar and no status bar. */
	@Override
	public boolean hasLogicalErrorMess() {
		return false;
	}

	@Override
	public boolean hasModifiedMenus() {
		return false;
	}

	@Override
	public boolean hasModifiedStatusBar() {
		return false;
	}

	public String toStringDescrFull() {
		return getClass().getSimpleName() + " Type[" + pTypeClient + "] Application[" + pApplicationId + "] Lang["
				+ pApplicationLang + "] Connected[" + isServerConnected() + "] Server[" + pServer + ']';
	}

	/** A work of the server on a reply. */
	private interface IWork {
		void run() throws Exception;
	}

	private CX3Reply newReply() {
		return new CX3Reply(pTracer, this, ++pOrderId, 1);
	}

	/**
	 * Runs aWork as the active request of action aActionId.
	 */
	private CX3Reply request(int aActionId, CX3Reply aReply, IWork aWork) throws Exception {
		if (pTracer.isTraceCallsOn()) pTracer.trace(this, "Request - Action=" + aActionId);
		setActiveRequest(() -> aActionId);
		try {
			aWork.run();
		} finally {
			setActiveRequest(null);
		}
		if (pTracer.isTraceCallsOn()) pTracer.trace(this, "Reply - " + aReply);
		return aReply;
	}
}
