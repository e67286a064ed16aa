/*
 * A ControlImage built from null and four zeros; setLayout queues one ahead of a layout whose
 * transition type is negative.
 */
package com.sonyericsson.j2.content;

public class EmptyControlImage extends ControlImage {

    public EmptyControlImage() {
        super(null, 0, 0, 0, 0);
    }

}
