package taltalix.events;

import com.ixvodex.util.CBytesFacilities;
import com.ixvodex.util.CXStringUtils;
import com.ixvodex.x3.comm.protocol.CSegment;
import com.ixvodex.x3.comm.util.CCommException;
import com.ixvodex.x3web.taltalix.CWebAppSvc;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import taltalix.connection.CTermConnListener;
import taltalix.connection.CTermConnSender;
import taltalix.sessions.CTermSessParamLoad;
import taltalix.utils.CBytesUtils;
import taltalix.utils.CUtf8Listener;
import taltalix.vt.CTermVTLoadCfgAbstract;
import taltalix.vt.CTermVTSeqNode;
import taltalix.vt.CTermVTSeqNodeSeq;
import taltalix.vt.CTermVTSeqNodeWildchar;
import taltalix.win.windows.CTermWindow;

/**
 * Turns bytes read from the connection into terminal events by walking the VT sequence dictionary
 * tree. The walk position is kept in fields, so a sequence split across two segments carries on
 * where the previous call stopped.
 */
public class CTermEvtCnxListener extends CTermConnListener {

	/**
	 * *** Handler called when a key or a sequence is received.
	 */
	public interface ITermWinEvtHandler {
		/**
		 * Return true when the key or sequence has been consumed; sendSeqNodeEvent then does not
		 * forward it to the event manager.
		 */
		public boolean termWinEvtHandler(int aKey) throws Exception;
	}

	/**
	 * *** Delimiters of an Ixvodex sequence.
	 */
	private String						 SEQ_ADX_BEGIN		  = "adx[";
	private String						 SEQ_ADX_END		  = "]";
	/** The value of the password parameter, never written to the trace */
	private String						 SEQ_ADX_PWD		  = "(pwd=)[^&\\]]*";

	private CTermEvtManager				 pEventMgr			  = null;										 //Event manager.

	// Lists of handlers by Key or Sequence value.
	private HashMap<Integer, ArrayList<ITermWinEvtHandler>> pHandlersByKey	  = null;

	// Sequence.
	private CTermVTSeqNode				 pCurrentNode		  = null;										 // Pointer on VT sequence node. it is movable instead of the root node in all the dictionary.
	/**
	 * Non-null only while a wildcard sequence is open. It is cleared whenever the walk returns to
	 * the root (pCurrentNode == null).
	 */
	private CTermVTSeqNodeWildchar		 pCurWildCharNode	  = null;

	private boolean						 pTraceVTSeq		  = false;										// Trace request read all bytes or only bytes of sequence.

	// UTF8 Listener
	private CUtf8Listener				 pUtf8Listener		  = new CUtf8Listener(true);

	private static String				 MAX_REDRAW_TIME	  = "term.server.terminalmaxredrawtime";
	/**
	 * Passed with every input char event; 100 is the default given when the install property
	 * yields no value.
	 */
	long								 pMaxTimeBeforeRedraw;

	/**
	 * ****************************************<br>
	 * Constructor.<br>
	 * @param aEvtMgr : event manager<br>
	 * @param aConnSender : connection sender<br>
	 * @throws Exception : error<br>
	 *******************************************/
	public CTermEvtCnxListener(CTermEvtManager aEvtMgr, CTermConnSender aConnSender) throws Exception {
		super(aConnSender);
		pEventMgr = aEvtMgr;
		// 100 is only the fallback used when the install property gives no value.
		pMaxTimeBeforeRedraw = CXStringUtils.strToLong(CWebAppSvc.getInstallParams().getProperty(MAX_REDRAW_TIME), 100L);
	}

	/**
	 * *****************************************************<br>
	 * Destroy the object.<br>
	 ***************************************************/
	public void destroy() {
		pEventMgr = null;
		pCurrentNode = null;
		pHandlersByKey = null;
	}

	/**
	 * ********************************************<br>
	 * enable local sequence tracing.<br>
	 * @param aEnable: enabled or not.<br>
	 ********************************************/
	public void setTraceVTSeq(boolean aEnable) {
		pTraceVTSeq = aEnable;
	}

