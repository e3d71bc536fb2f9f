package com.briberia.commons.lang;

/**
 * Utility class that holds various information abvout the current OS and
 * machine.
 */
public class NativeInfo {

  /** product family */
  public static final String FR7_EXP_DEVICE_MODEL_ID = "3";
  public static final String FR7_EXPB_DEVICE_MODEL_ID = "4";

  public static final String FR1_DEVICE_MODEL_ID = "5";
  public static final String FR1S_DEVICE_MODEL_ID = "7";

  public static final String AXO_DEVICE_MODEL_ID = "6";

  public static final String AXO2_64_DEVICE_MODEL_ID = "13";
  public static final String AXO2_16_DEVICE_MODEL_ID = "35";
  public static final String AXO2_8_DEVICE_MODEL_ID = "30";
  public static final String AXO2_24_DEVICE_MODEL_ID = "31";
  public static final String AXO2_32_DEVICE_MODEL_ID = "34";

  public static final String RAINBOW_2IP_DEVICE_MODEL_ID = "12";
  public static final String RAINBOW_4IP_DEVICE_MODEL_ID = "15";
  public static final String RAINBOW_6IP_DEVICE_MODEL_ID = "19";

  public static final String STBP_4_SDI_DEVICE_MODEL_ID = "14";
  public static final String STBP_2_SDI_DEVICE_MODEL_ID = "17";
  public static final String STBP_1_SDI_DEVICE_MODEL_ID = "18";
  public static final String STBP_4_DEVICE_MODEL_ID = "26";
  public static final String STBP_2_DEVICE_MODEL_ID = "27";
  public static final String STBP_1_DEVICE_MODEL_ID = "28";

  /** output hardware type */
  public static final String FR7_OUTPUT_CARD_ID = "1";

  // display types
  public static final String FR1_OUTPUT_CARD_ID = "8";
  public static final String FR1S_OUTPUT_CARD_ID = "10";

  public static final String AXO_OUTPUT_CARD_ID = "9";

  public static final String RAINBOW_OUTPUT_CARD_ID = "11";

  public static final String AXO2_OUTPUT_CARD_ID = "9"; // same as AXO

  
  /** is this machine running linux? */
  private static final boolean linux = System.getProperty("os.name").toLowerCase().
      matches(".*linux.*");

  /** is this machine running windows? */
  private static final boolean windows = System.getProperty("os.name").toLowerCase().
      matches(".*windows.*");

  /** special id to indicate the frame model is unknown */
  private static final String UNKNOWN_FRAME_ID = "UNKNOWN_FRAME_ID";
  /** used to support old AXO products with alternate value for frame id */
  private static final String ALTERNATE_AXO_FRAME_ID = 
      System.getProperty( "com.briberia.commons.alternateAxoFrameId", "" );

  /** optional system property name for slot network host prefix */
  private static final String NETWORK_SLOT_HOST_PREFIX =
      System.getProperty( NativeInfo.class.getCanonicalName() + 
      ".networkSlotHostPrefix", "kxslot" );
  
  public static final String MACHINE_ADDRESS_KEY = 
      "com.briberia.executive.machine.inetaddress";
  
  public static final String DEFAULT_AUTHORITY = "local";
  public static final String LOCALHOST = "localhost";
  
  
  /** shared memory buffer sizes per frame family */
  public static final int DEFAULT_KIP_SHARED_MEMORY_BUFFER_SIZE = 798720;
  public static final int DEFAULT_KX_SHARED_MEMORY_BUFFER_SIZE = 304128;
  public static final int DEFAULT_KMV_SHARED_MEMORY_BUFFER_SIZE = 33792;
  
  /**
   * Gets the operating system is.
   *
   * @return true, if is OS linux compatible.
   */
  public static boolean isLinux()
  {
    // Set once at class load from the lowercased os.name, so a later change to os.name has no
    // effect.
    return linux;
  }

  /**
   * Gets the operating system is.
   *
   * @return true, if is windows.
   */
  public static boolean isWindows()
  {
    return windows;
  }

