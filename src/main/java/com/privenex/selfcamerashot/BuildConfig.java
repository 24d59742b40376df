package com.privenex.selfcamerashot;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "vivocamerav7.vivov7camerastyle.camerav7pro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "qualitycamera";
  public static final int VERSION_CODE = 664;
  public static final String VERSION_NAME = "3.1.3";
}