	private char byte2Char(byte aByte, Charset aCharset) {
		if (aCharset == null)
			aCharset = getVTConfig().getMiscCharSetRead();
		// Decodes a single byte, so only single-byte charsets give a meaningful char here.
		return aCharset.decode(ByteBuffer.wrap(new byte[] { aByte })).get();
	}
	
	private void sendInputEvt(char aChar, HashMap<Character, Character> aCharMapping, boolean aMustRedraw) throws Exception {
		if (aCharMapping != null) {
			Character wMapped = aCharMapping.get(aChar);
			if (wMapped != null)
				aChar = wMapped;				
		}
		sendEvent(CTermEventWin.getWinEvtInputChar(aChar, pMaxTimeBeforeRedraw, aMustRedraw));
	}	
	
	/**
	 * The current byte is peeked and not yet popped, so a size of 1 means it is the last byte of
	 * the buffer.
	 */
	private boolean isLastInputByte() {
		return getBuffer().getSize()==1;
	}

	/**
	 * ***************************************************************************<br>
	 * Check if segment contains any sequence, if fullfilled then an event is sent to display manager.<br>
	 * @param aSegment: incoming segment.<br>
	 * @return always true.<br>
	 * @throws CCommException : connexion error.<br>
	 ****************************************************************************/
	@Override
	public boolean listenSegment(CSegment aSegment) throws CCommException {

		if (super.listenSegment(aSegment)) {

			CTermVTSeqNode wNodeRead = null;

			CTermVTSeqNode wNodeRoot = getVTConfig().getVTSeqDictionary().getRoot();
			boolean wTraceOn = traceOn();
			boolean wWildChildDone = false;
			boolean wIsUtf8 = getVTConfig().isUtf8();

			try {

				if (wTraceOn) {
					traceBeginStep("Read cnx buffer");
					traceWrite("Buffer - Size=" + getBuffer().getSize() + "- [" + getBuffer().toStringDescr(false) + "]" + " - [" + getBuffer().toStringDescr(true) + "]");
				}

				if (pTraceVTSeq)
					doTraceVTSeq();
				
				// The char mapping comes from the focused object of the top window and is read
				// once per segment, not per byte.
				CTermWindow wWin = pEventMgr.getCtx().getWindowsMgr().windowPeek();
				HashMap<Character, Character> wCharMapping = null;
				if (wWin!=null)
					wCharMapping = wWin.getFocusObject()!=null ? wWin.getFocusObject().getCharMapping() : null;

				while (getBuffer().getSize() != 0) {

					boolean wPop = true;
					wWildChildDone = false;
					// Peek, not pop: the byte stays in the buffer until the end of the iteration
					// decides whether it is consumed.
					byte wByte = peekBuffer();
					Charset wCharset8Bits = null;
					boolean wProcess8BitsChar = false;
					
					// UTF8 mode.					
					if (wIsUtf8) {
						// A null or empty result sends nothing, but the byte is still popped.
						char[] wChars = utf8Read(wByte);
						if (wChars != null && wChars.length > 0) {
							// Several chars are each sent as their own input event and never go
							// through the sequence dictionary.
							if (wChars.length > 1) {
								// handle key as Unicode
								for (int i = 0; i < wChars.length; i++) {
									sendInputEvt(wChars[i], wCharMapping, isLastInputByte());									
								}
							} else {
								char wChar = wChars[0];
								int wCodePoint = Character.codePointAt(wChars, 0);
								// Code points above 255 cannot be VT sequence bytes, so they go
								// straight out as input.
								if (wCodePoint > 255)
									sendInputEvt(wChar, wCharMapping, isLastInputByte());
								else {
									// Code points 0 to 255 are folded back to their Latin-1 byte so they can
									// match dictionary sequences like any 8-bit byte.
									wByte = (byte) (wCodePoint & 0xFF);
									wProcess8BitsChar = true;
									wCharset8Bits = StandardCharsets.ISO_8859_1;
								}
							}
						}
					} else {
						wProcess8BitsChar = true;
						wCharset8Bits = getVTConfig().getMiscCharSetRead();
					}

					if (wProcess8BitsChar) {

						Byte wByteObj = new Byte(wByte);
						
						// If the current node is null and the byte is a graphic char then we directly send an event.
						if (pCurrentNode == null && CBytesUtils.isCodedGraphicChar(wByte)) {
							sendInputEvt(byte2Char(wByte, wCharset8Bits), wCharMapping, isLastInputByte());
						} else {

							boolean wInitSeq = (pCurrentNode == null);
							
							if (wInitSeq) {

								// Init reading start of a sequence.
								if (wTraceOn)
									traceWrite("SEQ INIT");
								wNodeRead = wNodeRoot.getChild(wByteObj);
								if (wNodeRead == null) {
									wNodeRead = wildCharCheckChild(wNodeRoot, wByteObj);
									// A wildcard opened here already consumed the byte, so the
									// wildcard handling below must be skipped.
									wWildChildDone = (wNodeRead != null);
								}
							} else {

								if (wTraceOn)
									traceWrite("SEQ READ [" + (wNodeRead == null ? pCurrentNode : wNodeRead).seqToString(false) + " - " + (wNodeRead == null ? pCurrentNode : wNodeRead).seqToString(false, true));
								wNodeRead = pCurrentNode.getChild(wByte);
								
							}

							if (wTraceOn)
								traceWrite("CurNode=" + (pCurrentNode == null ? "null" : pCurrentNode.byteToString()) + " - ReadNode=" 
										+ (wNodeRead == null ? "null" : wNodeRead.byteToString()) + " - *Node=" + (pCurWildCharNode == null ? "null" : pCurWildCharNode.byteToString()));

							// The byte is taken first by an open wildcard sequence. Only if none
							// is open does a missing child try to open one.
							if (!wWildChildDone) {
								if (pCurWildCharNode != null) {
									// Process incoming byte for * wild char sequence.
									wNodeRead = wildCharProcess(pCurrentNode, wNodeRead, wByteObj);
								} else if (wNodeRead == null) {
									// Open new * wild char sequence if it exists in the current node.
									wNodeRead = wildCharCheckChild(pCurrentNode, wByteObj);
								}
							}

							Character wMappedChar = null;
							// The char mapping applies only to a byte that starts no sequence at
							// the root. Bytes inside a sequence are never remapped.
							if (wNodeRead == null && wInitSeq && wCharMapping != null)
								wMappedChar = wCharMapping.get(byte2Char(wByte, wCharset8Bits));
							
							if (wMappedChar != null) {
								// The mapping is passed as null so the already mapped char is not
								// mapped a second time.
								sendInputEvt(wMappedChar, null, isLastInputByte());
							} else if (wNodeRead != null) {
								
								if (wNodeRead.isSequence()) { // End of sequence, an event is sent.

									if (pCurWildCharNode != null) // A wild character sequence is close.
										pCurWildCharNode.seqClose();

									if (wTraceOn)
										traceWrite("SEQ END [" + wNodeRead.seqToString(false, false) + "] [" + wNodeRead.seqToString(false, true) + ']');

									boolean wExpertMode = getCtx().isExpertMode();
									CTermVTSeqNodeSeq wNodeSeqRead = (CTermVTSeqNodeSeq) wNodeRead;
									
									if (wNodeSeqRead.isSequenceVTIxvodex())
										sendVTAdxEvent(wNodeSeqRead);
									else if (wNodeSeqRead.isSequenceStopSession()) {
										// Outside expert mode the stop sequence is swallowed
										// without any event.
										if (wExpertMode)
											sendEvent(CTermEventSess.getStopEvent("Stop session sequence"));
									} else if (wNodeSeqRead.isSequenceVTReport()) {
										// In expert mode the raw report key goes to the window.
										// Otherwise it is turned into a protocol number and sent
										// to the session.
										Integer wKey = new Integer(wNodeSeqRead.getCode());
										if (wExpertMode)
											sendEvent(CTermEventWin.getWinEvtVTReport(wKey));
										else {
											String wLabel = CTermEventWin.reportToLabel(wKey);
											if (traceOn())
												traceWrite("SEQ VTREPORT - Key[" + wKey.toString() + "] - Label[" + wLabel + "] - ProtNum[" + CTermVTLoadCfgAbstract.protocolToNum(wLabel) + "]");
											sendEvent(CTermEventSess.getTerminalReportEvent(CTermVTLoadCfgAbstract.protocolToNum(wLabel)));
										}
									} else if (wNodeSeqRead.isSequenceExpertMode()) {
										// The same sequence opens the expert home window in expert
										// mode and the password window otherwise.
										if (wExpertMode)
											sendEventOpenLocalWin("EXPHOME");
										else
											sendEventOpenLocalWin("EXPPWD");
									} else if (wNodeSeqRead.isSequenceInfoSession())
										sendEventOpenLocalWin("EXPHOME");
									else if (wNodeSeqRead.isSequenceSelectProtocol()) {
										if (!wExpertMode)
											sendEventOpenLocalWin("VTSELECT");
										else
											sendEventOpenLocalWin("EXPHOME");
									} else if (wNodeSeqRead.isSequenceTabFormMode()) {
										// Toggles: a tab-form window on top is closed, otherwise
										// one is opened.
										if (getCtx().getWindowsMgr().hasStandardWindow() && getCtx().getWindowsMgr().windowPeek().isTabForm())
											sendEvent(CTermEventWin.getWinEvtCloseLocal());
										else
											sendEvent(CTermEventWin.getWinEvtOpenTabFormWin());
									} else
										sendSeqNodeEvent(CTermEventWin.getWinEvtInputKey(wNodeSeqRead.getCode()), wNodeSeqRead);

									pCurrentNode = null; // Goto First level

								} else {
									pCurrentNode = wNodeRead;
								}

							} else {
								pCurrentNode = null; // Goto First level
								// If the unmatched byte started no sequence, it is dropped. If it
								// broke a sequence in progress, it is kept and read again from the
								// root on the next pass. That retry always pops it, so the loop
								// cannot spin on one byte.
								wPop = wInitSeq;
								if (wTraceOn) {
									if (wPop)
										traceWrite("No sequence byte found - Skip char");
									else
										traceWrite("No expected byte found - Cancel sequence - Keep char");
								}
							}
						}
						
						// Whenever the walk returns to the root, the wildcard state is dropped as
						// well.
						if (pCurrentNode == null)
							pCurWildCharNode = null;
						
					}

					if (wPop)
						getBuffer().pop();
				}
			}

			catch (CCommException e) {
				// Reset the walk so the next segment starts from the root, then pass the
				// connection error up.
				pCurrentNode = null; // Goto First level
				pCurWildCharNode = null;
				throw e;
			} catch (Throwable e) {
				// Any other error only resets the walk and is traced. The loop stops, and true is
				// still returned.
				pCurrentNode = null; // Goto First level
				pCurWildCharNode = null;
				if (wTraceOn)
					traceWrite("Listener error", e);
			}

			if (wTraceOn) {
				traceEndStep();
			}
		}
		// Always true, even when the superclass did not accept the segment.
		return true;
	}
	
