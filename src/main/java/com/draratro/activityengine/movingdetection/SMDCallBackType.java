/*
 * Kinds of moving detection event: moving, not moving and stream; SMDCallBack_N comes last.
 */
package com.draratro.activityengine.movingdetection;

public enum SMDCallBackType {

    SMDCallBack_Moving, SMDCallBack_Not_Moving, SMDCallBack_Stream, SMDCallBack_N

}
