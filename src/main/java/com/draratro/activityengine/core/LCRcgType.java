/*
 * Recognition types used by LCConfig and LCResult; LCRcg_N is the last constant.
 */
package com.draratro.activityengine.core;

public enum LCRcgType {

    LCRcg_Fast, LCRcg_Precise, LCRcg_N

}
