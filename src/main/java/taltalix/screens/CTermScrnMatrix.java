package taltalix.screens;

import com.ixvodex.util.CXStringUtils;

import taltalix.common.CTermException;
import taltalix.common.CTermObject;
import taltalix.win.fields.CTermWinFieldBuffer;
import taltalix.win.fields.CTermWinFieldChar;

/**
 * Screen image of cells indexed [line][column] in arrays, with all public positions 1-based.
 */
public class CTermScrnMatrix extends CTermObject {
  
  //==========================================================================
  // Proprietes
  //==========================================================================  
  private CTermScrnElmt[][] pMatrix;
  private int pNbCols;
  private int pNbLines;
  private CTermScrnOutputBuffer pOutputBuffer;
  private int pCursLine;
  private int pCursCol;
  private boolean pDrawCursor;
  private boolean pBeep;
  private CTermWinFieldChar pEmptyChar;
  
  /**
   * Constructeur
   * @param aFather      Contexte
   * @param aNbCols      Nombre de colonnes du terminal
   * @param aNbLines     Nombre de lignes du terminal
   */
  public CTermScrnMatrix(CTermObject aFather, int aNbCols, int aNbLines) throws Exception {
    super(aFather);
    pMatrix = null;
    pNbCols = 0;
    pNbLines = 0;
    pOutputBuffer = null;
    // The cursor starts at line 1, column 1, the same 1-based origin used by put and checkPut.
    pCursLine = 1;
    pCursCol = 1;
    pDrawCursor = true;
    pBeep = false;
    init(aNbCols, aNbLines);
  }
  
  /**
   * Init screen
   * @param aNbCols Nb cols
   * @param aNbLines Nb lines
   */
  private void init(int aNbCols, int aNbLines) throws Exception {
    pEmptyChar = new CTermWinFieldChar(getConfig().getDispScreenFillingChar());
    pOutputBuffer  = new CTermScrnOutputBuffer();
    pNbCols  = aNbCols;
    pNbLines = aNbLines;
    pMatrix  = new CTermScrnElmt[aNbLines][aNbCols];
    for(int i=0; i<pNbLines; i++) {
      for(int j=0; j<pNbCols; j++) {
        // Every cell starts from the one shared filling-char instance.
        pMatrix[i][j] = new CTermScrnElmt(pEmptyChar);
      }
    }
  }
  
  /**
   * Renvoyer la matrice d'affichage
   * @return Matrice d'affichage
   */
  public CTermScrnElmt[][] getMatrix() {
    return pMatrix;
  } 
  
  /**
   * Activer le BEEP (reste actif jusqu'a l'envoi)
   * @param aOn Activer/Desactiver(true,false)
   */
  public void setBeep(boolean aOn) {
    // Sticky: false cannot clear a pending beep; only doAfterSend does.
    pBeep = pBeep || aOn;
  }  
  
  /**
   * Masquer le curseur
   */
  public void hideCursor() { 
    traceWrite("Hide cursor");
    pDrawCursor = false;
  } 
  
  /**
   * Afficher le curseur
   */
  public void showCursor() {
    traceWrite("Show cursor");
    pDrawCursor = true;
  }

  /**
   * Positionner le curseur
   * @param aLine Ligne du curseur
   * @param aCol Colonne du curseur
   */
  public void setCursor(int aLine, int aCol) {
    // Placing the cursor also makes it visible again after hideCursor.
    showCursor();
    // Clamped into 1..size. With 80 columns, column 100 becomes 80 and column 0 becomes 1.
    pCursLine = max(min(pNbLines, aLine), 1);
    pCursCol  = max(min(pNbCols, aCol), 1);
   }
  
  /**
   * Renvoyer la ligne courante du curseur
   * @return Ligne courante du curseur
   */
  public int getCursLine() {
    return pCursLine;
  }
  
  /**
   * Renvoyer la colonne courante du curseur
   * @return Colonne curante du curseur
   */
  public int getCursCol() {
    return pCursCol;
  }
  
  /**
   * Renvoyer le nb de lignes du matrix
   * @return Nb de lignes du matrix
   */
  public int getNbLines() {
    return pNbLines;
  }

  /**
   * Renvoyer le nb de colonnes du matrix
   * @return Nb de colonnes du matrix
   */
  public int getNbCols() {
    return pNbCols;
  }
  
