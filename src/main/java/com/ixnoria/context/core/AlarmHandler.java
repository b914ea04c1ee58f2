/*
 * Bundles the SDK's periodic jobs into one task. The constructor builds a fixed, ordered list of
 * tasks. Each run calls them one after another on the calling thread, logs the slow ones, then
 * stamps the finish time that getLastTasksRunTime exposes. onStop forwards the stop to every task
 * and then tears down the shared motion detector.
 */
package com.ixnoria.context.core;

import com.ixnoria.context.internal.AlarmTask;
import com.ixnoria.context.internal.CoreHandlerTask;
import com.ixnoria.context.internal.DeviceUpdateTask;
import com.ixnoria.context.internal.Logger;
import com.ixnoria.context.internal.MotionDetector;
import com.ixnoria.context.internal.NetworkHeartbeatTask;
import com.ixnoria.context.internal.PeriodicTask;
import com.ixnoria.context.internal.PermissionCheckTask;
import com.ixnoria.context.internal.PersonalPlaceSyncTask;
import com.ixnoria.context.internal.PostlogTask;
import com.ixnoria.context.internal.RawDataTask;
import com.ixnoria.context.internal.RawDataUploadTask;
import com.ixnoria.context.internal.ResetCounterTask;
import com.ixnoria.context.internal.ServiceRefreshTask;
import com.ixnoria.context.internal.SettingsCheckTask;
import com.ixnoria.context.internal.WifiContextTask;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Periodic task that runs each of its registered tasks in turn
 *
 */
public class AlarmHandler extends PeriodicTask {
	
	private ArrayList<PeriodicTask> tasks;
	private MotionDetector motionDetector;
	private PersonalPlaceSyncTask personalPlaceSyncTask = null;
	private AtomicReference<Long> lastTasksRunTime;
	private AcxCoreService service;

	public AlarmHandler(AcxCoreService svc) {
		super(svc, Integer.MAX_VALUE);
		// initTasks uses the inherited coreService; the service field below is assigned only after
		// the tasks exist.
		initTasks();
		this.service = svc;
	}

	/**
	 * Builds the task list and records the current time as the last run
	 *
	 */
	private void initTasks() {
		motionDetector = MotionDetector.getInstance(coreService);
		tasks = new ArrayList<PeriodicTask>();
		personalPlaceSyncTask = new PersonalPlaceSyncTask(coreService);
		// The place-sync task is kept in its own field and initialised here, before it joins the
		// list.
		personalPlaceSyncTask.init();
		// List order is run order, from this alarm task down to the settings check.
		tasks.add(new AlarmTask(coreService));
		tasks.add(new ServiceRefreshTask(coreService));
		tasks.add(new WifiContextTask(coreService));
		tasks.add(new ResetCounterTask(coreService));
		if (!Config.skipOptionalTask) {
			tasks.add(new NetworkHeartbeatTask(coreService));
		}
		tasks.add(new CoreHandlerTask(coreService));
		tasks.add(new RawDataUploadTask(coreService));
		tasks.add(new DeviceUpdateTask(coreService));
		tasks.add(new PermissionCheckTask(coreService));
		tasks.add(new RawDataTask(coreService));
		tasks.add(personalPlaceSyncTask);
		tasks.add(new PostlogTask(coreService));
		tasks.add(new SettingsCheckTask(coreService));
		// The timestamp is held atomically so a reader on another thread sees the latest value set
		// by run.
		lastTasksRunTime = new AtomicReference<Long>();
		lastTasksRunTime.set(System.currentTimeMillis());
		Logger.writeLog(logTag, "@@@ ALALarmHandler init");
	}

	@Override
	public void run() {
		Logger.logWithThread(logTag, "[al_network] Run Tasks");
		for (int i=0; i<tasks.size(); i++) {
			// run each task and log the slow ones
			long startTime = System.currentTimeMillis();
			// A task that throws ends this loop early: the later tasks are skipped for this round
			// and the finish time is not updated.
			tasks.get(i).run();
			long diff = System.currentTimeMillis() - startTime;
			int state = AcxCoreService.getGpsState().ordinal();
			// Timing is logged only when the GPS state is declared after OFF (OFF2 through HOT).
			// For example, at ON a 1500 ms task logs as long, a 12000 ms task logs as super long,
			// and a 900 ms task is not logged at all. The logged state is the ordinal, not the
			// enum value.
			if (state > SdkInfo.ClientState.OFF.ordinal()) {
				if (diff > 10000) {
					Logger.writeLog(tasks.get(i).getClass().getSimpleName(), " ## super long running task: " + diff + "ms at state: " + state);
				}
				else if (diff > 1000) {
					Logger.writeLog(tasks.get(i).getClass().getSimpleName(), " ## long running task: " + diff + "ms at state: " + state);
				}
			}
		}

		lastTasksRunTime.set(System.currentTimeMillis());
	}

	@Override
	public void onStop() {
		for (int i=0; i<tasks.size(); i++) {
			tasks.get(i).onStop();
		}
		motionDetector.destroy();
	}

	/**
	 * Returns the time of the last finished run, or of construction, in epoch milliseconds.
	 */
	public Long getLastTasksRunTime() {
		return lastTasksRunTime.get();
	}
}
