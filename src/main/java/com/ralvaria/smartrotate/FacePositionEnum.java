package com.ralvaria.smartrotate;

/**
 * Where the detected face stands against the proposed device rotation: VERTICAL when both are
 * aligned, HORIZONTAL when they are 90 degrees apart.
 */
public enum FacePositionEnum {
	NOT_DETECTED,
	VERTICAL,
	HORIZONTAL
}
