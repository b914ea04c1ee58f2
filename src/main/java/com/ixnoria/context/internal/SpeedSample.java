/*
 * A plain record used in two shapes. The speed constructor fills speed, time and duration. The
 * accelerometer constructor fills time, the three axes, magnitude and proximity. The fields a
 * constructor does not set stay at zero.
 */
package com.ixnoria.context.internal;

/**
 * A timed sample: a GPS speed over a duration (seconds), or an accelerometer reading.
 */
public class SpeedSample {
    public float speed;
    public long time;
    public int duration;
    public float accelX;
    public float accelY;
    public float accelZ;
    public float magnitude;
    public float proximity;

    public SpeedSample(float speed, long time, int duration) {
        this.speed = speed;
        this.time = time;
        this.duration = duration;
    }

    public SpeedSample(long time, float accelX, float accelY, float accelZ, float magnitude, float proximity) {
        this.time = time;
        this.accelX = accelX;
        this.accelY = accelY;
        this.accelZ = accelZ;
        this.magnitude = magnitude;
        this.proximity = proximity;
    }

    @Override
    public String toString() {
        // Prints only the speed fields, so an accelerometer sample shows as (0.0m/s,time,0s).
        return "(" + speed + "m/s," + time + "," + duration + "s)";
    }
}
