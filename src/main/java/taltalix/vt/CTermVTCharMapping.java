/*
 * Loads per-style char substitutions once, at construction, into a map from style to a map of
 * typed char to replacement char, and then only answers lookups. The properties file under
 * TERMSERVER in the tools dir is optional. A read error is logged, not thrown, and keeps the
 * styles already built.
 */
package taltalix.vt;

import com.ixvodex.tracecli.ITracer;
import com.ixvodex.util.CXFileDir;
import com.ixvodex.util.CXFileUtf8;
import com.ixvodex.util.CXListUtils;
import com.ixvodex.util.IFormatedLog;

import java.util.HashMap;
import java.util.Properties;

import taltalix.common.CTermFiles;

/**
 * The characters typed in a field that become other characters, by X3 style of the field, read once
 * from TERMSERVER/charmapping.properties of the tools dir: key = style, value = pairs of chars, the
 * char typed then the char it becomes (e.g. NUM=,. turns ',' into '.'). A missing file maps nothing.
 */
public class CTermVTCharMapping {

	private static final String FILE_NAME = "charmapping.properties";

	private final HashMap<String, HashMap<Character, Character>> pMappings = new HashMap<String, HashMap<Character, Character>>();

	public CTermVTCharMapping(ITracer aTracer, IFormatedLog aLog, CTermFiles aFiles) {
		CXFileUtf8 wFile = new CXFileUtf8(new CXFileDir(aFiles.getX3WebToolsDir(), "TERMSERVER"), FILE_NAME);
		try {
			if (wFile.exists()) {
				Properties wProps = CXListUtils.getPropertiesFromFile(wFile);
				for (String wStyle : wProps.stringPropertyNames()) {
					String wPairs = wProps.getProperty(wStyle);
					HashMap<Character, Character> wMapping = new HashMap<Character, Character>();
					// Chars are taken two by two, and an odd trailing char has no partner and is
					// ignored. Example: ",.;:" maps ',' to '.' and ';' to ':'.
					for (int i = 0; i + 1 < wPairs.length(); i += 2)
						wMapping.put(Character.valueOf(wPairs.charAt(i)), Character.valueOf(wPairs.charAt(i + 1)));
					pMappings.put(wStyle, wMapping);
				}
			}
			// The trace lists the styles loaded, an empty set when the file is missing.
			if (aTracer != null && aTracer.isTraceCallsOn())
				aTracer.trace(this, "Char mappings of " + pMappings.keySet() + " read from " + wFile.getAbsolutePath());
		} catch (Exception e) {
			aLog.logErr(this, "Error reading the char mappings " + wFile.getAbsolutePath(), e);
		}
	}

	/**
	 * @param aStyle X3 style of the field, may be null
	 * @return the chars typed and the chars they become, null if none
	 */
	public HashMap<Character, Character> getMapping(String aStyle) {
		// A null style finds nothing, since Properties keys are never null.
		return pMappings.get(aStyle);
	}
}