  /**
   * Checks if this is a development system.
   *
   * @return true, if is development system
   */
  public static boolean isDevelopmentSystem()
  {
    // Any non-Linux OS counts as a development system; on Linux, only when the property is set to
    // "true" (case ignored).
    return !isLinux() || Boolean.getBoolean("com.briberia.commons.lang.NativeInfo.developmentSystem");
  }

  /**
   * Gets the type of machine we're running on . (EG AXO)
   *
   * @return the frame type string
   */
  public static String getFrameModelId()
  {
    // Read on every call, so setFrameModelId changes what every is* check returns from then on; an
    // unset property gives UNKNOWN_FRAME_ID.
    return System.getProperty("com.briberia.monako.konnector.FrameModelId",
                              UNKNOWN_FRAME_ID);
  }

  public static void setFrameModelId(String frameModelId) {
    System.setProperty("com.briberia.monako.konnector.FrameModelId", frameModelId); 
  }

  /**
   * Gets the ip address of the frame.
   *
   * @return the frame ip address
   */
  public static String getFrameIPAddress() {
    // Same property as getLocalAuthority, but defaults to LOCALHOST where getLocalAuthority
    // defaults to DEFAULT_AUTHORITY.
    return System.getProperty(MACHINE_ADDRESS_KEY, LOCALHOST);
  }

  /**
   * Returns the machine name.
   *
   * @return the frame name
   */
  public static String getFrameName()
  {
    return System.getProperty("com.briberia.executive.systemname", "unknown");
  }

  /**
   * Checks whether this is  AXO machine.
   *
   * @return true if this is an AXO
   */
  public static boolean isAXO()
  {
    // ALTERNATE_AXO_FRAME_ID is read once at class load, so its system property must be set before
    // this class is first used.
    return getFrameModelId().equals(AXO_DEVICE_MODEL_ID) || getFrameModelId().equals(
            ALTERNATE_AXO_FRAME_ID);
  }

  /**
   * Checks whether this is an ECHO.
   *
   * @return true if this is an ECHO
   */
  public static boolean isECHO()
  {
    return getFrameModelId().equals(FR1_DEVICE_MODEL_ID) || getFrameModelId().equals(FR1S_DEVICE_MODEL_ID);
  }

  /**
   * Checks whether this is a FR7EXP .
   *
   * @return true if this is a FR7EXP
   */
  public static boolean isFR7EXP()
  {
    return getFrameModelId().equals(FR7_EXP_DEVICE_MODEL_ID) || getFrameModelId().equals(FR7_EXPB_DEVICE_MODEL_ID);
  }

  /**
   * Checks whether this is an AXO2.
   *
   * @return true if this is an AXO2
   */
  public static boolean isAXO2()
  {
    return getFrameModelId().equals(AXO2_8_DEVICE_MODEL_ID) ||
            getFrameModelId().equals(AXO2_16_DEVICE_MODEL_ID) ||
            getFrameModelId().equals(AXO2_24_DEVICE_MODEL_ID) ||
            getFrameModelId().equals(AXO2_32_DEVICE_MODEL_ID) ||
            getFrameModelId().equals(AXO2_64_DEVICE_MODEL_ID);
  }

  /**
   * Checks whether this is an AXO2.
   *
   * @return true if this is an AXO2
   * @param frameModelId Frame model id. as String.
   */
  public static boolean isAXO2(String frameModelId)
  {
    // frameModelId must not be null, since equals is called on it.
    return frameModelId.equals(AXO2_8_DEVICE_MODEL_ID) ||
            frameModelId.equals(AXO2_16_DEVICE_MODEL_ID) ||
            frameModelId.equals(AXO2_24_DEVICE_MODEL_ID) ||
            frameModelId.equals(AXO2_32_DEVICE_MODEL_ID) ||
            frameModelId.equals(AXO2_64_DEVICE_MODEL_ID);
  }

