/*
 * Routes the X3 variables of a reply to the fields of a list block, choosing the target only by
 * the field index in each variable's IST.
 */
package taltalix.win.windows;

import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiVariable;

import org.w3c.dom.Element;

/**
 * A list block of an X3 window: its fields are filled from the X3 variables of the replies.
 */
public class CTermWinBlockX3List extends CTermWinBlockList
{

  public CTermWinBlockX3List(CTermWindowX3 aCreator, Element aElmt) throws Exception
  {
    super(aCreator, aElmt);
  }

  /**
   * The variable goes to the field of its IST's index (from 0); an unknown index throws.
   */
  public void x3ReplyProcessField(CAdapiVariable aVar) throws Exception
  {
    // Worked example: a variable whose IST field index is 2 fills the block's third field.
    getFieldByIdx(aVar.getAdxIst().getFieldZeroBase(), true).x3ReplyProcessData(aVar);
  }
}
