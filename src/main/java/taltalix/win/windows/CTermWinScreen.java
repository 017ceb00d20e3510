/*
 * Holds one screen of a terminal window as an ordered list of its FRM child blocks, gathered once
 * the base object has initialised. Index lookups resolve into that list, including the zero-based
 * block index carried by server entities and focus replies. The two focus searches walk the list
 * forward or backward to find the first or last focusable object. Only the window's current screen
 * draws itself; any other screen hands the draw call to its next sibling. Server data replies go
 * through the base class's GUI modification routine, and focus replies are handed to the addressed
 * block.
 */
package taltalix.win.windows;

import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiEntity;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiScreen;
import com.ixvodex.x3.comm.protocol.CStructIst;

import java.util.ArrayList;

import org.w3c.dom.Element;

import taltalix.common.CTermLogicalException;
import taltalix.screens.CTermScrnMatrix;
import taltalix.win.CTermWinObject;

public class CTermWinScreen extends CTermWinObject
{

   // Attributes

   private ArrayList<CTermWinBlock> pBlocks = new ArrayList<>(5);

   // Constructors

   public CTermWinScreen(CTermWindow aCreator, Element aElmt) throws Exception
   {
      super(aCreator, aElmt);
   }

   // Public methodes

   @Override
   public void loadInitObject() throws Exception
   {
      super.loadInitObject();

      // The cast assumes the first FRM child and each following brother are blocks; a sibling of
      // another type would raise ClassCastException here.
      CTermWinBlock wBlk = (CTermWinBlock) getFirstChildByTag("FRM");

      while (wBlk != null)
      {
         pBlocks.add(wBlk);
         wBlk = (CTermWinBlock) wBlk.getNextBrother();
      }
   }

   public boolean isHeader()
   {
      return false;
   }

   public CTermWinBlock getBlock(int aIdx)
   {
      CTermWinBlock wResult = null;

      // Out-of-range indexes, negatives included, give null plus a trace line rather than an
      // exception; e.g. index 3 on a screen with 3 blocks returns null.
      if ((aIdx >= 0) && (aIdx < pBlocks.size())) wResult = pBlocks.get(aIdx);

      else
      {
         traceWrite("Screen [" + getNAM() + "] - No bloc found - Idx=" + aIdx + " - NbBlocs=" + pBlocks.size());
      }

      return wResult;
   }

   public CTermWinBlock getBlock(CAdapiEntity aEntity, boolean aFail) throws Exception
   {
      CTermWinBlock wBlock = null;

      // A null entity leaves wBlock null, so the method returns null when aFail is false and
      // throws when it is true, printing "??" for both id and index.
      if (aEntity != null) wBlock = getBlock(aEntity.getAdxIst().getBlocZeroBase());
      if ((wBlock == null) && aFail)
      {
         throw new CTermLogicalException(this, "No bloc found - ID=" + (aEntity == null ? "??" : aEntity.getId()) + " - idx=" + (aEntity == null ? "??" : aEntity.getAdxIst().getBlocZeroBase()));
      }

      return wBlock;
   }

   public int getNbBlocks()
   {
      return pBlocks.size();
   }

   public boolean hasBlock()
   {
      return pBlocks.size() != 0;
   }

   public CTermWinBlock getFirstBlock()
   {
      return getBlock(0);
   }

   public CTermWinBlock getLastBlock()
   {
      // The guard avoids the "No bloc found" trace that getBlock(-1) would write on an empty
      // screen; the result is null either way.
      if (hasBlock()) return getBlock(pBlocks.size() - 1);
      return null;
   }

   public boolean isCurrent()
   {
      return getWindow().getCurrentScreen() == this;
   }

   @Override
   public boolean titleDisplay()
   {
      // Local windows and the FPASSE window follow the base class's decision alone; every other
      // window also needs the screen-title flag from the configuration.
      if (isLocal() || getWindow().isX3FPASSE()) return super.titleDisplay();
      return getConfig().getDispScreenTitle() && super.titleDisplay();
   }

   public CTermWinObject getFirstFocusObject(CTermWinBlock aFromBlock, boolean aDiszo)
   {
      boolean wStart = false;
      CTermWinObject wResult = null;
      int wMax = pBlocks.size();

      for (int i = 0; (i < wMax) && (wResult == null); i++)
      {
         CTermWinBlock wBlock = getBlock(i);

         // wStart latches true at aFromBlock, or at once when it is null, so earlier blocks are
         // skipped and later ones searched. With blocks A, B, C and aFromBlock B: A is skipped, B
         // is tried, and C only if B has no focusable field. A table block is returned itself and
         // ends the loop. An aFromBlock not in the list gives null.
         wStart = (aFromBlock == null) || wStart || (wBlock == aFromBlock);
         if (wStart)
         {
            if (wBlock.isBlockTable())
            {
               wResult = wBlock; // In Table, no fields we go always in TABLE
            }
            else
            {
               wResult = wBlock.getNextFocusField(null, aDiszo);
            }
         }
      }

      return wResult;
   }