  /**
   * Checks whether this is a Kaleido of any Frame Type.
   *
   * @return true if this is a Kaleido
   */
  public static boolean isKaleido()
  {
    // Rainbow and STB probe frames are not counted as Kaleido.
    return isAXO() || isECHO() || isFR7EXP() || isAXO2();
  }

  /**
   * Checks whether this is a Kaleido of any Frame Type.
   *
   * @return true if this is a Kaleido
   * @param frameModelId Frame model id. as String.
   */
  public static boolean isKaleido(String frameModelId)
  {
    // Must accept the same ids that isAXO, isECHO, isFR7EXP and isAXO2 accept, because the
    // no-argument form combines those checks.
    return frameModelId.equals(AXO_DEVICE_MODEL_ID) || frameModelId.equals(ALTERNATE_AXO_FRAME_ID) ||
            frameModelId.equals(FR1_DEVICE_MODEL_ID) || frameModelId.equals(FR1S_DEVICE_MODEL_ID) ||
            frameModelId.equals(FR7_EXP_DEVICE_MODEL_ID) || frameModelId.equals(FR7_EXPB_DEVICE_MODEL_ID) ||
            frameModelId.equals(AXO2_8_DEVICE_MODEL_ID) || frameModelId.equals(AXO2_16_DEVICE_MODEL_ID) ||
            frameModelId.equals(AXO2_24_DEVICE_MODEL_ID) || frameModelId.equals(AXO2_32_DEVICE_MODEL_ID) ||
            frameModelId.equals(AXO2_64_DEVICE_MODEL_ID);
  }

  /**
   * Checks whether this is a Rainbow Frame.
   *
   * @return true if this is a Rainbow Frame
   */
  public static boolean isRainbow()
  {
    return getFrameModelId().equals(RAINBOW_2IP_DEVICE_MODEL_ID) ||
            getFrameModelId().equals(RAINBOW_4IP_DEVICE_MODEL_ID) ||
            getFrameModelId().equals(RAINBOW_6IP_DEVICE_MODEL_ID);
  }

  /**
   * Checks whether this is a Rainbow Frame.
   *
   * @return true if this is a Rainbow Frame
   */
  public static boolean isRainbow(String frameModelId)
  {
      // frameModelId must not be null, since equals is called on it.
      return frameModelId.equals(RAINBOW_2IP_DEVICE_MODEL_ID) ||
              frameModelId.equals(RAINBOW_4IP_DEVICE_MODEL_ID) ||
              frameModelId.equals(RAINBOW_6IP_DEVICE_MODEL_ID);
  }

  /**
   * Checks whether this is a STB Probe.
   *
   * @return true if this is an STB Probe
   */
  public static boolean isSTBProbe()
  {
    return getFrameModelId().equals(STBP_4_DEVICE_MODEL_ID) ||
            getFrameModelId().equals(STBP_2_DEVICE_MODEL_ID) ||
            getFrameModelId().equals(STBP_1_DEVICE_MODEL_ID) ||
            getFrameModelId().equals(STBP_4_SDI_DEVICE_MODEL_ID) ||
            getFrameModelId().equals(STBP_2_SDI_DEVICE_MODEL_ID) ||
            getFrameModelId().equals(STBP_1_SDI_DEVICE_MODEL_ID);
  }

  /**
   * Checks whether this is a STB Probe.
   *
   * @return true if this is an STB Probe.
   * @param frameModel Frame model id. as String.
   */
  public static boolean isSTBProbe(String frameModel)
  {
    // frameModel must not be null, since equals is called on it.
    return frameModel.equals(STBP_4_DEVICE_MODEL_ID) || 
           frameModel.equals(STBP_2_DEVICE_MODEL_ID) ||
           frameModel.equals(STBP_1_DEVICE_MODEL_ID) ||
           frameModel.equals(STBP_4_SDI_DEVICE_MODEL_ID) ||
           frameModel.equals(STBP_2_SDI_DEVICE_MODEL_ID) ||
           frameModel.equals(STBP_1_SDI_DEVICE_MODEL_ID);
  }

