package cn.com.fennetec.smartplus.scans.camera.open;

/**
 * Direction a camera on an Android device faces.
 */
public enum CameraFacing {
  /** The system designated value representing a back-facing camera. */
  BACK,
  /** The system designated value representing a front-facing camera. */
  FRONT
}
