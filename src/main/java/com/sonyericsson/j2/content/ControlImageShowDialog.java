package com.sonyericsson.j2.content;

/**
 * Dialog objects to be sent to the phone.
 *
 */
public class ControlImageShowDialog extends ControlImage {

    private int mMode;
    private String mTitle;
    private String mMessage;
    private String[] mButtons;

    /**
     * Instantiates a new control show dialog.
     * 
     * @param mode dialog mode
     * @param title dialog title
     * @param message dialog message
     * @param buttons button array
     */
    public ControlImageShowDialog(int mode, String title, String message, String[] buttons) {
        // A dialog has no pixels. It gets null data, zero size and offsets, an unknown type and no
        // transaction number.
        super(null, 0, 0, 0, 0);
        this.mMode = mode;
        this.mTitle = title;
        this.mMessage = message;
        // The array is kept by reference, so later changes by the caller show through.
        this.mButtons = buttons;
    }

    /**
     * Returns the dialog mode
     * 
     * @return dialog mode
     */
    public int getMode() {
        return mMode;
    }

    /**
     * Returns the dialog title
     * 
     * @return dialog title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Returns the dialog message
     * 
     * @return dialog message
     */
    public String getMessage() {
        return mMessage;
    }

    /**
     * Returns the button array
     * 
     * @return button array
     */
    public String[] getButtons() {
        return mButtons;
    }
}
