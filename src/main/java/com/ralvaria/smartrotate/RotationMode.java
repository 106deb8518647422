/*
 * Holds a RotationModeEnum together with a force flag and stores them as the text "MODE|force":
 * toString writes it and parse reads it back. equals and hashCode use both fields, so two modes
 * are equal only when the enum and the flag both match.
 */
package com.ralvaria.smartrotate;

public class RotationMode {
    private boolean force;
    private RotationModeEnum rotationMode;

    public enum RotationModeEnum {
        DEFAULT,
        LOCK_PORTRAIT,
        SMART_PORTRAIT,
        LOCK_PORTRAIT_INV,
        LOCK_LANDSCAPE,
        SMART_LANDSCAPE,
        LOCK_LANDSCAPE_INV,
        SMART_ROTATE,
        STOCK
    }

    public RotationMode(RotationModeEnum rotationMode, boolean force) {
        this.rotationMode = rotationMode;
        this.force = force;
    }

    /**
     * DEFAULT with force true, the same value that parse falls back to; ScreenOffReceiver applies
     * it when the screen turns off.
     */
    public RotationMode() {
        this.rotationMode = RotationModeEnum.DEFAULT;
        this.force = true;
    }

    public RotationModeEnum getRotationMode() {
        return this.rotationMode;
    }

    public boolean getForce() {
        return this.force;
    }

    public void setRotationMode(RotationModeEnum rotationMode) {
        this.rotationMode = rotationMode;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    /**
     * "SMART_PORTRAIT|false" gives SMART_PORTRAIT with force false. Null input, text without "|",
     * or an unknown enum name throws inside the try and gives DEFAULT with force true.
     * parseBoolean treats any text other than "true" (in any case) as false, so
     * "LOCK_PORTRAIT|yes" has force false.
     */
    public static RotationMode parse(String modeString) {
        try {
            String[] parts = modeString.split("\\|");
            return new RotationMode(RotationModeEnum.valueOf(parts[0]), Boolean.parseBoolean(parts[1]));
        } catch (Exception e) {
            return new RotationMode(RotationModeEnum.DEFAULT, true);
        }
    }

    public String toString() {
        return this.rotationMode + "|" + this.force;
    }

    public int hashCode() {
        int result = (this.force ? 1231 : 1237) + 31;
        return (result * 31) + (this.rotationMode == null ? 0 : this.rotationMode.hashCode());
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        RotationMode other = (RotationMode) obj;
        return this.force == other.force && this.rotationMode == other.rotationMode;
    }
}