	/**
	 * Decoding errors are traced and give null, so the byte is dropped without an event.
	 */
	protected char[] utf8Read(byte aByte) {
		char[] wResult = null;
		try {
			wResult = pUtf8Listener.read(aByte);
		} catch (Exception e) {
			traceWrite("!!! Error listening for Utf8 characters from VT client");
			traceWrite(e.getMessage());
		}
		return wResult;
	}
	
	/**
	 * *******************************************************************************<br>
	 * Check if the father node has a wildchar child, if so a wildchar sequence is opened.<br>
	 * @param aNodeFather: sequence node in which wildcar child can be found.<br>
	 * @param aReadByte: read byte.<br>
	 * @return the new current node if any or null.<br> 
	 *******************************************************************************/
	private CTermVTSeqNode wildCharCheckChild(CTermVTSeqNode aNodeFather, Byte aReadByte) {
		
		if (aNodeFather == null)
			return null;

		CTermVTSeqNodeWildchar wWildCharNode = aNodeFather.getWildCharChild();

		if (wWildCharNode != null) {

			if (traceOn())
				traceWrite("Seq* child found");
			return wildCharOpen(wWildCharNode, aReadByte);
		} else
			return null;
	}

	/**
	 *******************************************************************************<br>
	 * A wildchar node is detected, this method takes care of the sequence and checks if next node for the read byte exists or not.<br>
	 * @param aWildCharNode: current wildchar node.<br>
	 * @param aReadByte: read byte.<br>
	 * @return the new current node.<br>
	 *******************************************************************************/
	private CTermVTSeqNode wildCharOpen(CTermVTSeqNodeWildchar aWildCharNode, Byte aReadByte) {

		CTermVTSeqNode wNewCurrentNode = null;

		if (traceOn())
			traceWrite("Seq* begin open");

		// Only one wildcard sequence can be open, so any previous one is closed first.
		wildCharClose();
		pCurWildCharNode = aWildCharNode;
		CTermVTSeqNode wChild = aWildCharNode.getChild(aReadByte);
		
		int wReadSeqTimeout = getVTConfig().getMiscSeqTimeout();
		
		// If the wildcard has a child for this byte, the walk moves to that child. Otherwise the
		// byte is stored in the wildcard, which becomes the current node.
		if (wChild != null) {
			
			pCurWildCharNode.seqOpen(wReadSeqTimeout, wChild);
			wNewCurrentNode = wChild;
			
		} else {

			pCurWildCharNode.seqOpen(wReadSeqTimeout, aReadByte);
			wNewCurrentNode = pCurWildCharNode;
		}

		if (traceOn())
			wildCharTrace("Seq* end open", pCurWildCharNode);

		return wNewCurrentNode;
	}

