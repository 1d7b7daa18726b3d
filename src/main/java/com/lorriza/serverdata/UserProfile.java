/*
 * Keeps login state and credentials in one lazily created, app-wide instance whose public fields
 * callers read and write directly; an authentication failure in VehicleActionApiCall sets State to
 * IsNotLoggedIn.
 */
package com.lorriza.serverdata;

public class UserProfile {
  private static UserProfile s_userProfile = null;

  private UserProfile()
  {
  }

  public enum ServerState {
    Started,
    DeterminingLoginState,
    IsLoggedIn,
    IsNotLoggedIn
  }

  public static UserProfile getSingletonInstance()
  {
    if(s_userProfile == null)
    {
      s_userProfile = new UserProfile();
    }

    return(s_userProfile);
  }

  public ServerState State = ServerState.Started;
  public String AccessToken = null;
  public String UserName = null;
  public String RefreshToken = null;
  public String DriverHashId = null;
}