   public CTermWinObject getLastFocusObject(CTermWinBlock aFromBlock, boolean aDiszo)
   {
      boolean wStart = false;
      CTermWinObject wResult = null;

      for (int i = pBlocks.size() - 1; (i >= 0) && (wResult == null); i--)
      {
         CTermWinBlock wBlock = getBlock(i);

         // Mirror of getFirstFocusObject: it walks from the last block backwards, so the search
         // covers aFromBlock and the blocks before it, asking each for its previous focus field.
         wStart = (aFromBlock == null) || wStart || (wBlock == aFromBlock);
         if (wStart)
         {
            if (wBlock.isBlockTable())
            {
               wResult = wBlock; // In Table, no fields we go always in TABLE
            }
            else
            {
               wResult = wBlock.getPrevFocusField(null, aDiszo);
            }
         }
      }

      return wResult;
   }

   @Override
   public void loadCalculPositions(CTermWinObject aPositionReference) throws Exception
   {
      // The two branches differ only in setPLI 1 versus 0, chosen by whether a title is displayed;
      // both values are set before the base class calculates content positions.
      if (titleDisplay())
      {
         setPCO(0);
         setPLI(1);
      }
      else
      {
         setPCO(0);
         setPLI(0);
      }

      // Calculation of content's positions

      super.loadCalculPositions(aPositionReference);
   }

   @Override
   public void draw(CTermScrnMatrix aCharScreen) throws Exception
   {
      if (isCurrent())
      {
         // The current screen must be visible; drawing it while hidden is treated as a logical
         // error instead of being skipped.
         if (!isVisible()) throw new CTermLogicalException(this, "Can't display current screen - Not visible - NAM=" + getNAM());

         if (traceOn()) traceBeginStep("Draw - Screen NAM=" + getNAM());

         // Display title
         if (titleDisplay())
         {
            titleDraw(aCharScreen, titleAlign(), getVTConfig().getDispAttrScreenTitle());
         }

         // Display content
         super.draw(aCharScreen);

         if (traceOn()) traceEndStep();
      }
      else
      {
         // A non-current screen draws nothing and passes the call on; the next sibling may be
         // another screen that repeats the same current-screen check.
         CTermWinObject wNext = getNextSibling();
         if (wNext != null) wNext.draw(aCharScreen);
      }
   }

   // X3 dialogs processing

   public void x3ReplyProcessData(CAdapiScreen aScreen) throws Exception
   {
      // Screens without modifications are skipped entirely, trace steps included.
      if (aScreen.hasModifications())
      {
         if (traceOn()) traceBeginStep("Process X3 screen's data - ID=" + aScreen.getId());

         if (aScreen.hasServerValueModification() && traceOn()) traceWrite("Data=" + aScreen.toStringDescr());


         super.x3ReplyDoGuiMod(aScreen);

         if (traceOn()) traceEndStep();
      }
   }

   public void x3ReplyProcessDataEnd() throws Exception
   {
            // nothing to do
   }

   public CTermWinObject x3ReplyProcessFocus(CStructIst aIst, CAdapiEntity aAdapiEnt) throws Exception
   {
      CTermWinObject wResult = null;

      // The structure is stored on the screen before the block lookup, so it is recorded even when
      // no block matches and null is returned.
      x3SetStructIst(aIst);

      if (traceOn()) traceWrite("Focus on - Screen=" + getNAM());

      int wIndex = aIst.getBlocZeroBase();
      CTermWinBlock wBlock = getBlock(wIndex);

      if (wBlock != null)
      {
         wResult = wBlock.x3ReplyProcessFocus(aIst, aAdapiEnt);
      }
      else if (traceOn()) traceWrite("No block found with index=" + wIndex);

      return wResult;
   }

   // Servements

   public int x3GetBlockIdx(CTermWinBlock aBlock)
   {
      // Converts to the one-based index used on the X3 side, with 0 for a block not on this
      // screen; e.g. the second block gives 2.
      int wIdx = pBlocks.lastIndexOf(aBlock);
      if (wIdx == -1) return 0;
      return wIdx + 1;
   }
}
