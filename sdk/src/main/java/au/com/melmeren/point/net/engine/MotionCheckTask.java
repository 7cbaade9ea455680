/*
 * Periodic check run for PointService. When LOW mode has lasted longer than LocationEngine's sync
 * delay, it calls handleStarving. Otherwise a negative lastMotionTime calls handleNoMotion and,
 * with BLE support, resumes beacon discovery. Every run except one on a stopped service schedules
 * the next, which keeps the chain going.
 */
package au.com.melmeren.point.net.engine;

class MotionCheckTask implements Runnable {
    final PointService pointService;

    MotionCheckTask(PointService pointService) {
        this.pointService = pointService;
    }

    @Override
    public void run() {
        if (pointService.isStopped())
            return;

        SessionLogger.logData("CheckMotionTask.run()", pointService.context, true, true);

        // starving: LOW mode has lasted longer than the current sync delay
        boolean inLowMode = pointService.modeActive && pointService.modeState.isMode(SdkMode.LOW);
        boolean lowModeTooLong = false;   // put here for scope
        if (inLowMode)
        {
            // Without a recorded LOW start time, LOW mode never counts as too long.
            boolean hasLowModeStart = pointService.modeTimestamps.containsKey(SdkMode.LOW);
            if (hasLowModeStart)
            {
                // Example: with a fence 3,000 away the delay is 75 s, so a LOW mode entered 80 s
                // ago counts as starving.
                long timeslice = System.currentTimeMillis() - pointService.modeTimestamps.get(SdkMode.LOW);
                LocationEngine engine = LocationEngine.getInstance(pointService.context);
                lowModeTooLong = timeslice > engine.getSyncDelay();
            }
        }

        if (inLowMode && lowModeTooLong)
        {
            SessionLogger.logData("CheckMotionTask.run(): starving", pointService.context, true, true);

            pointService.handleStarving();
        }
        else
        if(pointService.lastMotionTime < 0L)
        {
            SessionLogger.logData("SDK_Mode_NoMotion", pointService.context, true, true);

            pointService.handleNoMotion();
            if(PointEngine.getInstance(pointService.context).isBleSupported())
                pointService.resumeBeaconDiscovery();
        }
        pointService.scheduleMotionCheck();
    }
}
