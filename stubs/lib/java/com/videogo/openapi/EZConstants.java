package com.videogo.openapi;

/**
 * Stand-in for the EZVIZ SDK's constants: the PTZ commands and actions the app sends.
 */
public class EZConstants {

    public enum EZPTZCommand {
        EZPTZCommandLeft,
        EZPTZCommandRight,
        EZPTZCommandUp,
        EZPTZCommandDown,
        EZPTZCommandZoomIn,
        EZPTZCommandZoomOut
    }

    public enum EZPTZAction {
        EZPTZActionSTART,
        EZPTZActionSTOP
    }
}