  /**
   * Vérifier si aMtrx est de la meme dimension
   * @param aMtrx Matrice à comparer
   * @return Dimensions identiques (true,false)
   */
  public boolean isSameSize(CTermScrnMatrix aMtrx) {
    // aMtrx must not be null.
    return ((getNbCols() == aMtrx.getNbCols()) && (getNbLines() == aMtrx.getNbLines()));
  }
  
  /**
   * Traitements avant envoi
   */
  public void doBeforeSend() {
  }

  /**
   * Traitements apres envoi
   */
  public void doAfterSend() {
    pBeep = false;
  }
  
  /**
   * Copie de matrix
   * Ne peut se faire que si la taille des matrices est identique
   * @param aSrcMatrix Matrix source
   * @exception Exception En cas d'erreur systeme de la JVM
   */
  public void copy(CTermScrnMatrix aSrcMatrix) throws Exception {
    if ((aSrcMatrix == null) || (aSrcMatrix.getNbCols() != getNbCols()) || (aSrcMatrix.getNbLines() != getNbLines())) {
      throw new CTermException("Can't copy screen matrix");
    }
    CTermScrnElmt[][] wSrcMatrix = aSrcMatrix.getMatrix();
    for (int i=0; i<pNbLines; i++) {
      for (int j=0; j<pNbCols; j++) {
        // Copies into the existing cells, so references from getMatrix stay valid.
        pMatrix[i][j].copy(wSrcMatrix[i][j]);
      }
    }
  }
  
  /**
   * Ajout d'une chaine de car ASCII de longueur aSize
   * dans la matrix d'affichage
   * @param aLine   Ligne de positionnement
   * @param aCol    Colonne de positionnement
   * @param aSize   Longueur de la chaine
   * @param aAsciiChar Car ASCII ANSI
   * @param aAttrib Attribut de la chaine a ajouter
   * @exception Exception En cas d'erreur systeme de la JVM
   */
  public void putFillingChars(int aLine, int aCol, int aSize, char aAsciiChar, short aAttrib) throws Exception {
    // aSize is both the repeat count and the cell limit, so the string exactly fills aSize cells.
    put(aLine, aCol, aSize, CTermWinFieldBuffer.newInstance(CXStringUtils.strFromChar(aAsciiChar, aSize)), aAttrib);
  }
  
  /**
   * Ajout d'une chaine de car Multi-octet de longueur aSize
   * dans la matrix d'affichage
   * @param aLine   Ligne de positionnement
   * @param aCol    Colonne de positionnement
   * @param aNbCells Nb max de cellules a conserver
   * @param aStr     Chaine de caractères
   * @param aAttrib Attribut de la chaine a ajouter
   * @exception Exception En cas d'erreur systeme de la JVM
   */
  public void put(int aLine, int aCol, int aNbCells, CTermWinFieldBuffer aStr, short aAttrib) throws Exception {   
    if (aStr != null) {
      // The limit is in cells, not chars. A wide char fills one cell plus following no-display
      // cells.
      int wNbCells = min(aStr.getNbCells(), aNbCells);
      if (wNbCells > 0) {
        // No clipping: with 80 columns, column 79 and 3 cells gives 79+3-1=81, so nothing is
        // drawn.
        if (checkPut(aLine, aCol, wNbCells)) {
          int wCharIdx;
          int wCellIdx;
          int wJ;
          boolean wContinue;
          int wNbChars = aStr.getNbChars();
          int wNbNoDisplay;
          CTermWinFieldChar wChar;
          CTermScrnElmt[] wLine = pMatrix[aLine-1];
          
          wContinue = true;
          wCellIdx = 0;
          wCharIdx = 0;
          while (wContinue) {
            wChar = aStr.getChar(wCharIdx);
            if (wChar != null) {
              // aCol is 1-based, hence the -1 to get the array index.
              wLine[aCol+wCellIdx-1].set(wChar, aAttrib);
              wCellIdx++;
              wNbNoDisplay = wChar.getNbCells()-1;
              if (wNbNoDisplay > 0) {
                wJ = 0;
                // A wide char at the end is cut to the remaining cells. With 3 cells and "A", a
                // 2-cell char and "B", this gives A, the char, one no-display cell, and B is
                // dropped.
                while ((wJ < wNbNoDisplay) && (wCellIdx < wNbCells)) {
                  wLine[aCol+wCellIdx-1].setNoDisplay();
                  wCellIdx++;
                  wJ++;
                }
              }
              wCharIdx++;
              wContinue = (wCellIdx < wNbCells) && (wCharIdx < wNbChars);
            } else {
              wContinue = false;
            }
          }
        }
      }
    }
  }
  
