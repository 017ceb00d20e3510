/*
 * Shows one item of a local menu in a field and lets the user change it with arrow keys.
 * loadInitObject must run first: it fetches the menu named by the MNU attribute from the window
 * and widens the field to the longest label. The selected index pCurrentIndex is the state that
 * every method shares. setCurrentIndex keeps that index in range and puts the item label into the
 * base field value, while getValue returns the item code. Up and down cycle through the items;
 * left and right scroll the label and, when nothing scrolls, move focus to the previous or next
 * field.
 */
package taltalix.win.fields;

import java.util.ArrayList;

import org.w3c.dom.Element;

import taltalix.common.CTermException;
import taltalix.events.CTermEventWin;
import taltalix.win.windows.CTermWinMnuLocal;
import taltalix.win.windows.CTermWindow;

public class CTermWinFieldMNU extends CTermWinField 
{
    /**
     * Holds NO_VALUE while nothing is selected; setCurrentIndex stores that sentinel without
     * wrapping and blanks the displayed value.
     */
    private int             pCurrentIndex = NO_VALUE;    
    private CTermWinMnuLocal  pMenuLocal = null;

    private static final int NO_VALUE = -99999;

    /**Constructor
     */
    public CTermWinFieldMNU(CTermWindow aCreator,Element aElmt) throws Exception 
    {
        super(aCreator,aElmt,false,' ');
    }

    public void loadInitObject() throws Exception
    {
        super.loadInitObject();
        
        pMenuLocal = getWindow().getMenuLocal(getAttribute("MNU"));
        // Re-applies the stored index now that the menu exists; on a new field this is still
        // NO_VALUE, so the field starts blank.
        setCurrentIndex(pCurrentIndex);
        if (pMenuLocal.getLabelMaxLength() > getMaxChars())
            setSZ(pMenuLocal.getLabelMaxLength());
    }

    public void clearValue()
    {
        // Clearing selects the first item, not the empty NO_VALUE state.
        setCurrentIndex(0);
    }

    protected boolean selectionAllowed() throws Exception
    {
        return false;
    }
    
    /**Set menu current value.
     */
    public void setValue(String aValue) 
    {
        if (pMenuLocal == null) {
            if (traceOn()) traceWrite("setValue error - Menu local not initialized - NAM["+getNAM()+"] - MENU["+getAttribute("MNU")+"]");
            
        } else {
            // A null or empty value gives -1, which, like a code the menu doesn't find, becomes
            // NO_VALUE on the next line instead of wrapping to the last item as a raw -1 would in
            // setCurrentIndex.
            int idx = (aValue == null || aValue.length()==0) ? -1 : pMenuLocal.getIndex(aValue);
        
            if (traceOn()) traceWrite("Set value="+aValue+"- idx="+idx);
            setCurrentIndex((idx >= 0) ? idx : NO_VALUE);
            
        }
    }

    public String getValue()
    {
        return getKeyStr();
    }

    /**Set field value from the given string.
     * Throw a {@link CTermException} error if the value is wrong for this menu.
     */
    protected void x3ReplySetValue(String aValue) throws Exception
    {
        try 
        {
            setValue(aValue);
        } 
        catch (NumberFormatException e) {
            // A NumberFormatException from setValue is reported as a non-numeric value; the menu
            // id is left empty when the menu is not loaded.
            throw new CTermException("Menu local["+((pMenuLocal==null)?"":pMenuLocal.getId())+"] - Numeric X3 value expected - Value["+aValue+"]");
        }
        catch (Exception e) {
            throw new CTermException("Menu local["+((pMenuLocal==null)?"":pMenuLocal.getId())+"] - Bad X3 value - Value["+aValue+"] - ["+e.getMessage()+"]");
        }
    }

    public void x3ReplyDesabledChoices(ArrayList<Integer> aListIdx)
    {       
        super.x3ReplyDesabledChoices(aListIdx);
        
        // Reads the current item code before the disabled choices are applied to a clone, not to
        // the menu returned by the window. The code is then looked up again, so the selection
        // follows the code, or becomes NO_VALUE if the code is no longer found.
        String curValue = pMenuLocal.getItemValueSafe(pCurrentIndex);
        pMenuLocal = pMenuLocal.clone();
        pMenuLocal.x3ReplyDesabledChoices(aListIdx);
        setValue(curValue);
    }
    
    protected boolean formaterApply()
    {
        return false;
    }
    
    /**Return the item code used as value for the current selected item.
     */
    public String getKeyStr()
    {
        try {
            // Any exception from the lookup yields an empty string instead of propagating.
            return pMenuLocal.getItemValue(pCurrentIndex);
        } 
        catch (Exception e) {
            
            return "";
        }
    }

    /**Return the integer equivalent to the item code used as value for the current selected item.
     */
    public int getKeyInt()
    {
        // With no selection getKeyStr gives "", so this throws NumberFormatException.
        return Integer.parseInt(getKeyStr());
    }
    
