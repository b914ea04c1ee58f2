/*
 * Feeds a synthetic accelerometer stream to the motion detector and checks that the motion
 * listener reports STATIONARY first and WALKING later. The sensor is added to the shadow sensor
 * manager, and both listeners are installed on the event manager, before startCoreService.
 * Readings start only after the service has announced an unknown movement and the detector
 * instance exists, so the readings have a listener to go to.
 */
package com.ixnoria.context.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.ixnoria.context.StubHost;
import com.ixnoria.context.core.CoreServiceManager;
import com.ixnoria.context.internal.MotionDetector;
import com.ixnoria.context.internal.MovementChangeListener;
import com.ixnoria.context.internal.StateChangeListener;
import com.ixnoria.sdk.api.datatype.MotionState;
import com.ixnoria.sdk.api.datatype.MovementState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class MotionTest {
    @Test
    public void accelerometerGoingFromStillToMovingChangesTheReportedState() throws Exception {
        CoreServiceManager manager = StubHost.initialize();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        // A shadow accelerometer is created and registered so the sensor manager has one to offer
        // the SDK.
        Sensor accelerometer = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowSensors.addSensor(accelerometer);
        // Copy-on-write lists let the callbacks add states while the test thread reads the lists
        // inside the wait lambdas.
        final List<MotionState> states = new CopyOnWriteArrayList<MotionState>();
        manager.getEventManager().setMotionListener(new StateChangeListener() {
            @Override
            public void onStateChanged(MotionState oldState, MotionState newState) {
                states.add(newState);
            }
        });
        final List<MovementState> movements = new CopyOnWriteArrayList<MovementState>();
        manager.getEventManager().setMovementListener(new MovementChangeListener() {
            @Override
            public void onMovementChanged(MovementState oldState, MovementState newState) {
                movements.add(newState);
            }
        });
        manager.startCoreService();
        StubHost.startedService();
        // The service's location listeners announce an unknown movement when they are created.
        StubHost.waitFor("movement", () -> movements.contains(MovementState.UNKNOWN));
        StubHost.waitFor("motion detector", () -> MotionDetector.getInstance(null) != null);

        // Sends 400 readings 200 ms apart. The first 200 (40 simulated seconds) hold z at 9.81.
        // From reading 200 on, z alternates between 6.8 and 12.8, about 3 either side of 9.81 on
        // every sample.
        for (int reading = 0; reading < 400; reading++) {
            boolean moving = reading >= 200;
            float z = moving ? (reading % 2 == 0 ? 6.8f : 12.8f) : 9.81f;
            shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {0f, 0f, z}).build());
            StubHost.advance(200);
            // At reading 199, the last steady sample, the test waits for STATIONARY before any
            // alternating samples go in, so the two states arrive in order.
            if (reading == 199) {
                StubHost.waitFor("still", () -> states.contains(MotionState.STATIONARY));
            }
        }
        // indexOf returns -1 for an absent state. Because STATIONARY is known to be present, this
        // holds only if WALKING appears and comes after the first STATIONARY.
        StubHost.waitFor("moving", () -> states.indexOf(MotionState.WALKING) > states.indexOf(MotionState.STATIONARY));
    }
}
