package com.pelsavio.lib.urlrating;

/**
 * Mutable result record for one URL lookup; checkUrlFromRatingServer fills only the three nRes
 * fields and bRatingException.
 */
public class WtpUrlEntry {
	public int nResType;
	public int nResScore;
	public int nResRisk;
	public boolean bBlockedFlag;
	public int nBlockedType;
	public boolean bPCException;
	public boolean bWRSException;
	public boolean bRatingException;
	public boolean bCahceHit;
	public boolean isCheckAllBlack = true;
	
	/**
	 * Defaults to type 0, score 100, risk 0 and not blocked; nBlockedType -1 marks no block type.
	 */
	public WtpUrlEntry() {
		nResType = 0;
		nResScore = 100;
		nResRisk = 0;
		bBlockedFlag = false;
		nBlockedType = -1;
		bPCException = false;
		bWRSException = false;
		bRatingException = false;
		bCahceHit = false;
	}

	public WtpUrlEntry(int nType, int nScore, int nRisk, boolean bFlag, int nBlockType) {
		nResType = nType;
		nResScore = nScore;
		nResRisk = nRisk;
		bBlockedFlag = bFlag;
		nBlockedType = nBlockType;
		bPCException = false;
		bWRSException = false;
		bRatingException = false;
		bCahceHit = false;
	}

}
