package taltalix.x3;

import com.ixvodex.util.CStringFacilities;
import com.ixvodex.util.CXDomUtils;
import com.ixvodex.util.CXFileDir;
import com.ixvodex.util.CXFileUtf8;

import java.io.File;

import taltalix.common.CTermException;
import taltalix.common.CTermObject;

/**
 * Resolves the local X3 cache directories of one solution, folder and language; construction
 * throws CTermException as soon as one of them is missing.
 */
public class CTermX3ResourcesLocal extends CTermObject {

	/** @brief directory of ALL cache */
	private CXFileDir pCacheDirAll = null;

	/** @brief directory of GEN cache */
	private CXFileDir pCacheDirGen = null;

	/** @brief directory of LANG cache */
	private CXFileDir pCacheDirLang = null;

	/** @brief FENS directory */
	private CXFileDir pDirFENS = null;

	/** @brief FENT directory */
	private CXFileDir pDirFENT = null;

	/** @brief PROF directory */
	private CXFileDir pDirPROF = null;	
	
	/** @brief STYLE directory */
	private CXFileDir pDirSTYLE = null;	

	/** @brief X3 user language */
	private String pLang = null;

	/** @brief Directory folder name in the solution */
	private String pFolder = null;

	/** @brief Solution folder name */
	private String pSolution = null;

	//--------------------------------------------------------------------------

	/**
	 * @param aLang X3 User language
	 */
	public CTermX3ResourcesLocal(CTermObject aFather,final CTermX3Application aX3App, String aLang) throws Exception {
		super(aFather);
		assertNotNull(aX3App);

		// Layout under the X3 web data dir, with the whole subpath upper-cased: solution s1 and
		// folder f1 give SOURCE/S1/X3_PUB/F1/GEN, holding ALL/STY and one directory per language
		// with FENT, PROF and FENS.
		pSolution = aX3App.getX3SolutionId();
		pFolder = aX3App.getX3FolderId();

		//SOLUTION, FOLDER
		String wDirSubPath = "SOURCE"+File.separator+pSolution+File.separator+"X3_PUB"+File.separator+pFolder+File.separator+"GEN";
		//GEN
		pCacheDirGen = new CXFileDir(getCtx().getFiles().getX3WebDataDir(),wDirSubPath.toUpperCase());
		if (!pCacheDirGen.exists()) throw new CTermException("X3 root GEN cache directory not found ["+pCacheDirGen.getAbsolutePath()+"]");
		//ALL
		pCacheDirAll = new CXFileDir(pCacheDirGen,"ALL");
		if (!pCacheDirAll.exists()) throw new CTermException("X3 root ALL cache directory not found ["+pCacheDirAll.getAbsolutePath()+"]");
		//STY
		pDirSTYLE = new CXFileDir(pCacheDirAll,"STY");
		if (!pDirSTYLE.exists()) throw new CTermException("X3 STYLES cache directory not found ["+pDirSTYLE.getAbsolutePath()+"]");
		//LANG
		setLang(aLang);
	}

	//--------------------------------------------------------------------------
	@Override
	public StringBuilder addDescrInSB(StringBuilder aSB) {
		// Every directory is set by then, since the constructor throws before it returns
		// otherwise.
		CStringFacilities.addInStringDescr(aSB, "Solution", pSolution);
		CStringFacilities.addInStringDescr(aSB, "Folder", pFolder);
		CStringFacilities.addInStringDescr(aSB, "Lang", pLang);
		aSB.append('\n');
		CStringFacilities.addInStringDescr(aSB, "DirStyles", pDirSTYLE.getAbsolutePath());
		aSB.append('\n');		
		CStringFacilities.addInStringDescr(aSB, "DirFENS", pDirFENS.getAbsolutePath());
		aSB.append('\n');
		CStringFacilities.addInStringDescr(aSB, "DirFENT", pDirFENT.getAbsolutePath());
		aSB.append('\n');
		CStringFacilities.addInStringDescr(aSB, "DirPROF", pDirPROF.getAbsolutePath());
		return aSB;
	}

	//--------------------------------------------------------------------------

