/*
 * Models the screen's rotation in 90-degree steps, with NOT_DETECTED for any angle that is not a
 * multiple of 90, and converts between degrees, these constants and RotationEnum orientations.
 * addDelta turns the constant into degrees, adds the delta and maps the sum back through the
 * static getRotation(int), which folds it into the range 0 to 359. The boolean passed to
 * getRotation tells which physical orientation rotation 0 means; RotationUtils passes
 * DisplayUtil.isRotation0Portrait for it.
 */
package com.ralvaria.smartrotate;

public enum RotationDegreeEnum {
    NOT_DETECTED,
    ROTATION_0,
    ROTATION_90,
    ROTATION_180,
    ROTATION_270;

    /**
     * Adds 180 degrees; NOT_DETECTED has no direction to flip, so it stays as it is.
     */
    public RotationDegreeEnum reverse() {
        switch (this) {
            case NOT_DETECTED:
                return NOT_DETECTED;
            case ROTATION_0:
                return ROTATION_180;
            case ROTATION_90:
                return ROTATION_270;
            case ROTATION_180:
                return ROTATION_0;
            case ROTATION_270:
                return ROTATION_90;
            default:
                return null;
        }
    }

    /**
     * When the flag is true, rotation 0 is portrait and the steps run PORTRAIT, LANDSCAPE,
     * REVERSE_PORTRAIT, REVERSE_LANDSCAPE; otherwise rotation 0 is landscape, so 270 maps to
     * PORTRAIT. NOT_DETECTED gets the same answer as ROTATION_0.
     */
    public RotationEnum getRotation(boolean droidPhone) {
        if (droidPhone) {
            switch (this) {
                case NOT_DETECTED:
                    return RotationEnum.PORTRAIT;
                case ROTATION_0:
                    return RotationEnum.PORTRAIT;
                case ROTATION_90:
                    return RotationEnum.LANDSCAPE;
                case ROTATION_180:
                    return RotationEnum.REVERSE_PORTRAIT;
                case ROTATION_270:
                    return RotationEnum.REVERSE_LANDSCAPE;
                default:
                    return RotationEnum.PORTRAIT;
            }
        }
        switch (this) {
            case NOT_DETECTED:
                return RotationEnum.LANDSCAPE;
            case ROTATION_0:
                return RotationEnum.LANDSCAPE;
            case ROTATION_90:
                return RotationEnum.REVERSE_PORTRAIT;
            case ROTATION_180:
                return RotationEnum.REVERSE_LANDSCAPE;
            case ROTATION_270:
                return RotationEnum.PORTRAIT;
            default:
                return RotationEnum.LANDSCAPE;
        }
    }

    /**
     * NOT_DETECTED counts as 0 degrees. Example: ROTATION_0.addDelta(-90) gives -90 % 360 = -90,
     * then (-90 + 360) % 360 = 270, so the result is ROTATION_270.
     */
    public RotationDegreeEnum addDelta(int deltaDegree) {
        int x = (getRotationDegree() + deltaDegree) % 360;
        return getRotation((x + 360) % 360);
    }

    /**
     * Java's % keeps the sign of the dividend, so adding 360 and taking % again folds negative
     * input into 0 to 359: -450 gives -90, then 270. Input such as 45 gives NOT_DETECTED.
     */
    public static RotationDegreeEnum getRotation(int degree) {
        int x = degree % 360;
        switch ((x + 360) % 360) {
            case 0:
                return ROTATION_0;
            case 90:
                return ROTATION_90;
            case 180:
                return ROTATION_180;
            case 270:
                return ROTATION_270;
            default:
                return NOT_DETECTED;
        }
    }

    /**
     * NOT_DETECTED and ROTATION_0 both give 0.
     */
    public int getRotationDegree() {
        switch (this) {
            case ROTATION_90:
                return 90;
            case ROTATION_180:
                return 180;
            case ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * NOT_DETECTED counts as vertical, in line with its 0-degree value.
     */
    public boolean isVertical() {
        return this == ROTATION_0 || this == ROTATION_180 || this == NOT_DETECTED;
    }
}
