package com.lorriza.serverlessactions;

/**
 * Outcome of matching a challenge to a stored TAN, plus the response bytes. The array is kept and
 * returned by reference, without copying.
 */
public class TanMatchingResult {
	
	public enum Result
	{
		Unknown,
		/**
		 * Everything Went well
		 */
		Ok,
		/**
		 * User never started a booking connected with the challenge code received
		 */
		BookingNotFound,
		/**
		 * The tan data for that BookingHashId was never retrieved
		 */
		TanDataWasNeverRetrieved,
		/**
		 * We already tried to retrieve this booking and some proper challenge code was found, but no correct tan 
		 * matching the BookingHashId and challengeCode was found
		 */
		TanDataWasRetrievedButNotFound,
        /**
		 * User issued a command outside of a booking -  we could go and see if a tan for this BookingHashId exists
		 */
		TanCodeOutsideOfBooking;
	}

	private Result _result;
	private byte[] _challengeResponse;

	public Result get_result() {
		return _result;
	}

	public byte[] get_challengeResponse() {
		return _challengeResponse;
	}


	
	public TanMatchingResult(Result aResult, byte[] aChallengeResponse)
	{
		_result = aResult;
		_challengeResponse = aChallengeResponse;
	}

}