	/**
	 * *****************************************************<br>
	 * Close the current wild char sequence.<br>
	 *******************************************************/
	private void wildCharClose() {
		if (pCurWildCharNode != null) {
			pCurWildCharNode.seqClose();
			if (traceOn())
				wildCharTrace("Seq* close", pCurWildCharNode);
		}
		pCurWildCharNode = null;
	}

	/**
	 *******************************************************************************<br>
	 * A wildchar node is open, this methods save the current byte.<br> 
	 * @param aCurNode: current sequence node.<br>
	 * @param aReadNode: child node found for the read byte, or null.<br>
	 * @param aByte: byte to take into account in the wildchar node.<br>
	 * @return the new current node if read byte can be saved, null if the byte ends the sequence.<br>
	 *******************************************************************************/
	private CTermVTSeqNode wildCharProcess(CTermVTSeqNode aCurNode, CTermVTSeqNode aReadNode, Byte aByte) {

		CTermVTSeqNode wNewCurrentNode = null;

		if (traceOn())
			wildCharTrace("Seq* begin process - Node=" + (aReadNode != null) + " - Byte=" + (aByte != null), pCurWildCharNode);

		// A null return ends the sequence. The caller then goes back to the root and reads the
		// same byte again from there.
		if (aReadNode == null) {
			// No child for the current byte, check if sequence can be continued.
			wNewCurrentNode = wildCharCheckChild(aCurNode, aByte);
			if (wNewCurrentNode == null) {
				// Cancel this sequence if byte can't can be used here.
				if (pCurWildCharNode.seqCancel(aByte))
					wNewCurrentNode = pCurWildCharNode;
				else {
					wildCharTimeout();
					pCurWildCharNode = null;
				}
			}
		} else {
			// Save the new byte found in the current tree of the sequence.
			if (pCurWildCharNode.seqStore(aReadNode))
				wNewCurrentNode = aReadNode;
			else {
				wildCharTimeout();
				pCurWildCharNode = null;
			}
		}

		if (traceOn())
			wildCharTrace("Seq* end process", pCurWildCharNode);

		return wNewCurrentNode;
	}

