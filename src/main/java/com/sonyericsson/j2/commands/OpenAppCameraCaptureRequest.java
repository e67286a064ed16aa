/*
 * Command 180, built with no payload size or data.
 */
package com.sonyericsson.j2.commands;

public class OpenAppCameraCaptureRequest extends Command
{

    public OpenAppCameraCaptureRequest() {
        super(180);
    }

}
