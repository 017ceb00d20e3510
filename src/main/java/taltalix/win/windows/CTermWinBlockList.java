/*
 * Holds the block's FLD child fields in document order and offers lookups and focus traversal over
 * them. loadInitObject fills the list once by walking the sibling chain, so every lookup sees an
 * empty list until it has run. Lookups return null on a miss, or throw CTermLogicalException when
 * aFail is true.
 */
package taltalix.win.windows;

import java.util.ArrayList;

import org.w3c.dom.Element;

import taltalix.common.CTermLogicalException;
import taltalix.win.fields.CTermWinField;

public class CTermWinBlockList extends CTermWinBlock
{
  private ArrayList<CTermWinField> pFields = new ArrayList<>(5);

  public CTermWinBlockList(CTermWindow aCreator, Element aElmt) throws Exception
  {
    super(aCreator, aElmt);
  }

  @Override
  public boolean isBlockList()
  {
    return true;
  }

  @Override
  public void loadInitObject() throws Exception
  {
    super.loadInitObject();
    // Liste des champs
    CTermWinField wFld = (CTermWinField)getFirstChildByTag("FLD");
    // Ends when getNextBrother returns null; the cast requires each sibling reached to be a field.
    while (wFld != null) {
      pFields.add(wFld);
      wFld = (CTermWinField)wFld.getNextBrother();
    }
  }

  public boolean hasField()
  {
    return pFields.size() != 0;
  }

  public int getNbFields()
  {
    return pFields.size();
  }

  public CTermWinField getFieldByIdx(int aIdx, boolean aFail) throws Exception
  {
    CTermWinField wResult = null;
    if (aIdx >= 0 && aIdx < pFields.size()) {
      wResult = pFields.get(aIdx);
    }
    if (wResult == null && aFail) {
      throw new CTermLogicalException(this, "Block Id=" + getXID() + " - Field not found - Index=" + aIdx);
    }
    return wResult;
  }

  public CTermWinField getFieldById(String aId, boolean aFail) throws Exception
  {
    CTermWinField wResult = null;
    int wMax = pFields.size();
    // The loop stops at the first field whose getXD1 equals aId, so with duplicate ids the
    // earliest one wins.
    for (int i = 0; i < wMax && wResult == null; i++) {
      wResult = pFields.get(i);
      if (!wResult.getXD1().equals(aId)) wResult = null;
    }
    if (wResult == null && aFail) {
      throw new CTermLogicalException(this, "Block Id=" + getXID() + " - Field not found - Id=" + aId);
    }
    return wResult;
  }

  public int getFieldIdx(CTermWinField aField)
  {
    if (aField == null) return -1;
    // Returns -1 when the field is not in this block, which the focus methods treat as "no
    // result".
    return pFields.lastIndexOf(aField);
  }

  public int x3GetFieldIdx(CTermWinField aField)
  {
    // Gives a one-based position, so a field not in the list yields 0.
    return getFieldIdx(aField) + 1;
  }

  public CTermWinField getFirstField(boolean aFail) throws Exception
  {
    return getFieldByIdx(0, aFail);
  }

  public CTermWinField getLastField(boolean aFail) throws Exception
  {
    // On an empty list this asks for index -1, giving null or an exception.
    return getFieldByIdx(pFields.size() - 1, aFail);
  }

  @Override
  public CTermWinField getNextFocusField(CTermWinField aCurrentField, boolean aDiszo)
  {
    CTermWinField wResult = null;
    int wIdx = (aCurrentField == null ? 0 : getFieldIdx(aCurrentField));
    if (wIdx != -1) {
      // Starts at 0 when there is no current field, otherwise just after it; each scanned field
      // gets setX3FocusAllowed(aDiszo) until one returns true.
      wIdx = (aCurrentField == null ? 0 : wIdx + 1);
      int wMax = pFields.size();
      for(int i = wIdx; i < wMax && wResult == null; i++) {
        wResult = pFields.get(i);
        if (!wResult.setX3FocusAllowed(aDiszo)) wResult = null;
      }
    }
    return wResult;
  }
  
  @Override
  public CTermWinField getPrevFocusField(CTermWinField aCurrentField, boolean aDiszo)
  {
    int wMax = pFields.size();
    CTermWinField wResult = null;
    int wIdx = (aCurrentField == null ? wMax - 1 : getFieldIdx(aCurrentField));
    if (wIdx != -1) {
      // With three fields and the current one at index 2, the scan checks index 1 and then 0. An
      // empty list with no current field gives -1, so the result is null.
      wIdx = (aCurrentField == null ? wMax - 1 : wIdx - 1);
      for(int i = wIdx; i >= 0 && wResult == null; i--) {
        wResult = pFields.get(i);
        if (!wResult.setX3FocusAllowed(aDiszo)) wResult = null;
      }
    }
    return wResult;
  }
}
