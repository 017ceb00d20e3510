/*
 * Base screen block: it stores the X3 data and focus applied to it, and delegates focus to its
 * fields by index. The field lookups here return null, so only subclasses that override them can
 * hand out a field. X3 replies first pass data through x3ReplyProcessData, then
 * x3ReplyProcessDataEnd once the data is done, and x3ReplyProcessFocus when X3 places the focus.
 */
package taltalix.win.windows;

import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiDataSrc;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiEntity;
import com.ixvodex.x3.comm.protocol.CStructIst;

import org.w3c.dom.Element;

import taltalix.win.CTermWinObject;
import taltalix.win.fields.CTermWinField;

/**
 * A block (FRM) of a screen: the fields it holds, the X3 data and the X3 focus applied to it.
 * Field to field moves are the list block's; this base hands out no field.
 */
public class CTermWinBlock extends CTermWinObject
{

   public CTermWinBlock(CTermWindow aCreator, Element aElmt) throws Exception
   {
      super(aCreator, aElmt);
   }

   @Override
   public boolean isBlock()
   {
      return true;
   }

   /**
    * @return the next field that can take the focus after aCurrentField (null: from the first
    *         one), null when none
    */
   public CTermWinField getNextFocusField(CTermWinField aCurrentField, boolean aDiszo)
   {
      // Returning null here means any Tab move inside a plain block finds no target.
      return null;
   }

   /**
    * @return the previous field that can take the focus before aCurrentField (null: from the last
    *         one), null when none
    */
   public CTermWinField getPrevFocusField(CTermWinField aCurrentField, boolean aDiszo)
   {
      return null;
   }

   /**
    * @return the field of the index (from 0), null when none
    */
   public CTermWinField getFieldByIdx(int aIdx, boolean aFail) throws Exception
   {
      // In this base class aFail has no effect and every index misses. x3ReplyProcessFocus on a
      // non-table base block therefore always returns null.
      return null;
   }

   // X3 dialogs processing

   public void x3ReplyProcessData(CAdapiDataSrc aDataSrc) throws Exception
   {
      if (traceOn()) traceBeginStep("Process X3 block's data - NAM=" + getNAM());

      // The GUI modifications X3 sends for the block are applied before any subclass processing
      // that follows the super call.
      x3ReplyDoGuiMod(aDataSrc);

      if (traceOn()) traceEndStep();
   }

   public void x3ReplyProcessDataEnd() throws Exception
   {
      // nothing to do
   }

   /**
    * The focus goes to the block itself for a table, else to its field of the IST's index (from
    * 0), which takes it.
    * @return the object with the focus, null when no field has the index
    */
   public CTermWinObject x3ReplyProcessFocus(CStructIst aIst, CAdapiEntity aAdapiEnt) throws Exception
   {
      // The IST is stored before branching, so the block keeps it even when no field matches the
      // index.
      x3SetStructIst(aIst);

      if (traceOn()) traceWrite("Focus on - Block=" + getNAM());

      // A table takes the focus as a whole. The IST's field index is ignored, and the selection
      // inside the table is left to the table itself.
      if (isBlockTable())
      {
         getWindow().setFocusObject(this);
         return this;
      }

      // aFail is false, so a missing index is traced and yields null instead of an exception. The
      // window's focus object is then left as it was.
      CTermWinField wFld = getFieldByIdx(aIst.getFieldZeroBase(), false);
      if (wFld == null)
      {
         if (traceOn()) traceWrite("No field found with index=" + aIst.getFieldZeroBase());
         return null;
      }
      return wFld.x3ReplyProcessFocus(aIst, aAdapiEnt);
   }
}