	/**
	 * ****************************************************<br>
	 * Trace wildchar sequence with description of sequence.<br>
	 * @param aMsg: message to print.<br>
	 * @param aNode: node of sequence.<br>
	 ******************************************************/
	private void wildCharTrace(String aMsg, CTermVTSeqNode aNode) {
		if (traceOn()) {
			if (aNode != null)
				traceWrite(aMsg + "[" + aNode.seqToString(false, false) + "] [" + aNode.seqToString(false, true) + ']');
			else
				traceWrite(aMsg);
		}
	}

	/**
	 * ******************************************************************************<br>
	 * Emulate a sequence time out: the wildchar node is reset and released.<br>
	 ********************************************************************************/
	private void wildCharTimeout() {

		if (traceOn())
			wildCharTrace("Seq* Timeout [" + getVTConfig().getMiscSeqTimeout() + "]", pCurWildCharNode);

		// Precondition: a wildcard sequence is open. Its state is reset before it is released.
		pCurWildCharNode.seqInit();
		pCurWildCharNode = null;
	}

	/**
	 * *************************************************<br>
	 * Trace all incoming bytes.<br>
	 * @throws Exception : error.<br>
	 **************************************************/
	protected void doTraceVTSeq() throws Exception {

		byte[] wByte = new byte[1];
		byte[] wBuff = getBuffer().getBytes();
		int wSize = getBuffer().getSize();

		boolean wHasGraphicChar = false;
		StringBuilder wBHexa = new StringBuilder();
		StringBuilder wBMixte = new StringBuilder();
		String wHexa;

		for (int i = 0; i < wSize; i++) {
			// The hex dump covers every buffered byte. The mixed text replaces non-graphic bytes
			// by hex and is sent only if at least one graphic char exists.
			wHexa = CBytesFacilities.byte2Hexa(wBuff[i]);
			wBHexa.append(wHexa);
			if (CBytesUtils.isCodedGraphicChar(wBuff[i])) {
				wHasGraphicChar = true;
				wByte[0] = wBuff[i];
				wBMixte.append(new String(wByte, getVTConfig().getMiscCharSetWrite()));
			} else
				wBMixte.append(wHexa);
		}

		CTermEvent wEvt = CTermEventWin.getWinEvtVTTraceSeq(wBHexa.toString());
		wEvt.setParam(wHasGraphicChar ? wBMixte.toString() : ""); //$NON-NLS-1$
		sendEvent(wEvt);
	}

