// Replacement of an outside library that cannot be had here: the formatter of X3 field values.
package com.ixvodex.x3.formater;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The formatter made by {@link CFormaterFactory}; the formats it reads are told in
 * {@link IFormater}.
 */
class CFormater implements IFormater {

	private static final char KIND_ALPHA = 'K';
	private static final char KIND_DIGITS = '#';
	private static final char KIND_NUM = 'N';
	private static final char KIND_DATE = 'D';
	private static final char KIND_FREE = ' ';
	/** Parts of a typed date: runs of digits or of letters. */
	private static final Pattern TOKEN = Pattern.compile("\\d+|\\p{L}+");

	private final int pKind;
	private final String pKindName;
	private boolean pVOn = false;
	private boolean pZOn = false;
	private String[] pMonths = null;
	private String pDateOrder = "DMY";
	private String pDateSep = "/";
	private int pDatePivot = 1970;
	private String pDecimalSep = ".";
	private String pThousandSep = ",";

	/** A format string read. */
	private static final class CFmt {
		char pKind = KIND_ALPHA;
		boolean pUpper = false;
		int pLength = 0;
		int pDecimals = -1;
	}

	CFormater(int aKind, String aKindName) {
		pKind = aKind;
		pKindName = aKindName;
	}

	@Override
	public int getKind() {
		return pKind;
	}

	@Override
	public boolean isValid() {
		return pKind != CFormaterFactory.KIND_UNKNOWN;
	}

	@Override
	public String toStringDescr() {
		return "Kind[" + pKindName + "] Valid[" + isValid() + "] DateOrder[" + pDateOrder + "] DateSep[" + pDateSep
				+ "] DatePivot[" + pDatePivot + "] DecimalSep[" + pDecimalSep + "] ThousandSep[" + pThousandSep
				+ "] V[" + pVOn + "] Z[" + pZOn + "] Months" + Arrays.toString(pMonths);
	}

	@Override
	public void setVOn(boolean aOn) {
		pVOn = aOn;
	}

	@Override
	public void setZOn(boolean aOn) {
		pZOn = aOn;
	}

	@Override
	public void setMonthList(String[] aMonths) {
		pMonths = aMonths;
	}

	@Override
	public void setUserDateFormat(String aOrder, String aSep, int aPivot) {
		pDateOrder = aOrder.toUpperCase();
		pDateSep = aSep;
		pDatePivot = aPivot;
	}

	@Override
	public void setUserDecimalSep(String aSep) {
		pDecimalSep = aSep;
	}

	@Override
	public void setUserThousandSep(String aSep) {
		pThousandSep = aSep;
	}

	/** ******** INPUT ***********/

	@Override
	public boolean inputCheckChar(IFormat aFormat, char aChar) throws Exception {
		switch (parse(aFormat).pKind) {
		case KIND_DIGITS:
			return Character.isDigit(aChar);
		case KIND_NUM:
			return Character.isDigit(aChar) || aChar == '-' || aChar == '.' || pDecimalSep.indexOf(aChar) >= 0;
		case KIND_DATE:
			return Character.isDigit(aChar) || "/-. ".indexOf(aChar) >= 0 || pDateSep.indexOf(aChar) >= 0
					|| (pMonths != null && Character.isLetter(aChar));
		default:
			return true;
		}
	}

	@Override
	public String inputGetFocusInValue(IFormat aFormat, String aValue) throws Exception {
		if (parse(aFormat).pKind == KIND_NUM && !pThousandSep.isEmpty()) {
			return aValue.replace(pThousandSep, "");
		}
		return aValue;
	}

