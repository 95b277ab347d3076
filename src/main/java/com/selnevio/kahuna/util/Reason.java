package com.selnevio.kahuna.util;

/**
 * Why a call ended, as reported with the call analytics.
 */
public enum Reason {
  /**
   * This is the enum's single constant, so a switch on Reason has only this case.
   */
  DECLINED
}