	/**
	 * ***********************************<br>
	 * Read the oldest unread byte, which stays in the buffer.<br>
	 * @return the byte.<br>
	 * @throws Exception : error.<br>
	 ***********************************/
	private byte peekBuffer() throws Exception {

		byte wByte = getBuffer().peek();

		if (traceOn())
			traceWrite("Read [" + CBytesUtils.byte2String(wByte, true) + "] - [" + CBytesUtils.byte2String(wByte, false) + "]");

		return wByte;
	}

	/**
	 * ***************************************<br>
	 * Send event to manager.<br>
	 * @param aEvt: event to send.<br>
	 * @throws Exception : exception.<br>
	 ***************************************/
	private void sendEvent(CTermEvent aEvt) throws Exception {
		pEventMgr.pushEvent(aEvt);
	}

	/**
	 * ******************************************************<br>
	 * Send an open local win event only if the window is not already present in the window manager.<br>
	 * @param aWinID : id of the window.<br>
	 * @throws Exception: error.<br>
	 ******************************************************/
	private void sendEventOpenLocalWin(String aWinID) throws Exception {
		// Avoids opening the same local window again when it is already the current one.
		if (!getCtx().getWindowsMgr().windowIsCurrent(aWinID))
			sendEvent(CTermEventWin.getWinEvtOpenLocal(aWinID));
	}

