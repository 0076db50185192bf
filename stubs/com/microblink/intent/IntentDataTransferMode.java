// Stand-in for the ID-scanning SDK's intent data transfer modes.
package com.microblink.intent;

public enum IntentDataTransferMode {
  STANDARD, OPTIMISED, PERSISTED_OPTIMISED
}