	@Override
	public String inputGetFocusOutValue(IFormat aFormat, String aValue) throws Exception {
		CFmt wFmt = parse(aFormat);
		switch (wFmt.pKind) {
		case KIND_FREE:
			return aValue;
		case KIND_NUM:
			String wNum = aValue.trim();
			if (!pThousandSep.isEmpty()) wNum = wNum.replace(pThousandSep, "");
			if (wNum.isEmpty()) return "";
			BigDecimal wValue = new BigDecimal(wNum.replace(pDecimalSep, "."));
			if (wFmt.pDecimals >= 0 && wValue.stripTrailingZeros().scale() > wFmt.pDecimals) {
				throw new Exception("More than " + wFmt.pDecimals + " decimals [" + aValue + "]");
			}
			return numToText(checkNum(wFmt, wValue), false);
		case KIND_DATE:
			String wDate = aValue.trim();
			return wDate.isEmpty() ? "" : dateToText(wFmt, parseTypedDate(wDate));
		default:
			String wText = wFmt.pUpper ? aValue.toUpperCase() : aValue;
			if (wFmt.pLength > 0 && wText.length() > wFmt.pLength) {
				throw new Exception("More than " + wFmt.pLength + " characters [" + aValue + "]");
			}
			if (wFmt.pKind == KIND_DIGITS && !wText.chars().allMatch(Character::isDigit)) {
				throw new Exception("Not only digits [" + aValue + "]");
			}
			return wText;
		}
	}

	/** ******** FORMAT ***********/

	@Override
	public String formatField(IFormat aFormat, String aX3Value, boolean aDisplay) throws Exception {
		CFmt wFmt = parse(aFormat);
		String wValue = aX3Value.trim();
		switch (wFmt.pKind) {
		case KIND_NUM:
			if (wValue.isEmpty()) return "";
			BigDecimal wNum = checkNum(wFmt, new BigDecimal(wValue));
			return (aDisplay && pZOn && wNum.signum() == 0) ? "" : numToText(wNum, aDisplay && pVOn);
		case KIND_DATE:
			if (wValue.isEmpty() || wValue.chars().allMatch(c -> c == '0')) return "";
			if (wValue.length() != 8) throw new Exception("X3 date not in YYYYMMDD [" + aX3Value + "]");
			LocalDate wDate = LocalDate.of(Integer.parseInt(wValue.substring(0, 4)), Integer.parseInt(wValue.substring(4, 6)),
					Integer.parseInt(wValue.substring(6, 8)));
			return dateToText(wFmt, wDate);
		default:
			return aX3Value;
		}
	}

	/** ******** TOOLS ***********/

	private static CFmt parse(IFormat aFormat) throws Exception {
		CFmt wFmt = new CFmt();
		String wStr = aFormat.getString().trim().toUpperCase();
		int wPos = 0;
		if (wStr.isEmpty()) {
			wFmt.pKind = KIND_FREE;
			return wFmt;
		}
		if ("KN#D".indexOf(wStr.charAt(0)) >= 0) {
			wFmt.pKind = wStr.charAt(0);
			wPos = 1;
			if (wPos < wStr.length() && wStr.charAt(wPos) == ':') wPos++;
		}
		for (; wPos < wStr.length() && Character.isLetter(wStr.charAt(wPos)); wPos++) {
			if (wStr.charAt(wPos) == 'A') wFmt.pUpper = true;
		}
		int wStart = wPos;
		while (wPos < wStr.length() && Character.isDigit(wStr.charAt(wPos))) wPos++;
		if (wPos > wStart) wFmt.pLength = Integer.parseInt(wStr.substring(wStart, wPos));
		if (wPos < wStr.length() && wStr.charAt(wPos) == '.') {
			wStart = ++wPos;
			while (wPos < wStr.length() && Character.isDigit(wStr.charAt(wPos))) wPos++;
			wFmt.pDecimals = wPos > wStart ? Integer.parseInt(wStr.substring(wStart, wPos)) : 0;
		}
		if (wPos != wStr.length()) throw new Exception("Format not understood [" + aFormat.getString() + "]");
		if (wFmt.pKind == KIND_NUM && wFmt.pDecimals < 0 && wFmt.pLength > 0) wFmt.pDecimals = 0;
		return wFmt;
	}

	/** Rounds to the decimals of the format and checks the integer digits. */
	private static BigDecimal checkNum(CFmt aFmt, BigDecimal aNum) throws Exception {
		BigDecimal wNum = aFmt.pDecimals >= 0 ? aNum.setScale(aFmt.pDecimals, RoundingMode.HALF_UP) : aNum;
		if (aFmt.pLength > 0 && wNum.precision() - wNum.scale() > aFmt.pLength) {
			throw new Exception("More than " + aFmt.pLength + " integer digits [" + aNum.toPlainString() + "]");
		}
		return wNum;
	}