	/**
	 * ********************************************************************<br>
	 * Process a delivered sequence: registered handlers are called first, the event is sent into the session if none processed it.<br>
	 * @param aEvt: event to send.<br>
	 * @param aVTSeqNode: Sequence.<br>
	 * @throws Exception : error.<br>
	 *********************************************************************/
	private void sendSeqNodeEvent(CTermEventWin aEvt, CTermVTSeqNodeSeq aVTSeqNode) throws Exception {

		boolean wProcessed = false;

		if (aVTSeqNode != null) {

			if (traceOn()) {
				traceWrite("Sequence received - Key=" + aEvt.getKeyLabel() + " - Code=" + aVTSeqNode.getCode());
				traceWrite(" Seq [" + aVTSeqNode.seqToString(false, true) + "] [" + aVTSeqNode.seqToString(false, false) + "]");
			}

			// Handlers are keyed by the sequence code. The event goes to the manager only if no
			// handler returned true.
			if (handlerHas()) {
				Integer wKey = new Integer(aVTSeqNode.getCode());
				ArrayList<ITermWinEvtHandler> wHdlList = handlerGetList(wKey, false);
				if (wHdlList != null) {
					if (traceOn())
						traceWrite("Handler found");
					wProcessed = handlerProcess(wKey, wHdlList);
				} else if (traceOn())
					traceWrite("No handler found");
			}
		}

		if (!wProcessed)
			sendEvent(aEvt);
	}

	/**
	 * *************************************************************************<br>
	 * Process an Ixvodex sequence, check the sequence and send the related event.<br>
	 * @param aVTSeqNode: sequence.<br>
	 * @throws Exception : error.<br>
	 **************************************************************************/
	protected void sendVTAdxEvent(CTermVTSeqNodeSeq aVTSeqNode) throws Exception {

		if (traceOn())
			traceBeginStep("Process VT ixvodex sequence"); //$NON-NLS-1$

		CTermEvent wEvt = null;

		String wSeq = aVTSeqNode.getReadSeqBytesAsString(getVTConfig().getMiscCharSetWrite());

		if (traceOn()) {
			traceWrite("Sequence=" + wSeq.replaceAll(SEQ_ADX_PWD, "$1*")); //$NON-NLS-1$
		}

		// Extract Ixvodex sequence content.
		wSeq = CXStringUtils.strRight(wSeq, SEQ_ADX_BEGIN);
		wSeq = CXStringUtils.strLeftBack(wSeq, SEQ_ADX_END);

		if (traceOn()) {
			traceWrite("Params=" + wSeq.replaceAll(SEQ_ADX_PWD, "$1*")); //$NON-NLS-1$
		}

		if (aVTSeqNode.isSequenceAdxLoad()) {
			try {
				CTermSessParamLoad wLoadParam = new CTermSessParamLoad(this, wSeq);
				wEvt = CTermEventSess.getLoadParamsEvent(wLoadParam);
			} catch (Exception e) { // Invalid syntaxe
				if (traceOn()) {
					traceWrite(e.getMessage());
				}
			}
		} else if (traceOn())
			traceWrite("Un processed Ixvodex VT Sequence.\r\n" + aVTSeqNode.toString());

		if (traceOn())
			traceEndStep();

		if (wEvt != null) {
			sendEvent(wEvt);
		}
	}

	// Handler list.
	public boolean handlerHas() {
		return pHandlersByKey != null && pHandlersByKey.size() != 0;
	}

