/*
 * Holds one TAN code record: the challenge id, the TAN bytes and time sequence it answers, plus
 * the booking id, hash and reference it belongs to.
 */
package com.lorriza.serverlessactions;

public class TanInformation {
	
	
	public byte ChallengeId;
	/**
	 * getTan and setTan pass this array reference itself, so the caller and the record share the
	 * same bytes.
	 */
	public byte[] Tan;
	public int BookingId;
	public int TimeSequenceId;

	public String BookingIdHash;
	public String BookingReference;
	/**
	 * Only written, through setTanId; no getter reads it back.
	 */
	private int tanId;
	
	
	public int getBookingId() {
        return BookingId;
    }
    public void setBookingId(int aBookingId) {
        BookingId = aBookingId;
    }
    public String getBookingIdHash() {
        return BookingIdHash;
    }
    public void setBookingIdHash(String aBookingIdHash) {
        BookingIdHash = aBookingIdHash;
    }
    public String getBookingReference() {
        return BookingReference;
    }
    public void setBookingReference(String aBookingReference) {
        BookingReference = aBookingReference;
    }
    public void setTanId(int aTanId) {
        tanId = aTanId;
    }
	public int getTimeSequenceId() {
		return TimeSequenceId;
	}
	public void setTimeSequenceId(int aTimeSequenceId) {
		TimeSequenceId = aTimeSequenceId;
	}
	public byte getChallengeId() {
		return ChallengeId;
	}
	public void setChallengeId(byte aChallengeId) {
		ChallengeId = aChallengeId;
	}
	public byte[] getTan() {
		return Tan;
	}
	public void setTan(byte[] aTan) {
		Tan = aTan;
	}


}