    /**Return the label string of the current selected item.
     */
    public String getLabel()
    {
        try {
            return pMenuLocal.getItemLabel(pCurrentIndex);
        } 
        catch (Exception e) {
            return "";
        }
    }

    /**Set the current index. If the index is upper than max index, set index = 0.
     * If index is lower than 0, set index as max index.
     */
    private void setCurrentIndex(int aIndex) 
    {
        if (aIndex == NO_VALUE) {
            
            pCurrentIndex = aIndex;
            super.setValue("");

        } else {
            // Wraps the index. With 3 items the maximum is 2, so 3 becomes 0 and -1 becomes 2;
            // with an empty menu every index becomes 0.
            int wMaxIndex = max(pMenuLocal.getNbItems()-1,0);
    
            if (aIndex > wMaxIndex)
                pCurrentIndex = 0;
            else if (aIndex < 0)
                pCurrentIndex = wMaxIndex;
            else
                pCurrentIndex = aIndex;
            super.setValue(getLabel());
        }
        // Resets horizontal scrolling so each newly shown label starts at its first character.
        setFirstCharIdx(0);
    }    

    /**Scroll the menu content horizontally
     */
    public void scrollHoriz(int aOffset) throws Exception
    {       
        if (hasScrollHoriz()) {
            
            int wNbChars = getContent().getNbChars();
            // Clamps to 0..NbChars-1. With 10 chars, first index 9 and offset +1, the result stays
            // 9.
            int wFirstIdx = max(min(getFirstCharIdx()+aOffset,wNbChars-1),0);
            if (wFirstIdx <= 0)
                setFirstCharIdx(0);
                
            else if (aOffset < 0)
                setFirstCharIdx(wFirstIdx);
                
            else {
                // Scrolling right stops once the text end already fits the screen cells; scrolling
                // left is always applied.
                int wLastFirstIdx = getContent().getLastFirstIdx(getScreenCells());
                if (wFirstIdx <= wLastFirstIdx)
                    setFirstCharIdx(wFirstIdx);
            }
        }
    }
     
    /**Process the given event
     */
    public boolean processEvent(CTermEventWin aEvent) throws Exception 
      {
      if (traceOn()) {
            traceBeginStep("Process event - LocalMenu ["+getNAM()+"]");
            traceWrite("IndexBefore="+pCurrentIndex);
        }
  	   boolean wProcessed = true;

  	   // Non-key events change nothing and count as processed only when they are input events.
  	   if (aEvent.isKey()) {
            
            boolean wGotoNextField = false;
            boolean wGotoPrevField = false;
            
            switch (aEvent.getFirstParamInt()) {
                
                case CTermEventWin.KEY_ARROW_UP:
                     onArrowUp(aEvent);
                     break;
                     
                case CTermEventWin.KEY_ARROW_DOWN:
                     onArrowDown(aEvent);
                     break;
                     
                case CTermEventWin.KEY_ARROW_LEFT:
                     wGotoPrevField = onArrowLeft(aEvent);
                     break;
                     
                case CTermEventWin.KEY_ARROW_RIGHT:
                     wGotoNextField = onArrowRight(aEvent);
                     break;

                case CTermEventWin.KEY_BACKSPACE:
                     wGotoPrevField = onBackSpace(aEvent);
                     break;
                     
                default: wProcessed = false;
            }
            // Unhandled keys leave the field unmodified; handled keys redraw before any focus
            // move.
            setModified(wProcessed);
            if (wProcessed) {
                this.redraw();
                if (wGotoNextField)
                    processGotoNextField();
                
                else if (wGotoPrevField)
                    processGotoPrevField();
            }
  	      
  	   } else
  	       wProcessed = aEvent.isInput();
  	       
  	   if (traceOn()) traceWrite("Processed="+wProcessed);
        
  	   if (wProcessed && traceOn()) traceWrite("IndexAfter="+pCurrentIndex);
  	   
        if (traceOn()) traceEndStep();
        
  	   return wProcessed;
  	}   

    protected void onArrowUp(CTermEventWin aEvent) throws Exception
    {
        // From NO_VALUE both up and down reach the last item, since the new index stays negative.
        setCurrentIndex(pCurrentIndex-1);
    }

    protected void onArrowDown(CTermEventWin aEvent) throws Exception
    {
        setCurrentIndex(pCurrentIndex+1);
    }
 
    /**Return true if no scroll was done.
     */
    protected boolean onArrowLeft(CTermEventWin aEvent) throws Exception
    {
        int wFirstCharIdx = getFirstCharIdx();
        scrollHoriz(-1);
        // True means the left edge was already reached, so processEvent moves to the previous
        // field.
        return (wFirstCharIdx == getFirstCharIdx());
    }

    /**Return true if no scroll was done.
     */
    protected boolean onArrowRight(CTermEventWin aEvent) throws Exception
    {
        int wFirstCharIdx = getFirstCharIdx();
        scrollHoriz(1);
        return (wFirstCharIdx == getFirstCharIdx());
    }

    protected boolean onBackSpace(CTermEventWin aEvent) throws Exception
    {
        // Backspace always moves focus to the previous field.
        return true;
    }
}