	/**
	 * Set language directories
	 */
	public void setLang(String aLang) throws Exception {
		// aLang must be non-null. Fields are assigned before their checks, so a failure leaves
		// pLang and some directories on the new language and others on the previous one.
		pLang = aLang;				

		//LANG directory
		pCacheDirLang = new CXFileDir(pCacheDirGen,pLang.toUpperCase());
		// The language directory name is upper-cased, so en and EN resolve the same.
		if (!pCacheDirLang.exists()) throw new CTermException("X3 root LANG cache directory not found ["+pCacheDirLang.getAbsolutePath()+"]");

		//FENT
		pDirFENT = new CXFileDir(pCacheDirLang,"FENT");
		if (!pDirFENT.exists()) throw new CTermException("X3 FENT cache directory not found ["+pDirFENT.getAbsolutePath()+"]");

		//PROF
		pDirPROF = new CXFileDir(pCacheDirLang,"PROF");
		if (!pDirPROF.exists()) throw new CTermException("X3 user profile cache directory not found ["+pDirPROF.getAbsolutePath()+"]");		
		
		//FENS
		pDirFENS = new CXFileDir(pCacheDirLang,"FENS");
		if (!pDirFENS.exists()) throw new CTermException("X3 FENS cache directory not found ["+pDirFENS.getAbsolutePath()+"]");		
	}

	//--------------------------------------------------------------------------

	/**
	 * Build FENT DOM local file
	 * @param aWindowId input window ID
	 * @return FENT DOM just loaded
	 * @throws Exception in case of unrecoverable error
	 */
	public CXDomUtils getFENT(String aWindowId) throws Exception {
		CXDomUtils wFENT = null;

		if (traceOn()) traceBeginStep("Read FENT DOM - Id="+aWindowId);

		// The file name is the upper-cased id plus .xml, so abc reads FENT/ABC.xml; any load
		// failure becomes a CTermException naming the id.
		CXFileUtf8 wFile = new CXFileUtf8(pDirFENT,aWindowId.toUpperCase().concat(".xml"));
		if (traceOn()) traceWrite("From local file ["+wFile.getAbsolutePath()+"]");

		try {
			wFENT = new CXDomUtils(wFile);
		} catch (Exception e) { throw new CTermException("Can't load FENT window description - Id="+aWindowId,e); } 
		
		if (traceOn()) traceEndStep();
		return wFENT;
	}

	//--------------------------------------------------------------------------

	/**
	 * Build FENS DOM local file
	 * @param aWindowId input window ID
	 * @return FENS DOM just loaded
	 * @throws Exception in case of unrecoverable error
	 */
	public CXDomUtils getFENS(String aWindowId) throws Exception {
		CXDomUtils wFENS = null;

		if (traceOn()) traceBeginStep("Read FENS DOM - Id="+aWindowId);

		// Same naming as getFENT, in the FENS directory.
		CXFileUtf8 wFile = new CXFileUtf8(pDirFENS,aWindowId.toUpperCase().concat(".xml"));
		if (traceOn()) traceWrite("From local file ["+wFile.getAbsolutePath()+"]");

		try {
			wFENS = new CXDomUtils(wFile);
		} catch (Exception e) { throw new CTermException("Can't load FENS window description - Id="+aWindowId,e); }
		
		if (traceOn()) traceEndStep();
		return wFENS;
	}
	
	//--------------------------------------------------------------------------

	/**
	 * Build PROF DOM local file
	 * @param aProfId input PROF ID
	 * @return PROF DOM just loaded
	 * @throws Exception in case of unrecoverable error
	 */
	public CXDomUtils getPROF(String aProfId) throws Exception {
		CXDomUtils wPROF = null;

		if (traceOn()) traceBeginStep("Read PROF DOM - Id="+aProfId);

		// Same naming, in the PROF directory of the current language.
		CXFileUtf8 wFile = new CXFileUtf8(pDirPROF,aProfId.toUpperCase().concat(".xml"));
		if (traceOn()) traceWrite("From local file ["+wFile.getAbsolutePath()+"]");

		try {
			wPROF = new CXDomUtils(wFile);
		} catch (Exception e) { throw new CTermException("Can't load PROFILE description - Id="+aProfId,e); }
		
		if (traceOn()) traceEndStep();
		return wPROF;
	}	
	
	//--------------------------------------------------------------------------

	/**
	 * Build STYLE DOM local file
	 * @param aStyleFileName input Style file name
	 * @return STYLE DOM just loaded
	 * @throws Exception in case of unrecoverable error
	 */
	public CXDomUtils getSTYLE(String aStyleFileName) throws Exception {
		CXDomUtils wStyle = null;

		if (traceOn()) traceBeginStep("Read STYLE DOM - Id="+aStyleFileName);

		// Same naming, in ALL/STY, which does not depend on the language.
		CXFileUtf8 wFile = new CXFileUtf8(pDirSTYLE,aStyleFileName.toUpperCase().concat(".xml"));
		if (traceOn()) traceWrite("From local file ["+wFile.getAbsolutePath()+"]");

		try {
			wStyle = new CXDomUtils(wFile);
		} catch (Exception e) { throw new CTermException("Can't load STYLE description - Id="+aStyleFileName,e); }
		
		if (traceOn()) traceEndStep();
		return wStyle;
	}	
	
	//--------------------------------------------------------------------------

}
