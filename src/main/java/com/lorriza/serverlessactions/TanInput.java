/*
 * A lookup key made of a time part and a challenge id; two keys are equal when both values match.
 */
package com.lorriza.serverlessactions;

public class TanInput {

	public int TimePart;
	public byte ChallengeId;
	
	public TanInput(int aTimePart, byte aChallengeId)
	{
		TimePart = aTimePart;
		ChallengeId = aChallengeId;
	}
	
	@Override
	public boolean equals(Object obj) {
		TanInput theOtherKeyInput = (TanInput)obj;
	    return theOtherKeyInput.ChallengeId == ChallengeId && theOtherKeyInput.TimePart== TimePart;
	}
	
	 @Override
	 public int hashCode() {
		 // The product gives equal keys equal hashes; for example 5 and 3 hash to 15, and so do 15
		 // and 1.
		 return TimePart * ChallengeId;
	 }
	
}
