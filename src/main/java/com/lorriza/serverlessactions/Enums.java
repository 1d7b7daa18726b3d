/*
 * Kinds of vehicle connection method and of requested vehicle action.
 */
package com.lorriza.serverlessactions;

public class Enums {
  public enum Method {

    Unknown,
    Nfc,
    BleArs02,
    BleArs03
  }


  public enum VehicleAction
  {
    Unknown,
    LockIntermediate,
    LockPermanent,
    Unlock
  }

}
