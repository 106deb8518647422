/*
 * Lists the four screen orientations. Each one carries the Android ActivityInfo screen-orientation
 * value (landscape 0, portrait 1, reverse landscape 8, reverse portrait 9), which RotationUtils
 * puts in the overlay's LayoutParams.screenOrientation.
 */
package com.ralvaria.smartrotate;

public enum RotationEnum {
    PORTRAIT(1),
    LANDSCAPE(0),
    REVERSE_PORTRAIT(9),
    REVERSE_LANDSCAPE(8);
    
    private int orientation;

    RotationEnum(int orientation) {
        this.orientation = orientation;
    }

    public int getOrientation() {
        return this.orientation;
    }

    /**
     * Reverses RotationDegreeEnum.getRotation(boolean) for the same flag. For example, with the
     * flag false, PORTRAIT gives ROTATION_270, and that maps back to PORTRAIT.
     */
    public RotationDegreeEnum getRotationDegree(boolean droidPhone) {
        if (droidPhone) {
            switch (this) {
                case PORTRAIT:
                    return RotationDegreeEnum.ROTATION_0;
                case LANDSCAPE:
                    return RotationDegreeEnum.ROTATION_90;
                case REVERSE_PORTRAIT:
                    return RotationDegreeEnum.ROTATION_180;
                case REVERSE_LANDSCAPE:
                    return RotationDegreeEnum.ROTATION_270;
                default:
                    return RotationDegreeEnum.ROTATION_0;
            }
        }
        switch (this) {
            case PORTRAIT:
                return RotationDegreeEnum.ROTATION_270;
            case LANDSCAPE:
                return RotationDegreeEnum.ROTATION_0;
            case REVERSE_PORTRAIT:
                return RotationDegreeEnum.ROTATION_90;
            case REVERSE_LANDSCAPE:
                return RotationDegreeEnum.ROTATION_180;
            default:
                return RotationDegreeEnum.ROTATION_0;
        }
    }
}