  /**
   * Controler que la zone a afficher tient dans la matrice
   * @param aLine   Ligne de positionnement
   * @param aCol    Colonne de positionnement
   * @param aSize   Longueur de la chaine
   * @return Position valide (true,false)
   */
  public boolean checkPut(int aLine, int aCol, int aSize) {
    StringBuilder wMsg = null;
    // Fails without throwing; the reason is logged only when tracing is on. A size of 0 passes.
    if ((aLine <= 0) || (aCol <= 0) || (aCol > pNbCols) || (aLine > pNbLines)) {
      wMsg = new StringBuilder("Bad screen position - Line=").append(aLine)
            .append(" - Col=").append(aCol);
    } else if ((aSize < 0) || (aCol+aSize-1 > pNbCols)) {
        wMsg = new StringBuilder("Screen position error - Column overflow")
                .append(" - (Col=").append(aCol)
                .append(")+(Length=").append(aSize).append(")>(NbCols=")
                .append(pNbCols).append(")");
    }
    if ((wMsg != null) && traceOn()) {
      traceWrite("!!! Draw screen error - Class="+getClassName());
      traceWrite("["+wMsg.toString()+"]");
    }
    return wMsg == null;
  }

  /**
   * Reset de la matrice d'affichage
   */
  public void clear() {
    for (int i=0; i<pNbLines; i++) {
      for (int j=0; j<pNbCols; j++) {
        pMatrix[i][j].clear();
      }
    }
  }  
  
  /**
   * Dump de la matrice d'affichage en VT100 humain
   */
  public void toTrace() {
    StringBuilder wLine;
    CTermScrnElmt wElmt;
    
    for (int i=0; i<pNbLines; i++) {
      wLine = new StringBuilder(pNbCols);
      for (int j=0; j<pNbCols; j++) {
        wElmt = pMatrix[i][j];
        // No-display cells are skipped, so a wide char gives one output character.
        if (wElmt.isDisplayed()) {
          wLine.append(wElmt.getChar());
        }
      }
      traceWrite(wLine.toString());
    }
  }
  
  /**
   * Renvoyer le screen en format texte
   * @return Texte écran
   */
  public String toText() {
    CTermScrnElmt wElmt;
    StringBuilder wText = new StringBuilder(512);
    for (int i=0; i<pNbLines; i++) {
      // Each line starts with '\n', so the text begins with a newline and has no trailing one.
      wText.append('\n');
      for (int j=0; j<pNbCols; j++) {
        wElmt = pMatrix[i][j];
        if (wElmt.isDisplayed()) {
          wText.append(wElmt.getChar());
        }
      }
    }
    return wText.toString();
  }

  /**
   * Dump de la matrice d'affichage avec attributs
   */
  @Override
  public String toString() {
    CTermScrnElmt wElmt;

    pOutputBuffer.beginScreen();

    // wPrevAttrib is not reset at a new line, so an attribute run continues across lines until a
    // cell with a different attribute.
    short wPrevAttrib = 0;
    short wCurAttrib;
    for (int i=0; i<pNbLines; i++) {
      pOutputBuffer.appendNewLine(i+1);
      for (int j=0; j<pNbCols; j++) {
        wElmt = pMatrix[i][j];
        if (wElmt.isDisplayed()) {
          wCurAttrib = wElmt.getAttribute();
          if (wCurAttrib != wPrevAttrib) {
            // The off sequence is emitted only when an attribute was active, and a new one only if
            // the cell has one.
            if (wPrevAttrib != 0) {
              pOutputBuffer.appendAttributeOff();
            }
            if (wElmt.hasAttribute()) {
              pOutputBuffer.appendAttribute(wElmt);
            }
          }
          pOutputBuffer.appendChar(wElmt);
          wPrevAttrib = wCurAttrib;
        }
      }
    }
    if (pDrawCursor) {
      pOutputBuffer.appendPosCursor(getCursLine(), getCursCol());
    } else {
      pOutputBuffer.appendHideCursor();
    }
    // The beep is not cleared here; it repeats on every dump until doAfterSend.
    if (pBeep) {
      pOutputBuffer.appendBeep();
    }
    pOutputBuffer.endScreen();
    return pOutputBuffer.toString();
  }
}