	/**
	 * ***********************************************************<br>
	 * Add a new handler for Key input or receive sequence.<br>
	 * @param aKey: Key value or receive sequence.<br>
	 * @param aHdl: handler object.<br>
	 ************************************************************/
	public synchronized void handlerAdd(int aKey, ITermWinEvtHandler aHdl) {

		if (aHdl != null) {

			Integer wKey = new Integer(aKey);

			if (traceOn())
				traceBeginStep("Add evt handler - Key=" + CTermEventWin.keyToLabel(wKey));

			ArrayList<ITermWinEvtHandler> wKeyHdlList = handlerGetList(wKey, true);

			// A handler already registered for the key is not added twice.
			if (!wKeyHdlList.contains(aHdl)) {
				wKeyHdlList.add(aHdl);
				if (traceOn())
					traceWrite("Add ok - Nb current key's handlers=" + wKeyHdlList.size() + " - Nb total handlers " + pHandlersByKey.size());
			} else if (traceOn())
				traceWrite("Handler already exist into handler list");

			if (traceOn()) {
				traceEndStep();
			}
		}
	}

	/**
	 * *************************************************************************<br>
	 * Remove one or several handlers for Key or Sequence.<br>
	 * @param aKey: Key value or Sequence.<br>
	 * @param aHdl: handler object, this parameter can be null if all handlers for the key must be removed.<br>
	 **************************************************************************/
	public synchronized void handlerRemove(int aKey, ITermWinEvtHandler aHdl) {

		Integer wKey = new Integer(aKey);

		if (traceOn())
			traceBeginStep("Remove evt handler - Key=" + CTermEventWin.keyToLabel(wKey));

		ArrayList<ITermWinEvtHandler> wKeyHdlList = handlerGetList(wKey, false);

		// No handler registered for this key.
		if (wKeyHdlList == null) {
			if (traceOn())
				traceEndStep();
			return;
		}

		if (aHdl == null) {
			if (traceOn())
				traceWrite("Remove all.");
			wKeyHdlList.clear();
		} else if (wKeyHdlList.remove(aHdl)) {
			if (traceOn())
				traceWrite("One handler removed.");
		} else if (traceOn())
			traceWrite("Handler not found.");

		// Empty lists and an empty map are dropped so handlerHas stays false when no handler
		// remains.
		if (wKeyHdlList.size() == 0)
			pHandlersByKey.remove(wKey);

		if (traceOn())
			traceWrite("Remaining handlers=" + wKeyHdlList.size() + " - Nb total handlers " + pHandlersByKey.size());

		if (pHandlersByKey.size() == 0)
			pHandlersByKey = null;

		if (traceOn())
			traceEndStep();
	}

	private ArrayList<ITermWinEvtHandler> handlerGetList(Integer aKey, boolean aCreate) {

		// Even a lookup without create leaves an empty map behind; handlerHas still reports false
		// for it.
		if (pHandlersByKey == null)
			pHandlersByKey = new HashMap<Integer, ArrayList<ITermWinEvtHandler>>();

		ArrayList<ITermWinEvtHandler> wKeyHdlList = pHandlersByKey.get(aKey);
		if (wKeyHdlList == null && aCreate) {
			wKeyHdlList = new ArrayList<ITermWinEvtHandler>();
			pHandlersByKey.put(aKey, wKeyHdlList);
		}

		return wKeyHdlList;
	}

	/**
	 * ************************************************************************<br>
	 * Process the several handlers for a Key value or Receive Sequence.<br>
	 * @param aKey: Key value or Sequence.<br>
	 * @param aList: list of handlers.<br>
	 * @return true if an handler has been process.<br> 
	 * @throws Exception: error.<br>
	 ************************************************************************/
	private boolean handlerProcess(Integer aKey, ArrayList<ITermWinEvtHandler> aList) throws Exception {
		boolean wProcessed = false;
		if (aKey != null && aList != null) {

			// The size is read once before the loop.
			int wMax = aList.size();

			if (traceOn())
				traceBeginStep("Process evt handler - Key=" + CTermEventWin.keyToLabel(aKey) + " - wNbHdl=" + wMax);

			for (int i = 0; i < wMax; i++)
				wProcessed = aList.get(i).termWinEvtHandler(aKey) || wProcessed;

			if (traceOn())
				traceEndStep();
		}
		return wProcessed;
	}

}
