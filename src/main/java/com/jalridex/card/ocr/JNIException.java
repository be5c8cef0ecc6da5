/*
 * Checked exception carrying a message, declared by the native getImages call.
 */
package com.jalridex.card.ocr;

public class JNIException extends Exception {
    public JNIException(String msg) {
        super(msg);
    }
}
