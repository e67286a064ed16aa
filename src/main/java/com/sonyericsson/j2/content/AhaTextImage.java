package com.sonyericsson.j2.content;

/**
 * An AhaImage showing text.
 */
public interface AhaTextImage extends AhaImage {
}