  /**
   * Checks whether this is a single XP node product
   * @return true if it is a single XP node product
   */
  public static boolean isSingleNode() {
      // AXO2 64 is the one AXO2 model excluded, even though isAXO2 accepts it; FR7 frames are
      // never single node.
      return (isAXO() || isECHO() || isAXO2() || isRainbow() || isSTBProbe()) && !getFrameModelId().equals(AXO2_64_DEVICE_MODEL_ID);
  }

   /**
   * Checks whether this is a headless product. i.e. no gfx chipset support to speak of
   * @return true if it is a headless product
   */
  public static boolean isHeadless() {
      return (isSTBProbe());
  }

  /**
   * Checks whether this product halves the image resolution on the CPU.
   * @return true if the resolution is halved on the CPU
   */
  public static boolean isResolutionHalvedOnCpu() {
    return isAXO();
  }

  /**
   * This method is used for checking if the system is offline, i.e. not connected to a network with a master.
   * @return true if system is offline
   */
  public static boolean isOffline() {
     return Boolean.getBoolean("com.briberia.executive.nomaster");
  }
  /**
   * Checks whether this is a Kx frame.
   *
   * @return true if this is a Kx frame
   */
  public static boolean isKX() {
    // True for any frame model id that is set, including ids that no is* check recognises.
    return !getFrameModelId().equals(UNKNOWN_FRAME_ID);
  }


    /**
   * Obtain the  id for the Output card - to be written to config file, etc.
   * @return CUrrent card id
  */
  public static String getCurrentOutputCardId() {
     // AXO2 shares card id "9" with AXO. Any model not matched here, including STB probes, FR7 and
     // an unknown frame, falls back to the FR7 card id.
     String frameId = getFrameModelId();
     if (frameId.equals(FR1_DEVICE_MODEL_ID)) {
         return FR1_OUTPUT_CARD_ID;
     } else if (frameId.equals(FR1S_DEVICE_MODEL_ID)) {
         return FR1S_OUTPUT_CARD_ID;
     } else if (frameId.equals(AXO_DEVICE_MODEL_ID)) {
         return AXO_OUTPUT_CARD_ID;
     } else if (isAXO2()) { // any axo2 product
         return AXO2_OUTPUT_CARD_ID;
     } else if (isRainbow()) { // any rainbow product
         return RAINBOW_OUTPUT_CARD_ID;
     } else return FR7_OUTPUT_CARD_ID;
  }

  /**
 * Gets the hostname of the machine providing the video/audio monitoring
 * for the kx slot.
 *
 * @param hardSlotId of the kx slot
 * @return the host name
 */
public static String getSlotNetworkHost( int hardSlotId ) {
    // The prefix is read once at class load from the networkSlotHostPrefix property, default
    // "kxslot", so slot 3 gives "kxslot3" and slot -1 gives "kxslot-1".
    return NETWORK_SLOT_HOST_PREFIX + hardSlotId;
}

  /**
   * Returns the name of the local authority.
   *
   * @return the name of the local authority
   */
  public static String getLocalAuthority()
  {
    // Same property as getFrameIPAddress, but with the default "local" instead of "localhost".
    return System.getProperty(MACHINE_ADDRESS_KEY, DEFAULT_AUTHORITY);
  }


  /**
   * Convenience method for initializing the shared memory size for the current frame model.
   * @return The shared memory buffer size in use.
   */
  public static int getSharedMemoryBufferSize() {
    // Rainbow is checked before AXO/AXO2; any other or unknown frame keeps the KX size.
    int sharedMemorySize =  DEFAULT_KX_SHARED_MEMORY_BUFFER_SIZE;// default shared memory buffer size
    if ( isRainbow() ) sharedMemorySize = DEFAULT_KIP_SHARED_MEMORY_BUFFER_SIZE;
    else if ( isAXO() || isAXO2() ) sharedMemorySize = DEFAULT_KMV_SHARED_MEMORY_BUFFER_SIZE;
    return sharedMemorySize;
  }
}