	private String numToText(BigDecimal aNum, boolean aGroup) {
		String wPlain = aNum.abs().toPlainString();
		int wDot = wPlain.indexOf('.');
		StringBuilder wInt = new StringBuilder(wDot < 0 ? wPlain : wPlain.substring(0, wDot));
		if (aGroup && !pThousandSep.isEmpty()) {
			for (int i = wInt.length() - 3; i > 0; i -= 3) wInt.insert(i, pThousandSep);
		}
		if (aNum.signum() < 0) wInt.insert(0, '-');
		return wDot < 0 ? wInt.toString() : wInt.append(pDecimalSep).append(wPlain.substring(wDot + 1)).toString();
	}

	private String dateToText(CFmt aFmt, LocalDate aDate) {
		boolean wShortYear = aFmt.pLength > 0 && aFmt.pLength <= 8;
		StringBuilder wSB = new StringBuilder();
		for (char wPart : pDateOrder.toCharArray()) {
			if (wSB.length() != 0) wSB.append(pDateSep);
			if (wPart == 'D') wSB.append(String.format("%02d", aDate.getDayOfMonth()));
			else if (wPart == 'M') wSB.append(String.format("%02d", aDate.getMonthValue()));
			else if (wShortYear) wSB.append(String.format("%02d", aDate.getYear() % 100));
			else wSB.append(String.format("%04d", aDate.getYear()));
		}
		return wSB.toString();
	}

	/**
	 * Reads a typed date: its parts in the user's order, apart ("31/1/24", "31 JAN 2024") or
	 * together ("310124", "31012024"); without a year, the current one.
	 */
	private LocalDate parseTypedDate(String aText) throws Exception {
		ArrayList<String> wTokens = new ArrayList<>();
		Matcher wMatcher = TOKEN.matcher(aText);
		while (wMatcher.find()) wTokens.add(wMatcher.group());
		String wOrder = pDateOrder;
		if (wTokens.size() == 1 && wTokens.get(0).chars().allMatch(Character::isDigit)) {
			String wDigits = wTokens.get(0);
			if (wDigits.length() == 4) wOrder = wOrder.replace("Y", "");
			else if (wDigits.length() != 6 && wDigits.length() != 8) throw new Exception("Date not understood [" + aText + "]");
			wTokens.clear();
			int wPos = 0;
			for (char wPart : wOrder.toCharArray()) {
				int wLen = (wPart == 'Y' && wDigits.length() == 8) ? 4 : 2;
				wTokens.add(wDigits.substring(wPos, wPos + wLen));
				wPos += wLen;
			}
		} else if (wTokens.size() == 2) {
			wOrder = wOrder.replace("Y", "");
		} else if (wTokens.size() != 3) {
			throw new Exception("Date not understood [" + aText + "]");
		}
		int wDay = 0;
		int wMonth = 0;
		int wYear = LocalDate.now().getYear();
		for (int i = 0; i < wOrder.length(); i++) {
			String wToken = wTokens.get(i);
			char wPart = wOrder.charAt(i);
			if (wPart == 'M' && Character.isLetter(wToken.charAt(0))) {
				wMonth = monthFromName(wToken);
				continue;
			}
			int wNum = Integer.parseInt(wToken);
			if (wPart == 'D') wDay = wNum;
			else if (wPart == 'M') wMonth = wNum;
			else if (wToken.length() <= 2) wYear = pDatePivot - pDatePivot % 100 + wNum + (wNum < pDatePivot % 100 ? 100 : 0);
			else wYear = wNum;
		}
		return LocalDate.of(wYear, wMonth, wDay);
	}

	private int monthFromName(String aName) throws Exception {
		for (int i = 0; pMonths != null && i < pMonths.length; i++) {
			if (pMonths[i].toUpperCase().startsWith(aName.toUpperCase())) return i + 1;
		}
		throw new Exception("Unknown month [" + aName + "]");
	}
}
